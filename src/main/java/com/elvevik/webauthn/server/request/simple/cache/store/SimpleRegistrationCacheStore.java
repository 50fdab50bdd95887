/*
 * Keeps pending registration requests in memory, keyed by request id, from the start step until
 * the complete step. The static map is shared by every instance of this component.
 */
package com.elvevik.webauthn.server.request.simple.cache.store;

import com.elvevik.webauthn.server.model.RegistrationRequest;
import com.elvevik.webauthn.server.request.cache.store.RegistrationCacheStore;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.yubico.webauthn.data.ByteArray;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class SimpleRegistrationCacheStore implements RegistrationCacheStore {

    /**
     * A concurrent map view over a Caffeine cache; entries expire on their own, so nothing has to
     * remove abandoned requests.
     */
    private static final Map<ByteArray, RegistrationRequest> cache;

    static {
        // A request that is not completed within ten minutes expires
        cache = Caffeine.newBuilder().expireAfterWrite(Duration.ofMinutes(10)).<ByteArray, RegistrationRequest>build().asMap();
    }

    /**
     * Returns empty for an unknown id as well as for one older than ten minutes; a null id throws
     * instead.
     */
    public Optional<RegistrationRequest> get(ByteArray requestId) {
        if (requestId == null){
            throw new IllegalArgumentException("Id is null");
        }
        return Optional.ofNullable(cache.get(requestId));
    }

    @Override
    public void put(ByteArray requestId, RegistrationRequest registrationRequest) {
        if (requestId == null){
            throw new IllegalArgumentException("Id is null");
        }
        if (registrationRequest == null){
            throw new IllegalArgumentException("RegistrationRequest is null");
        }
        // A repeated id overwrites the earlier request and resets its expiry clock.
        cache.put(requestId, registrationRequest);
    }

    @Override
    public boolean remove(ByteArray requestId) {
        if (requestId == null){
            throw new IllegalArgumentException("Id is null");
        }
        cache.remove(requestId);
        // Returns true even when the id had no entry.
        return true;
    }
}
