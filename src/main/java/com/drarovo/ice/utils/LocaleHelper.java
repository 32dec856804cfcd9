package com.drarovo.ice.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Applies the stored language ("EN" or "ZH") to a context's resources.
 */
public class LocaleHelper {

    /**
     * Updates context's own resources, so texts read from it afterwards switch at once, and
     * returns a context built on the same configuration for attachBaseContext.
     */
    public static Context setLocale(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        Context localized = context.createConfigurationContext(config);
        // Android caches resources by the configuration they were made for, and an earlier switch
        // in place may have rewritten the ones cached for this language: set them back to it.
        Resources own = localized.getResources();
        own.updateConfiguration(config, own.getDisplayMetrics());
        return localized;
    }
}
