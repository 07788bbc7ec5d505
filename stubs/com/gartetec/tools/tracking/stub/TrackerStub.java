/*
 * Stand-in for the issue tracker server: not that server, but a small in-memory tracker that
 * answers the REST requests Client sends, so that the client's jobs can run in tests and in the
 * example. It starts with the seed data below and keeps nothing when it stops.
 * Start it with: mvn -B test-compile exec:java@tracker -Dexec.args=PORT
 */
package com.gartetec.tools.tracking.stub;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class TrackerStub extends HttpServlet {

	private static final Pattern SESSION = Pattern.compile("JSESSIONID=([^;\\s]+)");

	public static void main(String[] args) throws Exception {
		Server server = start(Integer.parseInt(args[0]));
		System.out.println("Tracker stand-in listening on http://localhost:" + port(server));
		server.join();
	}

	/**
	 * Starts a stand-in with its seed data on localhost; port 0 takes a free port.
	 */
	public static Server start(int port) throws Exception {
		Server server = new Server(new InetSocketAddress("localhost", port));
		ServletContextHandler context = new ServletContextHandler();
		ServletHolder holder = new ServletHolder(new TrackerStub());
		holder.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
		context.addServlet(holder, "/*");
		server.setHandler(context);
		server.start();
		return server;
	}

	public static int port(Server server) {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	static class Item {
		String id, project, summary, description, type, state, subsystem, assignee, reporter;
		String affectsVersion, fixedVersion, fixedInBuild;
		int priority;
		long created, updated;
		Long resolved;
		Map<String, String> fields = new LinkedHashMap<String, String>();
		List<String> tags = new ArrayList<String>();
		List<Comment> comments = new ArrayList<Comment>();
	}

	static class Comment {
		String id, author, text;
		long created;
		boolean deleted, shownForIssueAuthor;
	}

	static class Upload {
		String issueId, name, contentType;
		byte[] data;
	}

	// login -> password, full name, email
	private Map<String, String[]> users = new LinkedHashMap<String, String[]>();
	private Map<String, String> sessions = new LinkedHashMap<String, String>();
	private Map<String, Integer> priorities = new LinkedHashMap<String, Integer>();
	private List<String> types = Arrays.asList("Bug", "Feature", "Task");
	private Map<String, Boolean> states = new LinkedHashMap<String, Boolean>();
	private Map<String, Item> issues = new LinkedHashMap<String, Item>();
	private Map<String, Integer> issueCounts = new LinkedHashMap<String, Integer>();
	private Map<String, Upload> uploads = new LinkedHashMap<String, Upload>();
	// bundle -> value -> description, owner
	private Map<String, Map<String, String[]>> enumBundles = new LinkedHashMap<String, Map<String, String[]>>();
	private Map<String, Map<String, String[]>> ownedBundles = new LinkedHashMap<String, Map<String, String[]>>();
	private int lastId;

	// The one project: SHOP.
	private String[] project = { "SHOP", "Web Shop", "Online store" };
	private List<String> versions = Arrays.asList("1.0", "2.0");
	private List<String> assignees = Arrays.asList("jdoe", "asmith");
	private List<String> subsystems = Arrays.asList("Core", "UI");

	public TrackerStub() {
		users.put("jdoe", new String[] { "secret", "John Doe", "jdoe@example.com" });
		users.put("asmith", new String[] { "secret", "Ann Smith", "asmith@example.com" });
		priorities.put("Minor", 1);
		priorities.put("Normal", 2);
		priorities.put("Major", 3);
		priorities.put("Critical", 4);
		states.put("Open", false);
		states.put("In Progress", false);
		states.put("Fixed", true);
		states.put("Won't fix", true);
		enumBundles.put("Severity", new LinkedHashMap<String, String[]>());
		enumBundles.get("Severity").put("Low", new String[2]);
		enumBundles.get("Severity").put("High", new String[2]);
		ownedBundles.put("Components", new LinkedHashMap<String, String[]>());
		ownedBundles.get("Components").put("Core", new String[] { "Core functions", "jdoe" });
	}

	@Override
	protected synchronized void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String path = req.getPathInfo();
		String method = req.getMethod();
		if (path.equals("/rest/user/login") && method.equals("POST")) {
			String[] user = users.get(req.getParameter("login"));
			if (user == null || !user[0].equals(req.getParameter("password"))) {
				send(resp, 403, null);
				return;
			}
			String session = UUID.randomUUID().toString();
			sessions.put(session, req.getParameter("login"));
			resp.addHeader("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
			resp.addHeader("Set-Cookie", "tracker.PRINCIPAL=" + UUID.randomUUID() + "; Path=/");
			send(resp, 200, "<login>ok</login>");
			return;
		}
		// The client sends the cookies back in forms that the servlet cookie parser rejects.
		Matcher m = SESSION.matcher(String.valueOf(req.getHeader("Cookie")));
		String login = m.find() ? sessions.get(m.group(1)) : null;
		if (login == null) {
			send(resp, 401, null);
		} else if (path.startsWith("/attachments/") && uploads.containsKey(path.substring(13))) {
			Upload upload = uploads.get(path.substring(13));
			resp.setContentType(upload.contentType);
			resp.setContentLength(upload.data.length);
			resp.getOutputStream().write(upload.data);
		} else if (path.startsWith("/rest/")) {
			rest(path.substring(6).split("/"), method, login, req, resp);
		} else {
			send(resp, 404, null);
		}
	}

	private void rest(String[] p, String method, String login, HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String call = method + " " + p[0] + (p.length > 1 ? "/" + p[1] : "");
		if (p.length == 2 && p[0].equals("user")) {
			String name = p[1].equals("current") ? login : p[1];
			String[] user = users.get(name);
			send(resp, user == null ? 404 : 200, user == null ? null
					: "<user" + attr("login", name) + attr("fullName", user[1]) + attr("email", user[2]) + "/>");
		} else if (call.equals("GET project/all")) {
			StringBuilder sb = new StringBuilder("<projects><project").append(attr("shortName", project[0]))
					.append(attr("name", project[1])).append(attr("description", project[2])).append(attr("versions", versions)).append(">");
			sb.append("<assigneesFullName>");
			for (String assignee : assignees)
				sb.append("<sub").append(attr("value", users.get(assignee)[1])).append("/>");
			sb.append("</assigneesFullName><assigneesLogin>");
			for (String assignee : assignees)
				sb.append("<sub").append(attr("value", assignee)).append("/>");
			sb.append("</assigneesLogin><subsystems>");
			for (String subsystem : subsystems)
				sb.append("<sub").append(attr("value", subsystem)).append("/>");
			send(resp, 200, sb.append("</subsystems></project></projects>").toString());
		} else if (call.equals("GET project/priorities")) {
			StringBuilder sb = new StringBuilder("<priorities>");
			for (Entry<String, Integer> priority : priorities.entrySet())
				sb.append("<priority").append(attr("name", priority.getKey())).append(attr("priority", priority.getValue())).append("/>");
			send(resp, 200, sb.append("</priorities>").toString());
		} else if (call.equals("GET project/types")) {
			StringBuilder sb = new StringBuilder("<types>");
			for (String type : types)
				sb.append("<type").append(attr("name", type)).append("/>");
			send(resp, 200, sb.append("</types>").toString());
		} else if (call.equals("GET project/states")) {
			StringBuilder sb = new StringBuilder("<states>");
			for (Entry<String, Boolean> state : states.entrySet())
				sb.append("<state").append(attr("name", state.getKey())).append(attr("resolved", state.getValue())).append("/>");
			send(resp, 200, sb.append("</states>").toString());
		} else if (call.equals("GET project/issues")) {
			findIssues(p.length > 2 ? p[2] : null, req, resp);
		} else if (call.equals("POST issue")) {
			createIssue(req, resp, login);
		} else if (p[0].equals("issue") && p.length > 1 && issues.containsKey(p[1])) {
			issue(issues.get(p[1]), p, method, login, req, resp);
		} else if (p.length > 3 && call.equals(method + " admin/customfield")) {
			bundle(p[2].equals("ownedFieldBundle") ? ownedBundles : p[2].equals("bundle") ? enumBundles : null, p, method, req, resp);
		} else {
			send(resp, 404, null);
		}
	}

	/**
	 * With a project, its issues; without, the issues whose id, summary or description contain the
	 * filter, updated after updatedAfter, at most max of them.
	 */
	private void findIssues(String projectId, HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String filter = String.valueOf(req.getParameter("filter")).toLowerCase();
		long updatedAfter = req.getParameter("updatedAfter") == null ? Long.MIN_VALUE : Long.parseLong(req.getParameter("updatedAfter"));
		int max = req.getParameter("max") == null ? Integer.MAX_VALUE : Integer.parseInt(req.getParameter("max"));
		StringBuilder sb = new StringBuilder("<issues>");
		int count = 0;
		for (Item it : issues.values()) {
			boolean found = projectId != null ? it.project.equals(projectId)
					: (filter.isEmpty() || (it.id + "\n" + it.summary + "\n" + it.description).toLowerCase().contains(filter))
							&& it.updated > updatedAfter;
			if (found && count++ < max)
				sb.append(issueXml(it));
		}
		send(resp, 200, sb.append("</issues>").toString());
	}

	private void createIssue(HttpServletRequest req, HttpServletResponse resp, String login) throws IOException {
		Item it = new Item();
		it.project = req.getParameter("project");
		it.summary = req.getParameter("summary");
		it.description = req.getParameter("description");
		it.priority = Integer.parseInt(req.getParameter("priority"));
		it.type = req.getParameter("type") == null ? types.get(0) : req.getParameter("type");
		it.state = req.getParameter("state") == null ? "Open" : req.getParameter("state");
		if (!project[0].equals(it.project) || it.summary == null || !priorities.containsValue(it.priority) || !types.contains(it.type)
				|| !states.containsKey(it.state)) {
			send(resp, 400, null);
			return;
		}
		it.subsystem = req.getParameter("subsystem");
		it.assignee = req.getParameter("assignee");
		it.affectsVersion = req.getParameter("affectsVersion");
		it.fixedVersion = req.getParameter("fixedVersions");
		it.fixedInBuild = req.getParameter("fixedInBuild");
		it.reporter = login;
		it.created = it.updated = System.currentTimeMillis();
		it.resolved = states.get(it.state) ? it.created : null;
		int number = issueCounts.containsKey(it.project) ? issueCounts.get(it.project) + 1 : 1;
		issueCounts.put(it.project, number);
		it.id = it.project + "-" + number;
		issues.put(it.id, it);
		send(resp, 200, issueXml(it));
	}

	private void issue(Item it, String[] p, String method, String login, HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String call = method + (p.length > 2 ? " " + p[2] : "");
		if (p.length == 2 && method.equals("GET")) {
			send(resp, 200, issueXml(it));
		} else if (p.length == 2 && method.equals("DELETE")) {
			issues.remove(it.id);
			send(resp, 200, null);
		} else if (call.equals("POST execute")) {
			String command = String.valueOf(req.getParameter("command")).trim();
			if (command.isEmpty() || (!command.equalsIgnoreCase("comment") && !apply(it, command))) {
				send(resp, 400, null);
				return;
			}
			it.updated = System.currentTimeMillis();
			if (req.getParameter("comment") != null) {
				Comment comment = new Comment();
				comment.id = String.valueOf(++lastId);
				comment.author = login;
				comment.text = req.getParameter("comment");
				comment.created = it.updated;
				// A comment for a visibility group is not shown to the issue's author.
				comment.shownForIssueAuthor = req.getParameter("group") == null;
				it.comments.add(comment);
			}
			send(resp, 200, null);
		} else if (call.equals("GET comment") && p.length == 3) {
			StringBuilder sb = new StringBuilder("<comments>");
			for (Comment c : it.comments)
				sb.append("<comment").append(attr("id", c.id)).append(attr("issueId", it.id)).append(attr("author", c.author))
						.append(attr("created", c.created)).append(attr("deleted", c.deleted))
						.append(attr("shownForIssueAuthor", c.shownForIssueAuthor)).append(attr("text", c.text)).append("/>");
			send(resp, 200, sb.append("</comments>").toString());
		} else if (call.equals("DELETE comment") && p.length == 4) {
			for (Comment c : it.comments) {
				if (c.id.equals(p[3])) {
					if ("true".equals(req.getParameter("permanently")))
						it.comments.remove(c);
					else
						c.deleted = true;
					send(resp, 200, null);
					return;
				}
			}
			send(resp, 404, null);
		} else if (call.equals("POST attachment")) {
			for (Part part : req.getParts()) {
				if (part.getSubmittedFileName() != null) {
					Upload upload = new Upload();
					upload.issueId = it.id;
					upload.name = part.getSubmittedFileName();
					upload.contentType = part.getContentType();
					upload.data = part.getInputStream().readAllBytes();
					uploads.put(String.valueOf(++lastId), upload);
					send(resp, 201, null);
					return;
				}
			}
			send(resp, 400, null);
		} else if (call.equals("GET attachment")) {
			StringBuilder sb = new StringBuilder("<fileUrls>");
			for (Entry<String, Upload> upload : uploads.entrySet())
				if (upload.getValue().issueId.equals(it.id))
					sb.append("<fileUrl").append(attr("url", "/attachments/" + upload.getKey())).append(attr("name", upload.getValue().name)).append("/>");
			send(resp, 200, sb.append("</fileUrls>").toString());
		} else {
			send(resp, 404, null);
		}
	}

	/**
	 * Applies "Field value" to the issue; false for a value that does not exist.
	 */
	private boolean apply(Item it, String command) {
		int space = command.indexOf(' ');
		if (space < 0)
			return false;
		String field = command.substring(0, space);
		String value = command.substring(space + 1).trim();
		for (String name : new String[] { "Fix versions", "Affected versions", "Fixed in build" }) {
			if (command.toLowerCase().startsWith(name.toLowerCase() + " ")) {
				field = name;
				value = command.substring(name.length()).trim();
			}
		}
		switch (field.toLowerCase()) {
		case "state":
			if (!states.containsKey(value))
				return false;
			it.state = value;
			it.resolved = states.get(value) ? System.currentTimeMillis() : null;
			break;
		case "priority":
			if (!priorities.containsKey(value))
				return false;
			it.priority = priorities.get(value);
			break;
		case "type":
			if (!types.contains(value))
				return false;
			it.type = value;
			break;
		case "assignee":
			if (!users.containsKey(value))
				return false;
			it.assignee = value;
			break;
		case "subsystem":
			it.subsystem = value;
			break;
		case "fix versions":
			it.fixedVersion = value;
			break;
		case "affected versions":
			it.affectsVersion = value;
			break;
		case "fixed in build":
			it.fixedInBuild = value;
			break;
		case "tag":
			it.tags.add(value);
			break;
		default:
			it.fields.put(field, value);
		}
		return true;
	}

	private void bundle(Map<String, Map<String, String[]>> bundles, String[] p, String method, HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		Map<String, String[]> values = bundles == null ? null : bundles.get(p[3]);
		if (values == null) {
			send(resp, 404, null);
		} else if (p.length == 4 && method.equals("GET")) {
			boolean owned = bundles == ownedBundles;
			StringBuilder sb = new StringBuilder(owned ? "<ownedFieldBundle" : "<enumeration").append(attr("name", p[3])).append(">");
			for (Entry<String, String[]> value : values.entrySet()) {
				if (owned)
					sb.append("<ownedField").append(attr("owner", value.getValue()[1])).append(attr("description", value.getValue()[0])).append(">")
							.append(escape(value.getKey())).append("</ownedField>");
				else
					sb.append("<value>").append(escape(value.getKey())).append("</value>");
			}
			send(resp, 200, sb.append(owned ? "</ownedFieldBundle>" : "</enumeration>").toString());
		} else if (p.length == 5 && method.equals("PUT")) {
			if (values.containsKey(p[4])) {
				send(resp, 409, null);
			} else {
				values.put(p[4], new String[] { req.getParameter("description"), req.getParameter("login") });
				send(resp, 201, null);
			}
		} else if (p.length == 5 && method.equals("DELETE")) {
			send(resp, values.remove(p[4]) == null ? 404 : 200, null);
		} else {
			send(resp, 404, null);
		}
	}

	private String issueXml(Item it) {
		StringBuilder sb = new StringBuilder("<issue").append(attr("id", it.id)).append(attr("projectShortName", it.project))
				.append(attr("summary", it.summary)).append(attr("description", it.description)).append(attr("priority", it.priority))
				.append(attr("type", it.type)).append(attr("state", it.state)).append(attr("subsystem", it.subsystem))
				.append(attr("assigneeName", it.assignee)).append(attr("reporterName", it.reporter))
				.append(attr("reporterFullName", users.get(it.reporter)[1])).append(attr("created", it.created)).append(attr("updated", it.updated))
				.append(attr("resolved", it.resolved)).append(attr("affectsVersion", it.affectsVersion)).append(attr("fixedVersion", it.fixedVersion))
				.append(attr("fixedInBuild", it.fixedInBuild)).append(">");
		for (Entry<String, String> field : it.fields.entrySet())
			sb.append("<field").append(attr("name", field.getKey())).append("><value>").append(escape(field.getValue())).append("</value></field>");
		for (String tag : it.tags)
			sb.append("<tag>").append(escape(tag)).append("</tag>");
		return sb.append("</issue>").toString();
	}

	private static String attr(String name, Object value) {
		return value == null ? "" : " " + name + "=\"" + escape(String.valueOf(value)) + "\"";
	}

	// Line breaks are kept as character references, or an attribute reads them back as spaces.
	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\r", "&#13;")
				.replace("\n", "&#10;").replace("\t", "&#9;");
	}

	// Every body goes with its length: the client reads none without one.
	private static void send(HttpServletResponse resp, int status, String xml) throws IOException {
		resp.setStatus(status);
		byte[] body = xml == null ? new byte[0] : xml.getBytes(StandardCharsets.UTF_8);
		resp.setContentType("application/xml; charset=UTF-8");
		resp.setContentLength(body.length);
		resp.getOutputStream().write(body);
	}
}
