package de.tellalin.TellaLin_android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import de.tellalin.TellaLin_android.crypto.AesCipher;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * A string store in its own preferences file. With encrypt set, each value is kept AES-encrypted
 * under a key derived from the given secret (a random IV in front of it, Base64), so it reads
 * back only with the same secret. An absent or unreadable value reads as "".
 */
public class KeyValueStore {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private SharedPreferences prefs;
	private byte[] key;
	private boolean encrypt;

	public KeyValueStore(Context context, String fileName, String secret, boolean encrypt) {
		this.prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		this.encrypt = encrypt;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			this.key = Arrays.copyOf(digest.digest(String.valueOf(secret).getBytes(UTF8)), 16);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public String getValue(String name) {
		String stored = prefs.getString(name, "");
		if (!encrypt || stored.length() == 0)
			return stored;
		try {
			byte[] data = Base64.decode(stored, Base64.NO_WRAP);
			byte[] plain = AesCipher.decryptAes(Arrays.copyOf(data, 16), key, Arrays.copyOfRange(data, 16, data.length));
			return new String(plain, UTF8);
		} catch (Exception e) {
			return "";
		}
	}

	/** A null value removes the entry. */
	public void putValue(String name, String value) {
		if (value == null) {
			prefs.edit().remove(name).commit();
			return;
		}
		String stored = value;
		if (encrypt) {
			try {
				byte[] iv = new byte[16];
				new SecureRandom().nextBytes(iv);
				byte[] cipher = AesCipher.encryptAes(iv, key, value.getBytes(UTF8));
				byte[] data = Arrays.copyOf(iv, 16 + cipher.length);
				System.arraycopy(cipher, 0, data, 16, cipher.length);
				stored = Base64.encodeToString(data, Base64.NO_WRAP);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		prefs.edit().putString(name, stored).commit();
	}
}
