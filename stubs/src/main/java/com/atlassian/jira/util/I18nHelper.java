// Stand-in for Jira: texts from the plug-in's i18n resource bundle.
package com.atlassian.jira.util;

import java.util.ResourceBundle;

public class I18nHelper {
    private final ResourceBundle bundle;

    public I18nHelper(String bundleName) {
        this.bundle = ResourceBundle.getBundle(bundleName);
    }

    public String getText(String key) {
        return bundle.getString(key);
    }
}
