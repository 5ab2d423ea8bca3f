// Stand-in for the RTM client of the Yandex AppMetrica analytics service (com.yandex.metrica.rtm), which no
// Maven registry serves: names where crash reports would be kept; the stand-in keeps none.
package com.yandex.metrica.rtm.client;

public interface CrashesDirectoryProvider {
}
