package renbedor.ZenlaNo;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import renbedor.ZenlaNo.LiErrorHandler.RenbedorResponse;

/**
 * Hashes for passwords, request signing and the local tamper checks, as lower-case hex.
 */
public final class LiCryptography {

	private static final String HMAC_SHA1 = "HmacSHA1";

	/**
	 * MD5 of the UTF-8 bytes of text, 32 hex digits.
	 */
	public static String MD5(String text) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		return toHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * HMAC-SHA1 of the UTF-8 bytes of text keyed with the application key given to init, 40 hex digits.
	 */
	public static String HashSHA1(String text) throws InvalidKeyException, UnsupportedEncodingException, LiErrorHandler {
		String key = ZenlaNoManager.RENBEDOR_APPLICATION_KEY;
		// Checked on every call, so hashing before the key is set fails with
		// APPLICATION_KEY_ERROR.
		if (key == null || key.length() == 0) {
			throw new LiErrorHandler(RenbedorResponse.APPLICATION_KEY_ERROR);
		}
		Mac mac;
		try {
			mac = Mac.getInstance(HMAC_SHA1);
		} catch (NoSuchAlgorithmException e) {
			throw new LiErrorHandler(RenbedorResponse.NO_HASH_MAC_ALGOTITHAM, null, e);
		}
		// The key is re-read and a new Mac is built on each call. A changed key takes effect at
		// once, and no Mac is shared between threads.
		mac.init(new SecretKeySpec(key.getBytes("UTF-8"), HMAC_SHA1));
		return toHex(mac.doFinal(text.getBytes("UTF-8")));
	}

	private static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Each byte gives two digits, high nibble first. Masking with 0xF drops the sign, so
			// byte -1 gives "ff" and byte 10 gives "0a".
			hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return hex.toString();
	}
}
