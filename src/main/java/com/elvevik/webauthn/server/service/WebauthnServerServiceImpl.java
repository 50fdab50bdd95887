/*
 * Runs WebAuthn registration and authentication on top of the library's RelyingParty, which is
 * fetched from a locator on every call. Each start method generates a random request id, builds
 * the library's options, stores them in a cache store under that id and returns them to the
 * client. The matching complete method reads the cached entry back by the id from the client's
 * response, has the RelyingParty verify the response, and saves or updates credential data in
 * RegistrationStorage. Whatever the outcome, it then removes the cache entry. Failures in the
 * complete methods are rethrown wrapped in IllegalStateException.
 */
package com.elvevik.webauthn.server.service;

import com.elvevik.webauthn.server.model.AuthenticationRequest.AuthenticationRequestWithSerializable;
import com.elvevik.webauthn.server.model.AuthenticationRequest;
import com.elvevik.webauthn.server.model.AuthenticationResponse;
import com.elvevik.webauthn.server.model.CredentialRegistration;
import com.elvevik.webauthn.server.model.RegistrationRequest;
import com.elvevik.webauthn.server.model.RegistrationResponse;
import com.elvevik.webauthn.server.request.cache.store.AuthenticationCacheStore;
import com.elvevik.webauthn.server.request.cache.store.RegistrationCacheStore;
import com.elvevik.webauthn.server.service.rp.RelyingPartyLocator;
import com.elvevik.webauthn.server.storage.RegistrationStorage;
import com.elvevik.webauthn.server.user.User;
import com.elvevik.webauthn.server.validator.Validator;
import com.yubico.webauthn.AssertionResult;
import com.yubico.webauthn.FinishAssertionOptions;
import com.yubico.webauthn.FinishRegistrationOptions;
import com.yubico.webauthn.RegisteredCredential;
import com.yubico.webauthn.RegistrationResult;
import com.yubico.webauthn.RelyingParty;
import com.yubico.webauthn.StartAssertionOptions;
import com.yubico.webauthn.StartRegistrationOptions;
import com.yubico.webauthn.data.AuthenticatorAttestationResponse;
import com.yubico.webauthn.data.ByteArray;
import com.yubico.webauthn.data.ClientRegistrationExtensionOutputs;
import com.yubico.webauthn.data.PublicKeyCredential;
import com.yubico.webauthn.data.PublicKeyCredentialCreationOptions;
import com.yubico.webauthn.data.UserIdentity;
import com.yubico.webauthn.exception.AssertionFailedException;

import java.security.SecureRandom;
import java.time.Clock;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 
 * {@inheritDoc}
 * 
 */
@Service
public class WebauthnServerServiceImpl implements WebauthnServerService {

	private Logger log = LoggerFactory.getLogger(WebauthnServerServiceImpl.class);
	
	/**
	 * One static generator is shared by all instances and used for request ids and user handles
	 * alike.
	 */
	private static final SecureRandom random = new SecureRandom();

	@Autowired
	private RelyingPartyLocator relyingPartyLocator;

	@Autowired
	private RegistrationCacheStore registrationCacheStore;

	@Autowired
	private AuthenticationCacheStore authenticationCacheStore;

	@Autowired
	private RegistrationStorage registrationStorage;
	
