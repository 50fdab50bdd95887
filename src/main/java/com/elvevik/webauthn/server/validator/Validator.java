package com.elvevik.webauthn.server.validator;

import com.yubico.webauthn.data.ByteArray;

/**
 * 
 * Validates a request before a registration or
 * authentication operation proceeds
 *
 */
public interface Validator {

    /**
     * Called by both start operations with the requested username before any ids are generated; a
     * thrown exception aborts the start.
     */
    void validate(String username);

    /**
     * Validates the request id of a complete operation; any id is accepted,
     * a missing or unknown one is refused by the operation itself
     */
    default void validate(ByteArray requestId) {
    }
}
