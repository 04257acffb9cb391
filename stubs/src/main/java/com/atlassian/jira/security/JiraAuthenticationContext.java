// Stand-in for Jira: the context of the current user, here only the texts in the user's language.
package com.atlassian.jira.security;

import com.atlassian.jira.util.I18nHelper;

public class JiraAuthenticationContext {
    private final I18nHelper i18nHelper;

    public JiraAuthenticationContext(I18nHelper i18nHelper) {
        this.i18nHelper = i18nHelper;
    }

    public I18nHelper getI18nHelper() {
        return i18nHelper;
    }
}
