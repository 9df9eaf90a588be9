/*
 * Starts the shared EmbeddedHttpServer instance from the command line.
 */
package com.qualevik.embedded.example;

import com.qualevik.embedded.EmbeddedHttpServer;

import java.io.IOException;

public class Example {
    public static void main(String[] args) throws IOException {
        EmbeddedHttpServer.getInstance().start();
    }
}
