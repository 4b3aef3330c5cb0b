/*
 * Serves one HTTP/1.0 request per socket on its own thread and is both the servlet's request and
 * its response. serve parses the request line, headers and query string, takes the zone's manager
 * and servlet from the path, restores a session from the JSESSIONID cookie, and times
 * servlet.service in the servlet's DMS service phase. The servlet's output only fills the
 * in-memory body and header tables, so nothing reaches the client until serve writes the status
 * line, headers, cookies and body after service returns. run's finally closes the socket and
 * releases the semaphore whatever happened.
 */
package org.apache.jserv;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.Principal;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.dms.instrument.PhaseEvent;

import org.apache.java.lang.Semaphore;

/**
 * One connection, on a thread of its own: reads one HTTP/1.0 request for /<zone>/<servlet>,
 * has the zone's servlet service it, timing its service phase, and writes the buffered response.
 * It is both the request and the response. The semaphore it took is given back on close.
 */
public class JServConnection extends Thread implements HttpServletRequest, HttpServletResponse {
    protected Socket socket;
    /**
     * Taken by JServ.main before this thread starts; run gives it back once when the connection
     * ends.
     */
    protected Semaphore semaphore;
    /**
     * Set by run; serve's readLine and getInputStream read this same stream, so the request body
     * is whatever follows the header lines.
     */
    protected InputStream in;
    protected String method, uri, protocol, queryString, contextPath, servletPath, pathInfo;
    protected Hashtable headers = new Hashtable();
    protected Hashtable parameters = new Hashtable();
    protected Hashtable attributes = new Hashtable();
    protected JServServletManager manager;
    protected JServSession session;
    protected String requestedSessionId;

    protected int status = SC_OK;
    protected String message = "OK";
    /**
     * Response headers keyed by the name exactly as given, so lookups here are case-sensitive,
     * unlike the lower-cased request headers.
     */
    protected Hashtable headersOut = new Hashtable();
    protected Vector cookiesOut = new Vector();
    /**
     * The whole response body, held in memory until serve sends it; this is why getBufferSize
     * reports Integer.MAX_VALUE and isCommitted stays false.
     */
    protected ByteArrayOutputStream body = new ByteArrayOutputStream();
    protected PrintWriter writer;

    public JServConnection(Socket s, Semaphore sema) throws IOException {
        socket = s;
        semaphore = sema;
        writer = new PrintWriter(new OutputStreamWriter(body, getCharacterEncoding()));
    }

    public void run() {
        try {
            in = new BufferedInputStream(socket.getInputStream());
            // An exception thrown before serve writes, such as NoSuchElementException from a
            // request line with fewer than three tokens, leaves the client with no response, only
            // the closed socket; it is logged when the log is active.
            serve();
        } catch (Exception e) {
            if (JServ.log.active) {
                JServ.log.log("jservException", "JServ: connection: " + e);
            }
        } finally {
            try {
                // A failure to close is ignored so that release below still runs; without release
                // each ended connection would lower the connection limit for good.
                socket.close();
            } catch (IOException e) {
            }
            semaphore.release();
        }
    }

