/*
 * Boots the Spring application; component scanning from this package picks up the controller,
 * cache stores, validators and relying-party locator.
 */
package com.elvevik.webauthn.server;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ElvevikWebauthnServerApplication {

	public static void main(String[] args) {
		SpringApplication.run(ElvevikWebauthnServerApplication.class, args);
	}
}
