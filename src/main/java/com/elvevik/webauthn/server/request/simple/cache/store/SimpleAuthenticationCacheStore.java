/*
 * Keeps pending authentication requests in memory, keyed by request id, between the start and
 * complete steps. The map lives in a static field, so every instance of this component shares the
 * same entries.
 */
package com.elvevik.webauthn.server.request.simple.cache.store;

import com.elvevik.webauthn.server.model.AuthenticationRequest.AuthenticationRequestWithSerializable;
import com.elvevik.webauthn.server.request.cache.store.AuthenticationCacheStore;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.yubico.webauthn.data.ByteArray;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class SimpleAuthenticationCacheStore implements AuthenticationCacheStore {

    /**
     * Caffeine's asMap gives a concurrent map view, so parallel requests can read and write it
     * without extra locking.
     */
    private static final Map<ByteArray, AuthenticationRequestWithSerializable> cache;

    static {
        // A request that is not completed within ten minutes expires
        cache = Caffeine.newBuilder().expireAfterWrite(Duration.ofMinutes(10)).<ByteArray, AuthenticationRequestWithSerializable>build().asMap();
    }

    @Override
    public Optional<AuthenticationRequestWithSerializable> get(ByteArray id) {
        // Null ids are refused with IllegalArgumentException before they reach the map.
        if (id == null){
            throw new IllegalArgumentException("Id is null");
        }
        // Empty both for an id that was never stored and for one whose entry has expired.
        return Optional.ofNullable(cache.get(id));
    }

    @Override
    public void put(ByteArray id, AuthenticationRequestWithSerializable authenticationRequest) {
        if (id == null){
            throw new IllegalArgumentException("Id is null");
        }
        if (authenticationRequest == null){
            throw new IllegalArgumentException("AuthenticationRequest is null");
        }
        // Storing the same id again replaces the earlier request and restarts its ten-minute
        // expiry.
        cache.put(id, authenticationRequest);
    }

    @Override
    public boolean remove(ByteArray id) {
        if (id == null){
            throw new IllegalArgumentException("Id is null");
        }
        cache.remove(id);
        // True is reported whether or not an entry existed for the id.
        return true;
    }

}
