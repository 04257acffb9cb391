package com.zenrano.jira.xstudio.helper;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helper class to put the stack trace of an exception into a log line or a page.
 */
public class ExceptionHelper {

    /**
     * Returns the stack trace of the given exception as printed by {@link Throwable#printStackTrace()}.
     * @param throwable The exception.
     * @return The stack trace as string.
     */
    public static String getStacktraceAsString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
