package com.zenrano.jira.xstudio.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HTTP calls through HttpHelper and HttpHelper2, against a server on 127.0.0.1 that answers
 * with what it received and sets two cookies.
 */
public class HttpHelperTest {
    private static Server server;
    private static String url;

    /**
     * JUnit creates a new instance for each test method, so every test starts with empty maps and
     * an empty cookie store.
     */
    private final Map<String, String> parameters = new HashMap<String, String>();
    private final Map<String, String> headers = new HashMap<String, String>();
    private final CookieStore cookieStore = new BasicCookieStore();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        server.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, Request baseRequest, HttpServletRequest request,
                    HttpServletResponse response) throws IOException {
                // Marking the request handled stops Jetty from adding its own 404 for paths the
                // handler answers.
                baseRequest.setHandled(true);
                if (target.equals("/missing")) {
                    response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                } else if (target.equals("/empty")) {
                    response.setStatus(HttpServletResponse.SC_NO_CONTENT);
                } else {
                    response.addHeader("Set-Cookie", "JSESSIONID=s1; Path=/");
                    response.addHeader("Set-Cookie", "other=o1; Path=/");
                    // An absent query string or header prints as "null", and an empty body prints
                    // as nothing, which leaves two spaces in a row.
                    response.getWriter().write(request.getMethod() + " " + request.getQueryString() + " "
                            + IOUtils.toString(request.getReader()) + " " + request.getHeader("X-Test")
                            + " " + request.getHeader("Cookie"));
                }
            }
        });
        server.start();
        url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void httpClientSendsParametersHeadersAndCookies() throws Exception {
        parameters.put("issue", "A 1");
        headers.put("X-Test", "t");
        // A GET carries the parameters in the query with the space encoded as '+'. The body is
        // empty, and no cookie exists yet on the first call.
        assertEquals("GET issue=A+1  t null",
                HttpHelper.executeCall(HttpHelper.Method.GET, url + "/echo", parameters, headers, cookieStore));
        // HttpHelper stores both Set-Cookie values.
        assertEquals(2, cookieStore.getCookies().size());
        // A PUT carries the parameters in the body, and both stored cookies go back in one Cookie
        // header.
        assertEquals("PUT null issue=A+1 t JSESSIONID=s1; other=o1",
                HttpHelper.executeCall(HttpHelper.Method.PUT, url + "/echo", parameters, headers, cookieStore));
        // null for both headers and the cookie store is accepted; a DELETE sends the parameters in
        // the query.
        assertEquals("DELETE issue=A+1  null null",
                HttpHelper.executeCall(HttpHelper.Method.DELETE, url + "/echo", parameters, null, null));
        // A 204 answer with no body comes back as an empty string.
        assertEquals("", HttpHelper.executeCall(HttpHelper.Method.POST, url + "/empty", parameters, null, null));
    }

    @Test
    public void httpUrlConnectionSendsParametersAndKeepsSessionCookieOnly() throws Exception {
        parameters.put("issue", "A \u00e9");
        headers.put("X-Test", "t");
        // HttpHelper2 sends POST parameters in the body, encoding the non-ASCII character as UTF-8
        // bytes, so é becomes %C3%A9.
        assertEquals("POST null issue=A+%C3%A9 t null",
                HttpHelper2.executeCall(HttpHelper2.Method.POST, url + "/echo", parameters, headers, cookieStore));
        // Unlike HttpHelper, HttpHelper2 keeps only the JSESSIONID cookie of the two it was sent.
        assertEquals(1, cookieStore.getCookies().size());
        // A GET from HttpHelper2 carries the parameters in the query and sends back only the
        // session cookie.
        assertEquals("GET issue=A+%C3%A9  null JSESSIONID=s1",
                HttpHelper2.executeCall(HttpHelper2.Method.GET, url + "/echo", parameters, null, cookieStore));
        assertEquals("DELETE issue=A+%C3%A9  null null",
                HttpHelper2.executeCall(HttpHelper2.Method.DELETE, url + "/echo", parameters, null, null));
        // An error status must surface as an HttpAccessException that carries the status code,
        // here 404.
        try {
            HttpHelper2.executeCall(HttpHelper2.Method.GET, url + "/missing", parameters, null, null);
            fail("a 404 answer must throw");
        } catch (HttpAccessException e) {
            assertEquals(404, e.getStatusCode());
        }
    }
}
