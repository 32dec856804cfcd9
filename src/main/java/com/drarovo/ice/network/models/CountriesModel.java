/*
 * Holds a countries list exposed through a getter, with no setter.
 */
package com.drarovo.ice.network.models;

import java.util.List;

public class CountriesModel {
    private List<CountriesModelItem> countries;

    public List<CountriesModelItem> getCountries() {
        return countries;
    }
}
