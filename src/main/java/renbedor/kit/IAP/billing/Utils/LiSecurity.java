package renbedor.kit.IAP.billing.Utils;

import android.util.Base64;

import renbedor.ZenlaNo.LiCryptography;
import renbedor.ZenlaNo.LiLogger;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * The purchase checks: the developer-payload hash, and the Google Play signature of a purchase.
 */
public class LiSecurity {
	/**
	 * Keys are X.509-encoded RSA public keys, and purchases are checked against SHA1withRSA
	 * signatures.
	 */
	private static final String TAG = LiSecurity.class.getSimpleName();
	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	/**
	 * The hash kept with a developer payload (LiCryptography.MD5). The same input always gives the
	 * same hash.
	 */
	public static String generateHash(String input) {
		// MD5 missing is turned into an unchecked error, so callers never handle the checked
		// exception.
		try {
			return LiCryptography.MD5(input);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("MD5 is not available", e);
		}
	}

	/**
	 * True only when signature is a valid SHA1withRSA signature of signedData under the base64
	 * X.509 public key of the application in Google Play.
	 */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		// Null and "" are both rejected before any crypto work and logged as missing data.
		if (isEmpty(base64PublicKey) || isEmpty(signedData) || isEmpty(signature)) {
			LiLogger.logError(TAG, "Purchase verification failed: missing data.");
			return false;
		}
		try {
			PublicKey key = generatePublicKey(base64PublicKey);
			Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
			sig.initVerify(key);
			// The signed data is hashed as its UTF-8 bytes, which must match the bytes Google Play
			// signed.
			sig.update(signedData.getBytes(StandardCharsets.UTF_8));
			// Base64.decode throws IllegalArgumentException on bad input; the catch below turns
			// that into false.
			if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
				LiLogger.logError(TAG, "Signature verification failed.");
				return false;
			}
			return true;
		} catch (GeneralSecurityException e) {
			LiLogger.logError(TAG, "Signature verification failed: " + e.getMessage());
		} catch (IllegalArgumentException e) {
			LiLogger.logError(TAG, "Signature verification failed, bad base64: " + e.getMessage());
		}
		// Every failure ends here, so the method never throws to its caller and only a verified
		// signature returns true.
		return false;
	}

	private static PublicKey generatePublicKey(String encodedPublicKey) throws GeneralSecurityException {
		// A bad key string fails here (IllegalArgumentException) or in generatePublic
		// (InvalidKeySpecException, a GeneralSecurityException).
		byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
		return KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(decodedKey));
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
