// Stand-in for libadb-android's AdbPairingRequiredException (not served here).
package io.github.muntashirakon.adb

class AdbPairingRequiredException : Exception("the phone does not know this certificate; pair first")
