package com.elvevik.webauthn.server.request.cache.store;

import com.elvevik.webauthn.server.model.AuthenticationRequest.AuthenticationRequestWithSerializable;
import com.yubico.webauthn.data.ByteArray;

import java.util.Optional;

/**
 * 
 * Interface for storing and retrieving authentication
 * requests while completing assertion operations of
 * original Yubico Webauthn RP
 *
 */
public interface AuthenticationCacheStore {

	/**
	 * Empty when the id was never stored, has expired or was already removed.
	 */
	Optional<AuthenticationRequestWithSerializable> get(ByteArray requestId);
	
	void put(ByteArray requestId, AuthenticationRequestWithSerializable authenticationRequestWithSerializable);
	
	/**
	 * Called once per completion attempt, whether it succeeds or fails.
	 */
	boolean remove(ByteArray requestId);
}
