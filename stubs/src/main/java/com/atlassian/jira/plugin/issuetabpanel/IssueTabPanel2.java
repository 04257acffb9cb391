// Stand-in for Jira: an issue tab panel, asked by Jira whether it shows and what it shows.
package com.atlassian.jira.plugin.issuetabpanel;

public interface IssueTabPanel2 {
    ShowPanelReply showPanel(ShowPanelRequest request);

    GetActionsReply getActions(GetActionsRequest request);
}
