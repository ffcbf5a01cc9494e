/*
 * Routes Flutter method calls to live players held in a map keyed by texture id. "create"
 * allocates a Flutter SurfaceTexture and a LivePlayer, then returns the texture id. Every other
 * method passes that value as "id" and is applied to the matching player. attach must run before
 * Dart sends calls, and disposeAll releases every player still held.
 */
package com.zenreno.plus

import android.content.Context
import android.content.SharedPreferences

import com.google.android.gms.net.CronetProviderInstaller

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry

// Moteur de lecture "TV Live". Chaque instance = un ExoPlayer rendant dans une
// SurfaceTexture Flutter, contrôlée par le MethodChannel `totv/live` (create /
// open / play / pause / live / volume / maxHeight / preview / stats / dispose)
// et qui pousse états + qualité sur un EventChannel par instance.
class LiveEngines(
    private val ctx: Context,
    private val textures: TextureRegistry,
    private val messenger: BinaryMessenger
) : MethodChannel.MethodCallHandler {

    /**
     * Players enter only through "create" and leave only through "dispose" or disposeAll.
     */
    private val players = HashMap<Long, LivePlayer>()
    /**
     * All players share this store; each reads the "bw" key for its starting bandwidth estimate
     * and writes it back on release.
     */
    private val prefs: SharedPreferences =
        ctx.getSharedPreferences("totv_live_engine", Context.MODE_PRIVATE)

    fun attach() {
        MethodChannel(messenger, "totv/live").setMethodCallHandler(this)
        // Installe le provider Cronet de Play Services ; les erreurs sont ignorées.
        try { CronetProviderInstaller.installProvider(ctx) } catch (_: Throwable) {}
    }

    fun disposeAll() {
        for (p in players.values) p.release()
        players.clear()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            if (call.method == "create") {
                val entry = textures.createSurfaceTexture()
                // A missing "preview" argument counts as false.
                val preview = call.argument<Boolean>("preview") == true
                val p = LivePlayer(ctx, entry, messenger, prefs, preview)
                // The texture id is both the map key and the suffix of the player's event channel
                // name.
                players[entry.id()] = p
                result.success(entry.id())
                return
            }
            // Reading the id as Number then toLong accepts either an int or a long from Dart.
            val id = call.argument<Number>("id")?.toLong()
            val p = id?.let { players[it] }
            // An unknown, missing or already disposed id succeeds with null instead of raising an
            // error.
            if (p == null) { result.success(null); return }
            // Defaults: a missing url becomes "", which prepare ignores; hls is true unless sent
            // as false; a missing "h" gives 0 (no cap); a missing "v" gives volume 1.
            when (call.method) {
                "open" -> { p.open(call.argument<String>("url") ?: "", call.argument<Boolean>("hls") != false); result.success(null) }
                "play" -> { p.player.play(); result.success(null) }
                "pause" -> { p.player.pause(); result.success(null) }
                "live" -> { p.goLive(); result.success(null) }
                "maxHeight" -> { p.maxHeight(call.argument<Number>("h")?.toInt() ?: 0); result.success(null) }
                "preview" -> { p.setPreview(call.argument<Boolean>("on") == true); result.success(null) }
                "volume" -> { p.player.volume = call.argument<Number>("v")?.toFloat() ?: 1f; result.success(null) }
                "stats" -> result.success(p.stats())
                "dispose" -> { players.remove(id)?.release(); result.success(null) }
                else -> result.notImplemented()
            }
        } catch (t: Throwable) {
            // Any throwable, including one from a player call, is reported to Dart with error code
            // "live".
            result.error("live", t.message, null)
        }
    }
}
