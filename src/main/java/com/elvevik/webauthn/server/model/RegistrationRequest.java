/*
 * Carries what the start of a registration produced: a generated id, the username, an optional
 * nickname and the creation options shown to the authenticator. The complete step finds it again
 * by the requestId that RegistrationResponse sends back.
 */
package com.elvevik.webauthn.server.model;

import com.yubico.webauthn.data.ByteArray;
import com.yubico.webauthn.data.PublicKeyCredentialCreationOptions;

import java.util.Optional;

/**
 * 
 * Registration request sent to the front end and
 * kept in RegistrationCacheStore until the registration
 * is completed
 *
 */
public class RegistrationRequest {

	private ByteArray requestId;
	private String username;
	/**
	 * Null, not an empty Optional, until setCredentialNickname is called.
	 */
	private Optional<String> credentialNickname;
	/**
	 * Holds the challenge the authenticator must sign and the user and relying party the
	 * credential is made for.
	 */
	private PublicKeyCredentialCreationOptions publicKeyCredentialCreationOptions;

	public ByteArray getRequestId() {
		return requestId;
	}

	public void setRequestId(ByteArray requestId) {
		this.requestId = requestId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public Optional<String> getCredentialNickname() {
		return credentialNickname;
	}

	public void setCredentialNickname(Optional<String> credentialNickname) {
		this.credentialNickname = credentialNickname;
	}

	public PublicKeyCredentialCreationOptions getPublicKeyCredentialCreationOptions() {
		return publicKeyCredentialCreationOptions;
	}

	public void setPublicKeyCredentialCreationOptions(PublicKeyCredentialCreationOptions publicKeyCredentialCreationOptions) {
		this.publicKeyCredentialCreationOptions = publicKeyCredentialCreationOptions;
	}
}
