/*
 * One comment on an issue, as Client.getIssueComments returns it. The author is a login, and the
 * text keeps its line breaks. A comment removed with a soft delete stays in the list with the
 * deleted flag set.
 */
package com.gartetec.tools.tracking;

import java.util.Date;

public class IssueComment {

	private String id;
	private String issueId;
	private String author;
	private Date creationStamp;
	/**
	 * True for a comment deleted without the permanent flag.
	 */
	private boolean deleted;
	/**
	 * False when the comment was posted for a group, such as "developers".
	 */
	private boolean shownForIssueAuthor;
	private String text;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIssueId() {
		return issueId;
	}

	public void setIssueId(String issueId) {
		this.issueId = issueId;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public Date getCreationStamp() {
		return creationStamp;
	}

	public void setCreationStamp(Date creationStamp) {
		this.creationStamp = creationStamp;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public boolean isShownForIssueAuthor() {
		return shownForIssueAuthor;
	}

	public void setShownForIssueAuthor(boolean shownForIssueAuthor) {
		this.shownForIssueAuthor = shownForIssueAuthor;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

}
