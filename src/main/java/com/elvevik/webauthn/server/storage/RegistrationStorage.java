package com.elvevik.webauthn.server.storage;

import com.elvevik.webauthn.server.model.CredentialRegistration;
import com.yubico.webauthn.AssertionResult;
import com.yubico.webauthn.CredentialRepository;

import java.util.Collection;

/**
 * 
 * Interface for storing and retrieving registered
 * credentials, also serving as the credential repository
 * of original Yubico Webauthn RP
 *
 */
public interface RegistrationStorage extends CredentialRepository {

	Collection<CredentialRegistration> getRegistrationsByUsername(String username);

	/**
	 * Returns false when the registration was not added; the service then fails the completion.
	 */
	boolean addRegistrationByUsername(String username, CredentialRegistration credentialRegistration);

	/**
	 * Called only after a successful assertion, with the counter that assertion reported.
	 */
	void updateSignatureCount(AssertionResult assertionResult);
}
