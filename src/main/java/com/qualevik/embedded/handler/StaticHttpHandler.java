/*
 * Serves files from the class path, optionally redirecting plain HTTP to HTTPS first. handle()
 * wraps the exchange in servlet request and response views on the server's thread, then runs
 * serve() on the given executor. serve() fills the response's in-memory buffer, and the task's
 * final flushBuffer() sends status, headers and body together and ends the exchange.
 */
package com.qualevik.embedded.handler;

import com.qualevik.embedded.httpserver.HttpExchange;
import com.qualevik.embedded.httpserver.HttpHandler;
import com.qualevik.embedded.servlet.EmbeddedHttpServletRequest;
import com.qualevik.embedded.servlet.EmbeddedHttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.concurrent.Executor;

import javax.servlet.http.HttpServletResponse;

/**
 * Serves the class path resource webapp + request path, on the executor.
 */
public class StaticHttpHandler implements HttpHandler {
    final ClassLoader classLoader;
    final Executor executor;
    final boolean forceHttps;
    final String webapp;

    public StaticHttpHandler(ClassLoader classLoader, Executor executor, boolean forceHttps, String webapp) {
        this.classLoader = classLoader;
        this.executor = executor;
        this.forceHttps = forceHttps;
        this.webapp = webapp;
    }

    @Override
    public void handle(final HttpExchange exchange) throws IOException {
        final EmbeddedHttpServletRequest request = new EmbeddedHttpServletRequest(exchange);
        final EmbeddedHttpServletResponse response = new EmbeddedHttpServletResponse(exchange);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // An IOException from serve() becomes a 500 whose plain-text body is the exception
                // message; the flush still runs, so the client receives that error.
                try {
                    try {
                        serve(request, response);
                    } catch (IOException e) {
                        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getLocalizedMessage());
                    }
                    response.flushBuffer();
                } catch (IOException e) {
                    throw new RuntimeException("写入结果发生异常", e);
                }
            }
        });
    }

    void serve(EmbeddedHttpServletRequest request, EmbeddedHttpServletResponse response) throws IOException {
        String path = request.getRequestURI();
        // The redirect is checked before any lookup, so an insecure request never sees a 404 or
        // file content.
        if (forceHttps && !request.isSecure()) {
            String query = request.getQueryString();
            response.sendRedirect("https://" + request.getServerName() + path + (query.isEmpty() ? "" : "?" + query));
            return;
        }
        // The resource name is webapp directly followed by the decoded request path, e.g. a webapp
        // of "site" and path "/index.html" give "site/index.html".
        InputStream in = classLoader.getResourceAsStream(webapp + path);
        if (in == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        try {
            // A name without a known extension yields null, and a null type sends no Content-Type
            // header.
            response.setContentType(URLConnection.guessContentTypeFromName(path));
            OutputStream out = response.getOutputStream();
            byte[] bytes = new byte[8192];
            // The whole file is copied into the response buffer, so it is held in memory until the
            // flush.
            for (int n; (n = in.read(bytes)) > 0; ) {
                out.write(bytes, 0, n);
            }
        } finally {
            in.close();
        }
    }
}
