/*
 * Runs as a Robolectric JUnit test. It registers the fake decoder and creates one player,
 * listening before opening so no event is missed. It then makes each call in turn, with a second
 * of clock between them, and tears the activity down.
 */
package com.zenreno.plus

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's example: `mvn test -Dtest=LiveExample -Durl=<stream> [-Dhls=false]`. It starts the
 * app, plays the stream some seconds, makes each call of `totv/live` once and prints every answer
 * and event.
 */
@RunWith(RobolectricTestRunner::class)
class LiveExample {
    @Test
    fun run() {
        val url = System.getProperty("url") ?: error("give the stream: -Durl=<url>")
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        Dart.addDecoder()
        val dart = Dart(app.get(), print = true)
        val id = dart.call("create", mapOf("preview" to false))
        dart.listen(id)
        // HLS is on unless the property is exactly "false".
        dart.call("open", mapOf("id" to id, "url" to url, "hls" to (System.getProperty("hls") != "false")))
        dart.run(8000, pause = 100)
        for ((method, args) in listOf(
            "maxHeight" to mapOf("h" to 720), "preview" to mapOf("on" to true), "volume" to mapOf("v" to 0.5),
            "pause" to null, "play" to null, "live" to null, "stats" to null, "dispose" to null
        )) {
            // The id joins each call's own arguments; null ones add nothing.
            dart.call(method, mapOf("id" to id) + args.orEmpty())
            dart.run(1000, pause = 100)
        }
        app.get().finish()
        app.pause().stop().destroy()
    }
}
