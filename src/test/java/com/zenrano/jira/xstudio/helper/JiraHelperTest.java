package com.zenrano.jira.xstudio.helper;

import static org.junit.Assert.assertEquals;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.standin.JiraStandIn;

import java.util.Properties;

import org.junit.Test;

/**
 * Jira's version from its application properties.
 */
public class JiraHelperTest {

    @Test
    public void versionFromApplicationPropertiesOrNotAvailable() throws Exception {
        Properties data = new Properties();
        new JiraStandIn(data);
        // Without a jira.version key, and at 351 with no application properties at all, the result
        // is the fixed text "jira.version notAvailable".
        assertEquals("jira.version notAvailable", JiraHelper.getJiraVersion());
        data.setProperty("jira.version", "7.13.0");
        new JiraStandIn(data);
        assertEquals("7.13.0", JiraHelper.getJiraVersion());
        ComponentAccessor.init(null, null);
        assertEquals("jira.version notAvailable", JiraHelper.getJiraVersion());
    }
}
