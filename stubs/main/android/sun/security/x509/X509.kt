// Stand-in for the certificate classes of sun-security-android (android.sun.security.x509), which
// no registry here serves: only what AppAdb calls. X509CertImpl.sign hands the work to
// BouncyCastle and makes a real self-signed X.509 certificate.
package android.sun.security.x509

import java.math.BigInteger
import java.security.PrivateKey
import java.security.PublicKey
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name as BcName
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class X500Name(val name: String)

class AlgorithmId private constructor(val name: String) {
    companion object {
        fun get(name: String) = AlgorithmId(name)
    }
}

class CertificateAlgorithmId(val id: AlgorithmId)
class CertificateIssuerName(val name: X500Name)
class CertificateSubjectName(val name: X500Name)
class CertificateSerialNumber(val serial: Int)
class CertificateValidity(val from: Date, val until: Date)
class CertificateX509Key(val key: PublicKey)

class CertificateVersion(val version: Int) {
    companion object {
        const val V3 = 2
    }
}

class X509CertInfo {
    internal val fields = HashMap<String, Any>()

    /**
     * Stores any name and value without checks, whereas the library's X509CertInfo throws a
     * CertificateException for a name it does not recognize.
     */
    fun set(name: String, value: Any) {
        fields[name] = value
    }

    companion object {
        const val VERSION = "version"
        const val SERIAL_NUMBER = "serialNumber"
        const val ALGORITHM_ID = "algorithmID"
        const val SUBJECT = "subject"
        const val KEY = "key"
        const val VALIDITY = "validity"
        const val ISSUER = "issuer"
    }
}

/** The certificate of [info], usable once signed. */
class X509CertImpl(private val info: X509CertInfo) : Certificate("X.509") {

    private lateinit var signed: X509Certificate

    private inline fun <reified T> field(name: String) = info.fields[name] as T

    /**
     * Reads only the issuer, serial, validity, subject and key. The version and algorithm-id
     * entries are never used, so the result is always v3 and signed with [algorithm].
     */
    fun sign(key: PrivateKey, algorithm: String) {
        val validity = field<CertificateValidity>(X509CertInfo.VALIDITY)
        val builder = JcaX509v3CertificateBuilder(
            BcName(field<CertificateIssuerName>(X509CertInfo.ISSUER).name.name),
            BigInteger.valueOf(field<CertificateSerialNumber>(X509CertInfo.SERIAL_NUMBER).serial.toLong()),
            validity.from,
            validity.until,
            BcName(field<CertificateSubjectName>(X509CertInfo.SUBJECT).name.name),
            field<CertificateX509Key>(X509CertInfo.KEY).key,
        )
        signed = JcaX509CertificateConverter()
            .getCertificate(builder.build(JcaContentSignerBuilder(algorithm).build(key)))
    }

    override fun getEncoded(): ByteArray = signed.encoded
    override fun verify(key: PublicKey) = signed.verify(key)
    override fun verify(key: PublicKey, sigProvider: String) = signed.verify(key, sigProvider)
    override fun toString() = signed.toString()
    override fun getPublicKey(): PublicKey = signed.publicKey
}
