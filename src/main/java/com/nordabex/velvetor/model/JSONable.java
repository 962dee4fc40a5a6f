/*
 * Contract for model classes that convert to and from org.json objects.
 */
package com.nordabex.velvetor.model;

import org.json.JSONObject;

public interface JSONable<T> {

    JSONObject toJSON();

    void fromJSON(JSONObject json);
}
