// Stand-in for the engine's com.quatafen.common.PwdUtils: only the members this project calls.
package com.quatafen.common;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Reversible obfuscation of saved passwords: UTF-8 bytes XOR a fixed key, then Base64. */
public class PwdUtils {
	private static final byte[] KEY = "qtf-dm-config".getBytes(StandardCharsets.US_ASCII);

	public static String encrypt(String pwd) {
		if (pwd == null) return null;
		return Base64.getEncoder().encodeToString(xor(pwd.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decrypt(String text) {
		if (text == null) return null;
		try {
			return new String(xor(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new RQException("Invalid encrypted password.", e);
		}
	}

	private static byte[] xor(byte[] bytes) {
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] ^= KEY[i % KEY.length];
		}
		return bytes;
	}
}
