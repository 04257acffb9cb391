package com.zenrano.jira.xstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.standin.JiraStandIn;
import com.zenrano.jira.xstudio.configuration.ConfigDAO;
import com.zenrano.jira.xstudio.helper.EncryptionHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The configuration page and the issue tab, as Jira (its stand-in in stubs/) runs them.
 */
public class PluginInJiraTest {
    private static final String CONFIG = "/secure/admin/XStudioConfiguration.jspa";
    /**
     * bugIssueTypes is repeated to send two selected values; a save stores them joined as
     * "Bug,Story".
     */
    private static final String SAVE = "save=Save&bugIssueTypes=Bug&bugIssueTypes=Story&requirementIssueTypes=Requirement"
            + "&webappUrl=http://127.0.0.1:8080/xstudio&username=ann&password=secret";
    /** SHA-256 of "secret" */
    private static final String SHA256_SECRET = "2bb1b87d13acad6621975845e70f331de99e587ba9d7a8235e210fccde5a0411";

    /**
     * Shared by every test and started once in startJira.
     */
    private static Server jira;
    private final ConfigDAO configDAO = new ConfigDAO();

    @BeforeClass
    public static void startJira() throws Exception {
        // Port 0 lets the system choose a free port; call reads the real one back from the first
        // connector. The data file path is relative to the working directory.
        jira = JiraStandIn.start("stubs/jira-data.properties", 0);
    }

    @AfterClass
    public static void stopJira() throws Exception {
        jira.stop();
    }

    /** GET the path, or POST the form to it; returns the page. */
    private static String call(String path, String form) throws IOException {
        int port = ((ServerConnector) jira.getConnectors()[0]).getLocalPort();
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // setDoOutput turns the request into a POST; without a form the connection stays a GET.
        if (null != form) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws an IOException on an error status, so a 404 or a server error
        // fails the calling test instead of returning a page.
        return IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8);
    }

    @Test
    public void configurationPageOffersIssueTypesOfAllProjects() throws IOException {
        call(CONFIG, SAVE);
        String page = call(CONFIG, null);
        // The choices come from the issue types of every project in the data file, and types that
        // were not saved must appear unselected.
        for (String type : new String[] {"Task", "Story", "Requirement"}) {
            assertTrue(page.contains("<option value=\"" + type + "\">"));
        }
        assertTrue(page.contains("<option value=\"Bug\" selected=\"selected\">"));
        // The form shows the decrypted password, not the stored encrypted value.
        assertTrue(page.contains("name=\"password\" value=\"secret\""));
    }

    @Test
    public void saveStoresConfigurationWithEncryptedPassword() throws IOException {
        // The answer to a save is the configuration page rendered again with the values just
        // saved.
        String page = call(CONFIG, SAVE + "&showInline=true");
        assertTrue(page.contains("<option value=\"Story\" selected=\"selected\">"));
        assertTrue(page.contains("name=\"webappUrl\" value=\"http://127.0.0.1:8080/xstudio\""));
        assertTrue(page.contains("value=\"true\" checked=\"checked\""));
        assertEquals("Bug,Story", configDAO.getStringProperty("bugIssueTypes"));
        assertEquals("Requirement", configDAO.getStringProperty("requirementIssueTypes"));
        assertEquals("ann", configDAO.getStringProperty("username"));
        String stored = configDAO.getStringProperty("password");
        assertNotEquals("secret", stored);
        // The stored password differs from the plain text but decrypts back to it.
        assertEquals("secret", EncryptionHelper.decryptString(stored));
        // The replaceAll removes both bugIssueTypes pairs, so the form carries no bug types at
        // all; the stored value must then be an empty string, not the earlier "Bug,Story".
        call(CONFIG, SAVE.replaceAll("&bugIssueTypes=\\w+", ""));
        assertEquals("", configDAO.getStringProperty("bugIssueTypes"));
    }

    @Test
    public void cancelOrFailedSaveStoresNothing() throws IOException {
        call(CONFIG, SAVE);
        // A cancel must not store anything, even though it carries a different username.
        call(CONFIG, "cancel=Cancel&username=bob");
        assertEquals("ann", configDAO.getStringProperty("username"));
        // Putting 256 'x' characters in front of the URL makes it 285 characters long. The whole
        // save must then fail: the page reports it, and username stays ann although bob was sent
        // in the same form.
        String page = call(CONFIG, SAVE.replace("&webappUrl=", "&webappUrl=" + new String(new char[256]).replace('\0', 'x'))
                + "&username=bob");
        assertTrue(page.contains("could not be saved"));
        assertEquals("ann", configDAO.getStringProperty("username"));
    }

    @Test
    public void tabShowsForConfiguredBugAndRequirementTypesOnly() throws IOException {
        call(CONFIG, SAVE);
        // DEMO-1 is a Bug and REQ-1 a Requirement (see the link test below), so the tab must show
        // for both configured lists.
        assertTrue(call("/browse/DEMO-1", null).contains("<h2>XStudio</h2>"));
        assertTrue(call("/browse/REQ-1", null).contains("<h2>XStudio</h2>"));
        // This checks for the bare word, so not even a link to XStudio may appear for an issue of
        // an unconfigured type.
        assertFalse(call("/browse/DEMO-2", null).contains("XStudio"));
    }

    @Test
    public void tabLinksOrFramesTheWebApp() throws IOException {
        call(CONFIG, SAVE);
        // The link carries the issue fields in this order, form-encoded with spaces as '+'. It
        // sends the SHA-256 hex of the password rather than the password, uses inline=0 and opens
        // in a new window.
        assertTrue(call("/browse/DEMO-1", null).contains("<a href=\"http://127.0.0.1:8080/xstudio?issueId=10001"
                + "&issueCounterpart=bug&issueName=Login+fails+with+an+empty+password&issuePriority=High"
                + "&issueType=Bug&issueStatus=Open&username=ann&sha256Password=" + SHA256_SECRET
                + "&issueDescription=The+login+page+answers+500+when+the+password+is+empty.&inline=0\""
                + " target=\"_blank\">Open in XStudio</a>"));
        // With showInline saved, the tab embeds an iframe with inline=1 instead of the link; the
        // '&' in REQ-1's description must arrive encoded as %26.
        call(CONFIG, SAVE + "&showInline=true");
        assertTrue(call("/browse/REQ-1", null).contains("<iframe height=\"800px\" src=\"http://127.0.0.1:8080/xstudio"
                + "?issueId=10002&issueCounterpart=requirement&issueName=Users+log+in+with+their+company+account"
                + "&issuePriority=Medium&issueType=Requirement&issueStatus=In+Progress&username=ann&sha256Password="
                + SHA256_SECRET + "&issueDescription=Single+sign-on+%26+the+old+login+both+work.&inline=1\">"));
    }
}
