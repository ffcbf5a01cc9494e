/*
 * Plays one live URL with an ExoPlayer and draws it into a Flutter SurfaceTexture. The init block
 * builds the bandwidth meter, track selector, load control and listeners. Those listeners turn
 * player events into maps that pass through emit, which queues them until Dart listens on the
 * per-texture EventChannel. Each preparation sets edgeSeek, so the next usable live timeline seeks
 * behindMs back from the live edge. onError either re-prepares or schedules a delayed retry.
 * release must come last: it saves the bandwidth estimate and frees the player, surface and
 * texture.
 */
package com.zenreno.plus

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Surface

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.VideoSize
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.view.TextureRegistry

// Une instance = un ExoPlayer rendant dans une SurfaceTexture Flutter.
// EventChannel `totv/live/events/<id>` (états, erreurs typées, taille de
// frame, qualité réelle), bande passante estimée persistée (démarrage à la
// dernière estimation), saut derrière le direct au chargement de la
// timeline, ré-essais espacés après erreur.
@SuppressLint("UnsafeOptInUsageError")
class LivePlayer(
    ctx: Context,
    private val entry: TextureRegistry.SurfaceTextureEntry,
    messenger: BinaryMessenger,
    private val prefs: SharedPreferences,
    private var preview: Boolean
) {
    /**
     * baseMs is the offset of the jump to live; the live target offset is baseMs + 1000 = 13000
     * ms; minMs and maxMs bound that offset; speedMin and speedMax bound the playback speed the
     * player may use to keep it.
     */
    private object LiveEdge {
        const val baseMs = 12000L
        const val minMs = 8000L
        const val maxMs = 30000L
        const val speedMin = 0.97f
        const val speedMax = 1.03f
    }


    /**
     * Public because LiveEngines calls play, pause and volume on it directly.
     */
    val player: ExoPlayer
    private val surface = Surface(entry.surfaceTexture())
    /**
     * Retry callbacks are posted here; release removes them all, so no retry runs afterwards.
     */
    private val main = Handler(Looper.getMainLooper())
    private var sink: EventChannel.EventSink? = null
    /**
     * Holds events emitted before Dart listens, at most 20; later ones are dropped, and the queue
     * is flushed in order by onListen.
     */
    private val pending = ArrayList<Map<String, Any>>()
    private var url = ""
    private var hls = true
    private var userMaxH = 0 // 0 = auto ; sinon cap utilisateur
    /**
     * Counts consecutive playback errors; open and reaching STATE_READY reset it to 0.
     */
    private var retries = 0
    /**
     * height and bitrate come from the last video input format and are reported by stats; bitrate
     * can be Format.NO_VALUE (-1) when the stream does not declare it.
     */
    private var height = 0
    private var bitrate = 0
    /**
     * Set only by release; every callback and public entry point checks it first.
     */
    private var released = false
    /**
     * Fixed at baseMs, so each jump to live lands 12000 ms before the window end.
     */
    private val behindMs = LiveEdge.baseMs
    private var edgeSeek = true // saut-au-direct à la prochaine timeline
    private val events = EventChannel(messenger, "totv/live/events/${entry.id()}")
    /**
     * Scratch Window reused by seekBehindEdge and edgeDistance.
     */
    private val win = Timeline.Window()

    private val meter: DefaultBandwidthMeter
    private val selector: DefaultTrackSelector
    // HTTP(S) via Cronet si disponible, sinon DefaultHttpDataSource.
    private val http = LiveNet.factory(ctx)
    /**
     * Read once at construction, so it shows whether a Cronet engine existed when this player was
     * built.
     */
    private val netKind = LiveNet.kind(ctx)
    /**
     * Minimum retry count of 8 for a failing load before it becomes a player error; the default
     * and HLS sources share this policy.
     */
    private val retryPolicy = DefaultLoadErrorHandlingPolicy(8)

    init {
        events.setStreamHandler(object : EventChannel.StreamHandler {
            // Replays the events queued before a listener arrived.
            override fun onListen(a: Any?, s: EventChannel.EventSink?) {
                sink = s
                for (e in pending) s?.success(e)
                pending.clear()
            }

            override fun onCancel(a: Any?) {
                sink = null
            }
        })

        // The stored estimate is clamped: nothing stored gives 1,500,000 bit/s, 5,000,000 becomes
        // 2,000,000, and 100,000 becomes 400,000. The estimate is kept across network type
        // changes.
        meter = DefaultBandwidthMeter.Builder(ctx)
            .setInitialBitrateEstimate(prefs.getLong("bw", 1500000L).coerceIn(400000L, 2000000L))
            .setResetOnNetworkTypeChange(false)
            .build()

        // Arguments are the minimum buffered duration before switching up (9000 ms), the maximum
        // before switching down (5000 ms), the duration kept after discarding (25000 ms), and the
        // bandwidth fraction (0.7). For example, a 2 Mbps estimate lets tracks up to 1.4 Mbps be
        // chosen.
        selector = DefaultTrackSelector(
            ctx, AdaptiveTrackSelection.Factory(9000, 5000, 25000, 0.7f)
        )

        // Time limits take priority over byte limits, and the back buffer is 0, so nothing already
        // played is kept.
        val load = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                16000,  // minBufferMs
                50000,  // maxBufferMs
                2000,   // bufferForPlaybackMs
                4000    // bufferForPlaybackAfterRebufferMs
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .setBackBuffer(0, false)
            .build()

        // The default media source factory serves non-HLS items; prepare builds HLS sources itself
        // with the same http factory and retry policy.
        player = ExoPlayer.Builder(ctx)
            .setBandwidthMeter(meter)
            .setTrackSelector(selector)
            .setLoadControl(load)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(ctx).setDataSourceFactory(http)
                    .setLoadErrorHandlingPolicy(retryPolicy)
            )
            .setHandleAudioBecomingNoisy(true)
            .build()

        // Frames reach Flutter through a Surface wrapping the texture's SurfaceTexture.
        player.setVideoSurface(surface)
        // Les aperçus ne prennent pas le focus audio ; setPreview(false) le rétablit.
        player.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(),
            /* handleAudioFocus = */ !preview,
        )
        player.setPlayWhenReady(true)
        // Applied at construction, so preview players start capped at 360p.
        applyCaps()

        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Reaching READY means playback recovered, so the error backoff starts over.
                if (state == Player.STATE_READY) retries = 0
                emitState()
            }

            override fun onIsPlayingChanged(playing: Boolean) = emitState()

            override fun onRenderedFirstFrame() = emit(mapOf("e" to "first"))

            override fun onVideoSizeChanged(size: VideoSize) {
                if (size.width > 0 && size.height > 0) {
                    // Sizes the texture buffer to the decoded frame; a size with a zero dimension
                    // is skipped.
                    entry.surfaceTexture().setDefaultBufferSize(size.width, size.height)
                    emit(
                        mapOf(
                            "e" to "size",
                            "w" to size.width,
                            "h" to size.height,
                            "r" to size.pixelWidthHeightRatio.toDouble()
                        )
                    )
                }
            }

            override fun onPlayerError(error: PlaybackException) = onError(error)

            // Runs on every timeline change, including live playlist refreshes; seekBehindEdge
            // acts only while edgeSeek is set, so the seek happens once per preparation.
            override fun onTimelineChanged(timeline: Timeline, reason: Int) {
                seekBehindEdge() // au 1er chargement : poser direct - behindMs
            }
        })
        player.addAnalyticsListener(object : AnalyticsListener {
            override fun onVideoInputFormatChanged(
                time: AnalyticsListener.EventTime,
                format: Format,
                decoderReuse: DecoderReuseEvaluation?
            ) {
                // Saved for stats and also pushed right away as a "q" event.
                height = format.height
                bitrate = format.bitrate
                emit(mapOf("e" to "q", "h" to format.height, "br" to format.bitrate))
            }
        })
    }

    /**
     * Replaces the current media and clears the error count before preparing.
     */
    fun open(u: String, isHls: Boolean) {
        url = u
        hls = isHls
        retries = 0
        prepare()
    }

    private fun prepare() {
        // Does nothing after release or when no URL was given, for example after "open" arrived
        // without a url.
        if (released || url.isEmpty()) return
        val item = MediaItem.Builder()
            .setUri(Uri.parse(url))
            .apply { if (hls) setMimeType(MimeTypes.APPLICATION_M3U8) }
            .setLiveConfiguration(
                MediaItem.LiveConfiguration.Builder()
                    .setTargetOffsetMs(LiveEdge.baseMs + 1000) // 1 s derrière la cible du saut au direct
                    .setMinOffsetMs(LiveEdge.minMs)
                    .setMaxOffsetMs(LiveEdge.maxMs)
                    .setMinPlaybackSpeed(LiveEdge.speedMin)
                    .setMaxPlaybackSpeed(LiveEdge.speedMax)
                    .build()
            )
            .build()
        // For HLS, the item gets the M3U8 MIME type and a dedicated HlsMediaSource; chunkless
        // preparation lets the player prepare from the playlist alone when it can.
        if (hls) {
            // Source HLS dédiée, avec préparation sans chunk.
            val src = HlsMediaSource.Factory(http)
                .setAllowChunklessPreparation(true)
                .setLoadErrorHandlingPolicy(retryPolicy)
                .createMediaSource(item)
            player.setMediaSource(src)
        } else {
            player.setMediaItem(item)
        }
        // Set before prepare so the first usable timeline from this preparation triggers the jump
        // behind the edge.
        edgeSeek = true
        player.prepare()
        player.setPlayWhenReady(true)
    }

    private fun seekBehindEdge() {
        // If the window is not live or has no known duration, edgeSeek stays set and a later
        // timeline can try again. Example: a 60,000 ms window seeks to 48,000; an 8,000 ms window
        // clamps to 0.
        if (!edgeSeek || released) return
        val tl = player.currentTimeline
        if (tl.isEmpty) return
        tl.getWindow(player.currentMediaItemIndex, win)
        if (!win.isLive || win.durationMs == C.TIME_UNSET || win.durationMs <= 0) return
        edgeSeek = false
        player.seekTo(maxOf(0L, win.durationMs - behindMs))
    }

    /**
     * Returns -1 when the timeline is empty or the duration is unknown. Otherwise it returns the
     * distance to the window end: a duration of 60,000 ms at position 47,000 gives 13,000, and a
     * negative distance clamps to 0.
     */
    private fun edgeDistance(): Long {
        val tl = player.currentTimeline
        if (tl.isEmpty) return -1
        tl.getWindow(player.currentMediaItemIndex, win)
        if (win.durationMs == C.TIME_UNSET) return -1
        return maxOf(0L, win.durationMs - player.currentPosition)
    }

    // Aller au direct : saut à -behindMs. Si le lecteur est à l'arrêt
    // (STATE_IDLE), prépare d'abord le flux.
    fun goLive() {
        if (released) return
        // An idle player has no prepared media; prepare sets edgeSeek itself, and playWhenReady
        // starts playback.
        if (player.playbackState == Player.STATE_IDLE) {
            prepare()
            return
        }
        if (player.isCurrentMediaItemLive) {
            // If the timeline cannot be used yet, edgeSeek stays true and the next timeline change
            // does the jump.
            edgeSeek = true
            seekBehindEdge()
        }
        player.play()
    }

    fun maxHeight(h: Int) {
        // A value of 0 or less removes the user cap; preview mode still caps at 360p.
        userMaxH = h
        applyCaps()
    }

    // Aperçu : 360p max et sans focus audio.
    fun setPreview(on: Boolean) {
        preview = on
        // Keeps the current attributes and only toggles audio focus handling: off in preview, on
        // otherwise.
        player.setAudioAttributes(player.audioAttributes, !on)
        applyCaps()
    }

    private fun applyCaps() {
        selector.setParameters(selector.buildUponParameters().apply {
            // Preview overrides the user cap: with preview on and userMaxH at 1080 the limit is
            // 360. Width is never limited.
            if (preview) {
                setMaxVideoSize(Int.MAX_VALUE, 360)
            } else if (userMaxH > 0) {
                setMaxVideoSize(Int.MAX_VALUE, userMaxH)
            } else {
                clearVideoSizeConstraints()
            }
            setForceHighestSupportedBitrate(false)
        }.build())
    }

    private fun onError(e: PlaybackException) {
        if (released) return
        // Falling behind the live window is neither counted nor reported. The player seeks to the
        // default position, re-arms edgeSeek so the refreshed timeline repositions behind the
        // edge, and prepares again.
        if (e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            player.seekToDefaultPosition()
            edgeSeek = true
            player.prepare()
            return
        }
        // Walks the cause chain to the first HTTP response-code error; http stays 0 when there is
        // none.
        var http = 0
        var cause: Throwable? = e.cause
        while (cause != null) {
            if (cause is HttpDataSource.InvalidResponseCodeException) {
                http = cause.responseCode
                break
            }
            cause = cause.cause
        }
        // Refus d'authentification = 401/403.
        val auth = http == 401 || http == 403
        retries++
        // Fatal : refus d'authentification ou plus de 6 essais ; Flutter décide de la suite.
        val fatal = auth || retries > 6
        // Sent before deciding whether to retry, so Dart sees every error, fatal or not.
        emit(
            mapOf(
                "e" to "err", "code" to e.errorCode, "http" to http,
                "auth" to auth, "fatal" to fatal, "msg" to (e.message ?: "")
            )
        )
        if (fatal) return
        // Backoff by error count: 1 gives 1000 ms, 2 gives 2000, 3 gives 4000, 4 gives 6000, and 5
        // or 6 give 8000; the seventh error is fatal.
        val delay = minOf(8000L, if (retries <= 1) 1000L else (retries - 1) * 2000L)
        // Runs on the main looper; the released check covers a release that happens while the
        // retry is waiting.
        main.postDelayed({
            if (!released) {
                player.prepare()
                player.play()
            }
        }, delay)
    }

    /**
     * Built from the current player state rather than the callback argument, so any listener
     * callback sends a full snapshot.
     */
    private fun emitState() = emit(
        mapOf(
            "e" to "state",
            "buf" to (player.playbackState == Player.STATE_BUFFERING),
            "ready" to (player.playbackState == Player.STATE_READY),
            "play" to player.isPlaying,
            "ended" to (player.playbackState == Player.STATE_ENDED)
        )
    )

    private fun emit(m: Map<String, Any>) {
        // Events after release are dropped rather than queued.
        if (released) return
        val s = sink
        if (s == null) {
            if (pending.size < 20) pending += m
        } else {
            s.success(m)
        }
    }

    /**
     * Snapshot for the "stats" call: bw is in bit/s, buf and pos are in ms, and off is -1 when the
     * edge distance is unknown.
     */
    fun stats(): Map<String, Any> = mapOf(
        "h" to height,
        "br" to bitrate,
        "bw" to meter.bitrateEstimate,
        "buf" to player.totalBufferedDuration,
        "off" to edgeDistance(),
        "speed" to player.playbackParameters.speed.toDouble(),
        "pos" to player.currentPosition,
        "net" to netKind
    )

    /**
     * Safe to call more than once, since later calls return at once. The estimate is saved before
     * the player is released. Each teardown step has its own try, so one failure does not skip the
     * rest.
     */
    fun release() {
        if (released) return
        try {
            prefs.edit().putLong("bw", meter.bitrateEstimate).apply()
        } catch (_: Throwable) {}
        released = true
        // Drops any pending retry so prepare is never called on a released player.
        main.removeCallbacksAndMessages(null)
        events.setStreamHandler(null)
        sink = null
        try {
            player.release()
        } catch (_: Throwable) {}
        try {
            surface.release()
        } catch (_: Throwable) {}
        try {
            entry.release()
        } catch (_: Throwable) {}
    }

}
