/*
 * Represents a gender choice for pickers, where key holds the numeric code as a string ("1", "2"
 * or "3") and value holds its display label. getValueForServer turns the code into a server
 * letter, and fromString turns a letter back into a gender with only the key set. fromId and
 * getAllGenders supply localized labels for the same three codes.
 */
package com.nordabex.velvetor.model;

import android.content.Context;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;

import java.util.ArrayList;
import java.util.List;

public class XTGender implements PickerInterface{
    public String key;
    public String value;
    public static final  int GENDER_MALE=1;
    public static final int GENDER_FEMALE=2;
    public static final int GENDER_NOT_SPECIFIED=3;

    public XTGender(String ID) {
        key= ID;
    }

    public XTGender(String ID,String value){
        key= ID;
        this.value = value;
    }

    @Override
    public String getId() {
        return key;
    }

    @Override
    public String getValue() {
        return value;
    }

    /**
     * key must parse as an integer or Integer.valueOf throws NumberFormatException. For example,
     * key "2" gives "F", and a numeric key outside 1 to 3 gives null.
     */
    public String getValueForServer() {
        String genderValue ;
        switch (Integer.valueOf(this.key)){
            case GENDER_MALE:
                genderValue = "M";
                break;
            case GENDER_FEMALE:
                genderValue = "F";
                break;
            case GENDER_NOT_SPECIFIED:
                genderValue= "N";
                break;
            default:
                    genderValue = null;
                    break;
        }
        return  genderValue;
    }
    /**
     * Labels come from the application context rather than a passed-in one, and codes outside 1 to
     * 3 return null.
     */
    public static String fromId (int ID){
        String valor;
        switch (ID){
            case GENDER_MALE:
                valor = VelveTorApplication.getAppContext().getResources().getString(R.string.male);
                break;
            case GENDER_FEMALE:
                valor = VelveTorApplication.getAppContext().getResources().getString(R.string.female);
                break;
            case GENDER_NOT_SPECIFIED:
                valor = VelveTorApplication.getAppContext().getResources().getString(R.string.gender_not_specified);
                break;
            default:
                valor = null;
                break;
        }
        return valor;
    }
    /**
     * The returned gender has no value label. Letters other than M, F and N return null, and a
     * null argument throws NullPointerException from the string switch.
     */
    public static XTGender fromString(String ID){
        XTGender gender = null;
        switch (ID){
            case "M":
                gender = new XTGender(String.valueOf(GENDER_MALE));
                break;
            case "F":
                gender = new XTGender(String.valueOf(GENDER_FEMALE));
                break;
            case "N":
                gender = new XTGender(String.valueOf(GENDER_NOT_SPECIFIED));
                break;
        }
        return gender;
    }

    /**
     * Entries come in the fixed order male, female, not specified, each with its code as key and
     * its label from the given context.
     */
    public static List<XTGender> getAllGenders(Context context){
        List<XTGender> genders = new ArrayList<XTGender>();
        genders = new ArrayList<XTGender>();
        genders.add(new XTGender(String.valueOf(GENDER_MALE),context.getResources().getString(R.string.male)));
        genders.add(new  XTGender(String.valueOf(GENDER_FEMALE),context.getResources().getString(R.string.female)));
        genders.add(new  XTGender(String.valueOf(GENDER_NOT_SPECIFIED),context.getResources().getString(R.string.gender_not_specified)));
        return genders;

    }
}
