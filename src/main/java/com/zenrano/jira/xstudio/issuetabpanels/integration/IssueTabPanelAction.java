/*
 * Builds the XStudio tab shown on a JIRA issue view. populateVelocityParams classifies the issue
 * as "bug", "requirement" or "none" by matching its type name against comma-separated lists from
 * the shared ConfigDAO. It then gathers issue fields, the configured user name and a SHA-256 hash
 * of the decrypted password, URL-encodes each one into a query string, and puts either an iframe
 * or a link to the configured "webappUrl" into the template parameters. getHtml wraps the
 * inherited rendering so that a failure becomes readable error text instead of an exception.
 */
package com.zenrano.jira.xstudio.issuetabpanels.integration;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.util.I18nHelper;
import com.zenrano.jira.xstudio.configuration.BuiltinConfig;
import com.zenrano.jira.xstudio.configuration.ConfigDAO;
import com.zenrano.jira.xstudio.helper.EncryptionHelper;
import com.zenrano.jira.xstudio.helper.ExceptionHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action to generate the information shown in the bug or requirement tab on the so called "issue view" in JIRA.
 * 
 */
public class IssueTabPanelAction extends AbstractIssueAction {
    /**
     * Every log call in this class starts with this prefix, so its lines can be picked out of the
     * shared log.
     */
    private static final String LOG_PREFIX = "[ZENRANO ITPA] ";
    private static final Logger LOG = LoggerFactory.getLogger(IssueTabPanelAction.class);
    
    /**
     * Charset name given to each URLEncoder.encode call; an unknown name would raise
     * UnsupportedEncodingException, which is handled in populateVelocityParams.
     */
    private static final String CHARACTER_ENCODING = "utf-8";
    
    // I18N base information
    private static final String TEXT_BASE = BuiltinConfig.getPluginKey() + ".issuetabpanels.integration.issuetabpanel";
    /**
     * Keys are built from the plugin key and resolved through I18nHelper.getText, so the
     * translated text must exist under exactly these names.
     */
    private static final String TEXT_TITLE = TEXT_BASE + ".title";
    
    // Test count helper info
    private static final String TEXT_TESTCOUNT_DEFAULT = TEXT_BASE + ".testCount.default";
    private static final String TEXT_TESTCOUNT_ONE = TEXT_BASE + ".testCount.one";
    private static final String TEXT_TESTCOUNT_ERROR = TEXT_BASE + ".testCount.error";
    
    // WebApp link info
    private static final String TEXT_WEBAPPLINK_DEFAULT = TEXT_BASE + ".webapp.link.default";
    /**
     * Shown in place of the link when URL encoding fails.
     */
    private static final String TEXT_WEBAPPLINK_ERROR_URLENCODING = TEXT_BASE + ".webapp.link.error.urlencode";
    private static final String TEXT_WEBAPPLINK_NONE = TEXT_BASE + ".webapp.link.none";
    /**
     * Placed inside the iframe body, so it only appears in browsers that do not render frames.
     */
    private static final String TEXT_WEBAPPLINK_NOFRAMES = TEXT_BASE + ".webapp.link.noframes";
    
    /**
     * Read on each render for the issue-type lists, credentials, webapp URL and inline flag, so
     * configuration changes show up without recreating the action.
     */
    private ConfigDAO configDAO;
    
    private Issue issue; // JIRA Issue the action is running against
    
    // Create our ObjectMapper just once.
    private final ObjectMapper objectMapper = new ObjectMapper();
    
