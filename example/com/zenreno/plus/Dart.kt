/*
 * Plays the Dart end of the app's channels for the example and the tests. call turns each answer
 * of the `totv/live` method channel into a return value, which works because the stub messenger
 * runs the app's handler and its reply before invokeMethod returns. listen registers a handler for
 * one player's event channel and then asks the app to start sending, so the returned list fills in
 * later while run advances Robolectric's main looper.
 */
package com.zenreno.plus

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper
import android.os.SystemClock

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil

import java.util.concurrent.TimeUnit

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * The Dart side's part, for the README's example and the tests: it calls `totv/live` and listens on
 * `totv/live/events/<id>` through the Dart end of the app's messenger, and moves Robolectric's
 * clock.
 */
class Dart(activity: MainActivity, private val print: Boolean = false) {
    /** What a call answered when it did not succeed; code null: not implemented. */
    data class Refused(val code: String?, val message: String?)

    /**
     * The Dart-side DartExecutor: a handler registered here gets what the app sends, and send here
     * reaches the app's handlers.
     */
    private val end = activity.flutterEngine.dartExecutor.dart

    fun call(method: String, args: Map<String, Any?>? = null): Any? {
        var answer: Any? = null
        // If nothing handles `totv/live`, the stub replies null and notImplemented yields
        // Refused(null, null).
        MethodChannel(end, "totv/live").invokeMethod(method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = Refused(errorCode, errorMessage) }
            override fun notImplemented() { answer = Refused(null, null) }
        })
        if (print) println("$method $args -> $answer")
        return answer
    }

    fun listen(id: Any?): MutableList<Map<*, *>> {
        val events = ArrayList<Map<*, *>>()
        val channel = "totv/live/events/$id"
        // Registered before the listen message below, so an event the app sends at once still has
        // a handler to land in.
        end.setMessageHandler(channel) { event, _ ->
            if (print) println("event $event")
            events += event as Map<*, *>
        }
        end.send(channel, MethodCall("listen", null), null)
        return events
    }

    /** Moves the clock up to [ms] in steps of [step], each after [pause] real ms, until [done]. */
    fun run(ms: Long, step: Long = 100, pause: Long = 3, done: () -> Boolean = { false }): Boolean {
        val until = SystemClock.uptimeMillis() + ms
        // Under Robolectric the clock moves only through idleFor, so the loop makes ms / step
        // passes: 8000 at step 100 is 80 passes, and with pause 100 that is about 8 s of real time
        // for loading threads.
        while (SystemClock.uptimeMillis() < until) {
            if (done()) return true
            shadowOf(Looper.getMainLooper()).idleFor(step, TimeUnit.MILLISECONDS)
            Thread.sleep(pause)
        }
        return done()
    }

    companion object {
        /** The device's part: an H.264 decoder that copies its input to its output. */
        fun addDecoder() {
            MediaCodecUtil.clearDecoderInfoCache()
            val level = CodecProfileLevel().apply {
                profile = CodecProfileLevel.AVCProfileHigh
                level = CodecProfileLevel.AVCLevel51
            }
            val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                .setProfileLevels(arrayOf(level))
                .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
                .build()
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.decoder").setCapabilities(caps).build())
            ShadowMediaCodec.addDecoder("avc.decoder", ShadowMediaCodec.CodecConfig(100000, 100000) { i, o -> o.put(i) })
        }
    }
}
