/*
 * Exposes the WebAuthn flow over HTTP in four steps: start and complete registration, then start
 * and complete authentication, each delegating to the service. Registration calls pass the
 * validator that rejects usernames that are already registered, and authentication calls pass the
 * one that rejects unknown usernames. Every handler catches any exception, logs it and answers 400
 * with the exception message, so clients see failures as status codes instead of server errors.
 */
package com.elvevik.webauthn.server.controller;

import com.elvevik.webauthn.server.model.AuthenticationRequest;
import com.elvevik.webauthn.server.model.AuthenticationResponse;
import com.elvevik.webauthn.server.model.RegistrationRequest;
import com.elvevik.webauthn.server.model.RegistrationResponse;
import com.elvevik.webauthn.server.service.WebauthnServerService;
import com.elvevik.webauthn.server.user.User;
import com.elvevik.webauthn.server.validator.Validator;
import com.yubico.webauthn.AssertionResult;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/webauthn")
public class WebauthnServerController {
    private Logger log = LoggerFactory.getLogger(WebauthnServerController.class);

    @Autowired
    private WebauthnServerService webauthnServerService;

    /**
     * The qualifier strings match the ones declared on the validator components, which is how each
     * field receives its own implementation.
     */
    @Autowired
    @Qualifier("REGISTER_VALIDATOR")
    private Validator registerValidator;

    @Autowired
    @Qualifier("AUTHENTICATION_VALIDATOR")
    private Validator authenticationValidator;

    /**
     * The User body is bean-validated before this runs; an empty username is also rejected here
     * through the same catch path, giving a 400 with the message "Username is empty.".
     */
    @PostMapping("/register/start")
    public RegistrationRequest registerStart(@RequestBody @Valid User user, HttpServletResponse response) throws IOException {
        try {
            log.info("Starting registration for user {}", user);
            if (StringUtils.isEmpty(user.getUsername())) {
                throw new IllegalArgumentException("Username is empty.");
            }
            // The register validator is handed to the service together with the user, wrapped in
            // Optional.
            return webauthnServerService.startRegistration(user, Optional.of(registerValidator));
        } catch (Exception e) {
            log.error("Problem in starting registration.", e);
            response.sendError(HttpStatus.BAD_REQUEST.value(), e.getMessage());
        }
        // Reached only after an error was sent, so the client gets the error status, not a
        // serialized null.
        return null;
    }

    /**
     * Nothing is returned on success, so a completed registration answers with status 200 and an
     * empty body.
     */
    @PostMapping("/register/complete")
    public void registerComplete(@RequestBody RegistrationResponse registrationResponse, HttpServletResponse response) throws IOException {
        try {
            log.info("Completing registration for response {}", registrationResponse);
            webauthnServerService.completeRegistration(registrationResponse, Optional.of(registerValidator));
        } catch (Exception e) {
            log.error("Problem in completing registration.", e);
            response.sendError(HttpStatus.BAD_REQUEST.value(), e.getMessage());
        }
    }

    /**
     * The body is read as raw text, so a body of alice yields the username alice, while a JSON
     * string "alice" keeps its quotes.
     */
    @PostMapping("/authentication/start")
    public AuthenticationRequest authenticationStart(@RequestBody String username, HttpServletResponse response) throws IOException {
        try {
            log.info("Starting authentication for user {}", username);
            if (StringUtils.isEmpty(username)){
                throw new IllegalArgumentException("Username is empty.");
            }
            return webauthnServerService.startAuthentication(username, Optional.of(authenticationValidator));
        } catch (Exception e) {
            log.error("Problem in starting authentication.", e);
            response.sendError(HttpStatus.BAD_REQUEST.value(), e.getMessage());
        }
        // As in registerStart, this runs only after the 400 has been sent.
        return null;
    }

    @PostMapping("/authentication/complete")
    public void authenticationComplete(@RequestBody AuthenticationResponse assertionResponse, HttpServletResponse response) throws IOException {
        try {
            log.info("Completing authentication for response {}", assertionResponse);
            // The authentication validator is passed to the service in the same way as the
            // register validator in the registration calls.
            AssertionResult result = webauthnServerService.completeAuthentication(assertionResponse, Optional.of(authenticationValidator));
            // A null result is handled like a failed assertion, so both answer 403; only a
            // successful result gets status 200 with the success message.
            if(result != null && result.isSuccess()) {
                response.sendError(HttpStatus.OK.value(), "Authentication Successful!");
            } else {
                response.sendError(HttpStatus.FORBIDDEN.value(), "Authentication Failed!");
            }

        } catch (Exception e) {
            // Exceptions, unlike an assertion that merely fails, answer 400 with the exception
            // message.
            log.error("Problem in completing authentication.", e);
            response.sendError(HttpStatus.BAD_REQUEST.value(), e.getMessage());
        }
    }
}