    /**
     * Stores the issue and the configuration only; nothing is read until populateVelocityParams
     * runs.
     */
    protected IssueTabPanelAction(Issue issue, IssueTabPanelModuleDescriptor moduleDescriptor, ConfigDAO configDAO) {
        super(moduleDescriptor);
        
        LOG.debug(LOG_PREFIX + "authenticate()");
        this.issue = issue;
        
        this.configDAO = configDAO;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Date getTimePerformed() {
        // Returns the current time, so the action always reports itself as performed at the moment
        // of rendering.
        return new Date();
    }
    
    /**
     * Removes all characters that are not digits.
     * 
     * @param value String that should contain an Integer amount.
     * @return The digits of the value as String.
     */
    String sanitizeIntegerValue(String value) {
    	// Example: "1,234 tests" becomes "1234", "-5" becomes "5", and text with no digits becomes
    	// "". A null value throws NullPointerException.
    	return value.replaceAll("[^0-9]", "");
    }
    
    /**
     * Turns null into "" so URLEncoder.encode never receives null; name is used only in the debug
     * message.
     */
    private String checkNull(String name, String value) {
    	String result = value;
    	
    	if (null == result) {
    		LOG.debug(LOG_PREFIX + "Variable " + name + " is null and will be returned as empty string.");
    		result = "";
    	}
    	
    	return result;
    }
    
    private static String bytesToHex(byte[] hash) {
        // Two hex characters per byte, so a 32-byte SHA-256 digest gives 64 characters.
        StringBuilder hexString = new StringBuilder(2 * hash.length);        
        for (int i = 0; i < hash.length; i++) {
            // Masking with 0xff drops sign extension: byte -1 becomes "ff" instead of "ffffffff".
            String hex = Integer.toHexString(0xff & hash[i]);
            // Pads single-digit values, e.g. 0x0a gives "a", which becomes "0a", keeping every
            // byte at two characters.
            if(hex.length() == 1) {
                hexString.append('0');
            }
            
            hexString.append(hex);
        }
            
        return hexString.toString();
    }
    
    /**
     * Returns the SHA-256 hash of the phrase.
     * 
     * @param phrase The phrase the hash to be calculated from.
     * @return The hash, or an empty string if anything goes wrong.
     */
    public static String calculateHash(String phrase) {
        try {
            final MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            // A null phrase throws here, and that exception, like any other, is caught below and
            // returns "".
            final byte[] encodedhash = sha256.digest(phrase.getBytes("UTF8"));
            return bytesToHex(encodedhash);
        }
        catch(Exception e) {
            return "";
        }
    } 

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings({"rawtypes"})
    @Override
    protected void populateVelocityParams(Map velocityParameters) {
        LOG.debug(LOG_PREFIX + "populateVelocityParams()");
        String result = "";
        
        try {
            // Get internationalization helper
            final I18nHelper i18nHelper =ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
            
            // True whenever the property exists at all, whatever its value; a stored "false" still
            // counts as inline.
            final boolean showInline = null != configDAO.getStringProperty("showInline");
            
            velocityParameters.put("panelTitle", i18nHelper.getText(TEXT_TITLE));
            
            LOG.debug(LOG_PREFIX + "determining if this is a bug or a requirement");
            // Sent to the webapp as is when the type matches neither list.
            String issueCounterpart = "none";
            // With no issue type the name is "none", which matches only if a list literally
            // contains "none".
            final String issueType = issue.getIssueTypeObject() == null ? "none" : issue.getIssueTypeObject().getName();
            
    		LOG.debug(LOG_PREFIX + "checking if it's a bug...");
    		// Split on "," without trimming, so "Bug, Story" yields "Bug" and " Story" with a
    		// leading space. If the property is unset, split throws and the outer catch writes an
    		// error text into webappLink.
    		final String[] bugIssueTypes = configDAO.getStringProperty("bugIssueTypes").split(",");
    		for (String issueTypeName : bugIssueTypes) {
    			if (issueType.equals(issueTypeName)) {
    				issueCounterpart = "bug";
    				LOG.debug(LOG_PREFIX + "==> issueCounterPart=" + issueCounterpart);
    				break;
    			}
    		}
            
        	LOG.debug(LOG_PREFIX + "checking if it's a requirement...");
        	// A type listed as both bug and requirement stays "bug", because the requirement lists
        	// are only searched while the value is still "none".
        	if (issueCounterpart.equals("none")) {
        		final String[] requirementIssueTypes = configDAO.getStringProperty("requirementIssueTypes").split(",");
        		for (String issueTypeName : requirementIssueTypes) {
        			if (issueType.equals(issueTypeName)) {
        				issueCounterpart = "requirement";
        				LOG.debug(LOG_PREFIX + "==> issueCounterPart=" + issueCounterpart);
        				break;
        			}
        		}
        	}
            
            LOG.debug(LOG_PREFIX + "issueCounterpart=" + issueCounterpart);
            
            // Each parameter is URL-encoded on its own, so that values with whitespaces or special
            // characters are understood properly by the webapp.
            String webappLinkParameters = "issueId=%s&issueCounterpart=%s&issueName=%s&issuePriority=%s&issueType=%s&issueStatus=%s&username=%s&sha256Password=%s&issueDescription=%s&inline=%s";
            LOG.debug(LOG_PREFIX + "webappLinkParameters: " + webappLinkParameters);
            
            try {
            	LOG.debug(LOG_PREFIX + "retrieving some information...");
                String issueId = issue.getId().toString();
                // The checkNull calls keep every value non-null so each can be encoded below.
                issueId = checkNull("issueId", issueId);
                
                String issueSummary = issue.getSummary();
                issueSummary = checkNull("issueSummary", issueSummary);

                String priorityName = null == issue.getPriorityObject() ? "none" : issue.getPriorityObject().getName();
                priorityName = checkNull("issuePriority", priorityName);

                String issueTypeName = null == issue.getIssueTypeObject() ?  "none" : issue.getIssueTypeObject().getName();
                issueTypeName = checkNull("issueType", issueTypeName);

                String issueStatusName = null == issue.getStatusObject() ? "none" : issue.getStatusObject().getName();
                issueStatusName = checkNull("issueStatus", issueStatusName);

                String userName = configDAO.getStringProperty("username");
                userName = checkNull("userName", userName);
                
                String password = configDAO.getStringProperty("password");
                password = checkNull("password", password);
    			// The stored password is decrypted only to be hashed; only the SHA-256 hex of it
    			// goes into the URL.
    			String decryptedPassword =  password != null && !password.isEmpty() ? EncryptionHelper.decryptString(password) : "";
    			
    			// An empty password is still hashed, so the webapp receives the 64-character hash
    			// of the empty string, not "".
    			String sha256Password = checkNull("sha256Password", calculateHash(decryptedPassword));
    			
    			String description = issue.getDescription();
    			description = checkNull("description", description);
            	
            	// Same rule as showInline: "1" when the property exists, "0" when it is null.
            	final String inline = configDAO.getStringProperty("showInline") == null ? "0" : "1";

                // replace the '%s' in webappLinkParameters with the URL-encoded parameters
                webappLinkParameters = String.format(webappLinkParameters,
                		URLEncoder.encode(issueId, CHARACTER_ENCODING),
                		URLEncoder.encode(issueCounterpart, CHARACTER_ENCODING),
                		URLEncoder.encode(issueSummary, CHARACTER_ENCODING),
                		URLEncoder.encode(priorityName, CHARACTER_ENCODING),
                		URLEncoder.encode(issueTypeName, CHARACTER_ENCODING),
                		URLEncoder.encode(issueStatusName, CHARACTER_ENCODING),
                		URLEncoder.encode(userName, CHARACTER_ENCODING),
                		URLEncoder.encode(sha256Password, CHARACTER_ENCODING),
                		URLEncoder.encode(description, CHARACTER_ENCODING),
                		URLEncoder.encode(inline, CHARACTER_ENCODING));
                
                // the parameters contain the password hash, so they are not logged
                LOG.debug(LOG_PREFIX + "CALLING MINI-SITE for issue " + issueId);
                
                // Inline mode embeds the webapp in an 800px-high iframe at url?parameters;
                // otherwise an anchor opens the same URL in a new browser tab.
                if (showInline) {
                	result = String.format("\n<iframe height=\"800px\" src=\"%s?%s\">\n   %s\n</iframe>\n",
                            configDAO.getStringProperty("webappUrl"),
                            webappLinkParameters,
                            i18nHelper.getText(TEXT_WEBAPPLINK_NOFRAMES));
                }
                else {
                	result = String.format(
                            "<a href=\"%s?%s\" target=\"_blank\">%s</a>",
                            configDAO.getStringProperty("webappUrl"),
                            webappLinkParameters,
                            i18nHelper.getText(TEXT_WEBAPPLINK_DEFAULT));
                }
                LOG.debug(LOG_PREFIX + "URL encoded link created for issue " + issueId);
            } catch (UnsupportedEncodingException e) {
                // Encoding failure replaces only the markup with a localized message; showInline
                // is still put below.
                result = "<br/>" + i18nHelper.getText(TEXT_WEBAPPLINK_ERROR_URLENCODING);
                LOG.error(LOG_PREFIX + "Failed to URL-encode the link to XStudio webapp: " + e.getMessage());
                e.printStackTrace(); // print exception details
            }
            
            // The template gets both the flag and the ready-made markup.
            velocityParameters.put("showInline", showInline);
            velocityParameters.put("webappLink", result);
    	}
    	catch(Exception e) {
    		// Any other exception puts an error text with stack trace into webappLink; panelTitle
    		// and showInline are set only if the failure came after them.
    		String msg = "An error occured - please contact your system admin and report the following error:\n"
        			+ "Caught " + e.getClass().getName() + " in getHtml(): " + e.getMessage() + "\n"
        			+ ExceptionHelper.getStacktraceAsString(e);
    			velocityParameters.put("webappLink", msg);
    	}
        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHtml() {     
        LOG.debug(LOG_PREFIX + "getHtml()");
        String result = "";

        try {
        	// Errors from the inherited rendering are turned into text and logged, so the issue
        	// view shows a message instead of failing.
        	result = super.getHtml();
    	}
    	catch(Exception e) {
    		result = "An error occured - please contact your system admin and report the following error:\n"
    			+ "Caught " + e.getClass().getName() + " in getHtml(): " + e.getMessage() + "\n"
    			+ ExceptionHelper.getStacktraceAsString(e);
    		LOG.error(LOG_PREFIX + "getHtml(): " + result);
    	}
    	
        return result;
    }
}
