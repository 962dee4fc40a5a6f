/*
 * Holds pagination counts read from server JSON. All four keys are required, and parsing stops at
 * the first missing one, leaving the rest at 0. toJSON returns null.
 */
package com.nordabex.velvetor.model;

import org.json.JSONException;
import org.json.JSONObject;

public class XTMetaData implements JSONable<XTMetaData> {
	public int totalCount;
	public int perPage;
	public int currentPage;
	public int pageCount;

	public XTMetaData(JSONObject metaData){

		fromJSON(metaData);
	}
	
	@Override
	public void fromJSON(JSONObject json) {
		try
		{
			this.totalCount =json.getInt("totalCount");
			this.perPage =json.getInt("perPage");
			this.currentPage =json.getInt("currentPage");
			this.pageCount=json.getInt("pageCount");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
	}

	@Override
	public JSONObject toJSON() {
		return null;
	}

}
