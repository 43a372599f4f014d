/*
 * Receives the reply body, parsed as a JSON array, from Console.makeRequest.
 */
package ua.renlalix.console;

import org.json.JSONArray;

public interface OnResponseListener {
	public void onSuccess(JSONArray data);

	public void onFailure();
}
