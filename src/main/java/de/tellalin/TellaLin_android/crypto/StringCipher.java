/*
 * Turns strings into Base64 AES ciphertext and back using two values read from AppPrefs at
 * construction. It also offers static helpers that derive a hex key prefix from two other stored
 * values and decode a binary-coded activation code. Instances fail in the constructor when either
 * stored value is empty. After that, encrypt and decrypt log any failure and return an empty
 * string.
 */
package de.tellalin.TellaLin_android.crypto;

import android.content.Context;
import android.util.Base64;

import de.tellalin.TellaLin_android.exception.NetworkException;
import de.tellalin.TellaLin_android.log.AppLogger;
import de.tellalin.TellaLin_android.util.AppPrefs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;

public class StringCipher
{
	private String logTag = "MS6Cipher";
	private String ivSource = "";
	private String secretKey = "";

	public StringCipher(Context context)
	{
		try
		{
			this.ivSource = AppPrefs.getInstance(context).getSecondKey();
			this.secretKey = AppPrefs.getInstance(context).getInitVector();

			// A missing value throws NetworkException, which the catch passes on unchanged through
			// rethrow.
			if(ivSource == null || ivSource.length() == 0) throw new NetworkException();
			if(secretKey == null || secretKey.length() == 0) throw new NetworkException();
		}
		catch (Throwable th)
		{
			throw rethrow(th);
		}
	}

	public static String makeHashKey(Context context, String appUuid)
	{
		String install_key = AppPrefs.getInstance(context).getInstallKey();

		try
		{
			String hex = toHex(appUuid.getBytes());
			// The cut keeps exactly install_key's length, so the result is the install key itself:
			// key "abcd" and hex "6162" give "abcd". A null install key makes length() throw, and
			// the catch logs it and returns null.
			return (install_key + hex).substring(0, install_key.length());
		}
		catch (Exception e)
		{
			AppLogger.logErrorWithTag("MS6C", "", e);
		}

		return install_key;
	}

	private static String toHex(byte[] bytes)
	{
			StringBuilder sb = new StringBuilder(bytes.length * 2);
			for (byte b : bytes)
			{
					// 2 positions, 0-pad, lowercase a - f
					sb.append(String.format("%02x",b));
			}

			return sb.toString();
	}

	private static byte[] deriveKey(Context context)
	{
		String value1 = AppPrefs.getInstance(context).getRegId();
		if(value1 == null || value1.length() == 0) return null;
		String value2 = AppPrefs.getInstance(context).getRetryLink();
		if(value2 == null || value2.length() == 0) return null;

		return deriveHash(value1, value2);
	}

	public static String getKeyPrefix(Context context)
	{
		byte[] key = deriveKey(context);
		// SHA-1 gives 20 bytes, which deriveHash turns into 40 hex characters, so any other
		// length, null from deriveKey included, yields an empty prefix; otherwise the first 16 hex
		// characters are returned.
		if(key == null || key.length != 40) return "";

		String hash = new String(key, Charset.forName("UTF-8"));
		return hash.substring(0,16);
	}

	private static byte[] deriveHash(String value1, String value2)
	{
		try
		{
			byte[] hash;

			if(value1.length() > 0 && value2.length() > 0)
			{
				ByteArrayOutputStream bs = new ByteArrayOutputStream();

				// Pairs every character of value2 with every character of value1, keeping only
				// each char's low byte: value1 "ab" and value2 "xy" write x,a,x,b,y,a,y,b.
				for(int i=0; i<value2.length(); i++)
				{
					for(int k=0; k<value1.length(); k++)
					{
						bs.write(value2.charAt(i));
						bs.write(value1.charAt(k));
					}
				}

				MessageDigest crypt = MessageDigest.getInstance("SHA-1");
				crypt.reset();
				crypt.update(bs.toByteArray());
				hash = toHex(crypt.digest()).getBytes(Charset.forName("UTF-8"));
			}
			else hash = new byte[0];

			return hash;
		}
		catch (Throwable th)
		{
			throw rethrow(th);
		}
	}

	// rethrows any throwable, checked ones included, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T
	{
		throw (T) th;
	}



	// DECODE ACTIVATION CODE
	public static String decodeActivationCode(String activationCode)
	{
		Boolean flag = true;

		String s1 = "11111111";
		for(int i=0; i<8; i++)
		{
			char c1 = s1.charAt(i);
			char c2 = activationCode.charAt(i);
			if(c1 != c2)
			{
				flag = false;
				break;
			}
		}

		String InputCode = "";
		// Codes shorter than 8 characters already threw in the prefix loop above; everything after
		// the prefix is the payload.
		for (int y = 8; y < activationCode.length(); y++)
		{
			InputCode = InputCode.concat(String.valueOf(activationCode.charAt(y)));
		}

		int[][] data = new int[11101][8];

		int ttt=0;
		int tt=-1;
		for(int j = 0; j < InputCode.length(); j++)
		{
			if(j % 7 == 0)
			{
				tt = tt+1;
				char c = InputCode.charAt(j);
				int ascii = (int) c;
				data[tt][0] = ascii-48;
				ttt=1;
			}
			else
			{
				char c = InputCode.charAt(j);
				int ascii = (int) c;
				data[tt][ttt] = ascii-48;
				ttt=ttt+1;
			}
		}

		int z = 11111;
		int ss[] = new int[z];

		int yy=0;
		for(int y=0; y<=tt; y++)
		{

			int add = 0;
			int i=0;
			// Reads each 7-character group as binary, with the first character weighing 64 and the
			// last 1, each digit being its char value minus 48: "1000001" gives 65, the character
			// 'A'.
			for(int j=6; j >= 0; j--)
			{
				double d = Math.pow(2, i);
				add +=  (int)d*data[y][j];
				i = i+1;
			}
			ss[yy]=add;
			yy=yy+1;
		}

		String result = "";
		for (int y = 0; y < yy; y++)
		{
			result = result.concat(String.valueOf((char)ss[y]));
		}

		// The whole payload is decoded before these checks; an empty payload with a valid prefix
		// returns an empty string.
		if(InputCode.length()%7==0 && flag)
		{
			return result;
		}
		else
		{
			return "Invalid Code";
		}
	}


	public String decrypt(String inString)
	{
		String outString="";
		try
		{
			byte[] iv = ivSource.getBytes("UTF-8");
			byte[] temp1 = secretKey.getBytes("UTF-8");
			byte[] temp = Base64.decode(inString.getBytes("UTF-8"), Base64.DEFAULT);
			// The secretKey bytes fill the IV argument and the ivSource bytes the key argument,
			// the same order encrypt uses, so both must be changed together.
			byte[] tempDecipher = AesCipher.decryptAes(temp1, iv, temp);
			outString = new String(tempDecipher,"UTF-8");
		}
		catch(Exception e)
		{
			AppLogger.logErrorWithTag(logTag, "", e);
		}
		return outString;
	}

	public String encrypt(String inString)
	{
		String encoded="";
		try
		{
			byte[] iv = ivSource.getBytes("UTF-8");
			byte[] temp1 = secretKey.getBytes("UTF-8");
			byte[] irgendwas = inString.getBytes("UTF-8");
			byte[] tempEncipher = AesCipher.encryptAes(temp1, iv, irgendwas);
			encoded = Base64.encodeToString(tempEncipher, Base64.DEFAULT);
		}
		catch(Exception e)
		{
			AppLogger.logErrorWithTag(logTag, "", e);
		}
		return encoded;
	}

}
