/*
 * Each test posts to the start and complete endpoints through MockMvc and checks the status and
 * reason. The register and authenticate helpers build the authenticator's byte structures by hand
 * and sign with the key of the test instance. They echo back the challenge and request id from the
 * start answer, so every complete call depends on the start call made just before it for the same
 * user.
 */
package com.elvevik.webauthn.server;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.springframework.http.MediaType.APPLICATION_JSON;
import static org.springframework.http.MediaType.TEXT_PLAIN;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultMatcher;

/**
 * Drives the four endpoints with a software authenticator: an EC P-256 key
 * and the authenticator data, attestation object and client data that a browser
 * hands on. The caches and the storage are static, so each test has its own user.
 */
@SpringBootTest
@AutoConfigureMockMvc
class ElvevikWebauthnServerApplicationTests {

    private static final ObjectMapper json = new ObjectMapper();

    @Autowired
    private MockMvc mvc;

    /**
     * JUnit creates a new instance for each test method, so each test gets its own key pair and
     * credential id. Register sends this public key, and later signatures are checked against it.
     */
    private final KeyPair keyPair = newKeyPair();

    /**
     * The SHA-256 of a random UUID, 32 bytes long, so its length fits the single low length byte
     * written in register.
     */
    private final byte[] credentialId = sha256(UUID.randomUUID().toString().getBytes(UTF_8));

    @Test
    void registerStartAnswersCreationOptionsForTheUser() throws Exception {
        JsonNode request = registerStart("anna");
        assertFalse(request.get("requestId").asText().isEmpty());
        assertFalse(request.at("/publicKeyCredentialCreationOptions/challenge").asText().isEmpty());
        // This is the same relying party id whose SHA-256 opens the authenticator data that
        // register and authenticate build.
        assertEquals("localhost", request.at("/publicKeyCredentialCreationOptions/rp/id").asText());
        assertEquals("anna", request.at("/publicKeyCredentialCreationOptions/user/name").asText());
    }

    @Test
    void registerCompleteStoresTheCredentialThatAuthenticationStartRequests() throws Exception {
        // The start of authentication lists only credentials stored by a completed registration.
        // The first allowed id must therefore equal the one register sent, both in unpadded
        // URL-safe Base64.
        register("bert");
        JsonNode request = authenticationStart("bert");
        assertFalse(request.get("requestId").asText().isEmpty());
        assertEquals("localhost", request.at("/publicKeyCredentialRequestOptions/rpId").asText());
        assertEquals(base64(credentialId), request.at("/publicKeyCredentialRequestOptions/allowCredentials/0/id").asText());
    }

    @Test
    void authenticationCompleteAcceptsACorrectSignature() throws Exception {
        register("cleo");
        authenticate(authenticationStart("cleo"), 1, keyPair.getPrivate(),
                ResultMatcher.matchAll(status().isOk(), status().reason("Authentication Successful!")));
    }

    @Test
    void startIsRefusedForAnEmptyRegisteredOrUnknownUsername() throws Exception {
        // The order matters: dora must finish registering before her second start, which is then
        // refused. emil never registers.
        call("register/start", "{\"username\":\"\",\"displayName\":\"\"}", APPLICATION_JSON, refused("Username is empty."));
        register("dora");
        call("register/start", "{\"username\":\"dora\",\"displayName\":\"Dora\"}", APPLICATION_JSON,
                refused("User by username 'dora' is already registered."));
        call("authentication/start", "emil", TEXT_PLAIN, refused("User by username 'emil' is not registered."));
    }

    @Test
    void completeIsRefusedForAnUnknownRequestId() throws Exception {
        // The id AAAA was never issued by any start call in this run.
        call("register/complete", "{\"requestId\":\"AAAA\"}", APPLICATION_JSON, refused("No request found for id AAAA"));
        call("authentication/complete", "{\"requestId\":\"AAAA\"}", APPLICATION_JSON, refused("No request found for id AAAA"));
    }

    @Test
    void authenticationCompleteIsRefusedForAWrongSignatureOrAReplayedCounter() throws Exception {
        register("fred");
        // The first attempt signs with a fresh key that does not match the stored public key.
        authenticate(authenticationStart("fred"), 1, newKeyPair().getPrivate(), refused("Invalid assertion signature."));
        authenticate(authenticationStart("fred"), 1, keyPair.getPrivate(), status().isOk());
        // Counter 1 repeats the value accepted by the call before, so the count did not grow and
        // the assertion is refused.
        authenticate(authenticationStart("fred"), 1, keyPair.getPrivate(), refused("InvalidSignatureCountException"));
    }

