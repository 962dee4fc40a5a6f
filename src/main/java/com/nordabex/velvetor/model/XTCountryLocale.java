/*
 * Builds, once per process, a static map from ISO 3166 country codes to country names in the
 * default locale, ordered by name, and offers it as picker items and as code/name lookups. Either
 * constructor builds the map lazily through init, but the static lookups read it directly. So init
 * or a constructor must run before them, or they throw NullPointerException.
 */
package com.nordabex.velvetor.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class XTCountryLocale implements PickerInterface {

    /**
     * Shared by all instances; it stays null until init runs, then iterates in display-name order.
     */
    private static LinkedHashMap<String, String> countries;

    public String key;
    public String value;

    public XTCountryLocale () {
        if(countries == null)
            init();
    }
    public XTCountryLocale (String key, String value) {
        if(countries == null)
            init();
        this.key = key;
        this.value = value;
    }

    public static void init() {
        if(countries != null)
            return;
        HashMap<String,String> hashCountries = new HashMap<>();
        for (String countryCode : Locale.getISOCountries()) {
            Locale locale = new Locale("", countryCode);
            // For a locale built with an empty language, getCountry returns the code itself, so
            // each key is the ISO code.
            hashCountries.put(locale.getCountry(), locale.getDisplayCountry(Locale.getDefault()));
        }
        countries = sortCountriesByName(hashCountries);
    }

    /**
     * Walks the names in sorted order and pairs each with the first still-unused code whose name
     * matches. That code is then removed, so two codes that share one name are each placed once.
     * The double scan grows with the square of the country count.
     */
    private static LinkedHashMap<String, String> sortCountriesByName(HashMap<String,String> unsortedHasMap){
        List<String> keys = new ArrayList<>(unsortedHasMap.keySet());
        List<String> values = new ArrayList<>(unsortedHasMap.values());
        Collections.sort(values);
        Collections.sort(keys);
        LinkedHashMap<String,String> orderedHashMap = new LinkedHashMap<>();
        for(String val: values){
            Iterator<String> it = keys.iterator();
            while (it.hasNext()) {
                String key = it.next();
                String countryName = unsortedHasMap.get(key);
                if(countryName.equals(val)){
                    it.remove();
                    orderedHashMap.put(key, val);
                    break;
                }
            }
        }
        return orderedHashMap;
    }

    @Override
    public String getId() {
        return key;
    }

    @Override
    public String getValue() {
        return value;
    }

    public static String getValueFromKey  (String key) {
        if(countries.containsKey(key))
            return countries.get(key);
        return "";
    }

    /**
     * Scans in name order and returns the first code whose name matches exactly, or an empty
     * string if none does.
     */
    public static String getKeyFromValue  (String value) {
        for (String key : countries.keySet()) {
            if(countries.get(key).equals(value))
                return key;
        }
        return "";
    }

    public static XTCountryLocale getCountryLocaleFromCountryKey (String countryKey) {
        if(countries.containsKey(countryKey))
            return new XTCountryLocale(countryKey, getValueFromKey(countryKey));
        return null;
    }

    public static List<XTCountryLocale> getAllCountries () {
        List<XTCountryLocale> countriesList = new ArrayList<>();
        // Keys and values come from the same map iteration, so index i in both lists belongs to
        // the same country.
        List<String> keys = new ArrayList<>(countries.keySet());
        List<String> values = new ArrayList<>(countries.values());
        for(int i = 0; i < countries.size(); i++)
            countriesList.add(new XTCountryLocale(keys.get(i), values.get(i)));
        return countriesList;
    }
}
