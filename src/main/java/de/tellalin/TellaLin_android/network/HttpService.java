/*
 * Central JSON client for the app's server, handling login, registration, device management, sync
 * stamps, product activation, and update and connection checks. A single lazily created instance
 * keeps the Context, the resolved base URL and one OkHttpClient with an AuthInterceptor and
 * 30/50/50-second connect/write/read timeouts. Most endpoint methods build a Request and pass it
 * to executeRequest, which returns the body text and rethrows failures without declaring them.
 * refreshToken uses executeRequestOrEmpty instead, getRegistrationId makes no network call, and
 * isInternetAvailable tests reachability with a raw socket outside OkHttp. Callers parse the
 * returned text themselves.
 */
package de.tellalin.TellaLin_android.network;

import android.content.Context;

import com.google.gson.Gson;

import de.tellalin.TellaLin_android.network.auth.AuthInterceptor;
import de.tellalin.TellaLin_android.data.GlobalData;
import de.tellalin.TellaLin_android.exception.ParseException2;
import de.tellalin.TellaLin_android.log.AppLogger;
import de.tellalin.TellaLin_android.model.CardContent;
import de.tellalin.TellaLin_android.model.ModificationStamp;
import de.tellalin.TellaLin_android.session.LoginRequest;
import de.tellalin.TellaLin_android.session.RegistrationRequest;
import de.tellalin.TellaLin_android.util.AppUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpService {

	private OkHttpClient client;
	private String baseUrl = "";

	private static volatile HttpService instance;
	private MediaType jsonType = MediaType.parse("application/json; charset=utf-8");

	private Context context;

	private int connectTimeout = 30;
	private int readTimeout = 50;
	private int writeTimeout = 50;

	private HttpService(Context c) {
		// The stored Context is used later by refreshToken to get the OS id and by
		// isInternetAvailable to resolve its target.
		this.context = c;
		// The base URL comes from a constant passed through CardContent.encodeRaw and then
		// AppUtils.resolveBaseUrl. Routes below are appended with no leading slash, so the result
		// has to end with "/".
		baseUrl = CardContent.encodeRaw("\u00fb\u00e7\u00e7\u00e3\u00e0\u00a9\u00bc\u00bc\u00fe\u00e0\u00a5\u00e4\u00e0\u00bd\u00f1\u00fa\u00ff\u00f7\u00e6\u00fd\u00f4\u00e0\u00e0\u00fb\u00fc\u00e3\u00a1\u00a7\u00bd\u00f0\u00fc\u00fe\u00bc\u00f2\u00e3\u00fa\u00bc");

		baseUrl = AppUtils.resolveBaseUrl(c, baseUrl);

		client = new OkHttpClient().newBuilder().addInterceptor(new AuthInterceptor(c))
				.connectTimeout(connectTimeout, TimeUnit.SECONDS).writeTimeout(writeTimeout, TimeUnit.SECONDS)
				.readTimeout(readTimeout, TimeUnit.SECONDS).build();
	}

	public static HttpService getInstance(Context c) {
		// The first Context supplied wins; later calls return the same instance whatever they
		// pass.
		if (instance == null) {
			instance = new HttpService(c);
		}
		return instance;
	}

	/**
	 * A successful status returns the body text. A failing status is logged and yields "empty
	 * response", and an IOException caused by ParseException2 becomes a new ParseException2. The
	 * outer catch sends every throwable through sneakyThrow, so the method needs no throws clause
	 * while callers still get the original checked exception.
	 */
	private String executeRequest(Request request) {
		try {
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
		} catch (Throwable t) {
			// sneakyThrow always throws; the throw on its return value only tells the compiler
			// that control ends here.
			throw sneakyThrow(t);
		}
	}

	/**
	 * Unlike executeRequest, a failing status is not logged and returns "" rather than a marker
	 * string. The IOException is declared rather than hidden, so callers of refreshToken see it in
	 * the signature.
	 */
	private String executeRequestOrEmpty(Request request) throws IOException {
		Response response = null;
		try {
			response = client.newCall(request).execute();

			if (response != null && response.isSuccessful()) {
				return response.body().string();
			}

		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (response != null) {
				response.close();
			}
		}

		return "";
	}

	public String checkForUpdate() {

		Request request = new Request.Builder().url(baseUrl + "account/checkforupdatemobile/").get()
				.addHeader("Content-Type", "application/json").build();

		return executeRequest(request);

	}

	public String login(LoginRequest loginRequest) {

		String jsonstring = new Gson().toJson(loginRequest);

		RequestBody body = RequestBody.create(jsonType, jsonstring);
		Request request = new Request.Builder().url(baseUrl + "account/login/").post(body)
				.addHeader("Content-Type", "application/json").build();

		return executeRequest(request);

	}

	public String register(RegistrationRequest registrationRequest) {

		String jsonstring = new Gson().toJson(registrationRequest);

		RequestBody body = RequestBody.create(jsonType, jsonstring);
		Request request = new Request.Builder().url(baseUrl + "account/register/").post(body)
				.addHeader("Content-Type", "application/json").build();

		return executeRequest(request);

	}

	public String getCloudStorageSize(String userId) {

		Request request = new Request.Builder().url(baseUrl + "media/getcloudstoragesizeofuser/" + userId).get()
				.addHeader("Content-Type", "application/json").build();

		return executeRequest(request);

	}

	public String postJson(String jsonstring, String actionName) {
		RequestBody body = RequestBody.create(jsonType, jsonstring);
		Request request = new Request.Builder().url(baseUrl + actionName).post(body)
				.addHeader("Content-Type", "application/json").build();

		return executeRequest(request);

	}

	public String updateSyncTime(String userId, String deviceId, String dateTime) {

		// Gson turns "" into a JSON string literal of two quote characters, which is the whole
		// POST body; the real data travels in the URL path.
		String jsonstring = new Gson().toJson("");

		RequestBody body = RequestBody.create(jsonType, jsonstring);
		Request request = new Request.Builder()
				.url(baseUrl + "account/updatesynctimeofdevice/" + userId + "/" + deviceId + "/" + dateTime).post(body)
				.addHeader("Content-Type", "application/json").build();

		return executeRequest(request);

	}

	public String activateProduct(String userId, String licenceCode, String key, String token) {

		String jsonstring = new Gson().toJson("");
		RequestBody body = RequestBody.create(jsonType, jsonstring);
		Request request = new Request.Builder()
				.url(baseUrl + "activation/activate/" + userId + "/" + licenceCode + "/" + key + "/" + token).post(body)
				.addHeader("Content-Type", "application/json").build();

		return executeRequest(request);

	}

	public String postItems(List<ModificationStamp> postItems, String actionName) {
		// The list goes out as a JSON array of ModificationStamp objects to whichever route the
		// caller names.
		String jsonstring = new Gson().toJson(postItems);

		RequestBody body = RequestBody.create(jsonType, jsonstring);
		Request request = new Request.Builder().url(baseUrl + actionName).post(body)
				.addHeader("Content-Type", "application/json").build();

		return executeRequest(request);
	}

	public String verifyUserProducts(String userId) {

		Request request = new Request.Builder().url(baseUrl + "account/verifyusersproducts/" + userId).get()
				.addHeader("Content-Type", "application/json").build();

		return executeRequest(request);
	}

	public String refreshToken(String userId, String refreshToken) throws IOException {

		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("userId", userId);
			jsonObj.put("refreshToken", refreshToken);
			// If a put fails, the error is logged and the request still goes out with whichever
			// keys were added before it.
			jsonObj.put("ClientId", GlobalData.getOsId(this.context));
		} catch (JSONException e) {
			e.printStackTrace();
			AppLogger.logConnectionError("HTTPService", "", e);
		}

		RequestBody body = RequestBody.create(jsonType, jsonObj.toString());
		Request request = new Request.Builder().url(baseUrl + "account/refreshtoken/").post(body)
				.addHeader("Content-Type", "application/json").build();

		return executeRequestOrEmpty(request);
	}

	public String updateMandatoryFlag(String userId, String deviceId, String flag) {

		String jsonstring = new Gson().toJson("");

		RequestBody body = RequestBody.create(jsonType, jsonstring);
		Request request = new Request.Builder()
				.url(baseUrl + "account/updatemandatoryflagofdevice/" + userId + "/" + deviceId + "/" + flag).post(body)
				.addHeader("Content-Type", "application/json").build();

		return executeRequest(request);

	}

	public String removeDevice(String userId, String deviceId, String registrationId, String clientId) {

		String jsonstring = new Gson().toJson("");

		RequestBody body = RequestBody.create(jsonType, jsonstring);
		Request request = new Request.Builder()
				.url(baseUrl + "account/updateremovedevice/" + userId + "/" + registrationId + "/" + deviceId + "/"
						+ clientId)
				.post(body).addHeader("Content-Type", "application/json").build();

		return executeRequest(request);

	}

	public String postStringList(List<String> postItems, String actionName) {
		String jsonstring = new Gson().toJson(postItems);

		RequestBody body = RequestBody.create(jsonType, jsonstring);
		Request request = new Request.Builder().url(baseUrl + actionName).post(body)
				.addHeader("Content-Type", "application/json").build();

		return executeRequest(request);
	}

	public boolean isInternetAvailable() {
		Socket socket = null;
		try {
			socket = new Socket();
			// 8.8.8.8:53, unless the server setting names a host (then that host and port)
			URL server = new URL(AppUtils.resolveBaseUrl(context, "http://8.8.8.8:53/"));
			SocketAddress socketAddress = new InetSocketAddress(server.getHost(), server.getPort() < 0 ? server.getDefaultPort() : server.getPort());
			socket.connect(socketAddress, 2000);
		} catch (IOException unused) {
			return false;
		} catch (Exception e) {
			return false;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					// a socket that cannot be closed counts as no connection
					return false;
				}
			}
		}
		return true;
	}

	public String checkConnection() {

		Request request = new Request.Builder().url(baseUrl + "account/checkconnectionmobile/").get()
				.addHeader("Content-Type", "application/json").build();

		try {
			// executeRequest can throw checked exceptions it does not declare; catching Exception
			// turns all of them into "", which AccountService.checkServerConnection treats as no
			// connection.
			return executeRequest(request);
		} catch (Exception e) {
			return "";
		}

	}

	/**
	 * The Request is built only so that extractPath can read back its last path segment. Example:
	 * deviceId "ab-12" gives "ab12", and an empty deviceId gives "".
	 */
	public String getRegistrationId(String deviceId) {
		Request request = new Request.Builder().url(baseUrl + "account/getregistrationid/" + deviceId).get()
				.addHeader("Content-Type", "application/json").build();

		return extractPath(request);

	}

	/**
	 * Takes everything after the last "/" of the full URL and removes every hyphen from it.
	 */
	private String extractPath(Request request) {
		return request.url().uri().toString()
				.substring(request.url().uri().toString().lastIndexOf("/") + 1, request.url().uri().toString().length())
				.replace("-", "");
	}

	public String postStringListToPath(List<String> postItems, String actionName) {
		// Builds the same JSON-array POST as postStringList.
		String jsonstring = new Gson().toJson(postItems);

		RequestBody body = RequestBody.create(jsonType, jsonstring);
		Request request = new Request.Builder().url(baseUrl + actionName).post(body)
				.addHeader("Content-Type", "application/json").build();

		return executeRequest(request);
	}

	public String getFrom(String actionName) {
		Request request = new Request.Builder().url(baseUrl + actionName).get()
				.addHeader("Content-Type", "application/json").build();

		return executeRequest(request);

	}

	public String loadAllDevices(String userId) {
		String jsonstring = new Gson().toJson("");

		RequestBody body = RequestBody.create(jsonType, jsonstring);
		Request request = new Request.Builder().url(baseUrl + "account/loadalldevices/" + userId).post(body)
				.addHeader("Content-Type", "application/json").build();

		return executeRequest(request);
	}

	// Rethrows any throwable, checked ones included, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
