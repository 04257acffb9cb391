/*
 * Backs a Jira admin configuration page: getters give the page parameter names and stored values,
 * and doExecute handles a submitted form. Stored values are read and written through a ConfigDAO,
 * with list settings kept as one comma-joined string and the password kept encrypted through
 * EncryptionHelper. On a request carrying "save", doSave writes the form's settings back one by
 * one. The list of available issue types is gathered live from the ProjectManager passed to the
 * public constructor.
 */
package com.zenrano.jira.xstudio.configuration;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.zenrano.jira.xstudio.helper.EncryptionHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigAction extends JiraWebActionSupport {

    private static final String LOG_PREFIX = "[ZENRANO CA  ] ";

	private static Logger LOG = LoggerFactory.getLogger(ConfigAction.class);

	/**
	 * Created directly here rather than injected; setConfigDAO replaces it, and every read and
	 * write in this action goes through whichever instance is current.
	 */
	private ConfigDAO configDAO = new ConfigDAO();

	/**
	 * Null when the action is built through the private constructor; getAvailableIssueTypes
	 * dereferences it, so only the injecting constructor yields an action that can list issue
	 * types.
	 */
	private ProjectManager projectManager;

	   /**
     * private constructor - initialization through injection only
     */
    @SuppressWarnings("unused")
    private ConfigAction() {
    }

    /**
     * Replaces the configuration DAO.
     * @param configDAO The DAO to use.
     */
    protected void setConfigDAO(ConfigDAO configDAO) {
    	this.configDAO = configDAO;
    }

    /**
     * Constructor used to inject the project manager.
     * 
     * @param projectManager [auto] The JIRA project manager, providing access to project-related information.
     */
    public ConfigAction(
        ProjectManager projectManager) {
		this.projectManager = projectManager;
    }

    /** Name of the issueTypes config parameter */
    public String getIssueTypesParamName() {
        // These name getters let the page name its form fields with the same keys that doSave
        // reads from the request and ConfigDAO stores under.
        return ConfigDAO.PROPERTYNAME_ISSUETYPES;
    }

    /** Name of the requirementIssueTypes config parameter */
    public String getRequirementIssueTypesParamName() {
        return ConfigDAO.PROPERTYNAME_REQUIREMENTISSUETYPES;
    }

    /** Name of the bugIssueTypes config parameter */
    public String getBugIssueTypesParamName() {
        return ConfigDAO.PROPERTYNAME_BUGISSUETYPES;
    }

    /** Name of the webappUrl slave config parameter */
    public String getWebappUrlParamName() {
        return ConfigDAO.PROPERTYNAME_WEBAPP_URL;
    }

    /** Name of the username slave config parameter */
    public String getUsernameParamName() {
        return ConfigDAO.PROPERTYNAME_USERNAME;
    }

    /** Name of the password slave config parameter */
    public String getPasswordParamName() {
        return ConfigDAO.PROPERTYNAME_PASSWORD;
    }
	
    /** Name of the showInline slave config parameter */
    public String getShowInlineParamName() {
        return ConfigDAO.PROPERTYNAME_SHOWINLINE;
    }

    /** Get the plugin key from the builtin configuration. */
    public String getPluginKey() {
        return BuiltinConfig.getPluginKey();
    }

    /**
     * Get the names of the issue types of all projects.
     */
    public Collection<String> getAvailableIssueTypes() {

        // A set, so a type name used by several projects appears once; e.g. projects with {Bug,
        // Task} and {Bug, Story} give three names, in no fixed order.
        Set<String> result = new HashSet<String>();
        
        // find all JIRA projects
        Collection<Project> projects = this.projectManager.getProjectObjects();
    	// Throws rather than returning an empty collection, so a null project list is not shown as
    	// "no issue types".
    	if (null == projects) {
    		throw new IllegalStateException("Project list returned by JIRA is null");
    	}

    	// collect all issue types used in all projects
        for (Project project : projects) {
        	Collection<IssueType> issueTypes = project.getIssueTypes(); 
        	if (null == issueTypes) {
        		throw new IllegalStateException("Issue type list returned by JIRA is null");
        	}
        	for (IssueType type : issueTypes) {
        		result.add(type.getName());
        	}
        }
        LOG.debug(LOG_PREFIX + "getAvailableIssueTypes() found "
        		+ result.size() + " issue type(s) in " + projects.size() + " project(s).");
    	return result;
    }

    /**
     * Retrieves the requested configuration value from the managed configuration.
     * @param name Name of the argument.
     * @return The discovered value of the requested argument, or an empty string.
     */
    public String getValue(String name) {
        // ConfigDAO returns an empty string for a missing key, so a setting that was never saved
        // reads as "".
        String value = this.configDAO.getStringProperty(name);
        LOG.debug(LOG_PREFIX + "getValue() retrieved stored config value: " + name + " = " + value);
        // Only the password is stored encrypted; an empty stored password is returned as is, and
        // if decryption fails decryptString yields null, which this method then returns.
        if (name.equals(getPasswordParamName()) && !value.isEmpty()) {
        	value = EncryptionHelper.decryptString(value);
        }
        return value;
    }

    public Collection<String> getStoredIssueTypes() {
    	Collection<String> result = new ArrayList<String>();
    	// The stored value is one comma-joined string; split turns "Bug,Defect" into [Bug,
    	// Defect], while an empty or missing value gives a one-element list holding an empty
    	// string.
    	for (String issueTypeName : this.configDAO.getStringProperty(getIssueTypesParamName()).split(",")) {
    		result.add(issueTypeName);
    	}
        LOG.debug(LOG_PREFIX + "getStoredIssueTypes() found " + result + " type(s) stored for use by the plugin.");
    	return result;
    }

    public Collection<String> getStoredRequirementIssueTypes() {
    	Collection<String> result = new ArrayList<String>();
    	for (String issueTypeName : this.configDAO.getStringProperty(getRequirementIssueTypesParamName()).split(",")) {
    		result.add(issueTypeName);
    	}
        LOG.debug(LOG_PREFIX + "getStoredRequirementIssueTypes() found "
        		+ result + " type(s) stored for use by the plugin for requirements.");
    	return result;
    }

    public Collection<String> getStoredBugIssueTypes() {
    	Collection<String> result = new ArrayList<String>();
    	for (String issueTypeName : this.configDAO.getStringProperty(getBugIssueTypesParamName()).split(",")) {
    		result.add(issueTypeName);
    	}
        LOG.debug(LOG_PREFIX + "getStoredBugIssueTypes() found "
        		+ result + " type(s) stored for use by the plugin for bugs.");
    	return result;
    }

    @Override
	protected String doExecute() throws Exception {
		LOG.debug(LOG_PREFIX + "doExecute()");
        HttpServletRequest request = getHttpRequest();
        // "save" is checked first, so a request carrying both save and cancel is saved; cancel
        // only logs, and either way the view gets "success".
        if (request.getParameterMap().containsKey("save")) {
            LOG.debug(LOG_PREFIX + "calling doSave()");
            try {
                
                doSave(request);
            } catch (Exception e) {
                LOG.error(LOG_PREFIX + "Caught " + e.getClass().getName() 
                    + " when saving configuration: " + e);
                e.printStackTrace();
                // Any failure while saving, including encryption errors, becomes the "error"
                // result; settings written before the failure stay written, since doSave stores
                // each one as soon as it is resolved.
                return "error";
            }
        } else if (request.getParameterMap().containsKey("cancel")) {
            LOG.debug(LOG_PREFIX + "cancel");
        }
		return "success";
	}

	/**
	 * Builds a multi-line text of every request parameter, one key per line with its values
	 * separated by spaces, e.g. "save = true ".
	 */
	private String getParameters(HttpServletRequest request) {
		LOG.debug(LOG_PREFIX + "getParameters()");
		StringBuffer parameters = new StringBuffer("Parameters:\n");
		for (String key : request.getParameterMap().keySet()) {
			parameters.append("   ").append(key).append(" = ");
			for (String value : request.getParameterValues(key)) {
				parameters.append(value).append(" ");
			}
			parameters.append("\n");
		}
		LOG.debug(LOG_PREFIX + "getParameters returns " + parameters.toString());
		return parameters.toString();
	}
	  
	private void doSave(HttpServletRequest request) {
		LOG.debug(LOG_PREFIX + "doSave()");
    	// resolve issue types
    	String bugIssueTypesToStore = "";
        String[] bugIssueTypes = request.getParameterValues(getBugIssueTypesParamName());
        // A missing parameter becomes an empty array, so an empty string is stored and earlier
        // selections are cleared; values ["Bug","Defect"] are stored as "Bug,Defect".
        for (String value : null == bugIssueTypes ? new String[0] : bugIssueTypes) {
        	if (!bugIssueTypesToStore.isEmpty()) {
        		bugIssueTypesToStore += ",";
        	}
        	bugIssueTypesToStore += value;
        }
        this.configDAO.setStringProperty(getBugIssueTypesParamName(), bugIssueTypesToStore);
    	String requirementIssueTypesToStore = "";
        String[] requirementIssueTypes = request.getParameterValues(getRequirementIssueTypesParamName());
        for (String value : null == requirementIssueTypes ? new String[0] : requirementIssueTypes) {
        	if (!requirementIssueTypesToStore.isEmpty()) {
        		requirementIssueTypesToStore += ",";
        	}
        	requirementIssueTypesToStore += value;
        }
        this.configDAO.setStringProperty(getRequirementIssueTypesParamName(), requirementIssueTypesToStore);
    	// resolve webapp URL
		this.configDAO.setStringProperty(getWebappUrlParamName(), request.getParameter(getWebappUrlParamName()));
    	// resolve username
		this.configDAO.setStringProperty(getUsernameParamName(), request.getParameter(getUsernameParamName()));
    	// resolve password
    	String pwd = request.getParameter(getPasswordParamName());
    	// Only a non-empty password is encrypted; null or empty is passed straight to the store,
    	// because encryptString rejects both.
    	if (null != pwd && !pwd.isEmpty()) {
    		pwd = EncryptionHelper.encryptString(pwd);
    	}
		this.configDAO.setStringProperty(getPasswordParamName(), pwd);
	    // resolve showInline
		this.configDAO.setStringProperty(getShowInlineParamName(), request.getParameter(getShowInlineParamName()));
	}

}