    protected void serve() throws IOException {
        // The request line is split on whitespace, so GET /root/S HTTP/1.0 gives method GET, uri
        // /root/S and protocol HTTP/1.0.
        StringTokenizer line = new StringTokenizer(readLine());
        method = line.nextToken();
        uri = line.nextToken();
        protocol = line.nextToken();
        // Header lines are read up to the first empty line, which readLine also returns at end of
        // stream; names are lower-cased so getHeader can match in any case.
        for (String h = readLine(); h.length() > 0; h = readLine()) {
            int colon = h.indexOf(':');
            headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
        }
        // The query string is cut off before routing, e.g. /root/S?a=1 leaves uri /root/S and
        // queryString a=1, and its pairs become parameters.
        int q = uri.indexOf('?');
        if (q >= 0) {
            queryString = uri.substring(q + 1);
            uri = uri.substring(0, q);
            addParameters(queryString);
        }
        // "", zone, servlet, path info
        String[] path = uri.split("/", 4);
        // The limit of 4 keeps further slashes inside the path info: /root/S/a/b gives "", root, S
        // and a/b, so the zone is root, the servlet S and pathInfo /a/b.
        manager = (JServServletManager) JServ.servletManagerTable.get(path[1]);
        try {
            // A missing zone, a URI without a servlet segment or a class that cannot be loaded
            // gives 404; an exception from getServlet, such as a failing init, goes to the catch
            // below and gives 500.
            Servlet servlet = ((manager == null) || (path.length < 3)) ? null : manager.getServlet(path[2]);
            if (servlet == null) {
                sendError(SC_NOT_FOUND, "Not Found");
            } else {
                contextPath = "/" + path[1];
                servletPath = "/" + path[2];
                pathInfo = (path.length > 3) ? "/" + path[3] : null;
                Cookie[] cookies = getCookies();
                for (int i = 0; (cookies != null) && (i < cookies.length); i++) {
                    // When several JSESSIONID cookies arrive the last one wins; an unknown or
                    // expired id leaves session null while requestedSessionId still records it.
                    if (cookies[i].getName().equals("JSESSIONID")) {
                        requestedSessionId = cookies[i].getValue();
                        session = manager.getSession(requestedSessionId);
                    }
                }
                // Metrics are made only here, after a servlet was found, so requests that end in
                // 404 add no entry; index 2 is the only phase ServletMetrics creates.
                PhaseEvent phase = manager.getMetrics(path[2], 1).get(2);
                long token = phase.start();
                // stop is in finally so a servlet that throws still ends its phase before the
                // catch turns the failure into a 500.
                try {
                    servlet.service(this, this);
                } finally {
                    phase.stop(token);
                }
            }
        } catch (Exception e) {
            if (JServ.log.active) {
                JServ.log.log("jservException", "JServ: " + uri + ": " + e);
            }
            // sendError resets the response first, so any status, headers, cookies or body the
            // servlet wrote before failing are dropped.
            sendError(SC_INTERNAL_SERVER_ERROR, "Internal Server Error");
        }

        // Flushing moves text still buffered in the writer into body; without it Content-Length
        // and the bytes sent could miss the tail of the servlet's output.
        writer.flush();
        StringBuffer head = new StringBuffer("HTTP/1.0 " + status + " " + message + "\r\n");
        // Content-Length is always taken from the buffered body here, replacing any value the
        // servlet set; setContentLength does nothing.
        headersOut.put("Content-Length", "" + body.size());
        Enumeration names = headersOut.keys();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            head.append(name + ": " + headersOut.get(name) + "\r\n");
        }
        for (int i = 0; i < cookiesOut.size(); i++) {
            head.append("Set-Cookie: " + cookiesOut.elementAt(i) + "\r\n");
        }
        OutputStream out = socket.getOutputStream();
        // An empty line ends the header block and the body follows on the same stream; run then
        // closes the socket, which ends the response for an HTTP/1.0 client.
        out.write((head + "\r\n").getBytes(getCharacterEncoding()));
        body.writeTo(out);
        out.flush();
    }

    /**
     * Reads one byte at a time, dropping carriage returns and stopping at a newline or end of
     * stream, so CRLF and bare LF lines both work and end of stream yields the partial or empty
     * line; single-byte reads leave everything after the headers in the stream.
     */
    protected String readLine() throws IOException {
        StringBuffer line = new StringBuffer();
        int c;
        while (((c = in.read()) >= 0) && (c != '\n')) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return (line.toString());
    }

    /**
     * Splits on & and decodes name and value with URLDecoder; a pair without = gets an empty value
     * and a repeated name grows its array by one, e.g. a=1&a=2&b gives a=[1,2] and b=[""].
     */
    protected void addParameters(String query) throws IOException {
        StringTokenizer pairs = new StringTokenizer(query, "&");
        while (pairs.hasMoreTokens()) {
            String pair = pairs.nextToken();
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode((eq < 0) ? pair : pair.substring(0, eq), getCharacterEncoding());
            String value = (eq < 0) ? "" : URLDecoder.decode(pair.substring(eq + 1), getCharacterEncoding());
            String[] old = (String[]) parameters.get(name);
            String[] values = new String[(old == null) ? 1 : old.length + 1];
            if (old != null) {
                System.arraycopy(old, 0, values, 0, old.length);
            }
            values[values.length - 1] = value;
            parameters.put(name, values);
        }
    }

    //
    // the request
    //

    public Object getAttribute(String name) {
        return (attributes.get(name));
    }

    public Enumeration getAttributeNames() {
        return (attributes.keys());
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    public int getContentLength() {
        return (getIntHeader("content-length"));
    }

    public String getContentType() {
        return (getHeader("content-type"));
    }

    public ServletInputStream getInputStream() {
        return (new ServletInputStream() {
            public int read() throws IOException {
                return (in.read());
            }
        });
    }

    public BufferedReader getReader() throws IOException {
        return (new BufferedReader(new InputStreamReader(getInputStream(), getCharacterEncoding())));
    }

    public Locale getLocale() {
        return (Locale.getDefault());
    }

    public Enumeration getLocales() {
        Vector locales = new Vector();
        locales.addElement(getLocale());
        return (locales.elements());
    }

    public String getParameter(String name) {
        String[] values = getParameterValues(name);
        return ((values == null) ? null : values[0]);
    }

    public Enumeration getParameterNames() {
        return (parameters.keys());
    }

    public String[] getParameterValues(String name) {
        return ((String[]) parameters.get(name));
    }

    public String getProtocol() {
        return (protocol);
    }

    public String getRealPath(String path) {
        return (null);
    }

    public String getRemoteAddr() {
        return (socket.getInetAddress().getHostAddress());
    }

    public String getRemoteHost() {
        return (socket.getInetAddress().getHostName());
    }

    public RequestDispatcher getRequestDispatcher(String path) {
        return (null);
    }

    public String getScheme() {
        return ("http");
    }

    public String getServerName() {
        return (socket.getLocalAddress().getHostName());
    }

    public int getServerPort() {
        return (socket.getLocalPort());
    }

    public boolean isSecure() {
        return (false);
    }

    public String getAuthType() {
        return (null);
    }

    public String getContextPath() {
        return (contextPath);
    }

    /**
     * Parsed anew from the Cookie header on each call: pairs are split on ; and at their first =,
     * with surrounding spaces trimmed; a request without the header gives null, not an empty
     * array.
     */
    public Cookie[] getCookies() {
        String header = getHeader("cookie");
        if (header == null) {
            return (null);
        }
        StringTokenizer pairs = new StringTokenizer(header, ";");
        Cookie[] cookies = new Cookie[pairs.countTokens()];
        for (int i = 0; i < cookies.length; i++) {
            String pair = pairs.nextToken().trim();
            int eq = pair.indexOf('=');
            cookies[i] = new Cookie(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return (cookies);
    }

    public long getDateHeader(String name) {
        String value = getHeader(name);
        // A missing header gives -1; a present one is parsed with Date.parse, which throws
        // IllegalArgumentException on text it cannot read.
        return ((value == null) ? -1 : Date.parse(value));
    }

    public String getHeader(String name) {
        return ((String) headers.get(name.toLowerCase()));
    }

    public Enumeration getHeaderNames() {
        return (headers.keys());
    }

    public Enumeration getHeaders(String name) {
        Vector values = new Vector();
        String value = getHeader(name);
        if (value != null) {
            values.addElement(value);
        }
        return (values.elements());
    }

    public int getIntHeader(String name) {
        String value = getHeader(name);
        return ((value == null) ? -1 : Integer.parseInt(value));
    }

    public String getMethod() {
        return (method);
    }

    public String getPathInfo() {
        return (pathInfo);
    }

    public String getPathTranslated() {
        return (null);
    }

    public String getQueryString() {
        return (queryString);
    }

    public String getRemoteUser() {
        return (null);
    }

    public String getRequestURI() {
        return (uri);
    }

    public String getRequestedSessionId() {
        return (requestedSessionId);
    }

    public String getServletPath() {
        return (servletPath);
    }

    public HttpSession getSession() {
        return (getSession(true));
    }

    /**
     * A new session goes back to the client in the cookie JSESSIONID.
     */
    public HttpSession getSession(boolean create) {
        // A session invalidated or timed out while this request runs is dropped here, so a later
        // call with create true makes a new one instead of returning a dead session.
        if ((session != null) && !session.valid) {
            session = null;
        }
        // The new session's cookie carries the context path, e.g. JSESSIONID=ff; Path=/root, so
        // the client sends it back only for this zone.
        if ((session == null) && create) {
            session = manager.createSession();
            Cookie cookie = new Cookie("JSESSIONID", session.id);
            cookie.setPath(contextPath);
            addCookie(cookie);
        }
        return (session);
    }

    public Principal getUserPrincipal() {
        return (null);
    }

    public boolean isRequestedSessionIdFromCookie() {
        return (requestedSessionId != null);
    }

    public boolean isRequestedSessionIdFromURL() {
        return (false);
    }

    public boolean isRequestedSessionIdFromUrl() {
        return (false);
    }

    public boolean isRequestedSessionIdValid() {
        // True only when the cookie's id found a still-valid session; a session made during this
        // request has a new id, and a request without the cookie has null, so both give false.
        return ((session != null) && session.valid && session.id.equals(requestedSessionId));
    }

    public boolean isUserInRole(String role) {
        return (false);
    }

    //
    // the response, sent when the servlet returns
    //

    public void addCookie(Cookie cookie) {
        String value = cookie.getName() + "=" + cookie.getValue();
        if (cookie.getPath() != null) {
            value += "; Path=" + cookie.getPath();
        }
        cookiesOut.addElement(value);
    }

    public void addDateHeader(String name, long date) {
        addHeader(name, new Date(date).toGMTString());
    }

    public void addHeader(String name, String value) {
        // A second value for an existing name is joined with a comma, e.g. a then b gives "a, b";
        // setHeader replaces instead.
        String old = (String) headersOut.get(name);
        headersOut.put(name, (old == null) ? value : old + ", " + value);
    }

    public void addIntHeader(String name, int value) {
        addHeader(name, "" + value);
    }

    public boolean containsHeader(String name) {
        return (headersOut.containsKey(name));
    }

    public String encodeRedirectURL(String url) {
        return (url);
    }

    public String encodeRedirectUrl(String url) {
        return (url);
    }

    public String encodeURL(String url) {
        return (url);
    }

    public String encodeUrl(String url) {
        return (url);
    }

    public void sendError(int sc) {
        sendError(sc, "");
    }

    /**
     * Clears everything written so far, then makes msg both the reason phrase and the plain-text
     * body.
     */
    public void sendError(int sc, String msg) {
        reset();
        setStatus(sc, msg);
        setContentType("text/plain");
        writer.print(msg);
    }

    public void sendRedirect(String location) {
        setStatus(SC_MOVED_TEMPORARILY, "Moved Temporarily");
        setHeader("Location", location);
    }

    public void setDateHeader(String name, long date) {
        setHeader(name, new Date(date).toGMTString());
    }

    public void setHeader(String name, String value) {
        headersOut.put(name, value);
    }

    public void setIntHeader(String name, int value) {
        setHeader(name, "" + value);
    }

    public void setStatus(int sc) {
        setStatus(sc, "");
    }

    public void setStatus(int sc, String msg) {
        status = sc;
        message = msg;
    }

    public void flushBuffer() {
    }

    public int getBufferSize() {
        return (Integer.MAX_VALUE);
    }

    public void setBufferSize(int size) {
    }

    public String getCharacterEncoding() {
        return ("ISO-8859-1");
    }

    public ServletOutputStream getOutputStream() {
        // Bytes written here reach body at once, while text from getWriter reaches it only when
        // the writer is flushed, by reset or at the end of serve.
        return (new ServletOutputStream() {
            public void write(int b) {
                body.write(b);
            }
        });
    }

    public PrintWriter getWriter() {
        return (writer);
    }

    public boolean isCommitted() {
        return (false);
    }

    public void reset() {
        writer.flush();
        body.reset();
        headersOut.clear();
        cookiesOut.removeAllElements();
        setStatus(SC_OK, "OK");
    }

    public void setContentLength(int len) {
    }

    public void setContentType(String type) {
        setHeader("Content-Type", type);
    }

    public void setLocale(Locale locale) {
    }
}
