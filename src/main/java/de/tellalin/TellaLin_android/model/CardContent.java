/*
 * Holds a card's question, answer, info texts and media ids, and provides the static helpers that
 * wrap and unwrap licence strings. Encoding here adds the rsax5 prefix and == suffix around a
 * StringCodec result, while decoding also accepts the #{+} wrapper, whose inner text goes through
 * StringCodec's substitution routine. Card, Book and Course build and check their licences through
 * these helpers.
 */
package de.tellalin.TellaLin_android.model;

import de.tellalin.TellaLin_android.util.AppUtils;
import de.tellalin.TellaLin_android.util.StringCodec;

public class CardContent extends StringCodec {
	
	public String ContId = ""; //unique Id
	public String Question = "";
	public String Answer = "";
	public String InfoQ = "";
	public String InfoA = "";
	public String AdditionalInfo = "";
	public long ModificationDateCont = 0;
	public String LicenceIdCont = "";
	public String PictureIdQ = "";
	public String PictureIdA = "";
	public String AudioIdQ = "";
	public String AudioIdA = "";
	public byte ChangedCont = 0;
	public byte CommunityCont = 0;
	public String Taxonomie = "";
	public long DeleteDateCont = 0;
	public long SyncDateCont = 0;	
	
	public CardContent()
	{
		this.ContId = AppUtils.newId();
	}
	
	// Values are wrapped either as "rsax5...==" or as "#{+}...{+}#"; other values are returned unchanged
	public static String decodeField(String value)
	{
		String resultValue = value;
		if ((value.startsWith("rsax5")) && (value.endsWith("=="))) {
			// Strips the five-character prefix and two-character suffix, so rsax5ABC== passes ABC
			// to decodeXor; a null value throws NullPointerException.
			String temp = value.substring(5, value.length()-2);
			resultValue = StringCodec.decodeXor(temp);
		}
		else
		{
			if ((value.startsWith("#{+}")) && (value.endsWith("{+}#"))) {
				String temp = value.substring(4, value.length()-4);
				resultValue = StringCodec.decodeSubstitution(temp);
			}
		}
		return resultValue;
	}
	
	public static String decodeAlternate(String value)
	{
		// Same unwrapping as decodeField, with the two wrapper tests made in the opposite order.
		String resultValue = value;
		if ((value.startsWith("#{+}")) && (value.endsWith("{+}#")))
		{
			String temp = value.substring(4, value.length()-4);
			resultValue = StringCodec.decodeSubstitution(temp);
		}else
		{
			if ((value.startsWith("rsax5")) && (value.endsWith("==")))
			{
				String temp = value.substring(5, value.length() - 2);
				resultValue = StringCodec.decodeXor(temp);
			}
		}
		return resultValue;
	}
	
	public static String encodeField(String plainText)
	{
		String result = "rsax5"+encodeRaw(plainText)+"==";
		return result;
	}
	
	public static String encodeRaw(String plainText)
	{
		// The inner text comes from the same StringCodec routine that decodeField applies after
		// stripping the wrapper.
		String result = StringCodec.decodeXor(plainText);
		return result;
	}
	
	// Wraps the value unless it already carries one of the known wrappers
	public static String ensureEncoded(String value)
	{
		// Because wrapped values pass through untouched, calling this twice on abc gives the same
		// result as calling it once.
		String resultValue = value;
		if ((value.startsWith("#{+}")) && (value.endsWith("{+}#")))
		{
			;
		}
		else if ((value.startsWith("rsax5")) && (value.endsWith("==")))
		{
			;
		}
		else
		{
			resultValue = "rsax5"+encodeRaw(value)+"==";
		}
		
		return resultValue;
	}
	
	public static String htmlListToText(String value)
	{
    	// Only exact lowercase tags without attributes are matched. For example
    	// <ul><li>a</li></ul> becomes &#160; &#8226; &#160;a followed by two CRLF pairs, the
    	// bullet staying as numeric character references.
    	String result = value;
    	result = result.replaceAll("<ul>", "");
    	result = result.replaceAll("</ul>", "\r\n");
    	result = result.replaceAll("<li>", "&#160; &#8226; &#160;");
    	result = result.replaceAll("</li>", "\r\n");
    	result = result.replaceAll("<ol>", "");
    	result = result.replaceAll("</ol>", "\r\n");

    	return result;
	}

	public void updateLicenceCont(String gGuid) {
		// Content id comes first and the card id second, the reverse of the order in the card's
		// own licence.
		String plainText = this.ContId + gGuid;
		this.LicenceIdCont = CardContent.encodeField(plainText);
	} 	
}
