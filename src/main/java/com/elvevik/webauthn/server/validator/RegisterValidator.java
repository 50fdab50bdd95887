/*
 * Lets registration proceed only for a username with no stored credential registrations, so a
 * second registration under the same username fails.
 */
package com.elvevik.webauthn.server.validator;

import com.elvevik.webauthn.server.model.CredentialRegistration;
import com.elvevik.webauthn.server.storage.RegistrationStorage;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("REGISTER_VALIDATOR")
public class RegisterValidator implements Validator{

    @Autowired
    private RegistrationStorage registrationStorage;

    @Override
    public void validate(String username){
        Collection<CredentialRegistration> registrationsForUser = registrationStorage.getRegistrationsByUsername(username);
        // A single existing registration is enough: one stored key for alice makes this throw.
        if (!registrationsForUser.isEmpty()){
            throw new IllegalStateException(String.format("User by username '%s' is already registered.", username));
        }
    }
}
