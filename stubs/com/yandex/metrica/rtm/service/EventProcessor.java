// Stand-in for the RTM service of the Yandex AppMetrica analytics service (com.yandex.metrica.rtm), which no
// Maven registry serves: takes event bundles and sends nothing.
package com.yandex.metrica.rtm.service;

import android.content.Context;
import android.os.Bundle;

import com.yandex.metrica.rtm.client.CrashesDirectoryProvider;

import java.util.concurrent.Executor;

public class EventProcessor {

    public EventProcessor(CrashesDirectoryProvider crashesDirectoryProvider, Context context, Executor executor,
                          Object serviceCallbacks) {
    }

    public void reportData(Bundle data) {
    }
}
