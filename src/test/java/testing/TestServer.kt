package testing

import stubserver.StubServer
import java.io.File
import java.nio.file.Files

/** Starts the stand-in server once per test JVM, on its default port, over a copy of its data. */
object TestServer {
    val server: StubServer by lazy {
        val data = Files.createTempDirectory("stub-data").toFile()
        File("stubs/server/data").copyRecursively(data, overwrite = true)
        StubServer.start(StubServer.DEFAULT_PORT, data.toPath())
    }

    fun start(): StubServer = server
}
