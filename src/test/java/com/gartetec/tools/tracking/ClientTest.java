/*
 * Runs Client against two local servers started once per class on free ports. TrackerStub keeps
 * state and handles login, issues, comments, commands, attachments and bundles. A JDK HttpServer
 * serves fixed XML files from indented/ to check that responses laid out with whitespace parse the
 * same way. Each test gets a freshly logged-in Client and creates its own issues. The stub keeps
 * issues across tests, so counts that are not filtered only have lower bounds.
 */
package com.gartetec.tools.tracking;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.gartetec.tools.tracking.stub.TrackerStub;
import com.sun.net.httpserver.HttpServer;

public class ClientTest {

	/**
	 * Shared by all tests and stopped in stopTracker.
	 */
	private static Server server;
	private static String url;
	/**
	 * Serves static files and needs no login, so the tests call it through Clients that never log
	 * in.
	 */
	private static HttpServer indented;
	private static String indentedUrl;
	/**
	 * Replaced before each test by login.
	 */
	private Client client;

	@BeforeClass
	public static void startTracker() throws Exception {
		// Port 0 lets the stub choose a free port, which is then read back to build the URL.
		server = TrackerStub.start(0);
		url = "http://localhost:" + TrackerStub.port(server);
		// Answers with the tracker responses in indented/, laid out with line breaks and tabs.
		indented = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Maps the request path onto a resource beside this class, so a request for "/x" is
		// answered with "indented/x.xml"; a missing file gets a 404 with length -1, meaning no
		// body.
		indented.createContext("/", exchange -> {
			try (InputStream in = ClientTest.class.getResourceAsStream("indented" + exchange.getRequestURI().getPath() + ".xml")) {
				if (in == null) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					byte[] body = in.readAllBytes();
					// The length must be sent before the body is written.
					exchange.sendResponseHeaders(200, body.length);
					exchange.getResponseBody().write(body);
				}
			}
			// Ends the exchange in both branches, so the client's read completes.
			exchange.close();
		});
		indented.start();
		indentedUrl = "http://localhost:" + indented.getAddress().getPort();
	}

	@AfterClass
	public static void stopTracker() throws Exception {
		server.stop();
		// A delay of 0 stops the server without waiting for open exchanges.
		indented.stop(0);
	}

	@Before
	public void login() {
		// The trailing slash must not be doubled: readsIssues expects the web link to start with
		// the URL followed by a single "/issue/".
		client = new Client(url + "/");
		// A failed login fails every test before its body runs.
		assertTrue(client.login("jdoe", "secret"));
	}

	private Issue create(String summary) {
		// Fills every argument, so createsIssues can check each one read back: priority 2, type,
		// subsystem, state, one affected version, one fixed version and the build.
		return client.createIssue("SHOP", "asmith", summary, "Details", 2, "Bug", "Core", "Open", List.of("1.0"), List.of("2.0"), "b1");
	}

	@Test
	public void readsUsersAfterLogin() {
		User current = client.getCurrentUser();
		assertEquals("John Doe", current.getName());
		assertEquals("jdoe@example.com", current.getEmail());
		assertEquals("Ann Smith", client.getUser("asmith").getName());
		// An unknown login gives null rather than an exception.
		assertNull(client.getUser("nobody"));
	}

	@Test
	public void wrongPasswordGetsNothing() {
		// Uses the host-and-port constructor; after a failed login, calls give null or an empty
		// list rather than throwing.
		Client other = new Client("localhost", TrackerStub.port(server));
		assertFalse(other.login("jdoe", "wrong"));
		assertNull(other.getCurrentUser());
		assertTrue(other.getProjects().isEmpty());
		assertNull(other.createIssue("SHOP", null, "x", null, 2, null, null, null, null, null, null));
	}

	@Test
	public void listsProjects() {
		List<Project> projects = client.getProjects();
		assertEquals(1, projects.size());
		Project shop = projects.get(0);
		assertEquals("SHOP", shop.getId());
		assertEquals("Web Shop", shop.getName());
		assertEquals("Online store", shop.getDescription());
		// Versions keep the tracker's order.
		assertEquals(List.of("1.0", "2.0"), shop.getVersions());
		assertEquals("John Doe", shop.getAssignees().get(0).getName());
		assertEquals("asmith", shop.getAssignees().get(1).getLogin());
		assertEquals("UI", shop.getSubsystems().get(1).getName());
		// The same project laid out with line breaks and tabs must give exactly two assignees and
		// two subsystems, so whitespace must not add entries.
		Project laidOut = new Client(indentedUrl).getProjects().get(0);
		assertEquals(2, laidOut.getAssignees().size());
		assertEquals("Ann Smith", laidOut.getAssignees().get(1).getName());
		assertEquals("asmith", laidOut.getAssignees().get(1).getLogin());
		assertEquals(2, laidOut.getSubsystems().size());
		assertEquals("UI", laidOut.getSubsystems().get(1).getName());
	}

	@Test
	public void readsDefinitions() {
		// Definitions keep the tracker's order: index 2 is the priority with number 3, and the
		// state at index 3 is resolved.
		IssuePriority major = client.getIssuePriorities().get(2);
		assertEquals("Major", major.getName());
		assertEquals(3, major.getPriority());
		assertEquals("Feature", client.getIssueTypes().get(1).getName());
		List<IssueState> states = client.getIssueStates();
		assertEquals("In Progress", states.get(1).getName());
		assertFalse(states.get(1).isResolved());
		assertTrue(states.get(3).isResolved());
	}

	@Test
	public void createsIssues() {
		Issue issue = create("Checkout fails");
		assertTrue(issue.getId().startsWith("SHOP-"));
		assertEquals("SHOP", issue.getProjectId());
		assertEquals("Checkout fails", issue.getSummary());
		assertEquals("Normal", issue.getPriority().getName());
		assertEquals("Bug", issue.getType().getName());
		assertEquals("Open", issue.getState().getName());
		assertEquals("Core", issue.getSubsystem().getName());
		assertEquals("asmith", issue.getAssignee());
		// The reporter is read as the login followed by the full name in parentheses.
		assertEquals("jdoe (John Doe)", issue.getReporter());
		assertEquals(List.of("1.0"), issue.getAffectedVersions());
		assertEquals(List.of("2.0"), issue.getFixedVersions());
		assertEquals("b1", issue.getFixedInBuild());
		assertNotNull(issue.getCreated());
		assertNull(issue.getResolved());
		// An unknown project or a null summary makes createIssue return null.
		assertNull(client.createIssue("NONE", null, "x", null, 2, null, null, null, null, null, null));
		assertNull(client.createIssue("SHOP", null, null, null, 2, null, null, null, null, null, null));
	}

	@Test
	public void readsIssues() {
		Issue issue = create("Readable issue");
		assertEquals("Readable issue", client.getIssueById(issue.getId()).getSummary());
		assertTrue(client.getIssuesByProject("SHOP").stream().anyMatch(i -> i.getId().equals(issue.getId())));
		// The link has the form base URL, "/issue/", the id, then "?projectKey=" and the project;
		// an unknown id gives null.
		assertEquals(url + "/issue/" + issue.getId() + "?projectKey=SHOP", client.getIssueWebLink(issue.getId()));
		assertNull(client.getIssueById("SHOP-999"));
		assertNull(client.getIssueWebLink("SHOP-999"));
		// Version fields with whitespace between their values and an empty value.
		Issue laidOut = new Client(indentedUrl).getIssueById("SHOP-1");
		// The indented issue has whitespace between its version values and an empty value, yet
		// each list holds exactly one version.
		assertEquals(List.of("2.0"), laidOut.getFixedVersions());
		assertEquals(List.of("1.0"), laidOut.getAffectedVersions());
	}

	@Test
	public void searchesWithFilterLimitAndDate() {
		Issue first = create("Needle in cart");
		Issue second = create("Another needle");
		// The filter ignores case, a limit of 0 means no limit, a limit of 1 keeps one match, and
		// an issue id also works as a filter.
		assertEquals(2, client.findIssues("NEEDLE", 0, null).size());
		assertEquals(1, client.findIssues("needle", 1, null).size());
		assertEquals(second.getId(), client.findIssues(second.getId(), 0, null).get(0).getId());
		// Only issues updated strictly after the date match: one millisecond before the first
		// update finds both, while the second's own update time leaves the second out.
		assertEquals(2, client.findIssues("needle", 0, new Date(first.getUpdated().getTime() - 1)).size());
		assertTrue(client.findIssues("needle", 0, second.getUpdated()).stream().noneMatch(i -> i.getId().equals(second.getId())));
		// A null filter matches everything, including issues left by other tests.
		assertTrue(client.findIssues(null, 0, null).size() >= 2);
	}

	@Test
	public void commentsAndDeletesComments() {
		String id = create("Commented").getId();
		// A comment with no group is shown to the issue author, while one posted for "developers"
		// is not.
		assertTrue(client.createIssueComment(id, "First", null));
		assertTrue(client.createIssueComment(id, "Second\nline", "developers"));
		List<IssueComment> comments = client.getIssueComments(id);
		assertEquals(2, comments.size());
		assertEquals("jdoe", comments.get(0).getAuthor());
		assertEquals(id, comments.get(0).getIssueId());
		assertEquals("Second\nline", comments.get(1).getText());
		assertTrue(comments.get(0).isShownForIssueAuthor());
		assertFalse(comments.get(1).isShownForIssueAuthor());
		// Without the permanent flag a comment is only marked deleted and stays listed; with it
		// the comment is gone, so one flagged comment remains.
		assertTrue(client.deleteIssueComment(id, comments.get(0).getId(), false));
		assertTrue(client.deleteIssueComment(id, comments.get(1).getId(), true));
		comments = client.getIssueComments(id);
		assertEquals(1, comments.size());
		assertTrue(comments.get(0).isDeleted());
		assertFalse(client.deleteIssueComment(id, "999", true));
	}

	@Test
	public void executesCommands() {
		String id = create("Commanded").getId();
		// "State Fixed" also sets the resolved date, and a tag command lands in the "tags" custom
		// field.
		assertTrue(client.executeCommand(id, "State Fixed"));
		assertTrue(client.executeCommand(id, "tag urgent"));
		assertTrue(client.executeCommand(id, "Severity High", true));
		Issue issue = client.getIssueById(id);
		assertEquals("Fixed", issue.getState().getName());
		assertNotNull(issue.getResolved());
		assertEquals(List.of("urgent"), issue.getCustomFields().get("tags"));
		assertEquals(List.of("High"), issue.getCustomFields().get("Severity"));
		// An unknown state or an empty command makes executeCommand return false.
		assertFalse(client.executeCommand(id, "State Lost"));
		assertFalse(client.executeCommand(id, ""));
	}

	@Test
	public void attachesAndDownloads() throws IOException {
		String id = create("Attached").getId();
		File file = File.createTempFile("notes", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), "from a file".getBytes("UTF-8"));
		// The path form names the attachment after the file; a missing file makes it return false.
		assertTrue(client.createAttachment(id, file.getPath(), "text/plain", null));
		// The byte 255 checks that binary data comes back unchanged.
		byte[] data = { 0, 1, 2, (byte) 255 };
		assertTrue(client.createAttachment(id, "data.bin", new ByteArrayInputStream(data), "application/octet-stream", "developers"));
		assertFalse(client.createAttachment(id, file.getPath() + ".missing", "text/plain", null));
		List<Attachment> attachments = client.getAttachments(id);
		assertEquals(2, attachments.size());
		assertEquals(file.getName(), attachments.get(0).getName());
		try (AttachmentInputStream in = attachments.get(0).getInputStream()) {
			assertEquals(200, in.getStatusCode());
			assertEquals("text/plain", in.getContentType());
			assertEquals("from a file", new String(in.readAllBytes(), "UTF-8"));
		}
		try (AttachmentInputStream in = attachments.get(1).getInputStream()) {
			assertEquals("application/octet-stream", in.getContentType());
			assertArrayEquals(data, in.readAllBytes());
		}
		// An Attachment not built by the Client has no token or session id and so sends no cookie;
		// the stub answers 401, the stream is null and read throws IOException.
		Attachment withoutLogin = new Attachment();
		withoutLogin.setUrl(attachments.get(1).getUrl());
		AttachmentInputStream in = withoutLogin.getInputStream();
		assertEquals(401, in.getStatusCode());
		try {
			in.read();
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void changesBundles() {
		// New values are appended at the end; adding an existing value or deleting a missing one
		// returns false, and an unknown bundle gives null.
		assertEquals(List.of("Low", "High"), client.getEnumBundle("Severity").getValues());
		assertTrue(client.addEnumBundleValue("Severity", "Medium", "between"));
		assertFalse(client.addEnumBundleValue("Severity", "Medium", null));
		assertEquals(List.of("Low", "High", "Medium"), client.getEnumBundle("Severity").getValues());
		assertTrue(client.deleteEnumBundleValue("Severity", "Medium"));
		assertFalse(client.deleteEnumBundleValue("Severity", "Medium"));
		assertNull(client.getEnumBundle("Unknown"));

		OwnedFieldBundle.OwnedFieldValue core = client.getOwnedFieldBundle("Components").getValues().get(0);
		assertEquals("Core", core.getValue());
		assertEquals("jdoe", core.getOwner());
		// Adding the same value a second time fails; deleting it then leaves only the original
		// value.
		assertTrue(client.addOwnedFieldBundleValue("Components", "Web UI", "Pages", "asmith"));
		assertFalse(client.addOwnedFieldBundleValue("Components", "Web UI", null, null));
		OwnedFieldBundle.OwnedFieldValue ui = client.getOwnedFieldBundle("Components").getValues().get(1);
		assertEquals("Web UI", ui.getValue());
		assertEquals("Pages", ui.getDescription());
		assertEquals("asmith", ui.getOwner());
		assertTrue(client.deleteOwnedFieldBundleValue("Components", "Web UI"));
		assertEquals(1, client.getOwnedFieldBundle("Components").getValues().size());
		// Whitespace in the indented bundle must not add values.
		List<OwnedFieldBundle.OwnedFieldValue> laidOut = new Client(indentedUrl).getOwnedFieldBundle("Components").getValues();
		assertEquals(1, laidOut.size());
		assertEquals("Core", laidOut.get(0).getValue());
		assertEquals("jdoe", laidOut.get(0).getOwner());
	}

	@Test
	public void deletesIssues() {
		String id = create("Deleted").getId();
		// A deleted issue can no longer be read, and deleting it again returns false.
		assertTrue(client.deleteIssue(id));
		assertNull(client.getIssueById(id));
		assertFalse(client.deleteIssue(id));
	}

	@Test
	public void readsReleaseRecords() {
		String id = create("Released").getId();
		// Comments without the record header are skipped.
		assertTrue(client.createIssueComment(id, "Not a record", null));
		// Square brackets mark an application version and braces do not; a class part without a
		// bracketed version gives no class name. A CRI2 note ends at "__|" and its line breaks
		// come back as CRLF.
		assertTrue(client.createIssueComment(id, "[CRI RECORD]\nCRI1|Shop [2.1]|Order {3.4}|total;tax\nCRI1|Shop {2.2}|Cart|add\n"
				+ "CRI2|Totals include\ntax now__|", null));
		AuxRecordSet records = client.getIssueAuxRecords(id);
		assertEquals(2, records.getReleaseInfos().size());
		ClassReleaseInfo info = records.getReleaseInfos().get(0);
		assertEquals(id, info.getIssueId());
		assertEquals("Shop", info.getApplicationName());
		assertEquals("2.1", info.getApplicationVersion());
		assertEquals("Order", info.getClassName());
		assertEquals("3.4", info.getClassVersion());
		assertEquals(List.of("total", "tax"), info.getMethods());
		assertTrue(info.isApplicationVersion());
		assertFalse(info.isClassVersion());
		ClassReleaseInfo braced = records.getReleaseInfos().get(1);
		assertEquals("Shop", braced.getApplicationName());
		assertFalse(braced.isApplicationVersion());
		assertNull(braced.getClassName());
		assertNull(braced.getClassVersion());
		assertEquals(List.of("Totals include\r\ntax now"), records.getReleaseNotes());
		// A class record without methods, and a note without its terminator that runs to the end.
		assertTrue(client.createIssueComment(id, "[CRI RECORD]\nCRI1|Shop [2.3]|Invoice [1.2]\nCRI2|Still\nopen", null));
		records = client.getIssueAuxRecords(id);
		assertEquals("Invoice", records.getReleaseInfos().get(2).getClassName());
		assertTrue(records.getReleaseInfos().get(2).getMethods().isEmpty());
		assertEquals("Still\r\nopen", records.getReleaseNotes().get(1));

		// An unknown issue gives empty lists, not null.
		AuxRecordSet none = client.getIssueAuxRecords("SHOP-999");
		assertTrue(none.getReleaseInfos().isEmpty());
		assertTrue(none.getReleaseNotes().isEmpty());
	}
}
