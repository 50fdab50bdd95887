/*
 * Holds the state of one WebAuthn assertion in progress so that it can be cached between its start
 * and completion. The constructor copies the request options and username out of the library's
 * AssertionRequest into plain fields, and keeps the AssertionRequest itself in a field that JSON
 * serialization skips. The nested holder pairs the wrapper with that AssertionRequest as an
 * ordinary field, so the object needed to finish the assertion is still stored when the wrapper
 * is.
 */
package com.elvevik.webauthn.server.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.yubico.webauthn.AssertionRequest;
import com.yubico.webauthn.data.ByteArray;
import com.yubico.webauthn.data.PublicKeyCredentialRequestOptions;

import java.util.Optional;

/**
 * 
 * Wrapper class for AssertionRequest
 * This is class is being used in implementations of
 * AuthenticationCacheStore
 *
 */
public class AuthenticationRequest {

	private ByteArray requestId;
	private PublicKeyCredentialRequestOptions publicKeyCredentialRequestOptions;
	private Optional<String> username;
	
	/**
	 * Excluded from both Jackson and Java serialization, so a copy rebuilt from stored data has
	 * this field null.
	 */
	@JsonIgnore
	private transient AssertionRequest request;
	
	/**
	 * Leaves every field null; there are no setters, so fields are only filled from outside by
	 * reflection.
	 */
	private AuthenticationRequest() {

	}
	
	/**
	 * The request must not be null, because its options and username are read here.
	 */
	public AuthenticationRequest(ByteArray requestId, AssertionRequest request) {
		super();
		this.requestId = requestId;
		this.publicKeyCredentialRequestOptions = request.getPublicKeyCredentialRequestOptions();
		this.username = request.getUsername();
		this.request = request;
	}
	
	public ByteArray getRequestId() {
		return requestId;
	}
	
	public PublicKeyCredentialRequestOptions getPublicKeyCredentialRequestOptions() {
		return publicKeyCredentialRequestOptions;
	}
	
	public Optional<String> getUsername() {
		return username;
	}
	
	public AssertionRequest getRequest() {
		return request;
	}

	/**
	 * The AssertionRequest is not serialized with AuthenticationRequest,
	 * therefore, for storing in cache it is kept in a
	 * wrapper class together with AuthenticationRequest
	 *
	 */
	public static class AuthenticationRequestWithSerializable {

		/**
		 * Kept beside the assertion request because the wrapper's own request field is not
		 * serialized.
		 */
		private AuthenticationRequest authenticationRequest;
		private AssertionRequest assertionRequest;
		
		private AuthenticationRequestWithSerializable() {
			
		}
		
		public AuthenticationRequestWithSerializable(AuthenticationRequest authenticationRequest,
				AssertionRequest assertionRequest) {
			super();
			this.authenticationRequest = authenticationRequest;
			this.assertionRequest = assertionRequest;
		}
		
		public AuthenticationRequest getAuthenticationRequest() {
			return authenticationRequest;
		}
		
		public void setAuthenticationRequest(AuthenticationRequest authenticationRequest) {
			this.authenticationRequest = authenticationRequest;
		}
		
		public AssertionRequest getAssertionRequest() {
			return assertionRequest;
		}
		
		public void setAssertionRequest(AssertionRequest assertionRequest) {
			this.assertionRequest = assertionRequest;
		}
	}
}
