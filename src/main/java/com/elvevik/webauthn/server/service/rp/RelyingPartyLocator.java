package com.elvevik.webauthn.server.service.rp;

import com.yubico.webauthn.RelyingParty;

/**
 * 
 * Locates the Yubico Webauthn RP used by
 * the registration and authentication operations
 *
 */
public interface RelyingPartyLocator {

    /**
     * May return null; the service then refuses the operation with an IllegalStateException.
     */
    RelyingParty getRelyingParty();
}
