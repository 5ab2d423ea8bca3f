// Stand-in for the RTM client of the Yandex AppMetrica analytics service (com.yandex.metrica.rtm), which no
// Maven registry serves: takes exception reports and sends nothing.
package com.yandex.metrica.rtm.client;

import android.content.Context;

public class ExceptionProcessor {

    public ExceptionProcessor(Context context, CrashesDirectoryProvider crashesDirectoryProvider) {
    }

    public void onException(String message, Throwable exception) {
    }
}
