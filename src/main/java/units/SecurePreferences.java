/*
 * Stores each value as Base64 of a random 16-byte IV followed by the AES-CBC ciphertext of the key
 * name, a newline and the value. The AES key is the first 16 bytes of the SHA-256 hash of the
 * secret. The typed put and get methods convert to and from strings. get returns null on any
 * decoding or decryption failure, so the typed getters fall back to their defaults instead of
 * throwing.
 */
package units;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A SharedPreferences file whose values can't be read or changed in the file: each value is
 * AES-encrypted with a key derived from the secret, and each key is hashed when encryptKeys is
 * set. A value that is missing, or can't be read back with this secret, gives the default.
 */
public class SecurePreferences {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private final Context context;
	private final SharedPreferences preferences;
	private final SecretKeySpec secretKey;
	private final boolean encryptKeys;

	public SecurePreferences(Context context, String preferencesName, String secret, boolean encryptKeys) {
		this.context = context;
		this.preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		// The 32-byte hash is cut to 16 bytes, which gives an AES-128 key.
		this.secretKey = new SecretKeySpec(Arrays.copyOf(sha256(secret), 16), "AES");
		this.encryptKeys = encryptKeys;
	}

	public void put(int keyRes, boolean value) {
		put(context.getString(keyRes), String.valueOf(value));
	}

	public void put(String key, long value) {
		put(key, String.valueOf(value));
	}

	public boolean getBoolean(int keyRes, boolean defaultValue) {
		String value = get(context.getString(keyRes));
		// Boolean.parseBoolean gives true only for the text true, ignoring case; anything else
		// reads as false.
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	public long getLong(String key, long defaultValue) {
		String value = get(key);
		try {
			return value == null ? defaultValue : Long.parseLong(value);
		} catch (NumberFormatException e) {
			// A stored value that is not a number gives the default.
			return defaultValue;
		}
	}

	// The key name is encrypted in front of the value, so a value decrypted with another secret,
	// or moved to another key, is not taken.
	private void put(String key, String value) {
		try {
			byte[] iv = new byte[16];
			// A fresh IV on every write, so the same value encrypts differently each time.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal((key + "\n" + value).getBytes("UTF-8"));
			// The IV comes first and the ciphertext follows; get splits them at byte 16.
			byte[] stored = Arrays.copyOf(iv, iv.length + encrypted.length);
			System.arraycopy(encrypted, 0, stored, iv.length, encrypted.length);
			// commit writes at once, so a value is on disk when put returns.
			preferences.edit().putString(storedKey(key), Base64.encodeToString(stored, Base64.NO_WRAP)).commit();
		} catch (GeneralSecurityException | java.io.UnsupportedEncodingException e) {
			// Encryption failures surface as an unchecked exception, unlike get, which swallows
			// them.
			throw new IllegalStateException(e);
		}
	}

	private String get(String key) {
		String stored = preferences.getString(storedKey(key), null);
		if (stored == null)
			return null;
		try {
			byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			// Stored text that is not valid Base64, or is too short for an IV, throws here and
			// ends in null.
			cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(bytes, 0, 16));
			String plain = new String(cipher.doFinal(bytes, 16, bytes.length - 16), "UTF-8");
			// For example, put("count", 3) encrypts the text count, a newline and 3; get("count")
			// checks that prefix and returns 3.
			return plain.startsWith(key + "\n") ? plain.substring(key.length() + 1) : null;
		} catch (GeneralSecurityException | IllegalArgumentException | java.io.IOException e) {
			return null;
		}
	}

	private String storedKey(String key) {
		// The same key always hashes to the same name, so lookups still work while the file shows
		// no key names.
		return encryptKeys ? Base64.encodeToString(sha256(key), Base64.NO_WRAP) : key;
	}

	private static byte[] sha256(String text) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
		} catch (GeneralSecurityException | java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
