package app.settings;

import android.net.wifi.WifiInfo;

/**
 * Exposes a single method that returns a WifiInfo, so callers can get one without knowing its
 * source.
 */
public interface WifiInfoProvider {
    WifiInfo getWifiInfo();
}
