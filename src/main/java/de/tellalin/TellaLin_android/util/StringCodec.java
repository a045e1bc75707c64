/*
 * Two decoders for stored text. The substitution decoder turns the code alphabet two places before
 * each character and the space alphabet one place. A character found in the space alphabet becomes
 * a space; one found in the code alphabet becomes the character at the same index in the
 * replacement table; any other character is kept. The XOR decoder flips each character with 147.
 */
package de.tellalin.TellaLin_android.util;

////////////////////////////////////////////////////////////////////////////
//
//	Einfacher Dekoder nach dem Verfahren des XOR mit Verschiebung
//
public abstract class StringCodec {

	protected static String decodeSubstitution( String sString )
	{
		if ( sString.trim() == "" ) { return sString; }

		String sBigAlpha =	"_\u00a7|";
		String sAlpha =		"wQcC7DHpN1J\u00d6YjE\u00c4.ufXS\u00f6Wl\u00e4I\u00dch0aL2TiotqZvFs9kryPBd5,Ve8MR6K\u00dfzgn4UmOA\u00fcb3Gx*{}<>";
		String sAlphaReplace =	"I\u00fc\u00f6XcJM8Tz12SfFAGNxgKLH,nByhaoYViZW\u00e4d9DEuvs70\u00c4.eOC\u00d6QRbPUt36jkl4\u00dc\u00dfw5mpqr}><{*";
		
		String sResult = "";
		
		String sTemp = "";
		int i, j;
		char cChar;
		
		// Both alphabets are turned before the lookup, so even the first character is decoded
		// against shifted tables.
		for ( i = 0; i < sString.length(); i++ ) {

			// Wechsel des Codes
			sAlpha = sAlpha.substring(2) + sAlpha.substring(0,2);
			
			// Wechsel des Großer Codes
			sBigAlpha = sBigAlpha.substring(1) + sBigAlpha.substring(0,1);
			
			cChar = sString.charAt( i );
			sTemp = Character.toString( cChar );
			
			
			if ( sBigAlpha.indexOf( sTemp ) >= 0 ) {
				sResult = sResult + " ";
			}
			else {			
				// entschlüsseln
				if ( sAlpha.indexOf( sTemp ) >= 0 ) {
					j = sAlpha.indexOf( sTemp );
					sTemp = sAlphaReplace.substring(j, j+1);
				}
				
				sResult = sResult + sTemp;
			}
		}
		
		return sResult;
	}
	
	protected static String decodeXor( String sString )
	{
		char c;
		String sResult = "";
		
		for (int i=0; i<sString.length(); i++) {
			c = sString.charAt(i);
			sString.charAt(i);
			c = sString.charAt(i);
			
			// XOR with the same constant undoes itself, so applying this twice gives back the
			// input.
			sResult = sResult + Character.toString( (char)( sString.charAt(i) ^ (char)(147) ) );
		}
		return sResult;
	}
	
}
