/*
 * Collects a servlet response in memory. Body bytes go to a byte buffer, status and content type
 * stay in fields, and headers go straight into the exchange's response headers. Nothing reaches
 * the client until flushBuffer(), which sends it all once and marks the response committed; after
 * that, calls change only local state. sendError and sendRedirect discard the buffered body and
 * set the status but do not commit.
 */
package com.qualevik.embedded.servlet;

import com.qualevik.embedded.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet view of an exchange's response. flushBuffer() sends it all and ends the exchange.
 */
public class EmbeddedHttpServletResponse implements HttpServletResponse {
    final HttpExchange exchange;
    /**
     * Holds the whole body, and its size at flush becomes the sent length.
     */
    final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    int status = SC_OK;
    boolean committed;
    String contentType;
    /**
     * Used for getWriter() and for sendError messages; changed by setCharacterEncoding or by a
     * content type that names a charset.
     */
    String characterEncoding = "UTF-8";
    /**
     * Created on the first getWriter() call with the encoding current at that moment; later
     * encoding changes do not affect it.
     */
    PrintWriter writer;
    Locale locale = Locale.getDefault();

    public EmbeddedHttpServletResponse(HttpExchange exchange) {
        this.exchange = exchange;
    }

    static SimpleDateFormat dateFormat() {
        // A new formatter is made per call, since SimpleDateFormat keeps mutable state; the date 0
        // formats as "Thu, 01 Jan 1970 00:00:00 GMT".
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    public String getCharacterEncoding() {
        return characterEncoding;
    }

    public void setCharacterEncoding(String charset) {
        characterEncoding = charset;
    }

    public String getContentType() {
        // The charset is appended only once a writer exists, so "text/plain" plus getWriter()
        // reports "text/plain;charset=UTF-8", while output through the stream alone keeps
        // "text/html".
        if (contentType == null || writer == null || contentType.contains("charset=")) {
            return contentType;
        }
        return contentType + ";charset=" + characterEncoding;
    }

    public void setContentType(String type) {
        contentType = type;
        if (type != null && type.contains("charset=")) {
            // Takes everything after "charset=" up to the end, e.g. "text/plain;
            // charset=ISO-8859-1" sets ISO-8859-1.
            characterEncoding = type.substring(type.indexOf("charset=") + 8).trim();
        }
    }

    public ServletOutputStream getOutputStream() {
        // Each call gives a new wrapper over the same buffer; text printed through the writer
        // reaches that buffer only when the writer is flushed.
        return new ServletOutputStream() {
            public void write(int b) {
                buffer.write(b);
            }

            public void write(byte[] b, int off, int len) {
                buffer.write(b, off, len);
            }
        };
    }

    public PrintWriter getWriter() throws IOException {
        if (writer == null) {
            writer = new PrintWriter(new OutputStreamWriter(buffer, characterEncoding));
        }
        return writer;
    }

    /**
     * Does nothing, because the length is taken from the buffer when sending.
     */
    public void setContentLength(int len) {
    }

    public void setBufferSize(int size) {
    }

    public int getBufferSize() {
        return 0;
    }

    public void flushBuffer() throws IOException {
        if (committed) {
            return;
        }
        // The flag is set before sending, so a second call returns even if the first send failed.
        committed = true;
        if (writer != null) {
            // Flushes pending writer text into the buffer before its bytes are taken.
            writer.flush();
        }
        if (contentType != null) {
            setHeader("Content-Type", getContentType());
        }
        // An empty buffer is sent as a response with no body.
        exchange.send(status, buffer.toByteArray());
    }

    public void resetBuffer() {
        if (writer != null) {
            // Flushing first pushes pending writer text into the buffer so that reset() discards
            // it too, rather than letting it reappear at the next flush.
            writer.flush();
        }
        buffer.reset();
    }

    public boolean isCommitted() {
        return committed;
    }

    public void reset() {
        resetBuffer();
        // The encoding, the writer and the committed flag survive a reset.
        exchange.getResponseHeaders().clear();
        contentType = null;
        status = SC_OK;
    }

    public void setLocale(Locale loc) {
        locale = loc;
    }

    public Locale getLocale() {
        return locale;
    }

    public void addCookie(Cookie cookie) {
        // A negative max age leaves Max-Age out; name "a", value "1", path "/" and max age 60 give
        // "a=1; Path=/; Max-Age=60".
        addHeader("Set-Cookie", cookie.getName() + "=" + cookie.getValue()
                + (cookie.getPath() == null ? "" : "; Path=" + cookie.getPath())
                + (cookie.getDomain() == null ? "" : "; Domain=" + cookie.getDomain())
                + (cookie.getMaxAge() < 0 ? "" : "; Max-Age=" + cookie.getMaxAge())
                + (cookie.getSecure() ? "; Secure" : "") + (cookie.isHttpOnly() ? "; HttpOnly" : ""));
    }

    public boolean containsHeader(String name) {
        return exchange.getResponseHeaders().containsKey(name);
    }

    public String encodeURL(String url) {
        return url;
    }

    public String encodeRedirectURL(String url) {
        return url;
    }

    public String encodeUrl(String url) {
        return url;
    }

    public String encodeRedirectUrl(String url) {
        return url;
    }

    public void sendError(int sc, String msg) throws IOException {
        sendError(sc);
        if (msg != null) {
            // The message becomes a plain-text body in the current encoding, so a 500 with
            // "broken" is sent as "text/plain;charset=UTF-8" with body "broken".
            setContentType("text/plain;charset=" + characterEncoding);
            buffer.write(msg.getBytes(characterEncoding));
        }
    }

    public void sendError(int sc) {
        // Headers set earlier are kept; only the body is discarded.
        resetBuffer();
        status = sc;
    }

    public void sendRedirect(String location) {
        sendError(SC_FOUND);
        // The location is sent exactly as given, with a 302 and an empty body.
        setHeader("Location", location);
    }

    public void setDateHeader(String name, long date) {
        setHeader(name, dateFormat().format(new Date(date)));
    }

    public void addDateHeader(String name, long date) {
        addHeader(name, dateFormat().format(new Date(date)));
    }

    public void setHeader(String name, String value) {
        exchange.getResponseHeaders().set(name, value);
    }

    public void addHeader(String name, String value) {
        exchange.getResponseHeaders().add(name, value);
    }

    public void setIntHeader(String name, int value) {
        setHeader(name, String.valueOf(value));
    }

    public void addIntHeader(String name, int value) {
        addHeader(name, String.valueOf(value));
    }

    public void setStatus(int sc) {
        status = sc;
    }

    public void setStatus(int sc, String sm) {
        // The reason text is ignored; the JDK chooses the status line text.
        setStatus(sc);
    }

    public int getStatus() {
        return status;
    }

    public String getHeader(String name) {
        return exchange.getResponseHeaders().getFirst(name);
    }

    public Collection<String> getHeaders(String name) {
        List<String> values = exchange.getResponseHeaders().get(name);
        return values == null ? Collections.<String>emptyList() : values;
    }

    public Collection<String> getHeaderNames() {
        return exchange.getResponseHeaders().keySet();
    }
}
