/*
 * Picker entry for a phone number, where the number string serves as both id and displayed value.
 */
package com.nordabex.velvetor.model;

public class PhoneNumber implements PickerInterface {
    private final String number;

    public PhoneNumber(String number) {
        this.number = number;
    }

    @Override
    public String getId() {
        return number;
    }

    @Override
    public String getValue() {
        return number;
    }
}
