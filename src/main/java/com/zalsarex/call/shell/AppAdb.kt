/*
 * Holds the single connection manager for the device's own ADB. Its identity is an RSA key and a
 * self-signed certificate stored in the app's files directory. get creates the instance lazily.
 * load reads the two stored files when both exist. Otherwise it generates a new key pair and a
 * certificate, writes both files, and uses them. A newly generated key has never been paired with
 * the phone.
 */
package com.zalsarex.call.shell

import android.content.Context
import android.os.Build
import android.sun.security.x509.AlgorithmId
import android.sun.security.x509.CertificateAlgorithmId
import android.sun.security.x509.CertificateIssuerName
import android.sun.security.x509.CertificateSerialNumber
import android.sun.security.x509.CertificateSubjectName
import android.sun.security.x509.CertificateValidity
import android.sun.security.x509.CertificateVersion
import android.sun.security.x509.CertificateX509Key
import android.sun.security.x509.X500Name
import android.sun.security.x509.X509CertImpl
import android.sun.security.x509.X509CertInfo
import io.github.muntashirakon.adb.AbsAdbConnectionManager
import java.io.ByteArrayInputStream
import java.io.File
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * The phone's own ADB, spoken to by the plugin itself: the key is made on first
 * use and kept in the plugin's private storage.
 */
class AppAdb private constructor(
    private val key: PrivateKey,
    private val cert: Certificate,
) : AbsAdbConnectionManager() {

    init {
        // Reports the running SDK level to the library and bounds its operations at 10 seconds.
        setApi(Build.VERSION.SDK_INT)
        setTimeout(10, TimeUnit.SECONDS)
    }

    override fun getPrivateKey(): PrivateKey = key
    override fun getCertificate(): Certificate = cert
    override fun getDeviceName(): String = "ZalsarexCall"

    companion object {
        const val HOST = "127.0.0.1"

        private const val KEY_BITS = 2048

        private const val VALID_YEARS = 20

        /**
         * Volatile so the unlocked first read in get sees a fully built instance.
         */
        @Volatile
        private var instance: AppAdb? = null

        fun get(context: Context): AppAdb =
            instance ?: synchronized(this) {
                // Uses the application context so the singleton does not hold on to an activity.
                instance ?: load(context.applicationContext).also { instance = it }
            }

        private fun load(context: Context): AppAdb {
            val dir = context.filesDir
            val keyFile = File(dir, "adb_private.key")
            val certFile = File(dir, "adb_cert.der")
            // Both files must exist. If only one does, a new pair is generated and both files are
            // overwritten.
            if (keyFile.exists() && certFile.exists()) {
                val k = KeyFactory.getInstance("RSA")
                    .generatePrivate(PKCS8EncodedKeySpec(keyFile.readBytes()))
                val c = CertificateFactory.getInstance("X.509")
                    .generateCertificate(ByteArrayInputStream(certFile.readBytes()))
                return AppAdb(k, c)
            }
            val pair = KeyPairGenerator.getInstance("RSA").apply {
                initialize(KEY_BITS, SecureRandom())
            }.generateKeyPair()
            val name = X500Name("CN=ZalsarexCall")
            val from = Date()
            // 20 × 365 × 24 × 3600 × 1000 = 630,720,000,000 ms, which is too large for an Int. The
            // 365L makes the product a Long. Leap days are ignored.
            val until = Date(from.time + VALID_YEARS * 365L * 24 * 3600 * 1000)
            // The issuer and subject are the same name, so the certificate is self-signed. The
            // serial is masked with 0x7fffffff to keep it non-negative.
            val info = X509CertInfo().apply {
                set(X509CertInfo.VERSION, CertificateVersion(CertificateVersion.V3))
                set(X509CertInfo.SERIAL_NUMBER,
                    CertificateSerialNumber(SecureRandom().nextInt() and 0x7fffffff))
                set(X509CertInfo.ALGORITHM_ID,
                    CertificateAlgorithmId(AlgorithmId.get("SHA512withRSA")))
                set(X509CertInfo.SUBJECT, CertificateSubjectName(name))
                set(X509CertInfo.KEY, CertificateX509Key(pair.public))
                set(X509CertInfo.VALIDITY, CertificateValidity(from, until))
                set(X509CertInfo.ISSUER, CertificateIssuerName(name))
            }
            val cert = X509CertImpl(info)
            cert.sign(pair.private, "SHA512withRSA")
            // The key is written before the certificate. If the certificate write fails, only the
            // key file exists, and the check above regenerates both next time.
            keyFile.writeBytes(pair.private.encoded)
            certFile.writeBytes(cert.encoded)
            return AppAdb(pair.private, cert)
        }
    }
}
