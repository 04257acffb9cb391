/*
 * Sends one HTTP request with java.net.HttpURLConnection and returns the body as a string.
 * executeCall URL-encodes the parameters into one string that goes into the query for GET and
 * DELETE or into the body for POST and PUT, then sets headers and a Cookie header built from the
 * caller's store. Any status other than 200 throws HttpAccessException before the body is read.
 * After reading the body it copies only JSESSIONID cookies from Set-Cookie headers back into the
 * store, so a session can be carried across calls.
 */
package com.zenrano.jira.xstudio.helper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpHelper2 {

    /**
     * Valid HTTP methods which can be used.
     */
    public static enum Method {
        GET,
        POST,
        PUT,
        DELETE;
    };

    private static final String LOG_PREFIX = "[ZENRANO HH2 ] ";
    
    private static final Logger LOG = LoggerFactory.getLogger(HttpHelper2.class);
    
    private static final String PWD_PATTERN = "(password|pwd)";

    /**
     * Sent as User-Agent on every request; a caller header of the same name replaces it, because
     * headers are set afterwards.
     */
    private static final String USER_AGENT = "Mozilla/5.0";
    
    

    /**
     * Returns the complete content of the response.
     * Only JSESSIONID cookies received in the response are saved to the cookie store.
     * @throws IOException In case of a communication problem.
     * @throws HttpAccessException In case of a non-OK HTTP response condition - 
     * the exception contains the status code.
     */
    public static String executeCall(
            Method method, String url, Map<String, String> parameters, 
            Map<String, String> headers, CookieStore cookieStore) 
    throws URISyntaxException, IOException, HttpAccessException {
      
        String urlParameters = "";
        // Builds name=value pairs joined by "&", with values UTF-8 URL-encoded and names left as
        // given; e.g. {q=a b, n=1} gives q=a+b&n=1 in map order. parameters must not be null.
        for (String name : parameters.keySet()) {
            String value = parameters.get(name);
            LOG.debug(LOG_PREFIX + "add parameter " + name  + " = " + (name.matches(PWD_PATTERN) ? "***" : value));
            urlParameters += (urlParameters.length() > 0 ? "&" : "");
            urlParameters += name + "=" + URLEncoder.encode(value, "UTF-8");
        }

        String urlToCall = url;
        // Only GET and DELETE put the parameters in the URL; POST and PUT send the same string as
        // the body further down.
        if (method == Method.GET || method == Method.DELETE) {
            urlToCall += "?" + urlParameters;
        }
		URL urlObject = new URL(urlToCall);
		HttpURLConnection connection = (HttpURLConnection) urlObject.openConnection();

		// set request method and user agent
		connection.setRequestMethod(method.name());
		connection.setRequestProperty("User-Agent", USER_AGENT);

        if (null != headers) {
            for (String name : headers.keySet()) {
                String value = headers.get(name);
                LOG.debug(LOG_PREFIX + "add header: " + name  + ": " + value);
                connection.setRequestProperty(name, value);
            }
        }
		
        if (null != cookieStore) {
			String cookieValue = "";
            for (Cookie cookie : cookieStore.getCookies()) {
                LOG.debug(LOG_PREFIX + "Send Cookie: "  + cookie.getName()  
                        + " - value=" + cookie.getValue() 
                        + " - path=" + cookie.getPath());
            	// Cookies are joined as name=value pairs separated by ";", e.g.
            	// JSESSIONID=abc;foo=1, and the header is set only if the store held at least one
            	// cookie.
            	cookieValue += (cookieValue.length() > 0 ? ";" : "");
            	cookieValue += cookie.getName() + "=" + cookie.getValue();
            }
            if (cookieValue.length() > 0) {
                LOG.debug(LOG_PREFIX + "add Cookie: {}", cookieValue);
                connection.setRequestProperty("Cookie", cookieValue);
            }
		}
        // Logs each request property as "key:v1,v2,"; this has to happen before the connection is
        // used, because HttpURLConnection refuses to return request properties once connected.
        for (String key : connection.getRequestProperties().keySet()) {
        	String requestProperty = key + ":";
        	for (String value : connection.getRequestProperties().get(key)) {
        		requestProperty += value + ",";
        	}
        	LOG.debug(LOG_PREFIX + "Send request property: {}", requestProperty);
        }

    	switch (method) {
    	case POST:
    	case PUT:
            // setDoOutput must come before getOutputStream; writeBytes writes one byte per
            // character of the encoded parameter string.
            connection.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();
            break;
    	default:
    	}
		// Sends the request if not yet sent and waits for the status; any code other than 200,
		// including other 2xx codes, throws HttpAccessException carrying the code.
		int responseCode = connection.getResponseCode();
		LOG.debug(LOG_PREFIX + "Response Code : " + responseCode);
        if (responseCode != 200) {
            throw new HttpAccessException("Unable to complete request for URL " + connection.getURL(), responseCode);
        }

		BufferedReader in = new BufferedReader(
				new InputStreamReader(connection.getInputStream()));
		String inputLine;
		StringBuffer response = new StringBuffer();

		// readLine drops the line breaks, so a multi-line body comes back as one joined line; the
		// reader decodes with the platform default charset.
		while ((inputLine = in.readLine()) != null) {
			response.append(inputLine);
		}
		in.close();

		// log result
        String responseData = response.toString();
		LOG.debug(LOG_PREFIX + "Response is: {}", responseData);
		
		// release connection
		connection.disconnect();

		// handle cookies
		Map<String, List<String>> headerFields = connection.getHeaderFields();
	    // A null list means the response set no cookies, and the store is left unchanged.
	    List<String> cookiesHeader = headerFields.get("Set-Cookie");
	    if (null != cookieStore && null != cookiesHeader) {
	    	if (cookiesHeader.size() > 0) {
	    		for (String cookieHeader : cookiesHeader) {
			        if (null != cookieHeader && cookieHeader.length() > 0) {
			        	List<HttpCookie> cookiesList = HttpCookie.parse(cookieHeader);
			        	if (null != cookiesList) {
			        		if (cookiesList.size() > 0) {
				        		for (HttpCookie cookie : cookiesList) {
				        			if (null != cookie) {
				        	            try {
						        			// Only cookies whose string form starts with
						        			// JSESSIONID are copied; HttpCookie.parse may return
						        			// several cookies per header, and each copy keeps
						        			// name, value, path, domain and the secure flag.
						        			if (cookie.toString().startsWith("JSESSIONID")) {
						        				LOG.debug(LOG_PREFIX + "Saving cookie in the local store: {}", 
						        						cookie.toString());
						        				BasicClientCookie clientCookie = new BasicClientCookie(
						        						cookie.getName(), cookie.getValue());
						        				clientCookie.setPath(cookie.getPath());
						        				clientCookie.setDomain(cookie.getDomain());
						        				clientCookie.setSecure(cookie.getSecure());
						        				cookieStore.addCookie(clientCookie);
						        			}
				        	            } catch (Exception e) {
				        	            	// A failure on one cookie is logged and skipped, so
				        	            	// the remaining cookies and the response still go
				        	            	// through.
				        	            	LOG.error(LOG_PREFIX 
				        	            			+ String.format("Caught %s when storing cookie: %s", 
				        	            					e.getClass().getName(), e.getMessage()), e);
				        	            }
				        			}
				        		}
			        		} else {
			        	    	LOG.debug(LOG_PREFIX + "no cookie available in the message");
			        		}
			        	} else {
			        	    LOG.debug(LOG_PREFIX + "null cookies list in the message!");
			        	}
			        } else {
					    LOG.debug(LOG_PREFIX + "null or empty cookie header in the message!");
			        }
				}
			} else {
			    LOG.debug(LOG_PREFIX + "no cookie header in the message!");
			}
		}
        // The body is returned even when no cookie store was given, in which case Set-Cookie
        // headers are not examined.
        return responseData;
	}

}
