// Stand-in for Jira: the base of Jira's webwork1 actions, on the real webwork 1.4.
package com.atlassian.jira.web.action;

import javax.servlet.http.HttpServletRequest;

import webwork.action.ActionSupport;
import webwork.action.ServletActionContext;

public class JiraWebActionSupport extends ActionSupport {

    /** @return The request that the host handed to webwork. */
    public HttpServletRequest getHttpRequest() {
        return ServletActionContext.getRequest();
    }
}
