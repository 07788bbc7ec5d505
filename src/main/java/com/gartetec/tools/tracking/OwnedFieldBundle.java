/*
 * A named bundle of field values, each with a description and an owner login. The values are kept
 * in tracker order, and getValues returns the list itself for the Client to fill.
 */
package com.gartetec.tools.tracking;

import java.util.ArrayList;
import java.util.List;

public class OwnedFieldBundle {

	private String name;
	private List<OwnedFieldValue> values = new ArrayList<OwnedFieldValue>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<OwnedFieldValue> getValues() {
		return values;
	}

	/**
	 * A bundle value with its description and the login of its owner.
	 */
	public static class OwnedFieldValue {

		/**
		 * The bundle value itself, which must be unique within the bundle; adding one twice fails.
		 */
		private String value;
		private String description;
		/**
		 * The owner's login, not the owner's display name.
		 */
		private String owner;

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getOwner() {
			return owner;
		}

		public void setOwner(String owner) {
			this.owner = owner;
		}

	}

}
