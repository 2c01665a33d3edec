/*
 * Builds the 7-byte ADTS header that goes before each raw AAC-LC frame, packing the profile,
 * sample-rate index, channel count and total frame length into fixed bit fields.
 */
package us.eivie.pocketbridge

/** ADTS, the framing that makes raw AAC frames a playable .aac stream. */
object Adts {

    private val RATES = intArrayOf(
        96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350,
    )

    /** The 7-byte header (no CRC) of one AAC-LC frame of [frameBytes] bytes. */
    fun header(frameBytes: Int, rate: Int, channels: Int): ByteArray {
        // The length field counts the header too, so a 100-byte frame gives 107.
        val length = frameBytes + 7
        // The index is the rate's position in RATES, so 16000 gives 8.
        val index = RATES.indexOf(rate)
        val profile = 1 // AAC-LC is audio object type 2, written less one
        // Worked example for 100 bytes, 16 kHz, stereo: byte 2 is 1 shl 6 or 8 shl 2 = 0x60, byte
        // 3 is 2 shl 6 = 0x80, byte 4 is 107 shr 3 = 0x0D, and byte 5 is (107 and 7) shl 5 or 0x1F
        // = 0x7F.
        return byteArrayOf(
            0xFF.toByte(),
            0xF1.toByte(), // MPEG-4, layer 0, no CRC
            ((profile shl 6) or (index shl 2) or (channels shr 2)).toByte(),
            (((channels and 3) shl 6) or (length shr 11)).toByte(),
            ((length shr 3) and 0xFF).toByte(),
            (((length and 7) shl 5) or 0x1F).toByte(),
            0xFC.toByte(), // buffer fullness 0x7FF (variable), one raw data block
        )
    }
}
