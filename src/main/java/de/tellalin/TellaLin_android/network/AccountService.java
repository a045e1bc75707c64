/*
 * Wraps the shared HttpService for account calls and turns the server's JSON replies into
 * PagedResult objects. Both activate and checkServerConnection pass the raw reply text to
 * parseResult. That method reads succeeded, value and message, plus an items list of strings when
 * the call succeeded.
 */
package de.tellalin.TellaLin_android.network;

import android.content.Context;

import de.tellalin.TellaLin_android.data.DataAdapter;
import de.tellalin.TellaLin_android.information.MemoStep6Information;
import de.tellalin.TellaLin_android.model.PagedResult;
import de.tellalin.tellalin_android_2.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountService {

	private HttpService http;
	
	/**
	 * Only the shared HttpService is kept in a field; every later call in this class goes through
	 * it.
	 */
	public AccountService(Context c, MemoStep6Information.ProductActivator productActivator){
		c.getString(R.string.step_of);
		this.http = HttpService.getInstance(c);	
		DataAdapter.getInstance(c);
	}
	
	private PagedResult<String> parseResult(String data) throws JSONException {
		PagedResult<String> result = new PagedResult<>();
		// An empty reply returns the PagedResult exactly as its constructor left it; this method
		// does not set items in that case.
		if(data.length() == 0){
			return result;
		}
		
		JSONObject object = new JSONObject(data);
		result.items = new ArrayList<String>();
		
		result.Succeeded = object.getBoolean("succeeded");
		result.Value = object.getString("value");
		result.Message = object.getString("message");
		
		// items is read as a string holding a JSON array, so it is parsed a second time. Each
		// element is read with getString, so a number such as 5 comes back as "5".
		if(result.Succeeded && object.has("items")){
			String itemsString = object.getString("items");
			if(itemsString != null && itemsString.length() > 0){
				JSONArray array = new JSONArray(itemsString);	
				for (int i = 0; i < array.length(); i++) {
						
					    String item = array.getString(i);
					   
					    result.items.add(item);
					}
			}
		}
		
		return result;
	}

	// HttpService passes IOException and ParseException2 on undeclared (sneakyThrow)
	public PagedResult<String> activate(String userId, String licenceCode, String key, String token) throws Exception {
		

		String result = this.http.activateProduct(userId, licenceCode, key, token);
		PagedResult<String> pagedResult = parseResult(result);
		return pagedResult;
	}
	
	public boolean isOnline(){
		return this.http.isInternetAvailable();
	}

	/**
	 * An empty reply counts as no connection; otherwise the server's succeeded flag decides.
	 * Malformed JSON throws JSONException to the caller.
	 */
	public boolean checkServerConnection() throws JSONException {
		
		String data = this.http.checkConnection();
		if(data.length() > 0){			
			PagedResult<String> pagedResult = parseResult(data);
			
			return pagedResult.Succeeded;
		}
		else return false;
	}
}
