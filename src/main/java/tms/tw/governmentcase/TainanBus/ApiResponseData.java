/*
 * Mutable holder for one API call's result, offering the raw string, a status, a list of string
 * maps, JSON array and object forms, and response headers. The fields are public and are written
 * and read directly by callers.
 */
package tms.tw.governmentcase.TainanBus;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiResponseData {
	public String Response_Status = "";
	public String Response_S = "";
	public ArrayList<HashMap<String, String>> Response_A = new ArrayList<HashMap<String, String>>();
	public JSONArray Response_J = new JSONArray();
	public JSONObject Response_O = new JSONObject();
	public JSONObject Headers = new JSONObject();
	
	/**
	 * Resets every field to an empty value so the holder can be reused for another request.
	 */
	public void ClearData()
	{
		Response_Status = "";
		Response_S = "";
		Response_J = new JSONArray();
		Response_O = new JSONObject();
		Headers = new JSONObject();
		// The list is cleared in place rather than replaced, so other code holding a reference to
		// it also sees it empty; a null list is recreated.
		if(Response_A != null)
			Response_A.clear();
		else
			Response_A = new ArrayList<HashMap<String, String>>();
	}
}
