/*
 * Tests the server end to end over real sockets. Each test writes a temporary properties file,
 * points the server.properties system property at it, starts the singleton and checks responses
 * with HttpURLConnection. fetch() folds status, content type, Location and body into one string,
 * so each check is a single equality. @After stops the singleton, so the next test can start it
 * again on a fresh port.
 */
package com.qualevik.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.qualevik.embedded.EmbeddedHttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Scanner;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Test;

public class EmbeddedHttpServerTest {
    /**
     * GET throws to exercise the 500 path, and POST sets a status with no body, giving "409 null
     * null ".
     */
    @WebServlet("/fail")
    public static class FailingServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            throw new IOException("broken");
        }

        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
            resp.setStatus(HttpServletResponse.SC_CONFLICT);
        }
    }

    /**
     * The content type carries the charset because HelloServlet writes through getWriter(); "null"
     * stands for the absent Location header.
     */
    static final String HELLO = "200 text/plain;charset=UTF-8 null Hello, x!";
    String base;

    static int freePort() throws IOException {
        // Binding port 0 on loopback lets the OS pick a free port, which is released at once for
        // the server to bind.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        socket.close();
        return socket.getLocalPort();
    }

    void start(String config) throws IOException {
        int port = freePort();
        base = "http://localhost:" + port;
        File file = File.createTempFile("server", ".properties");
        file.deleteOnExit();
        FileWriter writer = new FileWriter(file);
        // Extra config lines follow the fixed port and package lines, one key per line.
        writer.write("server.http.port=" + port + "\nserver.servlet.packages=com.qualevik.embedded;com.qualevik.tests\n" + config);
        writer.close();
        System.setProperty("server.properties", file.getPath());
        EmbeddedHttpServer.getInstance().start();
    }

    @After
    public void stop() {
        EmbeddedHttpServer.getInstance().stop();
    }

    // status, content type, Location and body of a GET, or of a POST of form
    static String fetch(String url, String form) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so 302 responses and their Location stay visible.
        conn.setInstanceFollowRedirects(false);
        if (form != null) {
            // setDoOutput(true) makes HttpURLConnection send a POST.
            conn.setDoOutput(true);
            conn.getOutputStream().write(form.getBytes("UTF-8"));
        }
        int status = conn.getResponseCode();
        // Error responses are read from the error stream, which can be null when there is no body;
        // the body is then "".
        InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
        // The "\A" delimiter makes the first token the whole stream.
        Scanner scanner = in == null ? null : new Scanner(in, "UTF-8").useDelimiter("\\A");
        String body = scanner != null && scanner.hasNext() ? scanner.next() : "";
        return status + " " + conn.getContentType() + " " + conn.getHeaderField("Location") + " " + body;
    }

    @Test
    public void servletAnswersGetAndPostUnderBothPatterns() throws IOException {
        start("");
        assertEquals(HELLO, fetch(base + "/hello?name=x", null));
        // "name=y+z" checks that '+' decodes to a space.
        assertEquals("200 text/plain;charset=UTF-8 null Hello, y z!", fetch(base + "/greeting", "name=y+z"));
    }

    @Test
    public void servletErrors() throws IOException {
        start("");
        // A path below a servlet pattern is expected to give a 404 with no content type and an
        // empty body.
        assertEquals("404 null null ", fetch(base + "/hello/other", null));
        assertEquals("500 text/plain;charset=UTF-8 null broken", fetch(base + "/fail", null));
        assertEquals("409 null null ", fetch(base + "/fail", "a=b"));
    }

    @Test
    public void staticFiles() throws IOException {
        start("");
        // Needs an index.html resource visible to the server's class loader; the type comes from
        // its extension.
        assertTrue(fetch(base + "/index.html", null).startsWith("200 text/html null <!DOCTYPE html>"));
        assertEquals("404 null null ", fetch(base + "/missing.html", null));
    }

    @Test
    public void httpsAndForcedHttps() throws IOException {
        // The trust store makes HttpURLConnection accept the server's certificate for the HTTPS
        // calls.
        System.setProperty("javax.net.ssl.trustStore", getClass().getResource("/ssl.cert").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // HTTPS gets its own free port, next to the HTTP one that start() picks.
        int port = freePort();
        String https = "https://localhost:" + port;
        start("server.force.https=true\nserver.https.enable=true\nserver.https.ssl.cert.password=changeit\nserver.https.port=" + port);
        assertEquals(HELLO, fetch(https + "/hello?name=x", null));
        assertTrue(fetch(https + "/index.html", null).startsWith("200 text/html null <!DOCTYPE"));
        // Plain HTTP requests are redirected, and the Location carries no port because
        // getServerName() drops it from Host.
        assertEquals("302 null https://localhost/hello/x?name=x ", fetch(base + "/hello/x?name=x", null));
        assertEquals("302 null https://localhost/index.html ", fetch(base + "/index.html", null));
    }

    @Test
    public void startFailsOnMissingKeystore() throws IOException {
        try {
            start("server.https.enable=true\nserver.https.ssl.cert.file=none.jks\nserver.https.port=" + freePort());
            fail();
        } catch (RuntimeException e) {
            // The failure is expected as a RuntimeException whose cause names the missing file.
            assertTrue(e.getCause().getMessage().contains("https SSL cert 'none.jks' not found"));
        }
    }

    @Test(expected = RuntimeException.class)
    public void startFailsOnMissingConfigFile() throws IOException {
        // Skips start(), so no temp file is written; the missing file must make start() throw.
        System.setProperty("server.properties", "none.properties");
        EmbeddedHttpServer.getInstance().start();
    }

    @Test
    public void answersAgainAfterStopAndStart() throws IOException {
        start("");
        EmbeddedHttpServer.getInstance().stop();
        // A second start() writes a new file with a new port, so this check proves the singleton
        // serves again after stop().
        start("");
        assertEquals(HELLO, fetch(base + "/hello?name=x", null));
    }
}
