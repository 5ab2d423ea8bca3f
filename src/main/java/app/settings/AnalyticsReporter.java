/*
 * Interface through which callers set event parameters or a custom map, read values by key, and
 * report by key.
 */
package app.settings;

import java.util.HashMap;

public interface AnalyticsReporter {

    String pullVer(String key);

    String pullSg();

    void setCustomInfo(HashMap<String, Object> dicEvent);

    void setParams(String key, String value);

    void reportNow(String Key);

}
