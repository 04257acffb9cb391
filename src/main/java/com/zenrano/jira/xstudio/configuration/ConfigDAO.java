package com.zenrano.jira.xstudio.configuration;

import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.PropertySetManager;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes all plugin settings in one OFBiz-backed property set. Every instance works on
 * the same stored data.
 */
public class ConfigDAO {

    private static final String LOG_PREFIX = "[ZENRANO CA  ] ";

	/** logger (slf4j) */
	private Logger LOG = LoggerFactory.getLogger(getClass());

    /** Name of the list of issueTypes config parameter */
	public final static String PROPERTYNAME_ISSUETYPES = "issueTypes";

    /** Name of the list of issueTypes to use for requirements config parameter */
	public final static String PROPERTYNAME_REQUIREMENTISSUETYPES = "requirementIssueTypes";

    /** Name of the list of issueTypes to use for bugs config parameter */
	public final static String PROPERTYNAME_BUGISSUETYPES = "bugIssueTypes";

    /** Name of the webappUrl config parameter */
	public final static String PROPERTYNAME_WEBAPP_URL = "webappUrl";

    /** Name of the username config parameter */
	public final static String PROPERTYNAME_USERNAME = "username";

    /** Name of the password config parameter */
	public final static String PROPERTYNAME_PASSWORD = "password";
    
    /** Name of the showInline config parameter */
	public final static String PROPERTYNAME_SHOWINLINE = "showInline";

	/** 
	 * Variable parts of the property set description. <br/>
	 * {@link #CONFIG_ENTITY_NAME} is derived from the plugin key. <br/>
	 * {@link #CONFIG_ENTITY_ID_MAIN} is fixed to use a single property set per plugin.
	 */
	private static final String CONFIG_ENTITY_NAME = BuiltinConfig.getPluginKey() + ".configuration";
	/**
	 * Fixed id 1, so every setting lands in the same single property set for this plugin.
	 */
	private static final Long CONFIG_ENTITY_ID_MAIN = new Long(1);

	/**
	 * Looked up again on every read and write. Values go straight to the store, with nothing
	 * cached here.
	 */
	private PropertySet getData() {
		Map<String, Object> propertySetData = new HashMap<String, Object>();
		propertySetData.put("delegator.name",  "default");
		// The entity name comes from the plugin key, e.g. key "a.b" gives "a.b.configuration".
		// Changing the key points at a different, empty set.
		propertySetData.put("entityName",      CONFIG_ENTITY_NAME);
		propertySetData.put("entityId",        CONFIG_ENTITY_ID_MAIN);
		return PropertySetManager.getInstance("ofbiz", propertySetData);
	}

	/**
	 * @param name Name of the property.
	 * @return The stored value, or an empty string if the property does not exist.
	 */
    public String getStringProperty(String name) {
        PropertySet ps = getData();
        // An absent property yields "" rather than null.
        return ps.exists(name) ? ps.getString(name) : "";
    }

	/**
	 * @param name Name of the property.
	 * @param value Value to store.
	 */
    protected void setStringProperty(String name, String value) {
        PropertySet ps = getData();
        ps.setString(name, value);
    }

}
