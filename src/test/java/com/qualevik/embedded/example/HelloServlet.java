/*
 * Answers GET and POST alike by printing a greeting through the writer, so the sent content type
 * gains the response's charset.
 */
package com.qualevik.embedded.example;

import java.io.IOException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Greets the name given as a parameter, under /hello and /greeting.
 */
@WebServlet(value = "/hello", urlPatterns = "/greeting")
public class HelloServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setContentType("text/plain");
        // Without a name parameter the greeting reads "Hello, null!", since getParameter() returns
        // null.
        resp.getWriter().print("Hello, " + req.getParameter("name") + "!");
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Delegating lets a form body supply the name.
        doGet(req, resp);
    }
}
