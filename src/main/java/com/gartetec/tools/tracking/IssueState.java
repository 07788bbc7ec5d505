/*
 * A state name and whether the tracker counts that state as resolved.
 */
package com.gartetec.tools.tracking;

public class IssueState {

	private String name;
	private boolean resolved;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isResolved() {
		return resolved;
	}

	public void setResolved(boolean resolved) {
		this.resolved = resolved;
	}

}