	/**
	 * Supplies the registration time stored with each new credential.
	 */
	private final Clock clock;

	
	/**
	 * Uses the system clock in the default time zone.
	 */
	public WebauthnServerServiceImpl() {
		clock = Clock.systemDefaultZone();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public RegistrationRequest startRegistration(final User user, final Optional<Validator> requestValidator) {
		
		log.info("Starting registration for user {} with display name {}.", 
							user.getUsername(), user.getDisplayName());
		
		// Validate username
		requestValidator.ifPresent(v -> v.validate(user.getUsername()));
		
		// Request id
		final ByteArray requestId = generateRandom(32);
		// The id is 32 random bytes, and the client must return it to complete registration.
		log.info("The request id is {}.", requestId.getBase64());
		
		// A fresh 64-byte user handle, the largest size WebAuthn allows, is generated on every
		// registration, so two registrations for one username get different handles.
		final ByteArray userHandle = generateRandom(64);
		log.debug("Generated user handle as {}.", userHandle.getBase64());
		
		// Starting registration
		PublicKeyCredentialCreationOptions publicKeyCredentialCreationOptions = 
				relyingParty().startRegistration(
						StartRegistrationOptions.builder()
	                    .user(
	                            UserIdentity.builder()
	                                    .name(user.getUsername())
	                                    .displayName(user.getDisplayName())
	                                    .id(userHandle)
	                                    .build()
	                    ).build()
		);

		// Create registration request
		RegistrationRequest registrationRequest = new RegistrationRequest();
		
		registrationRequest.setPublicKeyCredentialCreationOptions(publicKeyCredentialCreationOptions);
		registrationRequest.setUsername(user.getUsername());
		// The display name doubles as the credential nickname.
		registrationRequest.setCredentialNickname(Optional.of(user.getDisplayName()));
		registrationRequest.setRequestId(requestId);
		
		// completeRegistration finds these options again under the same id.
		log.debug("Adding request request in registration request cache for id {}.", requestId.getBase64());
		// Put it in registration cache store
		registrationCacheStore.put(requestId, registrationRequest);
		
		return registrationRequest;
		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void completeRegistration(final RegistrationResponse registrationResponse, final Optional<Validator> requestValidator) {
		
		// Everything after this depends on the id: it keys the cache lookup and the final removal.
		final ByteArray requestId = registrationResponse.getRequestId();
		
		// Thrown before the try, so this error is not wrapped and no cache removal is attempted.
		if(requestId == null) {
			throw new IllegalArgumentException("Request is null, cannot proceed.");
		}
		
		// Any exception in this block, including the IllegalStateExceptions thrown inside it, is
		// caught below and rethrown wrapped in a new IllegalStateException.
		try {
			log.info("Completing registration request id {}.", requestId.getBase64());
			// Validating request
			requestValidator.ifPresent(v -> v.validate(requestId));
			
			// Get the request from registration cache store
			RegistrationRequest registrationRequest = registrationCacheStore.get(requestId).orElseThrow(() -> {
	            return new IllegalStateException(String.format("No request found for id %s", requestId.getBase64()));
	    	});
			
			PublicKeyCredentialCreationOptions publicKeyCredentialCreationOptions = 
					registrationRequest.getPublicKeyCredentialCreationOptions();
			
			PublicKeyCredential<AuthenticatorAttestationResponse, ClientRegistrationExtensionOutputs> credential = 
					registrationResponse.getCredential();
			
			// The library checks the client's attestation response against the options stored at
			// start and throws if it does not match.
			RegistrationResult result = relyingParty().finishRegistration(
					FinishRegistrationOptions.builder()
	                    .request(publicKeyCredentialCreationOptions)
	                    .response(credential)
	                    .build());

			// Create RegisteredCredential object for storing
			RegisteredCredential registeredCredential = RegisteredCredential.builder()
			    .credentialId(result.getKeyId().getId())
			    .userHandle(publicKeyCredentialCreationOptions.getUser().getId())
			    .publicKeyCose(result.getPublicKeyCose())
			    .signatureCount(registrationResponse.getCredential().getResponse().getParsedAuthenticatorData().getSignatureCounter())
			    .build();

			// Create CredentialRegistration object for storing
			CredentialRegistration credentialRegistration = new CredentialRegistration();
			
			// The user handle comes from the cached options, so it is the random one generated in
			// startRegistration.
			credentialRegistration.setCredential(registeredCredential);
			credentialRegistration.setAttestationMetadata(result.getAttestationMetadata());
			credentialRegistration.setCredentialNickname(registrationRequest.getCredentialNickname());
			credentialRegistration.setUserIdentity(publicKeyCredentialCreationOptions.getUser());
			credentialRegistration.setRegistrationTime(clock.instant());
			// This is the same counter that is stored in the RegisteredCredential above.
			credentialRegistration.setSignatureCount(registrationResponse.getCredential().getResponse()
				    .getParsedAuthenticatorData().getSignatureCounter());
			
			// index by username
			boolean added = registrationStorage.addRegistrationByUsername(publicKeyCredentialCreationOptions.getUser().getName(), credentialRegistration);
			
		    // A false result from storage is treated as a failure, and the finally block still
		    // removes the cached request.
		    if (!added) {
		        throw new IllegalStateException("Problem in saving registration details.");
		    }	
		} catch(Exception ex) {
			throw new IllegalStateException(ex);
		} finally {
			// Remove the request from cache store
			registrationCacheStore.remove(requestId);	
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AuthenticationRequest startAuthentication(String username, final Optional<Validator> requestValidator) {
		
		// Unlike registration, no user handle is made here; the library's startAssertion builds
		// the request from the username.
		log.info("Starting authentication for user {}.", username);
		
		// Validate the request
		requestValidator.ifPresent(v -> v.validate(username));
		
		// Request id
		final ByteArray requestId = generateRandom(32);
		
		// The constructor copies the options and username out of the library's assertion request
		// and keeps the request itself in a field that serialization skips.
		AuthenticationRequest request = new AuthenticationRequest(requestId,
		        relyingParty().startAssertion(StartAssertionOptions.builder()
	                    .username(username)
	                    .build()));
		
		// The assertion request is passed a second time as a field of its own, so that it is kept
		// when the cache store serializes the entry.
		AuthenticationRequestWithSerializable authenticationRequestWithSerializable = 
				new AuthenticationRequestWithSerializable(request, request.getRequest());
		
		authenticationCacheStore.put(requestId, authenticationRequestWithSerializable);
		
		return request;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public AssertionResult completeAuthentication(final AuthenticationResponse authenticationResponse, final Optional<Validator> requestValidator) {

		// As in completeRegistration, the id from the client's response keys the lookup and the
		// removal.
		final ByteArray requestId = authenticationResponse.getRequestId();
		
		if(requestId == null) {
			throw new IllegalArgumentException("Request is null, cannot proceed.");
		}
		
		try {
			log.info("Completing authentication request id {}.", requestId.getBase64());
			// Validating request
			requestValidator.ifPresent(v -> v.validate(requestId));
			
			// Get the request from authentication cache store
			AuthenticationRequestWithSerializable authenticationRequestWithSerializable = 
					authenticationCacheStore.get(requestId).orElseThrow(() -> {
	            return new IllegalStateException(String.format("No request found for id %s.", requestId.getBase64()));
	    	});
			
			log.info("Completing authentication request id {}", requestId.getBase64());
			// The request is taken from the holder's own field, not from the wrapped
			// AuthenticationRequest, whose request field can be null if the entry was serialized.
			AssertionResult result = relyingParty().finishAssertion(FinishAssertionOptions.builder()
	                    .request(authenticationRequestWithSerializable.getAssertionRequest())
	                    .response(authenticationResponse.getCredential())
	                    .build());
			
			// Only a successful assertion updates the stored signature count, and the result is
			// returned either way.
			if (result.isSuccess()) {
				log.info("Signature verification done successfully.");
	            registrationStorage.updateSignatureCount(result);
	        } else {
	        	log.info("Signature verification failed.");
	        }
			
			return result;
			
		} catch(AssertionFailedException ex) {
			// AssertionFailedException is caught before the general catch only to log a different
			// message; both paths wrap the exception the same way.
			log.error("Signature verfication failed for request id {}.", requestId, ex);
			throw new IllegalStateException(ex);
		} catch(Exception ex) {
			// This also catches the IllegalStateException from a missing cache entry, which is
			// then wrapped a second time.
			log.error("Error in completing authentication process for request id {}.", requestId, ex);
			throw new IllegalStateException(ex);
		} finally {
			// Remove the request from cache store
			authenticationCacheStore.remove(requestId);	
		}
	}


	/**
	 * The locator is asked on every call, so each operation uses whatever RelyingParty it holds at
	 * that moment.
	 */
	private RelyingParty relyingParty() {
		RelyingParty relyingParty = relyingPartyLocator.getRelyingParty();
	
		if(relyingParty == null) {
			throw new IllegalStateException("Relying Party is null, not initialized.");
		}
		return relyingParty;
	}

	/**
	 * Returns exactly length bytes from the shared SecureRandom, for example 32 for a request id.
	 */
	private static ByteArray generateRandom(int length) {
		byte[] bytes = new byte[length];
		random.nextBytes(bytes);
		return new ByteArray(bytes);
	}
}
