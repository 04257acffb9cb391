// Stand-in for Jira: whether an issue tab panel shows.
package com.atlassian.jira.plugin.issuetabpanel;

public class ShowPanelReply {
    private final boolean show;

    private ShowPanelReply(boolean show) {
        this.show = show;
    }

    public static ShowPanelReply create(boolean show) {
        return new ShowPanelReply(show);
    }

    public boolean isShow() {
        return show;
    }
}
