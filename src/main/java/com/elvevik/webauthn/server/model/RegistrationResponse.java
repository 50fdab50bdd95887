package com.elvevik.webauthn.server.model;

import com.yubico.webauthn.data.AuthenticatorAttestationResponse;
import com.yubico.webauthn.data.ByteArray;
import com.yubico.webauthn.data.ClientRegistrationExtensionOutputs;
import com.yubico.webauthn.data.PublicKeyCredential;

/**
 * 
 * Response of the front end for completing a registration:
 * the request id and the credential created by the authenticator
 *
 */
public class RegistrationResponse {

	/**
	 * Must match a requestId from /register/start that has not expired or been used; the entry is
	 * removed on every completion attempt.
	 */
	private ByteArray requestId;
	private PublicKeyCredential<AuthenticatorAttestationResponse, ClientRegistrationExtensionOutputs> credential;

	public ByteArray getRequestId() {
		return requestId;
	}

	public PublicKeyCredential<AuthenticatorAttestationResponse, ClientRegistrationExtensionOutputs> getCredential() {
		return credential;
	}
}
