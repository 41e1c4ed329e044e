/*
 * Stand-in for the country-picker library (com.mukesh.countrypicker), which no registry serves:
 * a country from the JDK's list of ISO codes, with its look-ups by name and by ISO code.
 */
package com.mukesh.countrypicker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class Country implements Comparable<Country> {
    private final String code;
    private final String name;

    private Country(String code) {
        this.code = code;
        // Names are the JDK's display names in the default locale, so getCountryByName matches
        // only names in that language.
        this.name = new Locale("", code).getDisplayCountry();
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    static List<Country> getAllCountries() {
        List<Country> countries = new ArrayList<>();
        for (String code : Locale.getISOCountries()) {
            countries.add(new Country(code));
        }
        Collections.sort(countries);
        return countries;
    }

    public static Country getCountryByName(String countryName) {
        for (Country country : getAllCountries()) {
            if (country.name.equalsIgnoreCase(countryName)) return country;
        }
        return null;
    }

    public static Country getCountryByISO(String countryIsoCode) {
        for (Country country : getAllCountries()) {
            if (country.code.equalsIgnoreCase(countryIsoCode)) return country;
        }
        return null;
    }

    @Override
    public int compareTo(Country other) {
        return name.compareToIgnoreCase(other.name);
    }
}
