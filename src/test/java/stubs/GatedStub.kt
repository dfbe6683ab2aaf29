/*
 * Held requests recheck open every 20 ms; each served one increments answered.
 */
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.util.concurrent.Executors

/** The stand-in's pages on a free port of this machine, held back while [open] is false: a slow site. */
class GatedStub {
    @Volatile var open = true
    @Volatile var answered = 0
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 8).apply {
        httpsConfigurator = HttpsConfigurator(StubServer.sslContext())
        createContext("/") { ex ->
            while (!open) Thread.sleep(20)
            StubServer.handle(ex)
            answered++
        }
        executor = Executors.newCachedThreadPool()
        start()
    }
    val port: Int get() = server.address.port
}
