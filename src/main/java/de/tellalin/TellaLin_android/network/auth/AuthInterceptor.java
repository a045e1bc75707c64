/*
 * Adds a bearer token from stored preferences to each outgoing OkHttp request. When the server
 * answers 401 or 403, it fetches a new token with the stored refresh value, saves it and resends
 * the request once. loadSession and saveSession map AuthSession fields to AppPrefs keys: token and
 * accessToken use the time string, and requestState pairs with refreshToken, timestamp with
 * expiresIn, and reminder with refreshExpiresIn. A refresh that cannot be done surfaces as an
 * IOException wrapping ParseException2, except for a JSONException, which leaves the original
 * response in place.
 */
package de.tellalin.TellaLin_android.network.auth;

import android.content.Context;

import de.tellalin.TellaLin_android.exception.ParseException2;
import de.tellalin.TellaLin_android.log.AppLogger;
import de.tellalin.TellaLin_android.model.PagedResult;
import de.tellalin.TellaLin_android.session.AuthSession;
import de.tellalin.TellaLin_android.session.LoginRepository;
import de.tellalin.TellaLin_android.util.AppPrefs;

import java.io.IOException;
import java.net.SocketTimeoutException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;

public class AuthInterceptor implements Interceptor {
    private Context context;
    /**
     * Looked up from LoginRepository only when a 401 or 403 arrives.
     */
    private LoginRepository apiClient;

    public AuthInterceptor(Context context) {
        this.context = context;
    }

    /**
     * An exception while reading is logged and the partly filled session is returned: fields read
     * before the failure are set, and later ones are not.
     */
    private AuthSession loadSession()  {
        AuthSession authSession = new AuthSession();
        try {
            authSession.token = AppPrefs.getInstance(context).getTimeString();
            authSession.requestState = AppPrefs.getInstance(context).getRequestState();
            authSession.timestamp = AppPrefs.getInstance(context).getTimestamp();
            authSession.reminder = AppPrefs.getInstance(context).getReminder();
            authSession.userId = AppPrefs.getInstance(context).getUserId();
            authSession.setUid(AppPrefs.getInstance(context).getUid());
            authSession.setEmail(AppPrefs.getInstance(context).getEmail());
            authSession.dataNumber = AppPrefs.getInstance(context).getDataNumber();
            authSession.retryLinkValue = AppPrefs.getInstance(context).getRetryLinkValue();
            authSession.secondKey = AppPrefs.getInstance(context).getSecondKey();
            authSession.initVector = AppPrefs.getInstance(context).getInitVector();
            authSession.installKey = AppPrefs.getInstance(context).getInstallKey();
        } catch (Exception ex) {
            AppLogger.logError("Toin", ex);
        }
        return authSession;
    }

    /**
     * Writes the new tokens under the keys loadSession reads, so the next request uses the new
     * access token as its bearer value; an exception is logged and returns false, leaving keys
     * written before it in place.
     */
    private boolean saveSession(AuthSession authSession, String uid, String mail) {
        try {
            AppPrefs.getInstance(context).setUid(uid);
            AppPrefs.getInstance(context).setDataNumber(Long.valueOf(authSession.dataNumber));
            AppPrefs.getInstance(context).setEmail(mail);
            AppPrefs.getInstance(context).setUserId(Long.valueOf(authSession.id));
            AppPrefs.getInstance(context).setReminder(Long.valueOf(authSession.refreshExpiresIn));

            AppPrefs.getInstance(context).setRequestState(authSession.refreshToken);
            AppPrefs.getInstance(context).setTimestamp(Long.valueOf(authSession.expiresIn));

            AppPrefs.getInstance(context).setTimeString(authSession.accessToken);
            AppPrefs.getInstance(context).setRetryLink(authSession.retryLink);
            // The key and init vector are stored cut to at most 16 characters; e.g. a 24-character
            // key is stored as its first 16.
            AppPrefs.getInstance(context).setSecondKey(authSession.secondKey.length() > 16 ? authSession.secondKey.substring(0, 16) : authSession.secondKey);
            AppPrefs.getInstance(context).setInitVector(authSession.initVector.length() > 16 ? authSession.initVector.substring(0, 16) : authSession.initVector);

            // Both parts are truncated for the recovery key only when both exceed 16 characters:
            // lengths 20 and 20 give 32 characters, but 20 and 10 give the untruncated 30.
            if ((authSession.secondKey.length() > 16) && (authSession.initVector.length() > 16))
                AppPrefs.getInstance(context).setRecoveryKey(authSession.secondKey.substring(0, 16) + authSession.initVector.substring(0, 16));
            else
                AppPrefs.getInstance(context).setRecoveryKey(authSession.secondKey + authSession.initVector);

            AppPrefs.getInstance(context).setInstallKey(authSession.installKey);

        } catch (Exception ex) {
            AppLogger.logError("Toin", ex);
            return false;
        }
        return true;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {

        // The refresh endpoint itself is sent unchanged, without the stored bearer header and
        // without the refresh handling below.
        if (chain.request().url().toString().endsWith("account/refreshtoken/"))
            return chain.proceed(chain.request());
        Request request = chain.request();
        AuthSession session = loadSession();
        String token = "";
        if (session != null)
            token = session.token;
        // The header is added, not replaced; an empty stored token yields "Bearer " with nothing
        // after it.
        Request newRequest = chain.request().newBuilder().addHeader("Authorization", "Bearer " + token).build();
        Response response = null;
        try {
            response = chain.proceed(newRequest);
            if (response.code() == 401 || response.code() == 403) {
                apiClient = LoginRepository.getInstance(context);
                try {
                    if (session != null) {
                        // A refresh is tried only with a uid of at least 32 characters and a
                        // non-empty email; otherwise an IOException wrapping ParseException2 is
                        // thrown.
                        if (session.getUid().length() >= 32 && session.getEmail().length() > 0) {
                            // The stored requestState, which saveSession writes from refreshToken,
                            // is sent as the refresh value.
                            PagedResult result = apiClient.fetchToken(session.getUid(), session.requestState);
                            if (result.Succeeded && result.Item != null) {
                                // An access token shorter than 32 characters counts as a failed
                                // refresh.
                                if (((AuthSession) result.Item).accessToken.length() >= 32) {
                                    saveSession(((AuthSession) result.Item), session.getUid(), session.getEmail());
                                    String auth = ((AuthSession) result.Item).accessToken;
                                    // Built from the original request rather than newRequest, so
                                    // the retry carries only the new Authorization header.
                                    newRequest = request.newBuilder().addHeader("Authorization", "Bearer " + auth).build();
                                    // The first response is closed before the retry; the retry's
                                    // response is returned whatever its status, so each call
                                    // refreshes at most once.
                                    response.close();
                                    response = chain.proceed(newRequest);
                                } else
                                    throw new IOException(new ParseException2());
                            } else
                                throw new IOException(new ParseException2());
                    } else
                        throw new IOException(new ParseException2());
                    } else
                        throw new IOException(new ParseException2());
                } catch (JSONException ex) {
                    // A JSONException from the refresh is printed and swallowed, and the original
                    // 401 or 403 response is returned.
                    ex.printStackTrace();
                }
            }

        } catch (SocketTimeoutException e) {
            // Caught before the general IOException branch, so a timeout is rethrown without
            // closing any response.
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            // Other IOExceptions, including those thrown above for a failed refresh, close the
            // pending response before being rethrown.
            if (response != null)
                response.close();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        return response;
    }
}
