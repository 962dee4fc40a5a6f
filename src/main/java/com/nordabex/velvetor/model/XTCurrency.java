/*
 * Lists the six currencies the app supports as picker entries whose id and label are both the ISO
 * 4217 code. fromDef turns a code back into a constant, getSymbol gives the symbol to display, and
 * getCurrencies returns all constants in declaration order for a picker.
 */
package com.nordabex.velvetor.model;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public enum XTCurrency implements PickerInterface {
    /**
     * Each constant overrides getId and getValue the same way, returning toString, which yields
     * _def.
     */
    EUR("EUR") {
        @Override
        public String getId() {
            return toString();
        }

        @Override
        public String getValue() {
            return toString();
        }
    },
    USD("USD") {
        @Override
        public String getId() {
            return toString();
        }

        @Override
        public String getValue() {
            return toString();
        }
    },
    AUD("AUD") {
        @Override
        public String getId() {
            return toString();
        }

        @Override
        public String getValue() {
            return toString();
        }
    },
    CAD("CAD") {
        @Override
        public String getId() {
            return toString();
        }

        @Override
        public String getValue() {
            return toString();
        }
    },
    CHF("CHF") {
        @Override
        public String getId() {
            return toString();
        }

        @Override
        public String getValue() {
            return toString();
        }
    },
    GBP("GBP") {
        @Override
        public String getId() {
            return toString();
        }

        @Override
        public String getValue() {
            return toString();
        }
    };

    public final String _def;

    XTCurrency(String definition) {
        this._def = definition;
    }

    @Override
    public String toString() {
        return _def;
    }

    /**
     * USD, GBP and EUR take their symbol from the JDK currency data for a locale of a country that
     * uses them, such as the dollar sign for USD under Locale.US, so the result does not vary with
     * the device locale. CHF, AUD and CAD use fixed strings. Every constant's code has a case
     * here, so the default branch is reached only by a constant added without one.
     */
    public String getSymbol () {
        switch (_def) {
            case "USD":
                return Currency.getInstance("USD").getSymbol(Locale.US);
            case "GBP":
                return Currency.getInstance("GBP").getSymbol(Locale.UK);
            case "EUR":
                return Currency.getInstance("EUR").getSymbol(Locale.ITALY);
            case "CHF":
                return "CHF";
            case "AUD":
                return "AU$";
            case "CAD":
                return "CA$";
            default:
                throw new IllegalArgumentException("Invalid XTCurrency type: " + _def);
        }
    }

    /**
     * Uses an exact, case-sensitive match; any other code returns null, and a null argument throws
     * NullPointerException from the string switch.
     */
    public static XTCurrency fromDef (final String definition) {
        switch (definition) {
            case "USD":
                return USD;
            case "GBP":
                return GBP;
            case "EUR":
                return EUR;
            case "CHF":
                return CHF;
            case "AUD":
                return AUD;
            case "CAD":
                return CAD;
            default:
                return null;
        }
    }

    /**
     * Does not use the receiving constant; returns true for exactly the codes fromDef accepts.
     */
    public boolean containsCurrency(final String definition) {
        switch (definition) {
            case "USD":
            case "GBP":
            case "EUR":
            case "CHF":
            case "AUD":
            case "CAD":
                return true;
            default:
                return false;
        }
    }

    /**
     * The ISO 4217 code of the default locale's currency, or null when that locale gives none,
     * for example a language-only locale.
     */
    public static String localeCurrencyCode() {
        try {
            Currency currency = Currency.getInstance(Locale.getDefault());
            return currency == null ? null : currency.getCurrencyCode();
        } catch (IllegalArgumentException e) {
            // Currency.getInstance throws IllegalArgumentException when the locale's country is
            // not a supported ISO 3166 code.
            return null;
        }
    }

    /**
     * Returns a new mutable list on each call, in the order EUR, USD, AUD, CAD, CHF, GBP.
     */
    public static List<XTCurrency> getCurrencies() {
        List<XTCurrency> currencies = new ArrayList<>();
        for (XTCurrency currency : XTCurrency.values()) {
            currencies.add(currency);
        }
        return currencies;
    }
}
