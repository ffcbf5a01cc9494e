/*
 * Tests the `totv/live` channel end to end. A local HTTP server serves HLS playlists that all
 * point at one test segment, and MainActivity runs on Robolectric with the copying decoder from
 * Dart.addDecoder, while Dart makes calls and collects events as it moves the clock. start brings
 * up the server, decoder and activity before building Dart, and most tests then go through open
 * and ready. The server thread and the test share the request logs under the lock on agents, and
 * they share the jumped flag. player reaches the ExoPlayer through private fields by reflection,
 * so renaming engines or players breaks these tests.
 */
package com.zenreno.plus

import android.content.Context
import android.media.AudioManager
import android.os.SystemClock
import androidx.core.content.FileProvider
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveTest {
    private val segment = javaClass.getResource("/hls/seg.ts")!!.readBytes()
    /**
     * Port 0 takes a free port, which url reads back; backlog 0 leaves the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val agents = ArrayList<String?>()
    private val requests = ArrayList<Long>() // the clock at each request
    /**
     * Clock time of the first live playlist request; 0 means none yet, and the live playlist grows
     * from it.
     */
    private var t0 = 0L
    /**
     * Volatile because the test thread sets it while the server thread reads it.
     */
    @Volatile private var jumped = false // set: the live playlist is 100 segments further on
    private val app = Robolectric.buildActivity(MainActivity::class.java)
    private lateinit var dart: Dart

    /** A playlist of 2 s segments; the server's live one has 30 at its first load, one more every 2 s of the clock. */
    private fun live(segments: Int, sequence: Int = 0) = buildString {
        // The media and discontinuity sequences both start at sequence, and every segment opens
        // with a discontinuity; live(30) lists 30 segments, a 60 s window.
        append("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:$sequence\n#EXT-X-DISCONTINUITY-SEQUENCE:$sequence\n")
        repeat(segments) { append("#EXT-X-DISCONTINUITY\n#EXTINF:2.0,\nseg.ts\n") }
    }

    @Before
    fun start() {
        server.createContext("/") { x ->
            val now = SystemClock.uptimeMillis()
            // now comes from the same SystemClock that Dart.run moves, so the live playlist grows
            // with the test clock, not with real time.
            synchronized(agents) { agents += x.requestHeaders.getFirst("User-Agent"); requests += now }
            val path = x.requestURI.path
            if (path == "/live.m3u8" && t0 == 0L) t0 = now
            // The live playlist grows one segment per 2000 ms: 5000 ms after the first load it
            // lists 30 + 2 = 32. After jumped it lists 30 segments from sequence 100, so every
            // earlier one is gone. For other paths, characters 1 to 3 are the status: "/403.m3u8"
            // answers 403 with no body.
            val (code, body) = when (path) {
                "/seg.ts" -> 200 to segment
                "/live.m3u8" -> 200 to (if (jumped) live(30, 100) else live(30 + ((now - t0) / 2000).toInt())).toByteArray()
                "/vod.m3u8" -> 200 to (live(3) + "#EXT-X-ENDLIST\n").toByteArray()
                else -> path.substring(1, 4).toInt() to ByteArray(0) // /403.m3u8, /500.m3u8: that status
            }
            // -1 tells HttpServer there is no body, as for the error statuses.
            x.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            x.responseBody.use { it.write(body) }
        }
        server.start()
        Dart.addDecoder()
        app.setup()
        // Built after setup because the stub activity creates its engine only in onCreate, and
        // Dart reads the engine's messenger at construction.
        dart = Dart(app.get())
    }

    @After
    fun stop() = server.stop(0)

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}/$path"

    private fun open(path: String, preview: Boolean = false): Pair<Any?, MutableList<Map<*, *>>> {
        val id = dart.call("create", mapOf("preview" to preview))
        val events = dart.listen(id)
        dart.call("open", mapOf("id" to id, "url" to url(path)))
        return id to events
    }

    /**
     * True once any event says ready, within 30 s of clock.
     */
    private fun ready(events: List<Map<*, *>>) = dart.run(30000) { events.any { it["ready"] == true } }

    private fun errors(events: List<Map<*, *>>) = events.filter { it["e"] == "err" }

    @Suppress("UNCHECKED_CAST")
    private fun stats(id: Any?) = dart.call("stats", mapOf("id" to id)) as Map<String, Any>

    /** The player behind an id, read out of the running app. */
    private fun player(id: Any?): ExoPlayer {
        // Reads the private fields engines and players; players is a map keyed by the id the
        // channel returned.
        val engines = MainActivity::class.java.getDeclaredField("engines").apply { isAccessible = true }.get(app.get())
        val players = LiveEngines::class.java.getDeclaredField("players").apply { isAccessible = true }.get(engines)
        return ((players as Map<*, *>)[id] as LivePlayer).player
    }

    private fun prefs() = app.get().getSharedPreferences("totv_live_engine", Context.MODE_PRIVATE)

    @Test
    fun startRegistersTheChannelAndDestroyReleasesEveryPlayer() {
        val first = dart.call("create", mapOf("preview" to false))
        val second = dart.call("create", mapOf("preview" to true))
        assertTrue(first is Long && second is Long && first != second)
        // Destroying runs cleanupFlutterEngine, which disposes every player; stats then answers
        // null for ids the app no longer knows.
        app.pause().stop().destroy()
        assertNull(dart.call("stats", mapOf("id" to first)))
        assertNull(dart.call("stats", mapOf("id" to second)))
    }

    @Test
    fun openLandsTwelveSecondsBehindTheLiveEdgeAndLeavesVodWhereItIs() {
        val (id, events) = open("live.m3u8")
        assertTrue(ready(events))
        // The first load lists 30 segments, 60000 ms; 12000 ms behind the edge is 48000, with 500
        // ms of slack.
        assertTrue("${stats(id)}", stats(id)["pos"] as Long in 48000L..48500L)
        val (vod, vodEvents) = open("vod.m3u8")
        assertTrue(ready(vodEvents))
        assertTrue("${stats(vod)}", (stats(vod)["pos"] as Long) < 500)
    }

    @Test
    fun playPauseAndVolumeReachThePlayer() {
        val (id, events) = open("live.m3u8")
        assertTrue(ready(events))
        dart.call("pause", mapOf("id" to id))
        assertTrue(dart.run(1000) { events.last()["play"] == false })
        dart.call("play", mapOf("id" to id))
        assertTrue(dart.run(1000) { events.last()["play"] == true })
        dart.call("volume", mapOf("id" to id, "v" to 0.25))
        assertEquals(0.25f, player(id).volume)
    }

    @Test
    fun liveGoesBackBehindTheEdgeAndPreparesAStoppedPlayer() {
        val (id, events) = open("live.m3u8")
        assertTrue(ready(events))
        dart.call("pause", mapOf("id" to id))
        player(id).seekTo(1000)
        dart.call("live", mapOf("id" to id))
        assertEquals(12000L, stats(id)["off"])
        assertTrue(player(id).playWhenReady)
        // After stop the player is idle; live must prepare it again, hence buffering.
        player(id).stop()
        dart.call("live", mapOf("id" to id))
        assertEquals(Player.STATE_BUFFERING, player(id).playbackState)
    }

    @Test
    fun capsReachTheTrackSelectorAndPreviewDropsAudioFocus() {
        val (id, events) = open("vod.m3u8", preview = true)
        val params = { player(id).trackSelectionParameters.maxVideoHeight }
        dart.call("maxHeight", mapOf("id" to id, "h" to 720))
        // Preview caps the height at 360 whatever h asks; the cap is read back from the track
        // selector.
        assertEquals(360, params())
        val audio = shadowOf(app.get().getSystemService(AudioManager::class.java))
        assertTrue(ready(events))
        // A previewing player has asked for no audio focus, even once ready.
        assertNull(audio.lastAudioFocusRequest)
        dart.call("preview", mapOf("id" to id, "on" to false))
        assertEquals(720, params())
        assertTrue(dart.run(1000) { audio.lastAudioFocusRequest != null })
        dart.call("maxHeight", mapOf("id" to id, "h" to 0))
        assertEquals(Int.MAX_VALUE, params())
    }

    @Test
    fun statsReportWhatThePlayerComputedOverLiveNet() {
        val (id, events) = open("live.m3u8")
        assertTrue(ready(events))
        val s = stats(id)
        assertEquals(setOf("h", "br", "bw", "buf", "off", "speed", "pos", "net"), s.keys)
        assertEquals(listOf(36, 1.0, "HTTP"), listOf(s["h"], s["speed"], s["net"]))
        // The window is whole segments long: what is not behind is ahead of the position.
        assertEquals(0L, (s["off"] as Long + s["pos"] as Long) % 2000)
        // off can pass 12000 because the window keeps growing by one segment per 2 s of clock
        // while the test runs.
        assertTrue("$s", s["off"] as Long in 12000L..20000L && s["buf"] as Long > 0)
        assertEquals(setOf(LiveNet.UA), agents.toSet())
    }

    @Test
    fun eventsComeAndUpToTwentyWaitForTheListener() {
        val (_, events) = open("live.m3u8")
        assertTrue(dart.run(30000) { listOf("q", "size", "first").all { e -> events.any { it["e"] == e } } })
        assertEquals(36, events.first { it["e"] == "q" }["h"])
        assertEquals(64, events.first { it["e"] == "size" }["w"])
        val id = dart.call("create", mapOf("preview" to false))
        dart.call("open", mapOf("id" to id, "url" to url("live.m3u8")))
        assertTrue(dart.run(30000) { player(id).isPlaying })
        // Twelve pause and play pairs happen before anyone listens; getting exactly 20 back shows
        // the waiting events are capped at 20.
        repeat(12) { player(id).pause(); player(id).play() }
        val late = dart.listen(id)
        assertEquals(20, late.size)
        assertEquals(true, late[0]["buf"])
    }

    @Test
    fun aRefusalIsOneFatalAuthError() {
        val (_, events) = open("403.m3u8")
        // step 500 covers 120 s of clock in 240 passes instead of 1200.
        assertTrue(dart.run(120000, step = 500) { errors(events).isNotEmpty() })
        dart.run(20000, step = 500)
        val e = errors(events).single()
        assertEquals(listOf(403, true, true), listOf(e["http"], e["auth"], e["fatal"]))
    }

    @Test
    fun otherErrorsAreRetriedWithGrowingDelaysAndFatalAtTheSeventh() {
        val (_, events) = open("500.m3u8")
        val times = ArrayList<Long>()
        assertTrue(dart.run(400000) {
            if (errors(events).size > times.size) times += SystemClock.uptimeMillis()
            times.size == 7
        })
        assertEquals(List(6) { false } + true, errors(events).map { it["fatal"] })
        assertEquals(500, errors(events)[0]["http"])
        // Each delay runs from an error to the next request at or after it.
        val delays = times.dropLast(1).map { t -> synchronized(agents) { requests.first { it >= t } } - t }
        // The expected waits are 1, 2, 4, 6, 8 and 8 s, each allowed 200 ms early or 500 ms late.
        assertTrue("$delays", delays.zip(listOf(1000, 2000, 4000, 6000, 8000, 8000)).all { (d, e) -> d in e - 200..e + 500 })
    }

    @Test
    fun fallingBehindTheLiveWindowRecoversWithoutAnError() {
        val (id, events) = open("live.m3u8")
        assertTrue(ready(events))
        // From now on the server lists 30 segments starting at sequence 100, so the player's
        // position falls out of the window.
        jumped = true
        val start = events.size
        // Needs a ready false after the jump, and ready true as the newest event.
        assertTrue(dart.run(30000) { events.drop(start).any { it["ready"] == false } && events.last()["ready"] == true })
        assertEquals(listOf<Any>(), errors(events))
        assertTrue("${stats(id)}", stats(id)["pos"] as Long in 48000L..48500L)
    }

    @Test
    fun disposeKeepsTheBandwidthEstimateForTheNextPlayer() {
        // commit writes synchronously, so the value is in place before the player is created.
        prefs().edit().putLong("bw", 5000000L).commit()
        val id = dart.call("create", mapOf("preview" to false))
        // A stored 5000000 still shows as 2000000, and that is also what dispose writes back.
        assertEquals(2000000L, stats(id)["bw"])
        dart.call("dispose", mapOf("id" to id))
        assertNull(dart.call("stats", mapOf("id" to id)))
        assertEquals(2000000L, prefs().getLong("bw", 0L))
    }

    @Test
    fun theChannelAnswersNullNotImplementedAndLiveErrors() {
        assertNull(dart.call("play", mapOf("id" to 99)))
        assertNull(dart.call("play"))
        val id = dart.call("create", mapOf("preview" to false))
        assertEquals(Dart.Refused(null, null), dart.call("seek", mapOf("id" to id)))
        // A string where a number belongs is refused with code "live".
        val refused = dart.call("maxHeight", mapOf("id" to id, "h" to "720")) as Dart.Refused
        assertEquals("live", refused.code)
        assertTrue(refused.message!!.contains("Number"))
    }

    @Test
    fun apkFileProviderServesAnApkByContentUri() {
        val ctx = app.get()
        val apk = File(ctx.cacheDir, "apk/update.apk").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(80, 75, 3, 4, 9)) }
        val uri = FileProvider.getUriForFile(ctx, "com.zenreno.plus.apk", apk)
        // Files under cacheDir/apk are served under the path apk of authority
        // com.zenreno.plus.apk.
        assertEquals("content://com.zenreno.plus.apk/apk/update.apk", uri.toString())
        assertArrayEquals(apk.readBytes(), ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
    }
}
