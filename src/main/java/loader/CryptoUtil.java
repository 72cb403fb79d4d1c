/*
 * Turns a password into Base64 cipher text and back. encrypt and decrypt both derive the AES key
 * through keyOf, so a key string always yields the same 128-bit key. decrypt reverses encrypt only
 * when given the same key string. encrypt rethrows security failures unchecked, while decrypt
 * passes them to its caller.
 */
package loader;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption of passwords: AES/ECB/PKCS5Padding with the first 16 bytes of the
 * SHA-256 of the key string (UTF-8) as the AES key; the cipher text is Base64 (no line breaks).
 */
public class CryptoUtil {

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	public static String encrypt(String plain, String key) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, keyOf(key));
			byte[] data = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(data, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String decrypt(String cipherText, String key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, keyOf(key));
		// A wrong key or altered cipher text normally fails here with a padding error, which is a
		// GeneralSecurityException. Malformed Base64 instead ends in IllegalArgumentException from
		// the decoder.
		byte[] data = cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP));
		return new String(data, StandardCharsets.UTF_8);
	}

	private static SecretKeySpec keyOf(String key) throws GeneralSecurityException {
		// SHA-256 yields 32 bytes; only the first 16 are kept, which makes an AES-128 key.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}
}
