/*
 * A subsystem name that can only be set through the constructor.
 */
package com.gartetec.tools.tracking;

public class Subsystem {

	private String name;

	public Subsystem(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

}
