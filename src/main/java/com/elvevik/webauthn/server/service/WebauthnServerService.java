/*
 * Declares the two-step WebAuthn flows, where each start call creates a request that the matching
 * complete call finishes. Each method takes an optional validator that, when present, checks the
 * incoming username or request id.
 */
package com.elvevik.webauthn.server.service;

import com.elvevik.webauthn.server.model.AuthenticationRequest;
import com.elvevik.webauthn.server.model.AuthenticationResponse;
import com.elvevik.webauthn.server.model.RegistrationRequest;
import com.elvevik.webauthn.server.model.RegistrationResponse;
import com.elvevik.webauthn.server.user.User;
import com.elvevik.webauthn.server.validator.Validator;
import com.yubico.webauthn.AssertionResult;

import java.util.Optional;

/**
 * 
 * Webauthn server registration and authentication operations
 *
 */
public interface WebauthnServerService {

	/**
	 * Returns creation options for the client together with the request id it must send back.
	 */
	public RegistrationRequest startRegistration(User user, Optional<Validator> requestValidator);
	
	
	public void completeRegistration(RegistrationResponse registrationResponse, Optional<Validator> requestValidator);
	
	
	/**
	 * Returns request options for the client together with the request id it must send back.
	 */
	public AuthenticationRequest startAuthentication(String username, Optional<Validator> requestValidator);
	
	
	public AssertionResult completeAuthentication(AuthenticationResponse authenticationResponse, Optional<Validator> requestValidator);
	
}
