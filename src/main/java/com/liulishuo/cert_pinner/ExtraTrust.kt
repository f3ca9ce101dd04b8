package com.liulishuo.cert_pinner

import android.content.Context
import android.os.Build
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Whether this device's platform trust store needs the certificate patch: stores older than
 * Android 7.1.1 lack root certificates that newer server chains lead to.
 */
object NeedsCertificatePatch {
    fun get(): Boolean? = Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1
}

/** Canary share of the certificate patch, read from the remote config. */
private val patchCanary by lazy { CanaryReleasing("https://config.example/cert_pinner/production/config") }

/**
 * Raw resource of the app holding the extra root certificates (PEM or DER, one or more). Looked up
 * by name, so the patch adds nothing when the app ships none.
 */
private const val EXTRA_CA_RESOURCE = "cert_pinner_extra_ca"

/**
 * A trust manager that trusts what the platform trusts and, when the platform refuses a server
 * chain and the canary share includes [deviceId], the extra root certificates the app ships.
 */
fun createExtraTrustManager(context: Context, deviceId: String): X509TrustManager {
    val extra = extraCertificates(context).takeIf { it.isNotEmpty() }?.let { certificates ->
        val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
        certificates.forEachIndexed { i, certificate -> store.setCertificateEntry("extra-$i", certificate) }
        trustManagerOf(store)
    }
    return ExtraTrustManager(trustManagerOf(null), extra) { patchCanary.isEnabledForAndroid(deviceId) }
}

/** Makes [HttpsURLConnection] use the trust manager of [createExtraTrustManager] by default. */
fun installExtraTrustManager(context: Context, deviceId: String) {
    val sslContext = SSLContext.getInstance("TLS")
    sslContext.init(null, arrayOf(createExtraTrustManager(context, deviceId)), null)
    HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.socketFactory)
}

private fun trustManagerOf(store: KeyStore?): X509TrustManager =
    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        .apply { init(store) }
        .trustManagers
        .filterIsInstance<X509TrustManager>()
        .first()

private fun extraCertificates(context: Context): List<X509Certificate> {
    val id = context.resources.getIdentifier(EXTRA_CA_RESOURCE, "raw", context.packageName)
    if (id == 0) return emptyList()
    return context.resources.openRawResource(id).use { input ->
        CertificateFactory.getInstance("X.509").generateCertificates(input).filterIsInstance<X509Certificate>()
    }
}

internal class ExtraTrustManager(
    private val platform: X509TrustManager,
    private val extra: X509TrustManager?,
    private val enabled: () -> Boolean
) : X509TrustManager {

    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) =
        platform.checkClientTrusted(chain, authType)

    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
        try {
            platform.checkServerTrusted(chain, authType)
        } catch (e: CertificateException) {
            if (extra == null || !enabled()) throw e
            extra.checkServerTrusted(chain, authType)
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> =
        platform.acceptedIssuers + (extra?.acceptedIssuers ?: emptyArray())
}
