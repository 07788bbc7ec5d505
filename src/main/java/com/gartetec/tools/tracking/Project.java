/*
 * A project as listed by Client.getProjects, with its key, name and description. It also holds its
 * versions, assignees and subsystems in the tracker's order. Those three lists have no initial
 * value and stay null until the Client sets them. Whitespace between elements in the response adds
 * no empty members.
 */
package com.gartetec.tools.tracking;

import java.util.List;

public class Project {

	/**
	 * The project key, which also prefixes its issue ids, as in "SHOP-1".
	 */
	private String id;
	private String name;
	private String description;
	private List<String> versions;
	private List<Assignee> assignees;
	private List<Subsystem> subsystems;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<String> getVersions() {
		return versions;
	}

	public void setVersions(List<String> versions) {
		this.versions = versions;
	}

	public List<Assignee> getAssignees() {
		return assignees;
	}

	public void setAssignees(List<Assignee> assignees) {
		this.assignees = assignees;
	}

	public List<Subsystem> getSubsystems() {
		return subsystems;
	}

	public void setSubsystems(List<Subsystem> subsystems) {
		this.subsystems = subsystems;
	}

}
