/*
 * A project member as a display name and a login, listed by Project.getAssignees.
 */
package com.gartetec.tools.tracking;

public class Assignee {

	private String name;
	private String login;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

}
