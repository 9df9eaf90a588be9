/*
 * The same wrapper over the JDK's HTTPS server, with a setter for the TLS configurator.
 */
package com.qualevik.embedded.httpserver;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * A TLS listener on the JDK's built-in HTTPS server.
 */
public class HttpsServer extends HttpServer {
    HttpsServer(com.sun.net.httpserver.HttpsServer server) {
        super(server);
    }

    public static HttpsServer create(InetSocketAddress address, int backlog) throws IOException {
        return new HttpsServer(com.sun.net.httpserver.HttpsServer.create(address, backlog));
    }

    /**
     * The cast holds because the only constructor takes a JDK HttpsServer.
     */
    public void setHttpsConfigurator(HttpsConfigurator configurator) {
        ((com.sun.net.httpserver.HttpsServer) server).setHttpsConfigurator(configurator);
    }
}
