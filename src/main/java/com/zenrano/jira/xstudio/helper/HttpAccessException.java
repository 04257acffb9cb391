package com.zenrano.jira.xstudio.helper;

/**
 * Thrown in case of a non-OK HTTP response condition - the exception contains the status code.
 */
public class HttpAccessException extends Exception {

    /** HTTP status code of the response */
    private final int statusCode;

    public HttpAccessException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    /**
     * @return The HTTP status code of the response.
     */
    public int getStatusCode() {
        return statusCode;
    }
}
