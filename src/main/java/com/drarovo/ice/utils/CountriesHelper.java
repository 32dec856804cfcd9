package com.drarovo.ice.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.drarovo.ice.network.models.CountriesModel;
import com.drarovo.ice.network.models.CountriesModelItem;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the country list from the asset countries.json and the SIM's country and number.
 */
public class CountriesHelper {

    private static final String COUNTRIES_ASSET = "countries.json";

    public static List<CountriesModelItem> getAssetJsonData(Context context) {
        try (Reader reader = new InputStreamReader(context.getAssets().open(COUNTRIES_ASSET), "UTF-8")) {
            return new Gson().fromJson(reader, CountriesModel.class).getCountries();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + COUNTRIES_ASSET, e);
        }
    }

    public static List<CountriesModelItem> getListCountry(Context context) {
        return getAssetJsonData(context);
    }

    /**
     * Spinner labels "+<phonecode> <name>", e.g. "+86 China", in asset order. The list can be
     * changed by the caller.
     */
    public static List<String> getListCountryPhoneCode(Context context) {
        List<String> list = new ArrayList<>();
        for (CountriesModelItem item : getAssetJsonData(context)) {
            list.add("+" + item.getPhonecode() + " " + item.getName());
        }
        return list;
    }

    /**
     * The country of the SIM's ISO code, or null when there is no SIM or no such country.
     */
    public static CountriesModelItem getSimCountry(Context context) {
        String iso = getTelephonyManager(context).getSimCountryIso();
        for (CountriesModelItem item : getAssetJsonData(context)) {
            if (item.getSortname().equalsIgnoreCase(iso)) {
                return item;
            }
        }
        return null;
    }

    /**
     * The SIM's own number as the network gives it (may be null or empty). Needs the phone-state
     * grant; without it a SecurityException is thrown.
     */
    public static String getPhoneNumber(Context context) {
        return getTelephonyManager(context).getLine1Number();
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
