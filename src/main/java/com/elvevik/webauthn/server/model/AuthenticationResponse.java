package com.elvevik.webauthn.server.model;

import com.yubico.webauthn.data.AuthenticatorAssertionResponse;
import com.yubico.webauthn.data.ByteArray;
import com.yubico.webauthn.data.ClientAssertionExtensionOutputs;
import com.yubico.webauthn.data.PublicKeyCredential;

/**
 * 
 * Response of the front end for completing an authentication:
 * the request id and the assertion signed by the authenticator
 *
 */
public class AuthenticationResponse {

	/**
	 * Must echo the requestId issued by /authentication/start. The stored request is looked up
	 * before the credential is read, so an unknown id fails even when credential is absent.
	 */
	private ByteArray requestId;
	private PublicKeyCredential<AuthenticatorAssertionResponse, ClientAssertionExtensionOutputs> credential;

	public ByteArray getRequestId() {
		return requestId;
	}

	public PublicKeyCredential<AuthenticatorAssertionResponse, ClientAssertionExtensionOutputs> getCredential() {
		return credential;
	}
}
