package com.nordabex.velvetor.model;

import org.json.JSONException;
import org.json.JSONObject;

public class XTMetaLinks implements JSONable {
	public String me;
	public String prev;
	public String next;

	public XTMetaLinks(JSONObject metaLinks){
		fromJSON(metaLinks);
	}

	/**
	 * next is read before prev, so when "next" is absent prev stays null as well.
	 */
	@Override
	public void fromJSON(JSONObject json) {
		try
		{
			this.me = json.getJSONObject("self").getString("href");
			this.next = json.getJSONObject("next").getString("href");
			this.prev = json.getJSONObject("prev").getString("href");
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
