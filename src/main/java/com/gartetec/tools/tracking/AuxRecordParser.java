/*
 * Collects release records from an issue's comments: each comment whose trimmed text starts with
 * "[CRI RECORD]" is scanned line by line, with CRI1 lines becoming ClassReleaseInfo entries tagged
 * with the issue id and CRI2 lines becoming release notes.
 */
package com.gartetec.tools.tracking;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class AuxRecordParser {

	
	public static AuxRecordSet loadAuxRecords(Client client, Issue issue) {
		AuxRecordSet result = new AuxRecordSet();
		List<ClassReleaseInfo> releaseInfos = new ArrayList<ClassReleaseInfo>();
		List<String> releaseNotes = new ArrayList<String>();
		result.setReleaseInfos(releaseInfos);
		result.setReleaseNotes(releaseNotes);
		String id;
		
		// Both lists are attached before this check, so a null client, issue or id yields a set
		// with nothing added.
		if(client != null && issue != null && (id = issue.getId()) != null) {
			List<IssueComment> comments = client.getIssueComments(id);
			for(IssueComment comment : comments) {
				String text = comment.getText();
				if(text != null) {
					text = text.trim();
					if(text.startsWith("[CRI RECORD]")) { // Found one. Parse it.
						parseCRIRecord(text,id, result);
					}
				}
			}
		}
		
		return result;
	}
	
	private static void parseCRIRecord(String text, String issueId, AuxRecordSet rs) {
		Scanner scanner = new Scanner(text);
		while(scanner.hasNextLine()) {
			String line = scanner.nextLine();
			if(line.startsWith("CRI1|")) { // Parse the data.
				ClassReleaseInfo info = new ClassReleaseInfo();
				info.setIssueId(issueId);
				// Expected form: CRI1|application|class|method1;method2. The method list may be missing.
				String[] fields = line.split("\\|");
				// A line with fewer than three fields throws ArrayIndexOutOfBoundsException;
				// "CRI1|App [1.0]|Foo {2}|run;stop" gives methods run and stop, while a trailing
				// "|" gives none because split drops empty trailing strings.
				info.setApplication(fields[1]);
				info.setCls(fields[2]);
				String[] methods = fields.length > 3 ? fields[3].split(";") : new String[0];
				for(String method : methods) {
					info.getMethods().add(method);
				}
				rs.getReleaseInfos().add(info);
			}
			if(line.startsWith("CRI2|")) {
				String note = "";
				line = line.substring(5);
				int end = line.lastIndexOf("__|");
				// A note may span several lines until the "__|" terminator, or to the end of the comment
				while(end == -1 && scanner.hasNextLine()) {
					// Lines read here are joined with CRLF and never checked for CRI1 or CRI2;
					// "CRI2|first" then "second__|x" gives "first\r\nsecond", dropping text after
					// the last terminator.
					note = note + line + "\r\n";
					line = scanner.nextLine();
					end = line.lastIndexOf("__|");
				}
				note = note + (end == -1 ? line : line.substring(0, end));
				rs.getReleaseNotes().add(note);
			}
		}
	}
}
