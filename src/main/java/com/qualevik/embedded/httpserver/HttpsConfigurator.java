package com.qualevik.embedded.httpserver;

import javax.net.ssl.SSLContext;

/**
 * The TLS settings of an HttpsServer.
 */
public class HttpsConfigurator extends com.sun.net.httpserver.HttpsConfigurator {
    public HttpsConfigurator(SSLContext context) {
        super(context);
    }
}
