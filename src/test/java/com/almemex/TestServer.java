package com.almemex;

import com.almemex.server.StubServer;

import java.io.IOException;
import java.net.URI;

/**
 * The stand-in server that all tests of a run share: Constants reads the server's address once, from the
 * property "almemex.server", which the build points at a port it reserved on this machine.
 */
public final class TestServer {
    private static StubServer server;

    public static synchronized StubServer get() {
        if (server == null) {
            try {
                server = StubServer.start(URI.create(System.getProperty("almemex.server")).getPort());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }
}
