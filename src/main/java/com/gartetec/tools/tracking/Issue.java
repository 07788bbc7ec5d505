/*
 * One tracker issue as Client builds it from issue responses, for example after createIssue or
 * getIssueById. Names such as priority, type, state and subsystem are held as small objects.
 * People are held as strings, and known fields have their own members while every other field goes
 * into the custom map.
 */
package com.gartetec.tools.tracking;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Issue {

	/**
	 * The project key, a dash and a number, such as "SHOP-1".
	 */
	private String id;
	private String projectId;
	private String summary;
	private String description;
	/**
	 * Holds both the name and the number, so priority 2 given to createIssue reads back with the
	 * name "Normal".
	 */
	private IssuePriority priority;
	private IssueType type;
	/**
	 * The state's isResolved flag tells whether the issue counts as resolved.
	 */
	private IssueState state;
	private Subsystem subsystem;
	/**
	 * A login, while the reporter below is read as the login followed by the full name in
	 * parentheses.
	 */
	private String assignee;
	private String reporter;
	private String updater;
	private Date created;
	private Date updated;
	/**
	 * Null until the issue reaches a resolved state, for example after the command "State Fixed".
	 */
	private Date resolved;
	/**
	 * Unlike customFields, this list and fixedVersions have no initial value and stay null until
	 * set.
	 */
	private List<String> affectedVersions;
	private List<String> fixedVersions;
	/**
	 * The build string given to createIssue, such as "b1".
	 */
	private String fixedInBuild;
	/**
	 * Fields the client does not know by name, and the issue's "tags", each with its list of values.
	 */
	private Map<String, Object> customFields = new HashMap<String, Object>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public IssuePriority getPriority() {
		return priority;
	}

	public void setPriority(IssuePriority priority) {
		this.priority = priority;
	}

	public IssueType getType() {
		return type;
	}

	public void setType(IssueType type) {
		this.type = type;
	}

	public IssueState getState() {
		return state;
	}

	public void setState(IssueState state) {
		this.state = state;
	}

	public Subsystem getSubsystem() {
		return subsystem;
	}

	public void setSubsystem(Subsystem subsystem) {
		this.subsystem = subsystem;
	}

	public String getAssignee() {
		return assignee;
	}

	public void setAssignee(String assignee) {
		this.assignee = assignee;
	}

	public String getReporter() {
		return reporter;
	}

	public void setReporter(String reporter) {
		this.reporter = reporter;
	}

	public String getUpdater() {
		return updater;
	}

	public void setUpdater(String updater) {
		this.updater = updater;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public Date getUpdated() {
		return updated;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}

	public Date getResolved() {
		return resolved;
	}

	public void setResolved(Date resolved) {
		this.resolved = resolved;
	}

	public List<String> getAffectedVersions() {
		return affectedVersions;
	}

	public void setAffectedVersions(List<String> affectedVersions) {
		this.affectedVersions = affectedVersions;
	}

	public List<String> getFixedVersions() {
		return fixedVersions;
	}

	public void setFixedVersions(List<String> fixedVersions) {
		this.fixedVersions = fixedVersions;
	}

	public String getFixedInBuild() {
		return fixedInBuild;
	}

	public void setFixedInBuild(String fixedInBuild) {
		this.fixedInBuild = fixedInBuild;
	}

	public Map<String, Object> getCustomFields() {
		return customFields;
	}

}
