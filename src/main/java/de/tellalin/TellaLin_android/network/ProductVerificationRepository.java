/*
 * Checks a user's bought products with a server and turns the answer into local subscription
 * changes. verifyProduct builds a URL from the destination path, device ID and user ID, and
 * updateSubscriptions fetches and parses the product list. That list activates lesson and subject
 * subscriptions through DataAdapter and stores flags and the product count in AppPrefs. Only when
 * every activation matched its count does checkVerification ask the server again, and a value of
 * "1" clears the mandatory sync flag.
 */
package de.tellalin.TellaLin_android.network;

import android.content.Context;
import android.text.TextUtils;

import de.tellalin.TellaLin_android.data.DataAdapter;
import de.tellalin.TellaLin_android.data.GlobalData;
import de.tellalin.TellaLin_android.exception.ParseException2;
import de.tellalin.TellaLin_android.log.AppLogger;
import de.tellalin.TellaLin_android.model.LessonRef;
import de.tellalin.TellaLin_android.model.PagedResult;
import de.tellalin.TellaLin_android.model.Result;
import de.tellalin.TellaLin_android.util.AppPrefs;
import de.tellalin.TellaLin_android.util.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductVerificationRepository {
	/**
	 * Needs succeeded, value and message keys in the JSON, otherwise getBoolean or getString
	 * throws JSONException. The item list is always left empty.
	 */
	private static PagedResult<String> parseStringResult(String result)
			throws JSONException {
		JSONObject response = new JSONObject(result);
		PagedResult<String> path = new PagedResult<String>();
		path.items = new ArrayList<String>();
		path.Succeeded =  response.getBoolean("succeeded");
		path.Value = response.getString("value");
		path.Message = response.getString("message");
		return path;
	}

	private static boolean checkVerification(String url, String deviceId, String userId, HttpService http)
			throws JSONException {
		// Returns true only for a non-empty response whose succeeded is true and whose value is
		// exactly "1". An empty response gives false.
		String savedRequest = http.updateMandatoryFlag(url, deviceId, userId);
		if(savedRequest.length() > 0){
			Result result = parseStringResult(savedRequest);
			if((result.Succeeded) && result.Value.equals("1")){
				return true;
			}
		}
		return false;
	}

	private static void applyStatusCode(Context context, String statusCode) {
		// Exact string comparison: a message of "9364" sets the mandatory sync flag, "9363" sets
		// the notification pending flag, and any other text changes nothing.
		if (statusCode.compareTo(String.valueOf(9364)) == 0) {
			AppPrefs.getInstance(context).setMandatorySync(true);
		} else if (statusCode.compareTo(String.valueOf(9363)) == 0) {
			AppPrefs.getInstance(context).setNotificationPending(true);
		}
	}

	private static PagedResult<LessonRef> parseSubjectsResult(String verifiedProducts) throws JSONException {		
		JSONObject response = new JSONObject(verifiedProducts);
		PagedResult<LessonRef> result = new PagedResult<LessonRef>();
		result.items = new ArrayList<LessonRef>();
		result.Succeeded = response.getBoolean("succeeded");
		result.Value = response.getString("value");
		result.Message = response.getString("message");
		// Items are read only for a successful response that has an items key. Each entry must
		// carry subjectId and lessonId, or a JSONException stops the whole parse.
		if (result.Succeeded && response.has("items")) {
			// The items value is fetched as a string and parsed again into a JSONArray.
			JSONArray items = new JSONArray(response.getString("items"));
			for (int i = 0; i < items.length(); i++) {
				LessonRef ref = new LessonRef();
				JSONObject item = items.getJSONObject(i);
				ref.SubjectId = item.getString("subjectId");
				ref.LessonId = item.getString("lessonId");
				result.items.add(ref);								
			}
		}		
		return result;
	}
	private static boolean updateSubscriptions(Context context, String url, HttpService http, DataAdapter db)
			throws JSONException {
    	boolean allUpdated = true;
    	// An empty URL fails before any network call. An empty response or an unsuccessful result
    	// also returns false.
    	if(url.length() == 0){
    		return false;
    	}
    	
    	String verifiedProducts = http.verifyUserProducts(url);
    	if(verifiedProducts.length() > 0){
    		PagedResult<LessonRef> result = parseSubjectsResult(verifiedProducts);
	    	if ((result == null) || !(result.Succeeded)) {
	    		return false;
	    	}
	    	
	    	// The trimmed message is treated as a status code and passed to applyStatusCode.
	    	if (result.Message != null && result.Message.trim().length() > 0) {
	    		applyStatusCode(context, result.Message.trim());
	    	}	    	
	    	int numberOfLessons=0, countLessons = 0;
	    	int numberOfSubjects=0, countSubjects = 0;
	    	if(!result.items.isEmpty()){
		    	for (int i=0; i<result.items.size(); i++) {
			    	// Both IDs are trimmed before the length checks, so surrounding spaces do not
			    	// count toward the 32-character minimum.
			    	String subjectId = result.items.get(i).SubjectId.trim();
			    	String lessonId = result.items.get(i).LessonId.trim();
			    	// IDs shorter than 32 characters are ignored
			    	if (lessonId.length() >= 32){
			    		// composite IDs are separated by '*'
			    		if (lessonId.contains("*")) {
			    			// get all contained IDs
			    			String ids[] = lessonId.split("\\*");
			    			// For example, "A*B" where both parts have at least 32 characters
			    			// counts two lessons and activates each. A part shorter than 32 is
			    			// skipped without being counted.
			    			for (String id: ids) {
			    				if (id.length() >= 32){    				
			    					numberOfLessons++;
									// activateLessonAbo's return value is summed, and the sum is
									// later compared with numberOfLessons to decide whether every
									// lesson was updated.
									countLessons += db.activateLessonAbo(id);
			    				}
			    			}
			    		} else {
			    			// ID not composite
							numberOfLessons++;
							countLessons += db.activateLessonAbo(lessonId);
			    		}    		
					}
			    	// Subject IDs are checked independently of the lesson ID, so one item can
			    	// activate a lesson, a subject, both or neither.
			    	if(subjectId.length() >= 32){
			    		numberOfSubjects++;
			    		countSubjects += db.activateSubjectAbo(subjectId);
			    	}
		    	}
	    	}
	    	// A page number greater than 0 sets the notification pending flag.
	    	if(result.PageNumber > 0){
	    		AppPrefs.getInstance(context).setNotificationPending(true);
	    	}
	    	// Save total number of products    	
            if (result.Value != null && result.Value.length() > 0 && TextUtils.isDigitsOnly(result.Value)) {
                // Value must be all digits. "3" stores 3 and resets the premium state, while "0"
                // or a count above AppUtils.getMaxProductCount() changes nothing. A digit string
                // too long for a long makes parseLong throw NumberFormatException, which
                // verifyProduct logs.
                long numProds = Long.parseLong(result.Value);
                if(numProds > 0 && numProds <= AppUtils.getMaxProductCount()){
                	AppPrefs.getInstance(context).setProductCount(numProds);
	                GlobalData.resetPremiumState();
                }
            }
            
            // update verification info
            if(numberOfSubjects == countSubjects){
            	// Any mismatch between counted and activated subjects or lessons makes the method
            	// return false, so the verification step in verifyProduct is skipped.
            	AppLogger.logStatus("Subscription of all subjects updated: "+numberOfSubjects);
            } else {
            	allUpdated = false;
            	AppLogger.logStatus(countSubjects+" Subscriptions of "+numberOfSubjects+" subjects updated.");
            }
            if(numberOfLessons == countLessons){
            	AppLogger.logStatus("Subscription of all lessons updated: "+numberOfLessons);
            } else {
            	allUpdated = false;
            	AppLogger.logStatus(countLessons+" Subscriptions of "+numberOfLessons+" lessons updated.");
            }
    	} else {
    		return false;
    	}
    	return allUpdated;
    }
	/**
	 * Updates the subscriptions of the bought products and clears the mandatory flag once the
	 * verification is confirmed. Parse errors are rethrown, other errors are logged.
	 * @param context
	 */
	public static boolean verifyProduct(Context context, String destPath, HttpService http, DataAdapter db) {			
		// An empty destination path returns true without contacting the server.
		if(destPath.length() == 0){
			return true;
		}
		String deviceId = GlobalData.getDeviceId(context);
		String userId = GlobalData.getUserId(context);		
		// The subscription request goes to destPath/deviceId/userId, while the verification
		// request is given destPath and the two IDs separately.
		String subscriptionsUrl = destPath + "/" + deviceId + "/" + userId;		
        try {
        	// The mandatory sync flag is cleared only after all subscriptions were updated and the
        	// server then confirms with value "1". On any other outcome it stays as it was.
        	if (updateSubscriptions(context, subscriptionsUrl, http, db)) {
				if(checkVerification(destPath, deviceId, userId, http)){
					AppPrefs.getInstance(context).setMandatorySync(false);
				}
			}
        } catch (ParseException2 parseException) {
        	// ParseException2 is passed to the caller, while every other exception, including
        	// JSONException, is logged. When nothing is thrown the method returns true.
        	throw parseException;
        } catch (Exception e) {
        	AppLogger.logError(ProductVerificationRepository.class.getSimpleName(), e);
        }
		return true;
	}
	
	public static void verifyProductSafely(Context context, String destPath, HttpService http, DataAdapter db){
		// Also swallows the rethrown ParseException2 and discards the return value, so callers
		// learn nothing about the outcome.
		try {
			verifyProduct(context, destPath, http, db);
		} catch (Exception e) {
		}
	}	
}
