/*
 * Adapts the JDK's exchange to the narrow API the handlers use, mostly by plain delegation.
 * Response headers must be filled before send(), which writes the status line, headers and body in
 * one go and closes the body stream, ending the exchange.
 */
package com.qualevik.embedded.httpserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;

/**
 * One request and its response, over the JDK's exchange. send() ends it.
 */
public class HttpExchange {
    final com.sun.net.httpserver.HttpExchange exchange;

    /**
     * Package-private: only HttpServer's context adapter creates instances.
     */
    HttpExchange(com.sun.net.httpserver.HttpExchange exchange) {
        this.exchange = exchange;
    }

    public String getRequestMethod() {
        return exchange.getRequestMethod();
    }

    public URI getRequestURI() {
        return exchange.getRequestURI();
    }

    public Headers getRequestHeaders() {
        return exchange.getRequestHeaders();
    }

    public InputStream getRequestBody() {
        return exchange.getRequestBody();
    }

    public Headers getResponseHeaders() {
        return exchange.getResponseHeaders();
    }

    public String getContextPath() {
        return exchange.getHttpContext().getPath();
    }

    public String getProtocol() {
        return exchange.getProtocol();
    }

    /**
     * The JDK hands out HttpsExchange objects for contexts of an HttpsServer, so the type alone
     * tells whether TLS was used.
     */
    public boolean isSecure() {
        return exchange instanceof HttpsExchange;
    }

    public InetSocketAddress getLocalAddress() {
        return exchange.getLocalAddress();
    }

    public InetSocketAddress getRemoteAddress() {
        return exchange.getRemoteAddress();
    }

    public void send(int status, byte[] body) throws IOException {
        // A length of -1 tells the JDK there is no body, while 0 would mean a chunked body of
        // unknown length.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }
}
