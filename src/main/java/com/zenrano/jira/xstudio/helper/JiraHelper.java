package com.zenrano.jira.xstudio.helper;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to retrieve the JIRA version from
 * {@link com.atlassian.jira.config.properties.ApplicationProperties}.
 * 
 */
public class JiraHelper {
	private final static String LOG_PREFIX = "[ZENRANO JH  ] ";
	private final static Logger LOG = LoggerFactory.getLogger(EncryptionHelper.class);
	
	private static final String PROPERTY_NAME_JIRA_VERSION = "jira.version";
	
	/**
	 * Returns the <code>version</code> found in
	 * {@link com.atlassian.jira.config.properties.ApplicationProperties}
	 * (field "<code>jira.version</code>") as string if found, otherwise this string:
	 * "jira.version notAvailable".
	 * @return The JIRA version as string, or an error message saying that the variable is not available.
	 */
	public static final String getJiraVersion() {
		final ApplicationProperties applicationProperties = ComponentAccessor.getApplicationProperties();
		
		if (null != applicationProperties) {
			// The key set is checked first, so a missing property falls through to the fixed
			// fallback text below.
			if (applicationProperties.getKeys().contains(PROPERTY_NAME_JIRA_VERSION)) {
				return applicationProperties.getString(PROPERTY_NAME_JIRA_VERSION);
			}
			else {
				LOG.error("No JIRA property jira.version available in application properties.");
			}
		}
		else {
			LOG.error("No JIRA properties available ... cannot retrieve variable jira.version from application properties.");
		}
		// Reached when the properties are null or lack the key. Callers then get this fixed text
		// instead of an exception.
		return "jira.version notAvailable";
	}
}
