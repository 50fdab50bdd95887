package com.elvevik.webauthn.server.user;

/**
 * 
 * User to be registered, as sent by the front end
 *
 */
public class User {

	/**
	 * Must be non-empty; the controller refuses a null or empty value.
	 */
	private String username;
	private String displayName;

	public String getUsername() {
		return username;
	}

	public String getDisplayName() {
		return displayName;
	}
}
