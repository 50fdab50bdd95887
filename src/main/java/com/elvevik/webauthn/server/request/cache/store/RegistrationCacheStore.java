package com.elvevik.webauthn.server.request.cache.store;

import com.elvevik.webauthn.server.model.RegistrationRequest;
import com.yubico.webauthn.data.ByteArray;

import java.util.Optional;

/**
 * 
 * Interface for storing and retrieving registration
 * requests while completing registration operations of
 * original Yubico Webauthn RP
 *
 */
public interface RegistrationCacheStore {
	/**
	 * Empty for an unknown, expired or removed id; completion then fails with no request found.
	 */
	Optional<RegistrationRequest> get(ByteArray requestId);
	
	void put(ByteArray requestId, RegistrationRequest registrationRequest);
	
	boolean remove(ByteArray requestId);
	
}
