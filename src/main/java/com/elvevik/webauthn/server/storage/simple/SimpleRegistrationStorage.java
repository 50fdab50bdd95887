/*
 * In-memory store that keeps registrations per username and answers the credential lookups of the
 * Yubico relying party. All instances share one static map from username to a concurrent set of
 * registrations. Lookups by credential id or user handle scan every user's set, and
 * updateSignatureCount changes the stored registration in place. Because lookup and lookupAll copy
 * that count into the credential they return, the library always checks an assertion against the
 * latest stored count.
 */
package com.elvevik.webauthn.server.storage.simple;

import com.elvevik.webauthn.server.model.CredentialRegistration;
import com.elvevik.webauthn.server.storage.RegistrationStorage;
import com.yubico.webauthn.AssertionResult;
import com.yubico.webauthn.RegisteredCredential;
import com.yubico.webauthn.data.ByteArray;
import com.yubico.webauthn.data.PublicKeyCredentialDescriptor;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;

@Component
public class SimpleRegistrationStorage implements RegistrationStorage {

    /**
     * Static, so the contents are shared by every instance and survive for the life of the JVM.
     */
    private static final Map<String, Collection<CredentialRegistration>> storage;

    static {
        storage = new ConcurrentHashMap<>();
    }

    @Override
    public Collection<CredentialRegistration> getRegistrationsByUsername(String username) {
        // Returns the stored set itself, so later adds show through it. An unknown user gets an
        // immutable empty set, which rejects additions.
        return storage.getOrDefault(username, Collections.emptySet());
    }

    @Override
    public boolean addRegistrationByUsername(String username, CredentialRegistration credentialRegistration) {
        // computeIfAbsent creates a user's set atomically, so concurrent first registrations share
        // one set. Returns false when the set already holds an equal registration.
        return storage.computeIfAbsent(username, k -> ConcurrentHashMap.newKeySet()).add(credentialRegistration);
    }

    @Override
    public void updateSignatureCount(AssertionResult assertionResult) {
        // Searches only the asserted user's registrations. It throws if that user has no
        // registration with the asserted credential id.
        CredentialRegistration credentialRegistration = byCredentialId(
                getRegistrationsByUsername(assertionResult.getUsername()).stream(), assertionResult.getCredentialId())
                .findAny()
                .orElseThrow(() -> new IllegalStateException(String.format("No credential found for username '%s'.",
                        assertionResult.getUsername())));
        // Changes the object held in the set, so the next lookup sees the new count without a put.
        credentialRegistration.setSignatureCount(assertionResult.getSignatureCount());
    }

    @Override
    public Set<PublicKeyCredentialDescriptor> getCredentialIdsForUsername(String username) {
        return getRegistrationsByUsername(username).stream()
                .map(r -> PublicKeyCredentialDescriptor.builder().id(r.getCredential().getCredentialId()).build())
                .collect(Collectors.toSet());
    }

    @Override
    public Optional<ByteArray> getUserHandleForUsername(String username) {
        // Any one registration supplies the handle, which assumes all of a user's registrations
        // share one id. An unknown user gets an empty Optional.
        return getRegistrationsByUsername(username).stream()
                .map(r -> r.getUserIdentity().getId())
                .findAny();
    }

    @Override
    public Optional<String> getUsernameForUserHandle(ByteArray userHandle) {
        return allRegistrations()
                .filter(r -> r.getUserIdentity().getId().equals(userHandle))
                .map(r -> r.getUserIdentity().getName())
                .findAny();
    }

    @Override
    public Optional<RegisteredCredential> lookup(ByteArray credentialId, ByteArray userHandle) {
        // Both the credential id and the user handle must match. A credential id held by another
        // user gives an empty result.
        return byCredentialId(allRegistrations(), credentialId)
                .filter(r -> r.getUserIdentity().getId().equals(userHandle))
                .map(SimpleRegistrationStorage::withSignatureCount)
                .findAny();
    }

    @Override
    public Set<RegisteredCredential> lookupAll(ByteArray credentialId) {
        return byCredentialId(allRegistrations(), credentialId)
                .map(SimpleRegistrationStorage::withSignatureCount)
                .collect(Collectors.toSet());
    }

    private static Stream<CredentialRegistration> allRegistrations() {
        return storage.values().stream().flatMap(Collection::stream);
    }

    private static Stream<CredentialRegistration> byCredentialId(Stream<CredentialRegistration> registrations, ByteArray credentialId) {
        return registrations.filter(r -> r.getCredential().getCredentialId().equals(credentialId));
    }

    /**
     * The stored credential with the signature count of the last assertion
     */
    private static RegisteredCredential withSignatureCount(CredentialRegistration credentialRegistration) {
        // The library's builder makes a new credential. The stored one keeps its original count.
        return credentialRegistration.getCredential().toBuilder()
                .signatureCount(credentialRegistration.getSignatureCount())
                .build();
    }
}
