/*
 * Mutable holder for one registered credential, the user it belongs to and the count from that
 * credential's latest assertion. Each field stays null (the Optional ones too) or zero until its
 * setter runs.
 */
package com.elvevik.webauthn.server.model;

import com.yubico.webauthn.RegisteredCredential;
import com.yubico.webauthn.attestation.Attestation;
import com.yubico.webauthn.data.UserIdentity;

import java.time.Instant;
import java.util.Optional;

/**
 * 
 * Registered credential of a user, as kept in
 * implementations of RegistrationStorage
 *
 */
public class CredentialRegistration {

	private RegisteredCredential credential;
	private Optional<Attestation> attestationMetadata;
	private Optional<String> credentialNickname;
	private UserIdentity userIdentity;
	private Instant registrationTime;
	/**
	 * Starts at 0. SimpleRegistrationStorage overwrites it after each assertion and copies it into
	 * the credential it hands to the library, because the stored credential object itself is never
	 * updated.
	 */
	private long signatureCount;

	public RegisteredCredential getCredential() {
		return credential;
	}

	public void setCredential(RegisteredCredential credential) {
		this.credential = credential;
	}

	public void setAttestationMetadata(Optional<Attestation> attestationMetadata) {
		this.attestationMetadata = attestationMetadata;
	}

	public void setCredentialNickname(Optional<String> credentialNickname) {
		this.credentialNickname = credentialNickname;
	}

	public UserIdentity getUserIdentity() {
		return userIdentity;
	}

	public void setUserIdentity(UserIdentity userIdentity) {
		this.userIdentity = userIdentity;
	}

	public void setRegistrationTime(Instant registrationTime) {
		this.registrationTime = registrationTime;
	}

	public long getSignatureCount() {
		return signatureCount;
	}

	public void setSignatureCount(long signatureCount) {
		this.signatureCount = signatureCount;
	}
}
