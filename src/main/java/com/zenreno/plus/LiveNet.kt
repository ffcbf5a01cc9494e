package com.zenreno.plus

import android.content.Context

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cronet.CronetDataSource

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.chromium.net.CronetEngine
import org.chromium.net.CronetProvider

// Pile réseau du Live : Cronet (HTTP/2, QUIC, Brotli) via un provider installé
// et actif, jamais le "Fallback-Cronet-Provider" embarqué. Sans provider
// utilisable → DefaultHttpDataSource.
internal object LiveNet {
    /**
     * Sent on both the Cronet and the DefaultHttpDataSource stacks.
     */
    const val UA = "TOTV+ Live/3.9.8 (Android)"

    /**
     * One engine per process, shared by every player once built.
     */
    @Volatile private var engine: CronetEngine? = null
    @Volatile private var tried = 0L
    /**
     * These three threads run the Cronet callbacks of every live data source.
     */
    private val pool: ExecutorService = Executors.newFixedThreadPool(3)

    // Moteur Cronet ou null. Nouvel essai espacé de 30 s.
    fun cronet(ctx: Context): CronetEngine? {
        engine?.let { return it }
        val now = System.currentTimeMillis()
        // The first call always tries, since tried starts at 0. After a failure, calls within 30 s
        // return null at once instead of probing providers again.
        if (now - tried < 30000) return null
        tried = now
        try {
            val provider = CronetProvider.getAllProviders(ctx)
                .firstOrNull { it.isEnabled && it.name != CronetProvider.PROVIDER_NAME_FALLBACK }
                ?: return null
            val b = provider.createBuilder()
                .enableHttp2(true)
                .enableQuic(true)
                .enableBrotli(true)
                .setUserAgent(UA)
            // stockage disque du moteur (si dispo sur ce provider)
            try {
                // The storage path is set before the disk cache is enabled. If either call throws,
                // the engine is still built without disk storage.
                val dir = File(ctx.cacheDir, "live_net").apply { mkdirs() }
                b.setStoragePath(dir.absolutePath)
                // Cache size cap: 512 * 1024 = 524288 bytes.
                b.enableHttpCache(CronetEngine.Builder.HTTP_CACHE_DISK_NO_HTTP, 512 * 1024L)
            } catch (_: Throwable) {}
            return b.build().also { engine = it }
        } catch (_: Throwable) {
            return null
        }
    }

    // Fabrique de sources pour l'ExoPlayer du Live : Cronet si dispo, sinon
    // DefaultHttpDataSource avec redirections cross-protocole autorisées.
    fun factory(ctx: Context): DataSource.Factory {
        val e = cronet(ctx)
        return if (e != null)
            // The Cronet factory has no cross-protocol redirect option here; that flag is only set
            // on the fallback.
            CronetDataSource.Factory(e, pool)
                .setUserAgent(UA)
                .setConnectionTimeoutMs(6000)
                .setReadTimeoutMs(8000)
        else
            DefaultHttpDataSource.Factory()
                .setUserAgent(UA)
                .setConnectTimeoutMs(6000)
                .setReadTimeoutMs(8000)
                .setAllowCrossProtocolRedirects(true)
    }

    /**
     * Only reports whether a Cronet engine was built; it does not reflect the protocol a request
     * actually used.
     */
    fun kind(ctx: Context) = if (engine != null) "QUIC/HTTP3" else "HTTP"
}
