/*
 * A priority name with its number, for example "Major" with 3.
 */
package com.gartetec.tools.tracking;

public class IssuePriority {

	private String name;
	private int priority;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

}
