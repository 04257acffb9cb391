// Stand-in for Jira: the host that loads the plug-in from its atlassian-plugin.xml, reads Jira's data
// (application properties, projects, issues) from a properties file and serves the plug-in's configuration
// page and the issue pages on 127.0.0.1.
package com.atlassian.jira.standin;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueTabPanel2;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsRequest;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelRequest;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import webwork.action.Action;
import webwork.action.ServletActionContext;

public class JiraStandIn extends HttpServlet {
    private static final Pattern PROJECT = Pattern.compile("project\\.(.+)\\.issueTypes");
    private static final Pattern ISSUE = Pattern.compile("issue\\.(.+)\\.id");

    private static final VelocityEngine VELOCITY = new VelocityEngine();

    static {
        VELOCITY.setProperty("resource.loader", "class");
        VELOCITY.setProperty("class.resource.loader.class",
                "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        VELOCITY.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.JdkLogChute");
        VELOCITY.init();
    }

    private final ProjectManager projectManager;
    private final Map<String, Issue> issues = new HashMap<String, Issue>();
    private final AbstractIssueTabPanel2 issueTabPanel;
    private final String actionClass;
    private final String actionAlias;
    private final Map<String, String> actionViews;

    /**
     * Loads the plug-in as Jira does and gives it Jira's data.
     * @param data Application properties, projects and issues (see README).
     */
    public JiraStandIn(Properties data) throws Exception {
        Element plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(getClass().getResourceAsStream("/atlassian-plugin.xml")).getDocumentElement();
        ComponentAccessor.init(new ApplicationProperties(data), new JiraAuthenticationContext(
                new I18nHelper(named(plugin, "resource").get("i18n"))));

        // Only the first issue-tabpanel module is loaded, and at 800 only the first action; Jira
        // loads every module that a plug-in descriptor declares.
        Element tabPanel = (Element) plugin.getElementsByTagName("issue-tabpanel").item(0);
        // Jira builds plug-in components by dependency injection; here the panel class must have a
        // public constructor taking exactly one PageBuilderService, and it receives an anonymous
        // instance that overrides nothing.
        issueTabPanel = (AbstractIssueTabPanel2) Class.forName(tabPanel.getAttribute("class"))
                .getConstructor(PageBuilderService.class).newInstance(new PageBuilderService() { });
        issueTabPanel.init(new IssueTabPanelModuleDescriptor(named(tabPanel, "resource")));

        Element action = (Element) plugin.getElementsByTagName("action").item(0);
        actionClass = action.getAttribute("name");
        actionAlias = action.getAttribute("alias");
        actionViews = named(action, "view");

        List<Project> projects = new ArrayList<Project>();
        for (String name : data.stringPropertyNames()) {
            Matcher project = PROJECT.matcher(name);
            Matcher issue = ISSUE.matcher(name);
            if (project.matches()) {
                List<IssueType> issueTypes = new ArrayList<IssueType>();
                for (String issueType : data.getProperty(name).split(",")) {
                    issueTypes.add(new IssueType(issueType.trim()));
                }
                projects.add(new Project(issueTypes));
            } else if (issue.matches()) {
                String key = issue.group(1);
                String prefix = "issue." + key + ".";
                // An issue is defined by an "issue.<key>.id" entry, whose value must parse as a
                // Long; the other fields come from entries that share its prefix, and a missing
                // entry gives null.
                issues.put(key, new Issue(Long.valueOf(data.getProperty(name)), key,
                        data.getProperty(prefix + "summary"), data.getProperty(prefix + "description"),
                        new IssueType(data.getProperty(prefix + "type")),
                        new Priority(data.getProperty(prefix + "priority")),
                        new Status(data.getProperty(prefix + "status"))));
            }
        }
        projectManager = new ProjectManager(projects);
    }

    /** The resources (location attribute) or views (text) below parent, by name. */
    private static Map<String, String> named(Element parent, String tag) {
        Map<String, String> result = new HashMap<String, String>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            result.put(element.getAttribute("name"), element.hasAttribute("location")
                    ? element.getAttribute("location") : element.getTextContent().trim());
        }
        return result;
    }

    /** Renders a Velocity template from the classpath. */
    public static String render(String location, Map<String, ?> params) {
        StringWriter writer = new StringWriter();
        VELOCITY.mergeTemplate(location, "UTF-8", new VelocityContext(new HashMap<String, Object>(params)), writer);
        return writer.toString();
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String path = request.getRequestURI();
        // The issue key is the last path segment, so "/browse/DEMO-1" looks up "DEMO-1"; paths
        // that match neither the action nor a known issue answer 404.
        Issue issue = issues.get(path.substring(path.lastIndexOf('/') + 1));
        String page;
        try {
            if (path.equals("/secure/admin/" + actionAlias + ".jspa")) {
                ServletActionContext.setContext(request, response, getServletContext(), actionAlias);
                Action action = (Action) Class.forName(actionClass)
                        .getConstructor(ProjectManager.class).newInstance(projectManager);
                page = render(actionViews.get(action.execute()), Collections.singletonMap("action", action));
            } else if (path.startsWith("/browse/") && null != issue) {
                page = browse(issue);
            } else {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
        } catch (Exception e) {
            throw new ServletException(e);
        }
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write(page);
    }

    /** The issue page: the issue's fields and, where the panel shows, its actions. */
    private String browse(Issue issue) {
        StringBuilder page = new StringBuilder("<html><body><h1>")
                .append(escape(issue.getKey() + " " + issue.getSummary())).append("</h1><p>")
                .append(escape(issue.getIssueTypeObject().getName())).append(", ")
                .append(escape(issue.getPriorityObject().getName())).append(", ")
                .append(escape(issue.getStatusObject().getName())).append("</p><p>")
                .append(escape(issue.getDescription())).append("</p>\n");
        // Unlike Jira's issue page, which shows panels as tabs, this page appends the panel's
        // actions directly below the issue fields.
        if (issueTabPanel.showPanel(new ShowPanelRequest(issue)).isShow()) {
            for (IssueAction action : issueTabPanel.getActions(new GetActionsRequest(issue)).actions()) {
                page.append(action.getHtml());
            }
        }
        return page.append("</body></html>").toString();
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Starts the stand-in on 127.0.0.1.
     * @param dataFile Jira's data, a properties file.
     * @param port The port, or 0 for a free one.
     */
    public static Server start(String dataFile, int port) throws Exception {
        Properties data = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            data.load(reader);
        }
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(new ServletHolder(new JiraStandIn(data)), "/*");
        server.setHandler(context);
        server.start();
        return server;
    }

    /** Starts the stand-in with the data file given as argument, on the port of the setting jira.port. */
    public static void main(String[] args) throws Exception {
        Server server = start(args[0], Integer.getInteger("jira.port", 2990));
        System.out.println("Jira stand-in started: " + server.getURI());
        server.join();
    }
}
