/*
 * Adapts an HttpExchange to the servlet API by wrapping it in an embedded request and response,
 * then runs the dispatch on the executor, so handle returns before the servlet runs. When
 * forceHttps is set, plain-HTTP requests are redirected to https. Otherwise the request URI is
 * looked up in the shared servlet map, giving 404 when nothing matches. Servlet and I/O failures
 * become 500, and the response buffer is flushed in every case.
 */
package com.qualevik.embedded.handler;

import com.qualevik.embedded.httpserver.HttpExchange;
import com.qualevik.embedded.httpserver.HttpHandler;
import com.qualevik.embedded.servlet.EmbeddedHttpServletRequest;
import com.qualevik.embedded.servlet.EmbeddedHttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

public class DelegateHttpHandler  implements HttpHandler {
    Executor executor;
    ClassLoader classLoader;
    /**
     * Shared with the server by reference; a null argument is replaced by an empty map, so every
     * request then gets 404.
     */
    final Map<String,HttpServlet> servlets;
    final boolean forceHttps;
    public DelegateHttpHandler(ClassLoader classLoader,Executor executor,Map<String,HttpServlet> servlets,boolean forceHttps){
        this.classLoader=classLoader;
        this.executor=executor;
        if(servlets==null){
            this.servlets=new HashMap<String, HttpServlet>();
        }else {
            this.servlets=servlets;
        }
        this.forceHttps=forceHttps;
    }
    @Override
    public void handle(final HttpExchange exchange) throws IOException {
        // Request and response are built on the calling thread before the work is handed off.
        final EmbeddedHttpServletRequest request=new EmbeddedHttpServletRequest(exchange);
        final EmbeddedHttpServletResponse response=new EmbeddedHttpServletResponse(exchange);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The redirect URL carries only the host and request path, with no port, so it
                    // targets the default HTTPS port.
                    if(forceHttps && request.getScheme().equalsIgnoreCase("http")){
                        String newUrl="https://"+request.getServerName()+request.getRequestURI();
                        if(!request.getQueryString().isEmpty()){
                            newUrl=newUrl+"?"+request.getQueryString();
                        }
                        System.out.println(newUrl);
                        response.sendRedirect(newUrl);
                        return ;
                    }
                    // Exact string lookup: a URI is only served when it equals a registered
                    // pattern character for character.
                    Servlet servlet = servlets.get(request.getRequestURI());
                    if (servlet != null) {
                        // 200 is set before service runs, so the servlet can still override it.
                        response.setStatus(HttpServletResponse.SC_OK);
                        servlet.service(request, response);
                    } else {
                        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                    }
                } catch (ServletException e) {
                    try {
                        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getLocalizedMessage());
                    } catch (IOException e1) {
                    }
                } catch (IOException e) {
                    try {
                        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getLocalizedMessage());
                    } catch (IOException e1) {
                    }
                } finally {
                    // Runs after every path, including the redirect's return; a flush failure is
                    // rethrown on the executor thread.
                    try {
                        response.flushBuffer();
                    } catch (IOException e) {
                        throw new RuntimeException("写入结果发生异常",e);
                    }
                }
            }
        });
    }
}
