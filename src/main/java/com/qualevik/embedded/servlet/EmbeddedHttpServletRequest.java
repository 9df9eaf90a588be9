/*
 * Presents an HttpExchange as a servlet request. Headers, URI, addresses and protocol are read
 * straight from the exchange on each call, while attributes and parameters are kept per instance.
 * Parameters are parsed once, on first use, from the raw query string and then from a form-encoded
 * body, decoded with the request's character encoding or UTF-8. Features the server lacks answer
 * null, false or empty, and the async and login calls throw.
 */
package com.qualevik.embedded.servlet;

import com.qualevik.embedded.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.security.Principal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

/**
 * The servlet view of an exchange's request. What this server lacks (sessions, login, async...)
 * answers null, false or empty.
 */
public class EmbeddedHttpServletRequest implements HttpServletRequest {
    final HttpExchange exchange;
    /**
     * Attributes live only as long as this request object.
     */
    final Map<String, Object> attributes = new HashMap<String, Object>();
    /**
     * Null until getParameterMap() first runs; afterwards the cached map is reused and never
     * rebuilt.
     */
    Map<String, String[]> parameters;
    /**
     * Null until set, and charset() then falls back to UTF-8. It must be set before parameters are
     * first read, because values are decoded only once.
     */
    String characterEncoding;