    private JsonNode call(String path, String body, MediaType type, ResultMatcher expected) throws Exception {
        String answer = mvc.perform(post("/api/webauthn/" + path).contentType(type).content(body))
                .andExpect(expected).andReturn().getResponse().getContentAsString();
        // Refusals come back with an empty body, so this returns null and callers only check the
        // status.
        return answer.isEmpty() ? null : json.readTree(answer);
    }

    private static ResultMatcher refused(String reason) {
        // Matches status 400 and a status reason that contains the given text.
        return ResultMatcher.matchAll(status().isBadRequest(), status().reason(containsString(reason)));
    }

    private JsonNode registerStart(String username) throws Exception {
        return call("register/start", String.format("{\"username\":\"%s\",\"displayName\":\"%s\"}", username, username),
                APPLICATION_JSON, status().isOk());
    }

    private JsonNode authenticationStart(String username) throws Exception {
        return call("authentication/start", username, TEXT_PLAIN, status().isOk());
    }

    private void register(String username) throws Exception {
        JsonNode request = registerStart(username);
        // 64 bytes cut from the encoded public key, split below into two 32-byte halves, each
        // after its own fixed header bytes of the COSE key.
        byte[] point = Arrays.copyOfRange(keyPair.getPublic().getEncoded(), 27, 91);
        byte[] coseKey = concat(new byte[] {(byte) 0xa5, 1, 2, 3, 0x26, 0x20, 1, 0x21, 0x58, 0x20}, Arrays.copyOf(point, 32),
                new byte[] {0x22, 0x58, 0x20}, Arrays.copyOfRange(point, 32, 64));
        // Layout: SHA-256 of localhost, five fixed flag and counter bytes, sixteen zero bytes, a
        // two-byte big-endian id length (0 then 32), the credential id and the COSE key.
        byte[] authenticatorData = concat(sha256("localhost".getBytes(UTF_8)), new byte[] {0x45, 0, 0, 0, 0}, new byte[16],
                new byte[] {0, (byte) credentialId.length}, credentialId, coseKey);
        // The "none" format with an empty statement needs no attestation signature. Only the key,
        // the credential id and the challenge tie this object to the start call.
        byte[] attestationObject = new CBORMapper().writeValueAsBytes(
                Map.of("fmt", "none", "attStmt", Map.of(), "authData", authenticatorData));
        String response = String.format("{\"attestationObject\":\"%s\",\"clientDataJSON\":\"%s\"}", base64(attestationObject),
                base64(clientData("webauthn.create", request.at("/publicKeyCredentialCreationOptions/challenge").asText())));
        call("register/complete", completeBody(request, response), APPLICATION_JSON, status().isOk());
    }

    private void authenticate(JsonNode request, int counter, PrivateKey key, ResultMatcher expected) throws Exception {
        // The counter fills only the last byte and the cast keeps its low eight bits, so 256 would
        // be sent as 0.
        byte[] authenticatorData = concat(sha256("localhost".getBytes(UTF_8)), new byte[] {5, 0, 0, 0, (byte) counter});
        byte[] clientData = clientData("webauthn.get", request.at("/publicKeyCredentialRequestOptions/challenge").asText());
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key);
        // Signs the authenticator data followed by the SHA-256 of the exact client data bytes that
        // are also sent. Changing either, or using another key, breaks verification.
        signature.update(concat(authenticatorData, sha256(clientData)));
        String response = String.format("{\"authenticatorData\":\"%s\",\"clientDataJSON\":\"%s\",\"signature\":\"%s\"}",
                base64(authenticatorData), base64(clientData), base64(signature.sign()));
        call("authentication/complete", completeBody(request, response), APPLICATION_JSON, expected);
    }

    private String completeBody(JsonNode request, String response) {
        // Argument 2 fills both id and rawId. The response is inserted as a raw JSON object, not
        // as a string.
        return String.format("{\"requestId\":\"%s\",\"credential\":{\"id\":\"%2$s\",\"rawId\":\"%2$s\",\"type\":\"public-key\","
                + "\"response\":%3$s,\"clientExtensionResults\":{}}}", request.get("requestId").asText(), base64(credentialId), response);
    }

    private static byte[] clientData(String type, String challenge) {
        return String.format("{\"type\":\"%s\",\"challenge\":\"%s\",\"origin\":\"https://localhost\"}", type, challenge).getBytes(UTF_8);
    }

    /**
     * Wraps the checked exceptions so the method can initialize a field.
     */
    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Wraps the checked exception so the helper can be used inside expressions.
     */
    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    private static String base64(byte[] data) {
        // Unpadded URL-safe Base64, the form the server's challenges and ids come in, so string
        // comparisons with the server's values hold.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }
}
