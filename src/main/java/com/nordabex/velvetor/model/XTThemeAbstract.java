/*
 * Abstract base holding an id, a name, raw JSON properties and insert and update dates, for
 * subclasses to fill in.
 */
package com.nordabex.velvetor.model;

import java.util.Date;

import org.json.JSONObject;

public abstract class XTThemeAbstract {

    public Long id;
    public String name;

    public JSONObject properties;
    public Date date_insert;
    public Date date_update;

}
