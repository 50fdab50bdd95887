package com.elvevik.webauthn.server.request.simple.cache.store;

import com.elvevik.webauthn.server.model.RegistrationRequest;
import com.elvevik.webauthn.server.request.cache.store.RegistrationCacheStore;
import com.yubico.webauthn.data.ByteArray;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class SimpleRegistrationCacheStore implements RegistrationCacheStore {

    private static final Map<ByteArray, RegistrationRequest> cache;

    static {
        cache = new ConcurrentHashMap<ByteArray, RegistrationRequest>();
    }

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
        cache.put(requestId, registrationRequest);
    }

    @Override
    public boolean remove(ByteArray requestId) {
        if (requestId == null){
            throw new IllegalArgumentException("Id is null");
        }
        this.cache.remove(requestId);
        return true;
    }
}
