package com.gartetec.tools.tracking;

/**
 * The base of the records kept in an issue's [CRI RECORD] comments.
 */
public class AuxRecord {

	private String issueId;

	public String getIssueId() {
		return issueId;
	}

	public void setIssueId(String issueId) {
		this.issueId = issueId;
	}

}
