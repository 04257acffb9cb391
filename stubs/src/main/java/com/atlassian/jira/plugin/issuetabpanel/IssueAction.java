// Stand-in for Jira: one entry that an issue tab panel shows.
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.Date;

public interface IssueAction {
    String getHtml();

    Date getTimePerformed();
}
