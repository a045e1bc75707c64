/*
 * Sends file uploads, plain GET text requests and binary media downloads to the app's server over
 * OkHttp. One lazily created instance holds the base URL and a client whose AuthInterceptor sees
 * every request. Each public method builds a Request from baseUrl plus a route the caller gives,
 * then hands it to executeForText or executeForBytes. The read and write timeouts are 300 seconds,
 * compared with HttpService's 50, which leaves room for large transfers.
 */
package de.tellalin.TellaLin_android.network;

import android.content.Context;
import android.webkit.MimeTypeMap;

import de.tellalin.TellaLin_android.network.auth.AuthInterceptor;
import de.tellalin.TellaLin_android.exception.ParseException2;
import de.tellalin.TellaLin_android.log.AppLogger;
import de.tellalin.TellaLin_android.model.CardContent;
import de.tellalin.TellaLin_android.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class FileHttpClient {

    private OkHttpClient client;
    private String baseUrl = "";

    private static volatile FileHttpClient instance;
    private MediaType jsonType = MediaType.parse("application/json; charset=utf-8");

    private int connectTimeout = 30;
    private int readTimeout = 300;
    private int writeTimeout = 300;

    private FileHttpClient(Context c) {

        // The base URL is the constant passed through CardContent.encodeRaw and then
        // AppUtils.resolveBaseUrl. Routes are later appended without adding a separator.
        baseUrl = CardContent.encodeRaw("\u00fb\u00e7\u00e7\u00e3\u00e0\u00a9\u00bc\u00bc\u00fe\u00e0\u00a5\u00e4\u00e0\u00bd\u00f1\u00fa\u00ff\u00f7\u00e6\u00fd\u00f4\u00e0\u00e0\u00fb\u00fc\u00e3\u00a1\u00a7\u00bd\u00f0\u00fc\u00fe\u00bc\u00f2\u00e3\u00fa\u00bc");
        baseUrl = AppUtils.resolveBaseUrl(c, baseUrl);
        client = new OkHttpClient().newBuilder().addInterceptor(new AuthInterceptor(c))
                                  .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                                  .writeTimeout(writeTimeout, TimeUnit.SECONDS)
                                  .readTimeout(readTimeout, TimeUnit.SECONDS).build();
    }

    public static FileHttpClient getInstance(Context c) {
        // Created on the first call; later calls get the same instance, and the Context they pass
        // is not used.
        if (instance == null) {
            instance = new FileHttpClient(c);
        }
        return instance;
    }

    /**
     * A successful status returns the body text. An unsuccessful one is logged and falls through
     * to the "empty response" string, so callers have to check for that text. An IOException whose
     * cause is ParseException2 is replaced by a new ParseException2, and other exceptions are
     * rethrown. The finally block closes the response on every path; on success the body has
     * already been copied into a String by then.
     */
    private String executeForText(Request request) throws ParseException2, IOException {
        Response response = null;
        try {
            response = client.newCall(request).execute();

            if (response != null && response.isSuccessful()) {
                return response.body().string();
            } else if (response != null) {

                AppLogger.logInfo("HTTPService", response.toString());
            } else
                return "null response";

        } catch (IOException e) {
            e.printStackTrace();
            if (e.getCause() instanceof ParseException2) {
                throw new ParseException2();
            } else {
                throw e;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (response != null) {
                response.close();
            }
        }

        return "empty response";
    }

    /**
     * Returns body bytes only when the call succeeds and the Content-Type's top-level type,
     * lowercased, starts with image, audio or video. For example "image/png" gives bytes, while
     * "application/json", a missing type or a failed status gives null. Errors are mapped as in
     * executeForText.
     */
    private byte[] executeForBytes(Request request) throws ParseException2, IOException {
        Response response = null;

        try {
            response = client.newCall(request).execute();

            if (response != null && response.isSuccessful()) {
                MediaType image_type = response.body().contentType();
                String content_type = image_type != null ? image_type.type() : null;
                if(content_type != null) {
                    content_type = content_type.toLowerCase();
                    if (content_type.startsWith("image") || content_type.startsWith("audio") ||
                            content_type.startsWith("video")) {
                        return response.body().bytes();
                    } else {
                        return null;
                    }
                }
                return null;
            }

        } catch (IOException e) {
            e.printStackTrace();
            if (e.getCause() instanceof ParseException2) {
                throw new ParseException2();
            } else {
                throw e;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (response != null) {
                response.close();
            }
        }

        return null;
    }

    public String uploadFile(File file, String apiRoute) throws ParseException2, IOException {

        String path = file.getAbsolutePath();
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(path);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        if(mimeType == null && fileExtension.toLowerCase().equals("log")){
            mimeType = "*/log";
        }
        if(mimeType == null){
            mimeType = "application/octet-stream";
        }
        // The server receives the file in the multipart form field "uploadfile", under the file's
        // own name.
        RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                                           .addFormDataPart("uploadfile", file.getName(), RequestBody.create(MediaType.parse(mimeType), file))
                                           .build();


        Request request = new Request.Builder().url(baseUrl + apiRoute).post(requestBody)
                .addHeader("cache-control", "no-cache").build();

        return executeForText(request);
    }

    public String getText(String actionName) throws ParseException2, IOException {
        Request request = new Request.Builder().url(baseUrl + actionName).get()
                .addHeader("Content-Type", "application/json").build();

        return executeForText(request);
    }

    public byte[] downloadBytes(String fileId, String apiRoute) throws ParseException2, IOException {

        // The file id is appended straight after the route, so apiRoute must already end with the
        // separator the server expects.
        String downloadURL = baseUrl + apiRoute + fileId;

            Request request = new Request.Builder().url(downloadURL).build();

            return executeForBytes(request);

    }

}
