/*
 * Sends one HTTP request with Apache HttpClient and returns the response body as a string.
 * executeCall builds a request for the chosen method, adds headers, and puts parameters either in
 * a UTF-8 form body (POST, PUT) or in the query string (GET, DELETE). The caller's cookie store is
 * attached to a new client, so cookies in the store are sent and cookies in the response are added
 * to it. getContent then reads the whole entity into a string, and that body is returned whatever
 * the status code.
 */
package com.zenrano.jira.xstudio.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.SystemDefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpHelper {

    /**
     * Valid HTTP methods which can be used.
     */
    public static enum Method {
        GET,
        POST,
        PUT,
        DELETE;
    };

    private static final String LOG_PREFIX = "[ZENRANO HH  ] ";
    
    private static final Logger LOG = LoggerFactory.getLogger(HttpHelper.class);
    
    /**
     * Matched against the whole parameter name, so only names exactly "password" or "pwd" are
     * masked in the log; "userPassword" does not match.
     */
    private static final String PWD_PATTERN = "(password|pwd)";
    

    /**
     * Returns the complete content of the response, or an empty string if the
     * response has no content.
     * @throws IOException In case of a communication problem.
     */
    public static String executeCall(
            Method method, String url, Map<String, String> parameters, 
            Map<String, String> headers, CookieStore cookieStore) 
    throws URISyntaxException, IOException {
        
        // Parsed once up front: a malformed URL fails here with URISyntaxException, and the same
        // URI later supplies the target host, port and scheme.
        URI uri = new URI(url);
        
        LOG.debug("create new request ..");
        HttpRequestBase request = null;
        switch (method) {
        case GET:
            request = new HttpGet(uri);
            break;
        case POST:
            request = new HttpPost(uri);
            break;
        case PUT:
            request = new HttpPut(uri);
            break;
        case DELETE:
            request = new HttpDelete(uri);
            break;
        }
        if (null != headers) {
            for (String name : headers.keySet()) {
                String value = headers.get(name);
                LOG.debug("add header: " + name  + ": " + value);
                request.addHeader(name, value);
            }
        }
        if (null != parameters) {
            // HttpPost and HttpPut carry a body, so they get a form entity; e.g. {a=1, b=x y}
            // becomes the body a=1&b=x+y. GET and DELETE get the pairs in the query string
            // instead.
            if (request instanceof HttpEntityEnclosingRequest) {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                for (String name : parameters.keySet()) {
                    String value = parameters.get(name);
                    LOG.debug("add parameter " + name  + " = " + (name.matches(PWD_PATTERN) ? "***" : value));
                    params.add(new BasicNameValuePair(name, value));
                }
                ((HttpEntityEnclosingRequest) request).setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            } else {
                // Starts from the request's URI, so a query already present in the URL is kept and
                // the new pairs are appended after it.
                URIBuilder uriBuilder = new URIBuilder(request.getURI());
                for (String name : parameters.keySet()) {
                    String value = parameters.get(name);
                    LOG.debug("add parameter " + name  + " = " + (name.matches(PWD_PATTERN) ? "***" : value));
                    uriBuilder.addParameter(name, value);
                }
                request.setURI(uriBuilder.build());
            }
        }
        
        AbstractHttpClient client = new SystemDefaultHttpClient();
        if (null != cookieStore) {
            // The client uses this store for the exchange, so cookies set by the response end up
            // in the caller's store, which is why it is logged again after the call.
            client.setCookieStore(cookieStore);
            for (Cookie cookie : cookieStore.getCookies()) {
                LOG.debug("Send Cookie: "  + cookie.getName()  
                        + " - value=" + cookie.getValue() 
                        + " - path=" + cookie.getPath());
            }
        }
        LOG.debug("HTTP request:   " + request.toString() + "\n");
        // A port of -1, from a URL without an explicit port, makes HttpHost use the scheme's
        // default port.
        HttpHost host = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
        HttpResponse response = client.execute(host, request);
        // The body is read once here and that string serves both the debug log and the return
        // value, since a streamed entity can be read only once.
        String content = getContent(response);
        if (LOG.isDebugEnabled()) {
            String message = 
                    "HTTP response:\n"
                    + "   request:       " + request.toString() + "\n"
                    + "   HTTP status:   " + response.getStatusLine() + "\n"
                    + "   HTTP response: " + response.toString() + "\n"
                    + "   HTTP entity:   "  + (content.isEmpty() ? "no content available" : content);
            LOG.debug(message);
            if (null != cookieStore) {
                for (Cookie cookie : cookieStore.getCookies()) {
                    LOG.debug("Received Cookie: "  + cookie.getName()  
                            + " - value=" + cookie.getValue() 
                            + " - path=" + cookie.getPath());
                }
            }
        }
        return content;
    }


    /**
     * Returns an empty string when the response has no entity or the entity has no content stream;
     * otherwise copies the stream into a string with IOUtils using the platform default charset.
     */
    private static String getContent(HttpResponse response) throws IOException {
        String content = "";
        HttpEntity entity = response.getEntity();
        if (null != entity) {
            StringWriter writer = new StringWriter();
            InputStream contentStream = entity.getContent();
            if (null != contentStream) {
                IOUtils.copy(contentStream, writer);
                content = writer.toString();
            } else {
                LOG.debug(" Failed content retrieval: entity content stream not available");
            }
        } else {
            LOG.debug(" Failed content retrieval: response contains no entity");
        }
        return content;
    }
}
