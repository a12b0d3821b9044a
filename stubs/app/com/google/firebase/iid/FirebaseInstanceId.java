package com.google.firebase.iid;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * Stand-in for Firebase's FirebaseInstanceId (the Firebase SDK is not served by the registries
 * used here): the app's push token, made on first request and kept until deleteInstanceId.
 */
public class FirebaseInstanceId {
	private static final FirebaseInstanceId instance = new FirebaseInstanceId();
	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
	private final SecureRandom random = new SecureRandom();
	private String token;

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	public synchronized String getToken() {
		if (token == null) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 11; i++) {
				sb.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
			}
			sb.append(':');
			for (int i = 0; i < 140; i++) {
				sb.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
			}
			token = sb.toString();
		}
		return token;
	}

	/** Drops the token; the next getToken makes a new one. */
	public synchronized void deleteInstanceId() throws IOException {
		token = null;
	}
}
