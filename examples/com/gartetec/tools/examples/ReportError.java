/*
 * Example: reads an error log and files its first entry as an issue in the tracker.
 * Run from the project's root, with the tracker's URL:
 * mvn -B test-compile exec:java@example -Dexec.args=http://localhost:8080
 */
package com.gartetec.tools.examples;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.gartetec.tools.stacktrace.ErrorsLogAnalyzer;
import com.gartetec.tools.stacktrace.LogEntry;
import com.gartetec.tools.tracking.Client;
import com.gartetec.tools.tracking.Issue;

public class ReportError {

	public static void main(String[] args) throws IOException {
		ErrorsLogAnalyzer analyzer;
		try (InputStream in = new FileInputStream("examples/sample-errors.log")) {
			analyzer = new ErrorsLogAnalyzer(in);
			analyzer.parse();
		}
		String text = analyzer.getInTextFormat();
		System.out.println(text);

		Client client = new Client(args[0]);
		if (!client.login("jdoe", "secret")) {
			System.out.println("Login failed.");
			return;
		}
		for (LogEntry entry : analyzer.getEntries()) {
			if (entry.isValid()) {
				// The text format holds the valid entries in order, each ending with a blank line.
				String description = text.substring(0, text.indexOf("\r\n\r\n") + 2);
				Issue issue = client.createIssue("SHOP", null, entry.getMessage(), description, 2, "Bug", null, null, null, null, null);
				issue = client.getIssueById(issue.getId());
				System.out.println("Issue " + issue.getId() + ": " + issue.getSummary() + " [" + issue.getState().getName() + "]");
				System.out.println(client.getIssueWebLink(issue.getId()));
				return;
			}
		}
	}
}
