/*
 * Wraps AES in CBC mode with PKCS5 padding as two static one-shot calls that take IV, key and data
 * as raw bytes; every cipher error reaches the caller as a checked exception.
 */
package de.tellalin.TellaLin_android.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher
{
  public static byte[] decryptAes(byte[] aesIV,byte[] aesKey , byte[] encrypted) throws InvalidAlgorithmParameterException,InvalidKeyException,
          NoSuchAlgorithmException,BadPaddingException,IllegalBlockSizeException,NoSuchPaddingException
  {

        IvParameterSpec iv = new IvParameterSpec(aesIV);
        SecretKeySpec skeySpec = new SecretKeySpec(aesKey, "AES");

        // The key must be 16, 24 or 32 bytes and the IV 16 bytes, or init throws.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
  }
  
  public static byte[] encryptAes(byte[] aesIV,byte[] aesKey , byte[] encrypted) throws InvalidAlgorithmParameterException,InvalidKeyException,
  NoSuchAlgorithmException,BadPaddingException,IllegalBlockSizeException,NoSuchPaddingException
  {

	IvParameterSpec iv = new IvParameterSpec(aesIV);
	SecretKeySpec skeySpec = new SecretKeySpec(aesKey, "AES");
	
	Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
	cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
	
	// Padding adds 1 to 16 bytes: 5 input bytes give 16 and exactly 16 give 32, so decryptAes
	// rejects input whose length is not a multiple of 16.
	byte[] encryptedBytes = cipher.doFinal(encrypted);
	return encryptedBytes;
  }
}
