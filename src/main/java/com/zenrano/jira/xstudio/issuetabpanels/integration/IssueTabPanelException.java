/*
 * Checked exception for add-on errors; its constructors pass a message, and optionally a cause, to
 * Exception.
 */
package com.zenrano.jira.xstudio.issuetabpanels.integration;

/**
 * An exception class for the addon.
 * 
 */
public class IssueTabPanelException extends Exception {
    public IssueTabPanelException(String message) {
        super(message);
    }
    
    public IssueTabPanelException(String message, Throwable cause) {
        super(message, cause);
    }
}
