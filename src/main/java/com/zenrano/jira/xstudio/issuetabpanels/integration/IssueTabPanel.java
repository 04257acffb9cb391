package com.zenrano.jira.xstudio.issuetabpanels.integration;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueTabPanel2;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsReply;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsRequest;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanel2;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelReply;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelRequest;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.zenrano.jira.xstudio.configuration.ConfigDAO;
import com.zenrano.jira.xstudio.helper.ExceptionHelper;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * The tab panel, where Bug or Requirement information that have been retrieved from XStudio are shown.
 * The panel is only shown for issues whose type is configured as bug or requirement issue type.
 * </p>
 * 
 */
public class IssueTabPanel extends AbstractIssueTabPanel2 implements IssueTabPanel2 {
	private static final String LOG_PREFIX = "[ZENRANO ITP ] ";
    private static final Logger LOG = LoggerFactory.getLogger(IssueTabPanel.class);
    
    private PageBuilderService pageBuilderService;
    /**
     * This one instance is handed to every action this panel creates.
     */
    private ConfigDAO configDAO = new ConfigDAO();
    
    @SuppressWarnings("unused")
    private IssueTabPanel() {
    	// constructor with page builder service needed
    }
    
    /**
     * Creates the tab panel for the bug or requirement information.
     * 
     * @param pageBuilderService The page builder service.
     */
    public IssueTabPanel(final PageBuilderService pageBuilderService) {
    	super();
    	
    	try {
    		this.pageBuilderService = pageBuilderService;
        }
        catch (Exception e) {
            LOG.error("Caught " + e.getClass().getName() + " in constructor: " + e.getMessage() + "\n" + ExceptionHelper.getStacktraceAsString(e));
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public GetActionsReply getActions(GetActionsRequest request) {
    	// Delegates to the private overload, which never throws and returns at most one action.
    	return GetActionsReply.create(getActions(request.issue()));
    }
    
    /**
     * Creates an action object (instance of {@link IssueTabPanelAction} to support the bug or requirement tab panel.
     * 
     * @param issue The current JIRA issue.
     * @return An action instance to ensure that the tab is calling the 'corresponding' web application.
     */
    private List<IssueAction> getActions(Issue issue) {
        // Any failure while building the action is logged and an empty list is returned. The issue
        // view still loads, with no action in the tab.
        final List<IssueAction> issueActions = new ArrayList<IssueAction>();
        try {
            LOG.debug("Create IssueTabPanelAction for " + issue.getKey() + " - " + issue.getId());
            issueActions.add(new IssueTabPanelAction(issue, descriptor(), configDAO));
        }
        catch (Exception e) {
            LOG.error("Caught " + e.getClass().getName() + " in getActions(): " + e.getMessage() + "\n" + ExceptionHelper.getStacktraceAsString(e));
        }
        return issueActions;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public ShowPanelReply showPanel(ShowPanelRequest request) {
    	// The panel stays hidden unless a type matches. Any exception below also leaves it hidden.
    	boolean showPanel = false;
    	
    	try {
    		final Issue issue = request.issue();
    		
    		// This is a comma-separated list of issue type names. Matching is exact and
    		// case-sensitive, so "Bug, Defect" matches "Bug" and " Defect" but not "Defect". A
    		// null or empty property matches nothing.
    		String configuredIssueTypes = configDAO.getStringProperty("bugIssueTypes");
    		if (null != configuredIssueTypes && !configuredIssueTypes.isEmpty()) {
    			final String[] configuredIssueTypeNames = configuredIssueTypes.split(",");
        		for (String issueTypeName : configuredIssueTypeNames) {
        			if (issue.getIssueTypeObject().getName().equals(issueTypeName)) {
        				showPanel = true;
        				break;
        			}
        		}
    		}
    		
    		// The requirement list is read only when no bug type matched. A match in either list
    		// is enough to show the panel.
    		if (!showPanel) {
        		configuredIssueTypes = configDAO.getStringProperty("requirementIssueTypes");
        		if (null != configuredIssueTypes && !configuredIssueTypes.isEmpty()) {        			
        			final String[] configuredIssueTypeNames = configuredIssueTypes.split(",");
        			for (String issueTypeName : configuredIssueTypeNames) {
        				if (issue.getIssueTypeObject().getName().equals(issueTypeName)) {
        					showPanel = true;
        					break;
        				}
        			}        			
        		}
        	}
    	}
    	catch(Exception e) {
    		LOG.error("Caught " + e.getClass().getName() + " in showPanel(): " + e.getMessage() + "\n"
    	                + "showPanel is left to be false\n", e);
    	}

        return ShowPanelReply.create(showPanel);
    }
}
