/*
 * Builds the RelyingParty once, on the first call, from rp.id and rp.name in
 * webauthn-server.properties, with the registration storage as its credential repository, and
 * returns that same object on later calls.
 */
package com.elvevik.webauthn.server.service.rp;

import com.elvevik.webauthn.server.storage.RegistrationStorage;
import com.yubico.webauthn.RelyingParty;
import com.yubico.webauthn.data.RelyingPartyIdentity;
import com.yubico.webauthn.extension.appid.AppId;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
@PropertySource("classpath:webauthn-server.properties")
public class RelyingPartyLocatorImpl implements RelyingPartyLocator {

    @Autowired
    private RegistrationStorage registrationStorage;

    @Autowired
    private Environment env;

    RelyingParty relyingParty;

    @Override
    public RelyingParty getRelyingParty(){
        // If building throws, the field stays null, so the next call tries again.
        if (relyingParty == null) {
            try {
                final String id = env.getProperty("rp.id");
                final String name = env.getProperty("rp.name");
                RelyingPartyIdentity rpIdentity = RelyingPartyIdentity.builder()
                        .id(id)
                        .name(name)
                        .build();
                relyingParty = RelyingParty.builder()
                        .identity(rpIdentity)
                        .credentialRepository(registrationStorage)
                        .appId(new AppId(String.format("https://%s", id)))
                        .allowOriginPort(true)
                        .allowUnrequestedExtensions(false)
                        .allowUntrustedAttestation(true)
                        .validateSignatureCounter(true)
                        .build();
            } catch (Exception e){
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return relyingParty;
    }
}
