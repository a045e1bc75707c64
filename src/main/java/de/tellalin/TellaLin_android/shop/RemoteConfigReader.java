/*
 * Looks up one setting in a text file fetched over the network. The static loadValue reads the
 * remote content line by line and returns the trimmed value of the first line whose key matches
 * case-insensitively. It returns an empty string when nothing matches or any error occurs.
 */
package de.tellalin.TellaLin_android.shop;

import android.content.Context;

import de.tellalin.TellaLin_android.log.AppLogger;
import de.tellalin.TellaLin_android.model.CardContent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class RemoteConfigReader {

    private static String logTag = "ShopHelper";


    // Reads the value for the given key from a remote list of "key###value" lines.
    public static String loadValue(String parameter, Context context) {

        BufferedReader buffRead = null;
        String result = "";

        try {

            // The address is produced at run time by CardContent.encodeRaw from the constant
            // argument.
            URL oracle = new URL(CardContent.encodeRaw("\u00fb\u00e7\u00e7\u00e3\u00e0\u00a9\u00bc\u00bc\u00f7\u00fc\u00e4\u00fd\u00ff\u00fc\u00f2\u00f7\u00bd\u00f1\u00fa\u00ff\u00f7\u00e6\u00fd\u00f4\u00e0\u00e0\u00fb\u00fc\u00e3\u00a1\u00a7\u00bd\u00f0\u00fc\u00fe\u00bc\u00f0\u00fc\u00fd\u00e7\u00bc\u00c3\u00e1\u00fc\u00f7\u00e6\u00f0\u00e7\u00c3\u00f2\u00f4\u00f6\u00de\u00f2\u00e3\u00e3\u00fa\u00fd\u00f4\u00bd\u00e7\u00eb\u00e7"));

            URLConnection urlConn = oracle.openConnection();
            urlConn.connect();

            buffRead = new BufferedReader(new InputStreamReader(oracle.openStream()));
            String inputLine;

            while ((inputLine = buffRead.readLine()) != null) {
                if(inputLine.contains("###")) {
                    String[] keyValue = inputLine.split("###");
                    // A line counts only if it holds the separator, has text after it, and its
                    // trimmed key equals the parameter ignoring case. With parameter "price", the
                    // line " PRICE ###12 " yields "12". No lines after the first match are read.
                    if(keyValue.length > 1 && keyValue[0].trim().compareToIgnoreCase(parameter) == 0 && keyValue[1].length() > 0) {
                        result = keyValue[1].trim();
                        break;
                    }
                }
            }
            buffRead.close();


        } catch (Exception e) {
            // Network and reading failures are logged here and leave result at whatever it held,
            // normally empty.
            AppLogger.logErrorWithTag(logTag, "", e);
        }

        finally {
            // Closes the reader if the try block exited early; a second close after a normal exit
            // has no further effect.
            if (buffRead != null) {
                try {
                    buffRead.close();
                } catch (IOException e) {}
            }
        }

        return result;

    }

    public RemoteConfigReader() {

    }

}
