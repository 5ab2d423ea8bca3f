/*
 * Holds three string providers and one JSON provider, all taken from a ConfigSources object when
 * the group is built. The public constructor creates that ConfigSources from the context, while
 * the package-private one lets tests pass their own. CLASS_NAMES lists the fully qualified names
 * of this class and six related provider and source classes.
 */
package app.settings;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

class ProviderGroup {

    public static final List<String> CLASS_NAMES = Arrays.asList(
            ProviderGroup.class.getName(),
            ConfigSources.class.getName(),
            FileSource.class.getName(),
            FallbackSource.class.getName(),
            StringWrapper.class.getName(),
            CachingSource.class.getName(),
            Provider.class.getName());

    @NonNull private final Provider<String> primaryStore;
    @NonNull private final Provider<String> secondaryStore;
    @NonNull private final Provider<String> tertiaryStore;
    @NonNull private final Provider<JSONObject> jsonStore;

    public ProviderGroup(
            @NonNull ProviderContext context,
            boolean secondPass) {

    	this(context, secondPass, new ConfigSources(context));
    }

    @VisibleForTesting
    ProviderGroup(
            @NonNull ProviderContext context,
            boolean secondPass,
            @NonNull ConfigSources configSources) {

        primaryStore = configSources.getPrimary();
        secondaryStore = configSources.getSecondary();
        tertiaryStore = configSources.getFallback();
        jsonStore = configSources.getJson();

    }
}
