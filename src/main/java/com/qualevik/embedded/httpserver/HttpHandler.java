package com.qualevik.embedded.httpserver;

import java.io.IOException;

/**
 * Handles the exchanges of a context.
 */
public interface HttpHandler {
    void handle(HttpExchange exchange) throws IOException;
}
