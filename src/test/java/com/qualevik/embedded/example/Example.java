package com.qualevik.embedded.example;

import com.qualevik.embedded.EmbeddedHttpServer;

import java.io.IOException;

/**
 * Starts the server with server.properties from the class path, or the file that the system
 * property server.properties names.
 */
public class Example {
    public static void main(String[] args) throws IOException {
        EmbeddedHttpServer.getInstance().start();
    }
}
