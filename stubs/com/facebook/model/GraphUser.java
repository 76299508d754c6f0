package com.facebook.model;

/** Stand-in for Facebook SDK's Graph user: an id, a name and the email property. */
public class GraphUser {

	private final String id;
	private final String name;
	private final String email;

	public GraphUser(String id, String name, String email) {
		this.id = id;
		this.name = name;
		this.email = email;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Only email is a property here; the SDK returns any field.
	 */
	public Object getProperty(String propertyName) {
		return "email".equals(propertyName) ? email : null;
	}
}
