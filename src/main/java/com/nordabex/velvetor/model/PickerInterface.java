/*
 * Common shape of picker entries: a string id and the text to show.
 */
package com.nordabex.velvetor.model;

public interface PickerInterface {
    public String getId();
    public String getValue();
}
