/*
 * Holds a follow relation parsed from server JSON: fromJSON reads id and the two dates, and toJSON
 * writes back only the id, leaving followerID untouched.
 */
package com.nordabex.velvetor.model;

import com.nordabex.velvetor.FormatUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class XTFollowLink implements JSONable<XTFollowLink>{
	public long ID;
	public long followerID;
	public Date dateInsert;
	public Date dateUpdate;
	
	
	public XTFollowLink(final JSONObject json){
		fromJSON(json);	
	}

	@Override
	public JSONObject toJSON() {

		JSONObject json = new JSONObject();
		try
		{
			json.put("id",this.ID);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return json;
	}
	
	@Override
	public void fromJSON(JSONObject json)
	{
		// A missing key stops parsing there, and the JSONException is only printed. For example, a
		// missing date_update leaves dateUpdate null while ID is already set.
		try
		{
			FormatUtils formatUtils = FormatUtils.getInstance();
            this.ID= json.getLong("id");
            this.dateInsert = formatUtils.dateFromString(json.getString("date_insert"));
            this.dateUpdate = formatUtils.dateFromString(json.getString("date_update"));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}	
	}
	
}
