/*
 * Keeps a process-wide registry of query parameters whose values are computed when a URL is built.
 * buildUpdateUrl starts from the stored base URL, or DEFAULT_URL when none is stored, and appends
 * P=productId, then each registered parameter in order. Both methods lock the class, so a
 * registration made during a build waits for it.
 */
package com.telnolin.android.internal.utils.updating;

import android.content.Context;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

import app.util.PrefsUtils;

/**
 * Builds the URL of the update main file: the base URL from the settings, the product id and the
 * registered parameters in the query string.
 */
public final class MainFileUrl {

    /**
     * Settings key ({@link PrefsUtils}) of the main file's base URL.
     */
    public static final String KEY = "database_update_url";

    public static final String DEFAULT_URL = "https://updates.provider.example/update";

    /**
     * Computes a parameter's value each time the URL is built.
     */
    public interface ParameterProvider {
        String computeValue(Context context);
    }

    /**
     * LinkedHashMap keeps registration order. Registering a name again replaces its provider but
     * keeps its first place.
     */
    private static final Map<String, ParameterProvider> parameters = new LinkedHashMap<>();

    private MainFileUrl() {
    }

    public static synchronized void addParameter(final String name, final ParameterProvider provider) {
        parameters.put(name, provider);
    }

    public static synchronized String buildUpdateUrl(final Context context, final String productId) {
        final Uri.Builder builder = Uri.parse(PrefsUtils.getPref(context, KEY, DEFAULT_URL)).buildUpon()
                .appendQueryParameter("P", productId);
        for (final Map.Entry<String, ParameterProvider> parameter : parameters.entrySet()) {
            // Each value is computed again on every build. appendQueryParameter percent-encodes
            // it, so providers return plain text.
            builder.appendQueryParameter(parameter.getKey(), parameter.getValue().computeValue(context));
        }
        return builder.build().toString();
    }
}
