/*
 * Wraps the JDK server so that handlers receive this package's HttpExchange instead of the JDK
 * type; create() binds the address, and contexts and the executor are set before start().
 */
package com.qualevik.embedded.httpserver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executor;

/**
 * A listener on the JDK's built-in HTTP server.
 */
public class HttpServer {
    final com.sun.net.httpserver.HttpServer server;

    HttpServer(com.sun.net.httpserver.HttpServer server) {
        this.server = server;
    }

    public static HttpServer create(InetSocketAddress address, int backlog) throws IOException {
        return new HttpServer(com.sun.net.httpserver.HttpServer.create(address, backlog));
    }

    public void setExecutor(Executor executor) {
        server.setExecutor(executor);
    }

    public void createContext(String path, final HttpHandler handler) {
        server.createContext(path, new com.sun.net.httpserver.HttpHandler() {
            public void handle(com.sun.net.httpserver.HttpExchange exchange) throws IOException {
                // A new wrapper is made for each exchange, and that exchange stays open until
                // something calls send() on it.
                handler.handle(new HttpExchange(exchange));
            }
        });
    }

    public void start() {
        server.start();
    }

    /**
     * delay is the JDK's maximum wait, in seconds, for open exchanges to finish.
     */
    public void stop(int delay) {
        server.stop(delay);
    }
}