    public EmbeddedHttpServletRequest(HttpExchange exchange) {
        this.exchange = exchange;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public Enumeration<String> getAttributeNames() {
        return Collections.enumeration(attributes.keySet());
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    public String getCharacterEncoding() {
        return characterEncoding;
    }

    public void setCharacterEncoding(String env) {
        characterEncoding = env;
    }

    String charset() {
        return characterEncoding == null ? "UTF-8" : characterEncoding;
    }

    /**
     * Gives -1 when the header is absent; a non-numeric value throws NumberFormatException.
     */
    public int getContentLength() {
        return getIntHeader("Content-Length");
    }

    public String getContentType() {
        return getHeader("Content-Type");
    }

    public ServletInputStream getInputStream() {
        // Each call wraps the same underlying body stream, so bytes read through one wrapper or
        // reader are gone for the others.
        final InputStream body = exchange.getRequestBody();
        return new ServletInputStream() {
            // Only the single-byte read is supplied, so bulk reads fall back to InputStream's
            // byte-by-byte loop.
            public int read() throws IOException {
                return body.read();
            }
        };
    }

    public BufferedReader getReader() throws IOException {
        // The reader decodes with the encoding that is current at this call.
        return new BufferedReader(new InputStreamReader(getInputStream(), charset()));
    }

    // read on first use, from the query string and a form body
    public Map<String, String[]> getParameterMap() {
        // Query values are added before body values, so "?a=1" with body "a=2" gives a → ["1",
        // "2"]; the LinkedHashMap keeps names in first-seen order.
        if (parameters == null) {
            parameters = new LinkedHashMap<String, String[]>();
            try {
                addParameters(getQueryString());
                String contentType = getContentType();
                // startsWith also accepts a type with parameters, such as
                // "application/x-www-form-urlencoded; charset=UTF-8".
                if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                    StringBuilder body = new StringBuilder();
                    BufferedReader reader = getReader();
                    // readLine drops line breaks, so lines are joined with nothing between them;
                    // the body stream is consumed here, which leaves nothing for a later
                    // getInputStream().
                    for (String line; (line = reader.readLine()) != null; ) {
                        body.append(line);
                    }
                    addParameters(body.toString());
                }
            } catch (IOException e) {
                // Both a read failure and an unsupported character encoding end up here.
                throw new RuntimeException("cannot read the parameters", e);
            }
        }
        // The cached map itself is returned, so changes a caller makes show up in later
        // getParameter calls.
        return parameters;
    }

    void addParameters(String encoded) throws IOException {
        // Empty pieces, as from "" or "a=1&&b", are skipped; that example yields a → ["1"] and b →
        // [""].
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            // Only the first '=' splits, so "k=a=b" gives k → "a=b"; URLDecoder turns '+' into a
            // space and %XX escapes into bytes of the charset.
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset());
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset());
            String[] old = parameters.get(name);
            // A repeated name grows its array by one copy per occurrence, keeping values in
            // arrival order.
            String[] values = old == null ? new String[1] : Arrays.copyOf(old, old.length + 1);
            values[values.length - 1] = value;
            parameters.put(name, values);
        }
    }

    public String getParameter(String name) {
        String[] values = getParameterValues(name);
        // Returns the first value only, and null when the name never appeared.
        return values == null ? null : values[0];
    }

    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(getParameterMap().keySet());
    }

    public String[] getParameterValues(String name) {
        return getParameterMap().get(name);
    }

    public String getProtocol() {
        return exchange.getProtocol();
    }

    public String getScheme() {
        return isSecure() ? "https" : "http";
    }

    public boolean isSecure() {
        return exchange.isSecure();
    }

    public String getServerName() {
        String host = getHeader("Host");
        // Strips a trailing port from Host, e.g. "localhost:8080" → "localhost"; without a Host
        // header the local socket's host string is used.
        return host == null ? getLocalName() : host.replaceFirst(":\\d*$", "");
    }

    public int getServerPort() {
        // This is the local socket's port, which can differ from a port named in the Host header.
        return getLocalPort();
    }

    public String getRemoteAddr() {
        // The peer's address in numeric form.
        return exchange.getRemoteAddress().getAddress().getHostAddress();
    }

    public String getRemoteHost() {
        return exchange.getRemoteAddress().getHostString();
    }

    public int getRemotePort() {
        return exchange.getRemoteAddress().getPort();
    }

    public String getLocalName() {
        return exchange.getLocalAddress().getHostString();
    }

    public String getLocalAddr() {
        return exchange.getLocalAddress().getAddress().getHostAddress();
    }

    public int getLocalPort() {
        return exchange.getLocalAddress().getPort();
    }

    public Locale getLocale() {
        // The JVM default, independent of any Accept-Language header.
        return Locale.getDefault();
    }

    public Enumeration<Locale> getLocales() {
        return Collections.enumeration(Collections.singletonList(getLocale()));
    }

    public RequestDispatcher getRequestDispatcher(String path) {
        return null;
    }

    public String getRealPath(String path) {
        return null;
    }

    public ServletContext getServletContext() {
        return null;
    }

    public AsyncContext startAsync() {
        throw new IllegalStateException("async is not supported");
    }

    public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse) {
        return startAsync();
    }

    public boolean isAsyncStarted() {
        return false;
    }

    public boolean isAsyncSupported() {
        return false;
    }

    public AsyncContext getAsyncContext() {
        // Always throws IllegalStateException through startAsync(), as no async context ever
        // exists.
        return startAsync();
    }

    public DispatcherType getDispatcherType() {
        return DispatcherType.REQUEST;
    }

    public String getAuthType() {
        return null;
    }

    public Cookie[] getCookies() {
        // Gives null, not an empty array, when no Cookie header was sent.
        String header = getHeader("Cookie");
        if (header == null) {
            return null;
        }
        List<Cookie> cookies = new ArrayList<Cookie>();
        for (String pair : header.split(";")) {
            int eq = pair.indexOf('=');
            // Pairs without '=', or starting with it, are skipped; names and values are trimmed
            // but quotes are kept, e.g. "a=1; b=\"2\"; c" gives a=1 and b="2".
            if (eq > 0) {
                cookies.add(new Cookie(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim()));
            }
        }
        return cookies.toArray(new Cookie[0]);
    }

    public long getDateHeader(String name) {
        String value = getHeader(name);
        try {
            // Parsed with the pattern shared with the response, so "Thu, 01 Jan 1970 00:00:00 GMT"
            // gives 0; -1 when absent.
            return value == null ? -1 : EmbeddedHttpServletResponse.dateFormat().parse(value).getTime();
        } catch (ParseException e) {
            // An unparseable value becomes the exception message.
            throw new IllegalArgumentException(value, e);
        }
    }

    public String getHeader(String name) {
        // The JDK's Headers normalises key case, so any capitalisation of name finds the header.
        return exchange.getRequestHeaders().getFirst(name);
    }

    public Enumeration<String> getHeaders(String name) {
        List<String> values = exchange.getRequestHeaders().get(name);
        return Collections.enumeration(values == null ? Collections.<String>emptyList() : values);
    }

    public Enumeration<String> getHeaderNames() {
        return Collections.enumeration(exchange.getRequestHeaders().keySet());
    }

    public int getIntHeader(String name) {
        String value = getHeader(name);
        // Gives -1 when absent; non-numeric text throws NumberFormatException.
        return value == null ? -1 : Integer.parseInt(value);
    }

    public String getMethod() {
        return exchange.getRequestMethod();
    }

    public String getPathInfo() {
        return null;
    }

    public String getPathTranslated() {
        return null;
    }

    // the path of the context that matched: for a servlet, its pattern
    public String getContextPath() {
        return exchange.getContextPath();
    }

    public String getQueryString() {
        // The raw form keeps percent escapes, which addParameters decodes; "" replaces a missing
        // query so callers can split it or test isEmpty() without a null check.
        String query = exchange.getRequestURI().getRawQuery();
        return query == null ? "" : query;
    }

    public String getRemoteUser() {
        return null;
    }

    public boolean isUserInRole(String role) {
        return false;
    }

    public Principal getUserPrincipal() {
        return null;
    }

    public String getRequestedSessionId() {
        return null;
    }

    public String getRequestURI() {
        // URI.getPath() returns the decoded path, so "/a%20b" is reported as "/a b".
        return exchange.getRequestURI().getPath();
    }

    public StringBuffer getRequestURL() {
        return new StringBuffer(getScheme() + "://" + getServerName() + ":" + getServerPort() + getRequestURI());
    }

    public String getServletPath() {
        // With an empty servlet path and null path info, the whole path is in getRequestURI().
        return "";
    }

    public HttpSession getSession(boolean create) {
        return null;
    }

    public HttpSession getSession() {
        return null;
    }

    public boolean isRequestedSessionIdValid() {
        return false;
    }

    public boolean isRequestedSessionIdFromCookie() {
        return false;
    }

    public boolean isRequestedSessionIdFromURL() {
        return false;
    }

    public boolean isRequestedSessionIdFromUrl() {
        return false;
    }

    public boolean authenticate(HttpServletResponse response) {
        return false;
    }

    public void login(String username, String password) throws ServletException {
        throw new ServletException("login is not supported");
    }

    public void logout() {
    }

    public Collection<Part> getParts() {
        return Collections.emptyList();
    }

    public Part getPart(String name) {
        return null;
    }
}
