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
	 * next is read before prev; when "next" is absent next stays null and prev is still read.
	 */
	@Override
	public void fromJSON(JSONObject json) {
		try
		{
			this.me = json.getJSONObject("self").getString("href");
			this.next = json.has("next") ? json.getJSONObject("next").getString("href") : null;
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
