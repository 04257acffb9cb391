// Stand-in for Jira: the actions an issue tab panel shows.
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.List;

public class GetActionsReply {
    private final List<IssueAction> actions;

    private GetActionsReply(List<IssueAction> actions) {
        this.actions = actions;
    }

    public static GetActionsReply create(List<IssueAction> actions) {
        return new GetActionsReply(actions);
    }

    public List<IssueAction> actions() {
        return actions;
    }
}
