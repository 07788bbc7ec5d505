/*
 * Wraps an issue tracker's REST interface under a base URL ending in "/rest/", turning each public
 * call into an HTTP request and the XML reply into model objects. Requests go out through
 * sendRequest (query string or URL-encoded body), through sendFormDataRequest (multipart body), or
 * through a dedicated multipart upload for attachments. The two helpers return a Result holding
 * status, headers and a parsed DOM, and fall back to an empty Result on any exception. Issue reads
 * first download the priority, type and state definitions into lookup maps, which parseIssue uses
 * to turn attribute values into shared objects. login must run first for authenticated calls,
 * because it stores the two session cookies that every later request sends.
 */
package com.gartetec.tools.tracking;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Client {
	/**
	 * Base of every REST call, serverString plus "/rest/", so restLocation values such as
	 * "issue/ABC-1" are appended directly.
	 */
	private String urlString;
	/**
	 * Scheme, host and port with no trailing slash; attachment URLs and web links are built on it
	 * rather than on the REST base.
	 */
	private String serverString;
	/**
	 * Created once by init and reused for every response parse. DocumentBuilder is not
	 * thread-safe, so requests on one Client should not run concurrently.
	 */
	private DocumentBuilder db;

	/**
	 * Whole Set-Cookie strings stored by login; a Cookie header is added only when both this and
	 * authToken are non-null.
	 */
	private String sessionId;
	private String authToken;

	public Client(String url) {
		if (url.endsWith("/"))
			serverString = url.substring(0, url.length() - 1);
		else
			serverString = url;
		urlString = serverString + "/rest/";
		init();
	}

	public Client(String hostName, int port) {
		if ((port < 1) || (port > 65535)) {
			throw new IllegalArgumentException("Invalid port specified.");
		}
		serverString = "http://" + hostName + ":" + String.valueOf(port);
		urlString = serverString + "/rest/";
		init();
	}

	/**
	 * Configures the shared parser without DTD validation or namespace handling. A configuration
	 * failure becomes an InternalError thrown from the constructor, so every constructed Client
	 * has a usable db.
	 */
	private void init() {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setValidating(false);
		dbf.setNamespaceAware(false);
		try {
			// do not resolve external entities or DTDs from server responses
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new InternalError("Could not initialize DocumentBuilder");
		}
	}

	/**
	 * Returns all accessible projects
	 * 
	 * @return list of all accessible project
	 */
	public List<Project> getProjects() {
		List<Project> projects = new ArrayList<Project>();

		Map<String, String> params = new HashMap<String, String>();
		params.put("verbose", "true");

		// verbose=true travels in the query string because sendData is false; a failed or empty
		// reply leaves doc null and yields an empty list.
		Result res = sendRequest("project/all", params, false, "GET");
		Document doc = res.getData();
		if (doc != null) {
			// getElementsByTagName searches the whole document, so project elements at any depth
			// are parsed, in document order.
			NodeList nl = doc.getElementsByTagName("project");
			for (int i = 0; i < nl.getLength(); i++) {
				Node projectNode = nl.item(i);
				Project p = parseProject(projectNode);
				projects.add(p);
			}
		}
		return projects;
	}

	/**
	 * Copies attributes onto a Project and leaves a field unset when its attribute is missing; the
	 * shortName attribute becomes the project id.
	 */
	private Project parseProject(Node node) {
		Project p = new Project();

		NamedNodeMap attrs = node.getAttributes();
		Attr attr = (Attr) attrs.getNamedItem("versions");
		if (attr != null)
			p.setVersions(parseVersions(attr.getValue()));

		attr = (Attr) attrs.getNamedItem("name");
		if (attr != null)
			p.setName(attr.getValue());

		attr = (Attr) attrs.getNamedItem("shortName");
		if (attr != null)
			p.setId(attr.getValue());

		attr = (Attr) attrs.getNamedItem("description");
		if (attr != null)
			p.setDescription(attr.getValue());

		// Assignees and subsystems come from child elements rather than attributes.
		p.setAssignees(parseAssignees(node));

		p.setSubsystems(parseSubsystems(node));

		return p;
	}

	/**
	 * Takes the text between the first '[' and the last ']', splits it on commas, trims each part
	 * and drops empty ones: "[1.0, 2.0,]" gives ["1.0", "2.0"].
	 */
	private List<String> parseVersions(String s) {
		List<String> result = new ArrayList<String>();

		int start = s.indexOf("[");
		int end = s.lastIndexOf("]");
		String versions = s.substring(start + 1, end);
		for (String version : versions.split(",")) {
			String v = version.trim();
			if (v.length() > 0)
				result.add(v);
		}
		return result;
	}

	/**
	 * Names and logins come from two sibling lists and are paired by position. Every child element
	 * of those lists is read with its "value" attribute.
	 */
	private List<Assignee> parseAssignees(Node node) {
		List<Assignee> result = new ArrayList<Assignee>();
		NodeList children = node.getChildNodes();
		String[] names = null;
		String[] logins = null;
		// Only direct children are examined; if either list element appears more than once, the
		// later one replaces the earlier array.
		for (int i = 0; i < children.getLength(); i++) {
			Node n = children.item(i);
			if (n.getNodeName().equalsIgnoreCase("assigneesFullName")) {
				// getElementsByTagName("*") returns every descendant element in document order,
				// nested ones included, so the k-th name lines up with the k-th login.
				NodeList fullNames = ((Element) n).getElementsByTagName("*");
				int size = fullNames.getLength();
				names = new String[size];
				for (int k = 0; k < size; k++) {
					Node fn = fullNames.item(k);
					names[k] = ((Attr) fn.getAttributes().getNamedItem("value")).getValue();
				}
			}
			if (n.getNodeName().equalsIgnoreCase("assigneesLogin")) {
				NodeList l = ((Element) n).getElementsByTagName("*");
				int size = l.getLength();
				logins = new String[size];
				for (int k = 0; k < size; k++) {
					Node fn = l.item(k);
					logins[k] = ((Attr) fn.getAttributes().getNamedItem("value")).getValue();
				}
			}
		}
		// With names a, b and logins x, y the result is (a,x) then (b,y); when either list is
		// missing or their lengths differ, no assignee is produced at all.
		if (names != null && logins != null && names.length == logins.length)
			for (int i = 0; i < names.length; i++) {
				Assignee assignee = new Assignee();
				assignee.setName(names[i]);
				assignee.setLogin(logins[i]);
				result.add(assignee);
			}
		return result;
	}

	/**
	 * Collects the value attribute of every element nested under each direct child named
	 * subsystems (case-insensitive); several such children add to one list.
	 */
	private List<Subsystem> parseSubsystems(Node node) {
		List<Subsystem> result = new ArrayList<Subsystem>();
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node n = children.item(i);
			if (n.getNodeName().equalsIgnoreCase("subsystems")) {
				NodeList subsystems = ((Element) n).getElementsByTagName("*");

				for (int k = 0; k < subsystems.getLength(); k++) {
					Node sNode = subsystems.item(k);
					Subsystem s = new Subsystem(((Attr) sNode.getAttributes().getNamedItem("value")).getValue());
					result.add(s);
				}
			}
		}
		return result;
	}

	/**
	 * Attaches file to issue.
	 * 
	 * @param issueId
	 *            ID of issue to attach a file
	 * @param fileName
	 *            path to a file to attach
	 * @param contentType
	 *            file MIME type
	 * @param group
	 *            visibility group name
	 * @return true on success, false otherwise
	 */
	public boolean createAttachment(String issueId, String fileName, String contentType, String group) {
		FileInputStream fis = null;
		File file = new File(fileName);
		try {
			// Returns false without any request when the path is missing or unreadable; any
			// exception, including one from the upload, also gives false.
			if (!file.exists() || !file.canRead())
				return false;
			fis = new FileInputStream(file);
			// Only the last path segment is sent as the attachment name, so "/tmp/log.txt" is
			// uploaded as "log.txt".
			return createAttachment(issueId, file.getName(), fis, contentType, group);
		} catch (Exception e) {
			return false;
		} finally {
			// The stream overload closes the stream itself on success; this close covers the paths
			// where it throws first, and closing an already closed FileInputStream has no effect.
			if (fis != null)
				try {
					fis.close();
				} catch (IOException ignore) {
				}
		}
	}

	/**
	 * Attaches data to issue.
	 * 
	 * @param issueId
	 *            ID of issue to attach a file
	 * @param name
	 *            attach name (you can refer to it to get attachment)
	 * @param data
	 *            input stream with data to attach
	 * @param contentType
	 *            file MIME type
	 * @param group
	 *            visibility group name
	 * @return true on success, false otherwise
	 */
	public boolean createAttachment(String issueId, String name, InputStream data, String contentType, String group) {

		// Copy buffer: the data stream is sent in chunks of up to 4096 bytes.
		byte[] fileBuff = new byte[4096];
		// The same string goes into the Content-Type header and before each part, and the closing
		// delimiter adds "--" after it.
		String boundary = "----------7df087n4dl45j4fc3l6s45m159c1302d0y0";

		StringBuilder buff = new StringBuilder();

		buff.append(urlString).append("issue/").append(issueId).append("/attachment");

		try {
			URL url = new URL(buff.toString());
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// Session cookies from login are sent only when both are known; otherwise the upload
			// goes out without them.
			if ((authToken != null) && (sessionId != null)) {
				connection.setRequestProperty("Cookie", "$Version=0; " + sessionId + "; " + authToken);
			}
			OutputStream os = connection.getOutputStream();

			buff = new StringBuilder();

			// An optional text part named group comes before the file part; a null or empty group
			// sends no such part.
			if ((group != null) && (group.length() > 0)) {
				buff.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"");
				buff.append("group");
				buff.append("\"\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: 8bit\r\n\r\n");
				buff.append(group);
				buff.append("\r\n");
			}

			// The file part uses name as both form field name and filename, declares the given
			// content type, and its raw bytes follow the blank line.
			buff.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"");
			buff.append(name);
			buff.append("\"; filename=\"");
			buff.append(name);
			buff.append("\"\r\nContent-Type: ").append(contentType).append("\r\nContent-Transfer-Encoding: binary\r\n\r\n");

			// Part headers are written as UTF-8 bytes directly on the output stream so the binary
			// data after them passes through unchanged.
			os.write(buff.toString().getBytes("UTF-8"));

			int size = 0;
			// read returns -1 at end of stream, which ends the loop; each positive count is
			// written exactly as read.
			do
			{
				size = data.read(fileBuff);
				if (size > 0) {
					os.write(fileBuff, 0, size);
				}
			} while (size > 0);

			buff = new StringBuilder();
			// The CRLF ends the file bytes, then the boundary with "--" on both sides closes the
			// body.
			buff.append("\r\n").append("--").append(boundary).append("--").append("\r\n");

			os.write(buff.toString().getBytes("UTF-8"));
			os.close();

			// The caller's stream is closed here on success; when an exception occurs first it
			// stays open for the caller.
			data.close();

			Result res = new Result();
			// getResponseCode completes the request and waits for the reply; only status 201
			// counts as success, and any other code or exception returns false.
			res.setStatusCode(connection.getResponseCode());
			res.setStatusMessage(connection.getResponseMessage());
			res.setHeader(connection.getHeaderFields());
			return res.getStatusCode() == 201;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Attempts to create an issue with specified properties.
	 * 
	 * @param projectId
	 *            ID of the project, in which issue must be created
	 * @param assignee
	 *            login of assignee
	 * @param sumary
	 *            issue summary
	 * @param description
	 *            issue full description
	 * @param priority
	 *            priority (integer value)
	 * @param type
	 *            issue type name
	 * @param subsystem
	 *            subsystem name
	 * @param state
	 *            state name (any of valid states' names)
	 * @param affectedVersions
	 *            list version names
	 * @param fixedVersions
	 *            list of fixed versions names
	 * @param fixedInBuild
	 *            fixed in build name
	 * @return issue object or null if an error occurred
	 */
	public Issue createIssue(
			String projectId, String assignee, String sumary, String description,
			int priority, String type, String subsystem,
			String state, List<String> affectedVersions, List<String> fixedVersions,
			String fixedInBuild) {
		Issue result = null;

		Map<String, String> parameter = new LinkedHashMap<String, String>();
		// Project and summary are required, and a null for either returns null before any network
		// call. LinkedHashMap keeps the parts in insertion order in the multipart body.
		if (projectId != null)
			parameter.put("project", projectId);
		else
			return null;
		if (assignee != null)
			parameter.put("assignee", assignee);
		if (sumary != null)
			parameter.put("summary", sumary);
		else
			return null;
		if (description != null)
			parameter.put("description", description);
		// Priority is always sent as decimal text, since an int cannot be null.
		parameter.put("priority", String.valueOf(priority));
		if (type != null)
			parameter.put("type", type);
		if (subsystem != null)
			parameter.put("subsystem", subsystem);
		if (state != null)
			parameter.put("state", state);

		// Lists are joined with commas and the trailing comma removed: ["1.0", "2.0"] becomes
		// "1.0,2.0". An empty list sends an empty string, while a null list omits the parameter.
		if (affectedVersions != null) {
			StringBuilder buff = new StringBuilder();
			for (String version : affectedVersions) {
				buff.append(version);
				buff.append(",");
			}
			if (buff.length() > 0)
				buff.setLength(buff.length() - 1);
			parameter.put("affectsVersion", buff.toString());
		}

		if (fixedVersions != null) {
			StringBuilder buff = new StringBuilder();
			for (String version : fixedVersions) {
				buff.append(version);
				buff.append(",");
			}
			if (buff.length() > 0)
				buff.setLength(buff.length() - 1);
			parameter.put("fixedVersions", buff.toString());
		}

		if (fixedInBuild != null)
			parameter.put("fixedInBuild", fixedInBuild);

		// The new issue is posted as multipart form data, and the reply is parsed only on status
		// 200.
		Result res = sendFormDataRequest("issue", parameter);

		Document doc = res.getData();
		// Resolving the reply costs three more GET requests for priorities, types and states,
		// which parseIssue needs to turn attribute values into objects.
		if (doc != null) {
			List<IssuePriority> priorities = getIssuePriorities();
			Map<String, IssuePriority> priorityMap = new HashMap<String, IssuePriority>();
			for (IssuePriority p : priorities) {
				// Priorities are keyed by their numeric value as text, e.g. priority 3 under "3",
				// which is how the priority attribute of an issue is looked up.
				priorityMap.put(String.valueOf(p.getPriority()), p);
			}

			List<IssueType> types = getIssueTypes();
			Map<String, IssueType> typeMap = new HashMap<String, IssueType>();
			for (IssueType t : types) {
				typeMap.put(t.getName(), t);
			}

			List<IssueState> states = getIssueStates();
			Map<String, IssueState> stateMap = new HashMap<String, IssueState>();
			for (IssueState s : states) {
				stateMap.put(s.getName(), s);
			}

			Map<String, Subsystem> subsystemMap = new HashMap<String, Subsystem>();

			// If the reply holds several issue elements, each is parsed and the last one is
			// returned.
			NodeList nl = doc.getElementsByTagName("issue");
			for (int i = 0; i < nl.getLength(); i++) {
				Node node = nl.item(i);
				result = parseIssue(node, priorityMap, typeMap, stateMap, subsystemMap);
			}
		}
		return result;
	}

	/**
	 * Posts every parameter as a text/plain UTF-8 part of a multipart body to urlString plus
	 * restLocation, in the map's iteration order. The Result carries status and headers, and its
	 * data is set only for status 200 and only when the body parses as XML. Any other exception,
	 * such as a connection failure, gives an empty Result with status 0, which no caller treats as
	 * success.
	 */
	private Result sendFormDataRequest(String restLocation, Map<String, String> parameters) {
		String boundary = "----------7d159c1302d0y0";

		StringBuilder buff = new StringBuilder();
		buff.append(urlString);
		buff.append(restLocation);

		try {
			URL url = new URL(buff.toString());
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			if ((authToken != null) && (sessionId != null)) {
				connection.setRequestProperty("Cookie", "$Version=0; " + sessionId + "; " + authToken);
			}
			OutputStream os = connection.getOutputStream();
			// The writer encodes as UTF-8, matching the charset declared in each part's header.
			Writer out = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

			for (Entry<String, String> entry : parameters.entrySet()) {
				out.append("--");
				out.append(boundary);
				out.append("\r\n");
				out.append("Content-Disposition: form-data; name=\"");
				out.append(entry.getKey());
				out.append("\"");
				out.append("\r\n");
				out.append("Content-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: 8bit\r\n\r\n");
				out.append(entry.getValue());
				out.append("\r\n");
			}
			// The final delimiter "--boundary--" ends the body; closing the writer flushes it and
			// closes the connection's output stream.
			out.append("--");
			out.append(boundary);
			out.append("--");
			out.append("\r\n");

			out.close();

			Result res = new Result();
			res.setStatusCode(connection.getResponseCode());
			res.setStatusMessage(connection.getResponseMessage());
			res.setHeader(connection.getHeaderFields());
			// Only a 200 reply is parsed; parse and read errors are swallowed, so the caller still
			// gets status and headers, with null data.
			if (res.getStatusCode() == 200) {
				InputStream is = connection.getInputStream();
				try {
					res.setData(db.parse(is));
					// reset returns the shared builder to its initial state before the next parse.
					db.reset();
				} catch (SAXException e) {
				} catch (IOException e) {
				}
			}

			return res;
		} catch (Exception e) {
			return new Result();
		}
	}

	/**
	 * Reads issue priority definitions from server.
	 * 
	 * @return list of issue priorities
	 */
	public List<IssuePriority> getIssuePriorities() {
		List<IssuePriority> priorities = new ArrayList<IssuePriority>();

		// No parameters, so the GET goes out with no query string.
		Result res = sendRequest("project/priorities", null, false, "GET");
		Document doc = res.getData();
		if (doc != null) {
			NodeList nl = doc.getElementsByTagName("priority");
			for (int i = 0; i < nl.getLength(); i++) {
				IssuePriority p = new IssuePriority();
				Node n = nl.item(i);
				NamedNodeMap attrs = n.getAttributes();
				Attr name = (Attr) attrs.getNamedItem("name");
				if (name != null)
					p.setName(name.getValue());
				Attr prio = (Attr) attrs.getNamedItem("priority");
				// A non-numeric priority attribute throws NumberFormatException out of this
				// method, since no catch surrounds it here.
				if (prio != null)
					p.setPriority(Integer.parseInt(prio.getValue()));
				// An element with neither attribute still adds a priority with default fields.
				priorities.add(p);
			}
		}

		return priorities;
	}

	/**
	 * Reads issue types definitions from server.
	 * 
	 * @return list of issue types
	 */
	public List<IssueType> getIssueTypes() {
		List<IssueType> types = new ArrayList<IssueType>();

		Result res = sendRequest("project/types", null, false, "GET");
		Document doc = res.getData();
		if (doc != null) {
			NodeList nl = doc.getElementsByTagName("type");
			for (int i = 0; i < nl.getLength(); i++) {
				IssueType t = new IssueType();
				Node n = nl.item(i);
				NamedNodeMap attrs = n.getAttributes();
				// Only the name attribute is read; a type element without it still adds an
				// IssueType with no name set.
				Attr name = (Attr) attrs.getNamedItem("name");
				if (name != null)
					t.setName(name.getValue());
				types.add(t);
			}
		}

		return types;
	}

	/**
	 * Reads issue state definitions from server.
	 * 
	 * @return list of issue states
	 */
	public List<IssueState> getIssueStates() {
		List<IssueState> states = new ArrayList<IssueState>();

		Result res = sendRequest("project/states", null, false, "GET");
		Document doc = res.getData();
		if (doc != null) {
			NodeList nl = doc.getElementsByTagName("state");
			for (int i = 0; i < nl.getLength(); i++) {
				IssueState s = new IssueState();
				Node n = nl.item(i);
				NamedNodeMap attrs = n.getAttributes();
				Attr name = (Attr) attrs.getNamedItem("name");
				if (name != null)
					s.setName(name.getValue());
				Attr resolved = (Attr) attrs.getNamedItem("resolved");
				if (resolved != null)
					s.setResolved(Boolean.parseBoolean(resolved.getValue()));
				states.add(s);
			}
		}

		return states;
	}

	/**
	 * Fills an Issue from the element's attributes first and then lets parseIssueProperties apply
	 * its field children, so a field child overrides an attribute with the same meaning. Priority,
	 * type and state values are looked up in the caller's maps and set to null when the value has
	 * no entry.
	 */
	private Issue parseIssue(Node node, Map<String, IssuePriority> priorityMap, Map<String, IssueType> typeMap, Map<String, IssueState> stateMap,
			Map<String, Subsystem> subsystemMap) {
		Issue issue = new Issue();
		NamedNodeMap attrs = node.getAttributes();
		Attr attr = (Attr) attrs.getNamedItem("priority");
		if (attr != null)
			issue.setPriority(priorityMap.get(attr.getValue()));
		attr = (Attr) attrs.getNamedItem("type");
		if (attr != null)
			issue.setType(typeMap.get(attr.getValue()));
		attr = (Attr) attrs.getNamedItem("state");
		if (attr != null)
			issue.setState(stateMap.get(attr.getValue()));
		attr = (Attr) attrs.getNamedItem("subsystem");
		// Subsystems are created on first sight and cached in subsystemMap, so issues parsed in
		// one call that name the same subsystem share one object.
		if (attr != null) {
			String sName = attr.getValue();
			Subsystem s = subsystemMap.get(sName);
			if (s == null) {
				s = new Subsystem(sName);
				subsystemMap.put(sName, s);
			}
			issue.setSubsystem(s);
		}
		attr = (Attr) attrs.getNamedItem("id");
		if (attr != null)
			issue.setId(attr.getValue());
		attr = (Attr) attrs.getNamedItem("projectShortName");
		if (attr != null)
			issue.setProjectId(attr.getValue());
		attr = (Attr) attrs.getNamedItem("fixedVersion");
		if (attr != null) {
			// The comma list is split and trimmed with empty parts dropped: "1.0, ,2.0" gives
			// ["1.0", "2.0"].
			String[] versions = attr.getValue().split(",");
			List<String> versionList = new ArrayList<String>(versions.length);
			for (String version : versions) {
				String v = version.trim();
				if (v.length() > 0)
					versionList.add(v);
			}
			issue.setFixedVersions(versionList);
		}
		attr = (Attr) attrs.getNamedItem("assigneeName");
		if (attr != null)
			issue.setAssignee(attr.getValue());

		attr = (Attr) attrs.getNamedItem("reporterName");
		// The reporter joins login and full name when both are present: login "a" with full name
		// "B" gives "a (B)"; without a full name it is the login alone.
		if (attr != null) {
			String reporter = attr.getValue();
			attr = (Attr) attrs.getNamedItem("reporterFullName");
			if (attr != null)
				reporter += " (" + attr.getValue() + ")";
			issue.setReporter(reporter);
		}

		attr = (Attr) attrs.getNamedItem("summary");
		if (attr != null)
			issue.setSummary(attr.getValue());
		attr = (Attr) attrs.getNamedItem("description");
		if (attr != null)
			issue.setDescription(attr.getValue());
		attr = (Attr) attrs.getNamedItem("created");
		if (attr != null)
			issue.setCreated(new Date(Long.parseLong(attr.getValue())));
		attr = (Attr) attrs.getNamedItem("updated");
		if (attr != null)
			issue.setUpdated(new Date(Long.parseLong(attr.getValue())));
		attr = (Attr) attrs.getNamedItem("resolved");
		if (attr != null)
			issue.setResolved(new Date(Long.parseLong(attr.getValue())));
		attr = (Attr) attrs.getNamedItem("affectsVersion");
		if (attr != null) {
			String[] versions = attr.getValue().split(",");
			List<String> versionList = new ArrayList<String>(versions.length);
			for (String version : versions) {
				String v = version.trim();
				if (v.length() > 0)
					versionList.add(v);
			}
			issue.setAffectedVersions(versionList);
		}
		attr = (Attr) attrs.getNamedItem("fixedInBuild");
		if (attr != null)
			issue.setFixedInBuild(attr.getValue());

		parseIssueProperties(issue, node, priorityMap, typeMap, stateMap, subsystemMap);

		return issue;
	}

	/**
	 * Walks the direct children of an issue element. Each field child has a name attribute and
	 * value children whose first child holds the text; each tag child adds its text to the "tags"
	 * custom field. Known names overwrite the matching issue property once per value, so the last
	 * value wins for single-valued ones. Unknown names collect every value into a list under
	 * getCustomFields().
	 */
	private void parseIssueProperties(Issue issue, Node node, Map<String, IssuePriority> priorityMap, Map<String, IssueType> typeMap,
			Map<String, IssueState> stateMap, Map<String, Subsystem> subsystemMap) {
		NodeList fields = node.getChildNodes();
		for (int i = 0; i < fields.getLength(); i++) {
			Node field = fields.item(i);
			if (field.getNodeName().equalsIgnoreCase("field")) {
				NamedNodeMap attrs = field.getAttributes();
				Attr attr = (Attr) attrs.getNamedItem("name");
				if (attr != null) {
					String name = attr.getValue();
					NodeList valueNodes = field.getChildNodes();
					// Whitespace text nodes between value elements have no first child, so the
					// textNode check skips them.
					for (int j = 0; j < valueNodes.getLength(); j++) {
						boolean processed = false;
						Node valueNode = valueNodes.item(j);
						if (valueNode != null) {
							Node textNode = valueNode.getFirstChild();
							if (textNode != null) {
								String value = textNode.getNodeValue();
								if (name.equalsIgnoreCase("priority")) {
									for (IssuePriority priority : priorityMap.values()) {
										// Priority fields carry a name rather than a number, so
										// every known priority is compared case-insensitively;
										// with no match the earlier priority stays.
										if (priority.getName().equalsIgnoreCase(value)) {
											issue.setPriority(priority);
										}
									}
									processed = true;
								}
								if (name.equalsIgnoreCase("type")) {
									issue.setType(typeMap.get(value));
									processed = true;
								}
								if (name.equalsIgnoreCase("state")) {
									issue.setState(stateMap.get(value));
									processed = true;
								}
								if (name.equalsIgnoreCase("subsystem")) {
									Subsystem s = subsystemMap.get(value);
									if (s == null) {
										s = new Subsystem(value);
										subsystemMap.put(value, s);
									}
									issue.setSubsystem(s);
									processed = true;
								}
								if (name.equalsIgnoreCase("projectShortName")) {
									issue.setProjectId(value);
									processed = true;
								}
								if (name.equalsIgnoreCase("Fix versions")) {
									// The whole version list is rebuilt from all value children
									// each time a value is seen, so a field with three values sets
									// the same list three times.
									List<String> versionList = new ArrayList<String>();
									NodeList values = field.getChildNodes();
									for (int k = 0; k < values.getLength(); k++) {
										Node val = values.item(k);
										// Whitespace between values and empty values have no text.
										if (val.getFirstChild() != null)
											versionList.add(val.getFirstChild().getNodeValue());
									}
									issue.setFixedVersions(versionList);
									processed = true;
								}
								if (name.equalsIgnoreCase("assignee")) {
									issue.setAssignee(value);
									processed = true;
								}
								if (name.equalsIgnoreCase("reporterName")) {
									issue.setReporter(value);
									processed = true;
								}
								if (name.equalsIgnoreCase("summary")) {
									issue.setSummary(value);
									processed = true;
								}
								if (name.equalsIgnoreCase("description")) {
									issue.setDescription(value);
									processed = true;
								}
								if (name.equalsIgnoreCase("created")) {
									issue.setCreated(new Date(Long.parseLong(value)));
									processed = true;
								}
								if (name.equalsIgnoreCase("updated")) {
									issue.setUpdated(new Date(Long.parseLong(value)));
									processed = true;
								}
								if (name.equalsIgnoreCase("resolved")) {
									issue.setResolved(new Date(Long.parseLong(value)));
									processed = true;
								}
								if (name.equalsIgnoreCase("affected versions")) {
									List<String> versionList = new ArrayList<String>();
									NodeList values = field.getChildNodes();
									for (int k = 0; k < values.getLength(); k++) {
										Node val = values.item(k);
										// Whitespace between values and empty values have no text.
										if (val.getFirstChild() != null)
											versionList.add(val.getFirstChild().getNodeValue());
									}
									issue.setAffectedVersions(versionList);
									processed = true;
								}
								if (name.equalsIgnoreCase("Fixed in build")) {
									issue.setFixedInBuild(value);
									processed = true;
								}
								if (name.equalsIgnoreCase("updaterName")) {
									issue.setUpdater(value);
									processed = true;
								}
								// Unrecognised names become custom fields; a name seen on several
								// values or field elements appends to one list, so values "x" then
								// "y" give ["x", "y"].
								if (!processed) {
									List<String> fieldValues = (List<String>) issue.getCustomFields().get(name);
									if (fieldValues == null) {
										fieldValues = new ArrayList<String>();
										issue.getCustomFields().put(name, fieldValues);
									}
									fieldValues.add(value);
								}
							}
						}
					}
				}
			} else if (field.getNodeName().equalsIgnoreCase("tag")) {
				// The tags list is created even for an empty tag element, so such a tag still
				// leaves a "tags" entry with no new value.
				List<String> fieldValues = (List<String>) issue.getCustomFields().get("tags");
				if (fieldValues == null) {
					fieldValues = new ArrayList<String>();
					issue.getCustomFields().put("tags", fieldValues);
				}
				Node firstChild = field.getFirstChild();
				if (firstChild != null) {
					fieldValues.add(firstChild.getTextContent());
				}
			}

		}
	}

	/**
	 * Attaches a new comment to issue
	 * 
	 * @param issueId
	 *            id of an issue to comment
	 * @param text
	 *            text of comment
	 * @param group
	 *            name of visibility group
	 * @return true on success, false otherwise
	 */
	public boolean createIssueComment(String issueId, String text, String group) {
		// A comment is added by running the comment command through the issue's execute endpoint;
		// success means status 200.
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("command", "comment");
		parameters.put("comment", text);
		// An empty group is treated like null and not sent.
		if (group != null && group.length() > 0)
			parameters.put("group", group);
		Result res = sendFormDataRequest("issue/" + issueId + "/execute", parameters);
		return res.getStatusCode() == 200;
	}

	/**
	 * Executes any command possible for issue
	 * 
	 * @param issueId
	 *            id of issue
	 * @param command
	 *            command to execute
	 * @return true on success, false otherwise
	 */
	public boolean executeCommand(String issueId, String command) {
		return executeCommand(issueId, command, false);
	}

	/**
	 * disableNotifications is always sent, as "true" or "false", next to the command text.
	 */
	public boolean executeCommand(String issueId, String command, boolean disableNotifications) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("command", command);
		if (disableNotifications)
			parameters.put("disableNotifications", "true");
		else
			parameters.put("disableNotifications", "false");

		Result res = sendFormDataRequest("issue/" + issueId + "/execute", parameters);
		return res.getStatusCode() == 200;
	}

	/**
	 * Searches for the issues in database.
	 * 
	 * @param filter
	 *            search statement; null is sent as an empty filter
	 * @param maxResults
	 *            maximum number of issues to return
	 * @param updatedAfter
	 *            limit result to issues updated after given date
	 * @return list of Issue objects
	 */
	public List<Issue> findIssues(String filter, int maxResults, Date updatedAfter) {
		List<Issue> issues = new ArrayList<Issue>();
		Map<String, String> parameters = new HashMap<String, String>();
		if (filter != null)
			parameters.put("filter", filter);
		else
			parameters.put("filter", "");
		// maxResults of zero or less omits the max parameter.
		if (maxResults > 0)
			parameters.put("max", String.valueOf(maxResults));
		// The date is sent as milliseconds since the epoch: a Date whose getTime is 1000 goes out
		// as "1000".
		if (updatedAfter != null)
			parameters.put("updatedAfter", String.valueOf(updatedAfter.getTime()));

		Result result = sendRequest("project/issues", parameters, false, "GET");
		Document doc = result.getData();
		// The lookup maps are fetched only after a usable reply, so a failed search costs a single
		// request.
		if (result.getStatusCode() == 200 && doc != null) {
			List<IssuePriority> priorities = getIssuePriorities();
			Map<String, IssuePriority> priorityMap = new HashMap<String, IssuePriority>();
			for (IssuePriority priority : priorities) {
				priorityMap.put(String.valueOf(priority.getPriority()), priority);
			}

			List<IssueType> types = getIssueTypes();
			Map<String, IssueType> typeMap = new HashMap<String, IssueType>();
			for (IssueType type : types) {
				typeMap.put(type.getName(), type);
			}

			List<IssueState> states = getIssueStates();
			Map<String, IssueState> stateMap = new HashMap<String, IssueState>();
			for (IssueState state : states) {
				stateMap.put(state.getName(), state);
			}

			Map<String, Subsystem> subsystemMap = new HashMap<String, Subsystem>();

			NodeList nl = doc.getElementsByTagName("issue");
			for (int i = 0; i < nl.getLength(); i++) {
				Node node = nl.item(i);
				Issue issue = parseIssue(node, priorityMap, typeMap, stateMap, subsystemMap);
				issues.add(issue);
			}
		}
		return issues;
	}

	/**
	 * Gets list of attachments for issue
	 * 
	 * @param issueId
	 *            id of an issue
	 * @return list of attachments
	 */
	public List<Attachment> getAttachments(String issueId) {
		List<Attachment> res = new ArrayList<Attachment>();

		// Returns an empty list on any failure; otherwise each fileUrl element becomes one
		// Attachment.
		Result result = sendRequest("issue/" + issueId + "/attachment", null, false, "GET");
		Document doc = result.getData();
		if (result.getStatusCode() == 200 && doc != null) {
			return parseAttachments(doc);
		}
		return res;
	}

	private List<Attachment> parseAttachments(Document doc) {
		List<Attachment> res = new ArrayList<Attachment>();
		NodeList urls = doc.getElementsByTagName("fileUrl");
		for (int i = 0; i < urls.getLength(); i++) {
			Attachment attachment = new Attachment();
			// Each attachment receives the current cookie strings at parse time, so a later login
			// does not update attachments already returned.
			attachment.authToken = authToken;
			attachment.sessionId = sessionId;
			Node n = urls.item(i);
			NamedNodeMap attrs = n.getAttributes();
			Attr attr = (Attr) attrs.getNamedItem("url");
			// The url attribute is appended to serverString, so a path such as "/files/1" becomes
			// an absolute URL on the same host.
			if (attr != null)
				attachment.setUrl(serverString + attr.getValue());
			attr = (Attr) attrs.getNamedItem("name");
			if (attr != null)
				attachment.setName(attr.getValue());
			res.add(attachment);
		}
		return res;
	}

	/**
	 * Reads information about current user.
	 * 
	 * @return User object
	 */
	public User getCurrentUser() {
		// Only the first user element is used; no element or no reply gives null.
		Result res = sendRequest("user/current", null, false, "GET");
		Document doc = res.getData();
		User u = null;
		if (doc != null) {
			NodeList nl = doc.getElementsByTagName("user");
			if (nl.getLength() > 0) {
				Node n = nl.item(0);
				u = parseUser(n);
			}
		}
		return u;
	}

	/**
	 * Only fullName and email are read; a node without attributes gives an empty User.
	 */
	private User parseUser(Node n) {
		User u = new User();
		NamedNodeMap attrs = n.getAttributes();
		if (attrs != null) {
			Attr name = (Attr) attrs.getNamedItem("fullName");
			if (name != null)
				u.setName(name.getValue());

			Attr mail = (Attr) attrs.getNamedItem("email");
			if (mail != null)
				u.setEmail(mail.getValue());

		}
		return u;
	}

	/**
	 * Fetches the three lookup tables before the issue list, so four requests are made even when
	 * the project has no issues or the last request fails.
	 */
	public List<Issue> getIssuesByProject(String projectId) {
		List<Issue> result = new ArrayList<Issue>();
		List<IssuePriority> priorities = getIssuePriorities();
		Map<String, IssuePriority> priorityMap = new HashMap<String, IssuePriority>();
		for (IssuePriority priority : priorities) {
			priorityMap.put(String.valueOf(priority.getPriority()), priority);
		}

		List<IssueType> types = getIssueTypes();
		Map<String, IssueType> typeMap = new HashMap<String, IssueType>();
		for (IssueType type : types) {
			typeMap.put(type.getName(), type);
		}

		List<IssueState> states = getIssueStates();
		Map<String, IssueState> stateMap = new HashMap<String, IssueState>();
		for (IssueState state : states) {
			stateMap.put(state.getName(), state);
		}

		Map<String, Subsystem> subsystemMap = new HashMap<String, Subsystem>();

		Result res = sendRequest("project/issues/" + projectId, null, false, "GET");

		Document doc = res.getData();
		if (doc != null) {
			NodeList nl = doc.getElementsByTagName("issue");
			for (int i = 0; i < nl.getLength(); i++) {
				Node node = nl.item(i);
				Issue issue = parseIssue(node, priorityMap, typeMap, stateMap, subsystemMap);
				result.add(issue);
			}
		}

		return result;
	}

	public AuxRecordSet getIssueAuxRecords(String issueId) {
		// When the issue cannot be found an empty AuxRecordSet is returned instead of null;
		// otherwise the work passes to AuxRecordParser together with this client.
		Issue i = getIssueById(issueId);
		if (i != null)
			return AuxRecordParser.loadAuxRecords(this, i);
		else
			return new AuxRecordSet();
	}

	/**
	 * Starts a new session for the server with specified credentials.
	 * 
	 * @param user
	 *            user login
	 * @param password
	 *            user password
	 * @return true if the user registered successfully and false otherwise
	 */
	public boolean login(String user, String password) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("login", user);
		params.put("password", password);
		// sendData is true, so the credentials go in a URL-encoded POST body rather than the query
		// string, even though "GET" is passed.
		Result res = sendRequest("user/login", params, true, "GET");
		Map<String, List<String>> header = res.getHeader();
		if (header != null) {
			// Each Set-Cookie value is matched whole: one containing JSESSIONID followed later by
			// "=" and text becomes sessionId, one containing PRINCIPAL likewise becomes authToken.
			// If several match, the last wins, and if none match, earlier values stay.
			List<String> authData = header.get("Set-Cookie");
			if (authData != null) {
				for (String s : authData) {
					if (s.matches(".*JSESSIONID.*=.+"))
						sessionId = s;
					if (s.matches(".*PRINCIPAL.*=.+"))
						authToken = s;
				}
			}
		}
		// Success is judged by status alone; matching cookies are stored even from a non-200
		// reply.
		return res.getStatusCode() == 200;
	}

	/**
	 * Sends one request to urlString plus restLocation and returns its status and headers, plus
	 * the parsed XML for a 200 reply with a body. Parameters go into the query string when
	 * sendData is false and into a URL-encoded POST body when it is true; a body forces POST
	 * regardless of method. Any exception yields an empty Result with status 0 and null header and
	 * data.
	 */
	private Result sendRequest(String restLocation, Map<String, String> parameters, boolean sendData, String method) {
		// A body is written only when there is at least one parameter and sendData is set.
		boolean doOutput = parameters != null
				&& parameters.size() > 0 && sendData;
		try {
			StringBuilder buff = new StringBuilder();

			// The three-argument URI constructor treats its last argument as a fragment, so the
			// whole URL is quoted as one: a space in "issue/A B" becomes "%20" while ':' and '/'
			// are kept. toASCIIString then starts with '#', which substring(1) removes.
			buff.append(new URI(null, null, urlString + restLocation).toASCIIString().substring(1));

			if ((parameters != null) && (parameters.size() > 0) && !sendData) {
				buff.append("?");
				// Keys and values are form-encoded as UTF-8, with spaces as '+', and every pair
				// ends with "&": {max=10} gives "?max=10&".
				for (Entry<String, String> entry : parameters.entrySet()) {
					buff.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
					buff.append("=");
					buff.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
					buff.append("&");
				}
			}

			URL url = new URL(buff.toString());
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			if (doOutput)
				connection.setRequestMethod("POST");
			else
				connection.setRequestMethod(method);
			if ((authToken != null) && (sessionId != null)) {
				// Same cookies as in the multipart helpers, but joined with ";" and no following
				// space.
				connection.setRequestProperty("Cookie", "$Version=0;" + sessionId + ";" + authToken);
			}

			connection.setDoOutput(doOutput);
			connection.setDoInput(true);

			if (doOutput) {
				OutputStream os = connection.getOutputStream();
				// This writer uses the platform default charset; URLEncoder output is plain ASCII,
				// so the body bytes are the same under any common charset.
				Writer out = new BufferedWriter(new OutputStreamWriter(os));

				for (Entry<String, String> entry : parameters.entrySet()) {
					out.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
					out.append("=");
					out.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
					out.append("&");
				}

				out.close();
			}

			Result res = new Result();
			res.setStatusCode(connection.getResponseCode());
			res.setStatusMessage(connection.getResponseMessage());
			res.setHeader(connection.getHeaderFields());
			// The body is parsed only for 200 with a positive Content-Length or chunked transfer,
			// so an empty 200 reply leaves data null. A parse error falls to the catch below and
			// discards the status as well.
			if (res.getStatusCode() == 200) {
				List<String> transferEncoding = res.getHeader().get("Transfer-Encoding");
				if (connection.getContentLength() > 0
						|| (transferEncoding != null && transferEncoding.contains("chunked"))) {
					InputStream is = connection.getInputStream();
					res.setData(db.parse(is));
					db.reset();
				}
			}

			return res;
		} catch (Exception e) {
			return new Result();
		}
	}

	/**
	 * Retrieves a single issue from the server.
	 * 
	 * @param issueId
	 *            id (id readable) of an issue
	 * @return Issue object
	 */
	public Issue getIssueById(String issueId) {
		List<Issue> result = new ArrayList<Issue>();
		List<IssuePriority> priorities = getIssuePriorities();
		Map<String, IssuePriority> priorityMap = new HashMap<String, IssuePriority>();
		for (IssuePriority priority : priorities) {
			priorityMap.put(String.valueOf(priority.getPriority()), priority);
		}

		List<IssueType> types = getIssueTypes();
		Map<String, IssueType> typeMap = new HashMap<String, IssueType>();
		for (IssueType type : types) {
			typeMap.put(type.getName(), type);
		}

		List<IssueState> states = getIssueStates();
		Map<String, IssueState> stateMap = new HashMap<String, IssueState>();
		for (IssueState state : states) {
			stateMap.put(state.getName(), state);
		}

		Map<String, Subsystem> subsystemMap = new HashMap<String, Subsystem>();

		// Runs after the same three lookup requests as the other issue readers, so one issue costs
		// four requests.
		Result res = sendRequest("issue/" + issueId, null, false, "GET");

		Document doc = res.getData();
		if (doc != null) {
			NodeList nl = doc.getElementsByTagName("issue");
			for (int i = 0; i < nl.getLength(); i++) {
				Node node = nl.item(i);
				Issue issue = parseIssue(node, priorityMap, typeMap, stateMap, subsystemMap);
				result.add(issue);
			}
		}
		// Only the first issue element is returned; null covers both a failed request and a reply
		// without issues.
		if (result.size() > 0) {
			return result.get(0);
		} else
			return null;
	}

	/**
	 * Gets a list of comments for issue
	 * 
	 * @param issueId
	 *            id of an issue
	 * @return list of IssueComment objects
	 */
	public List<IssueComment> getIssueComments(String issueId) {
		List<IssueComment> result = new ArrayList<IssueComment>();
		Result res = sendRequest("issue/" + issueId + "/comment", null, false, "GET");
		Document doc = res.getData();
		if (doc != null) {
			NodeList nl = doc.getElementsByTagName("comment");
			for (int i = 0; i < nl.getLength(); i++) {
				Node n = nl.item(i);
				IssueComment comment = new IssueComment();
				NamedNodeMap attrs = n.getAttributes();
				Attr attr = (Attr) attrs.getNamedItem("id");
				if (attr != null)
					comment.setId(attr.getValue());
				attr = (Attr) attrs.getNamedItem("issueId");
				if (attr != null)
					comment.setIssueId(attr.getValue());
				attr = (Attr) attrs.getNamedItem("author");
				if (attr != null)
					comment.setAuthor(attr.getValue());
				attr = (Attr) attrs.getNamedItem("created");
				if (attr != null)
					comment.setCreationStamp(new Date(Long.parseLong(attr.getValue())));
				attr = (Attr) attrs.getNamedItem("deleted");
				if (attr != null)
					comment.setDeleted(Boolean.parseBoolean(attr.getValue()));
				attr = (Attr) attrs.getNamedItem("shownForIssueAuthor");
				if (attr != null)
					comment.setShownForIssueAuthor(Boolean.parseBoolean(attr.getValue()));
				attr = (Attr) attrs.getNamedItem("text");
				if (attr != null)
					comment.setText(attr.getValue());
				result.add(comment);
			}
		}
		return result;
	}

	/**
	 * Removes a single comment
	 * 
	 * @param issueId
	 *            id of an issue
	 * @param commentId
	 *            id of a comment
	 * @param deletePermanent
	 *            if true the comment will be deleted permanently
	 * @return true on success, false otherwise
	 */
	public boolean deleteIssueComment(String issueId, String commentId, boolean deletePermanent) {
		Map<String, String> parameter = new LinkedHashMap<String, String>();
		if (deletePermanent)
			parameter.put("permanently", "true");
		else
			parameter.put("permanently", "false");
		// permanently is always sent, and with sendData false it goes into the DELETE request's
		// query string as "?permanently=true&" or "?permanently=false&".
		Result res = sendRequest("issue/" + issueId + "/comment/" + commentId, parameter, false, "DELETE");
		return res.getStatusCode() == 200;
	}

	/**
	 * Adds a new value to an enumeration bundle
	 * 
	 * @param bundleName
	 *            bundle name
	 * @param bundleValue
	 *            value to add
	 * @param description
	 *            value description or null
	 * @return true on success, false otherwise
	 */
	public boolean addEnumBundleValue(String bundleName, String bundleValue, String description) {
		Map<String, String> parameter = new LinkedHashMap<String, String>();
		if (description != null)
			parameter.put("description", description);
		// A PUT whose optional description goes in the query string; with no description the map
		// is empty and no "?" is added. Creation is reported by status 201.
		Result res = sendRequest("admin/customfield/bundle/" + bundleName + "/" + bundleValue, parameter, false, "PUT");
		return res.getStatusCode() == 201;
	}

	/**
	 * Removes a value from an enumeration bundle
	 * 
	 * @param bundleName
	 *            name of the bundle
	 * @param bundleValue
	 *            value to remove
	 * @return true on success, false otherwise
	 */
	public boolean deleteEnumBundleValue(String bundleName, String bundleValue) {
		Result res = sendRequest("admin/customfield/bundle/" + bundleName + "/" + bundleValue, null, false, "DELETE");
		return res.getStatusCode() == 200;
	}

	/**
	 * Adds new value to owned field bundle
	 * 
	 * @param bundleName
	 *            name of bundle to add a value to
	 * @param bundleValue
	 *            value to add
	 * @param description
	 *            value description
	 * @param login
	 *            login of the value owner
	 * @return true on success, false otherwise
	 */
	public boolean addOwnedFieldBundleValue(String bundleName, String bundleValue, String description, String login) {
		Map<String, String> parameter = new LinkedHashMap<String, String>();
		if (description != null)
			parameter.put("description", description);
		if (login != null)
			parameter.put("login", login);
		// Both optional values go in the query string in insertion order, description before
		// login; success is status 201.
		Result res = sendRequest("admin/customfield/ownedFieldBundle/" + bundleName + "/" + bundleValue, parameter, false, "PUT");
		return res.getStatusCode() == 201;
	}

	/**
	 * Removes a value from an owned field bundle
	 * 
	 * @param bundleName
	 *            name of the bundle
	 * @param bundleValue
	 *            value to delete
	 * @return true on success, false otherwise
	 */
	public boolean deleteOwnedFieldBundleValue(String bundleName, String bundleValue) {
		// Deletion succeeds only on status 200; a connection failure gives status 0 and false.
		Result res = sendRequest("admin/customfield/ownedFieldBundle/" + bundleName + "/" + bundleValue, null, false, "DELETE");
		return res.getStatusCode() == 200;
	}

	/**
	 * Delete specified issue.
	 * 
	 * @param issueId
	 *            id of an issue to delete
	 * @return true on success, false otherwise.
	 */
	public boolean deleteIssue(String issueId) {
		// Status 200 is the only success; a connection failure gives status 0 and false.
		Result res = sendRequest("issue/" + issueId, null, false, "DELETE");
		return res.getStatusCode() == 200;
	}

	/**
	 * Reads information about user with specified login
	 * 
	 * @param login
	 *            login of a user
	 * @return User object or null if such user does not exist
	 */
	public User getUser(String login) {
		// login goes into the path, where the URI quoting in sendRequest encodes characters such
		// as spaces.
		Result res = sendRequest("user/" + login, null, false, "GET");
		Document doc = res.getData();
		User u = null;
		if (doc != null) {
			NodeList nl = doc.getElementsByTagName("user");
			if (nl.getLength() > 0) {
				Node n = nl.item(0);
				u = parseUser(n);
			}
		}
		return u;
	}

	/**
	 * Get web link to issue
	 * 
	 * @param issueId
	 *            id of an existing issue
	 * @return web-based link to issue or null if an issue does not exist
	 */
	public String getIssueWebLink(String issueId) {
		Issue issue = getIssueById(issueId);
		if (issue == null)
			return null;
		else
			return serverString + "/issue/" + issue.getId() + "?projectKey=" + issue.getProjectId();
	}

	/**
	 * Gets an enumeration bundle with its values
	 * 
	 * @param name
	 *            bundle name
	 * @return bundle or null if no bundle with specified name was returned
	 */
	public EnumBundle getEnumBundle(String name) {
		Result res = sendRequest("admin/customfield/bundle/" + name, null, false, "GET");
		Document doc = res.getData();
		if (doc != null) {
			// Uses the first enumeration element found anywhere in the reply.
			NodeList nl = doc.getElementsByTagName("enumeration");
			if (nl.getLength() > 0) {
				return parseEnumBundle(nl.item(0));
			}
		}
		return null;
	}

	/**
	 * Each direct child contributes its first child's node value. Whitespace text between elements
	 * has no first child, and a child whose first node is an element has a null node value, so
	 * both are skipped.
	 */
	private EnumBundle parseEnumBundle(Node node) {
		EnumBundle bundle = new EnumBundle();
		Attr attr = (Attr) node.getAttributes().getNamedItem("name");
		if (attr != null)
			bundle.setName(attr.getValue());
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node n = children.item(i);
			Node value = n.getFirstChild();
			if (value != null) {
				String content = value.getNodeValue();
				if (content != null)
					bundle.getValues().add(content);
			}
		}
		return bundle;
	}

	/**
	 * Gets an owned field bundle with its values.
	 * 
	 * @param name
	 *            name of a bundle
	 * @return bundle with OwnedFieldValue objects or null if none was returned
	 */
	public OwnedFieldBundle getOwnedFieldBundle(String name) {
		Result res = sendRequest("admin/customfield/ownedFieldBundle/" + name, null, false, "GET");
		Document doc = res.getData();
		if (doc != null) {
			NodeList nl = doc.getElementsByTagName("ownedFieldBundle");
			if (nl.getLength() > 0) {
				return parseOwnedFieldBundle(nl.item(0));
			}
		}
		return null;
	}

	/**
	 * Every descendant element becomes a value, nested ones included; description and owner come
	 * from attributes and the value from the first child's text, which stays unset when absent.
	 */
	private OwnedFieldBundle parseOwnedFieldBundle(Node node) {
		OwnedFieldBundle bundle = new OwnedFieldBundle();
		Attr attr = (Attr) node.getAttributes().getNamedItem("name");
		if (attr != null)
			bundle.setName(attr.getValue());
		NodeList children = ((Element) node).getElementsByTagName("*");
		for (int i = 0; i < children.getLength(); i++) {
			Node n = children.item(i);
			OwnedFieldBundle.OwnedFieldValue fieldValue = new OwnedFieldBundle.OwnedFieldValue();
			attr = (Attr) n.getAttributes().getNamedItem("description");
			if (attr != null)
				fieldValue.setDescription(attr.getValue());
			attr = (Attr) n.getAttributes().getNamedItem("owner");
			if (attr != null)
				fieldValue.setOwner(attr.getValue());
			Node value = n.getFirstChild();
			if (value != null) {
				String content = value.getNodeValue();
				if (content != null)
					fieldValue.setValue(content);
			}
			bundle.getValues().add(fieldValue);
		}
		return bundle;
	}

	/**
	 * Holds one reply. A default instance, returned after any exception, has status 0 and null
	 * message, header and data, which every caller reads as failure.
	 */
	class Result {
		private int statusCode;
		private String statusMessage;
		private Map<String, List<String>> header;
		private Document data;

		public int getStatusCode() {
			return statusCode;
		}

		public void setStatusCode(int statusCode) {
			this.statusCode = statusCode;
		}

		public String getStatusMessage() {
			return statusMessage;
		}

		public void setStatusMessage(String statusMessage) {
			this.statusMessage = statusMessage;
		}

		public Map<String, List<String>> getHeader() {
			return header;
		}

		public void setHeader(Map<String, List<String>> header) {
			this.header = header;
		}

		public Document getData() {
			return data;
		}

		public void setData(Document data) {
			this.data = data;
		}

		@Override
		public String toString() {
			// Only status code and message are printed; headers and the parsed document are left
			// out.
			return "Result{" +
					"statusCode=" + getStatusCode() +
					", statusMessage='" + getStatusMessage() + '\'' +
					'}';
		}
	}

}
