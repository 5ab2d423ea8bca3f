package com.calbeno;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher. It lists the sources; a pick is stored in RootInfo (ANIME-SOURCE = the source key,
 * ANIME-SOURCE-NAME = its name) and that source's Main starts in a new task. With a source already
 * stored, its Main starts at once. The settings' "change source" row removes ANIME-SOURCE and starts
 * Root again, which then shows the list.
 */
public class Root extends AppCompatActivity {
    /** Source keys: each source's screens are in com.calbeno.<key>.activity. */
    static final String[] SOURCES = {"ar", "de", "en", "es", "fr", "id", "it", "pl", "pt", "ru", "th", "tr", "vi"};
    static final String[] SOURCE_NAMES = {"Arabic", "German", "English", "Spanish", "French", "Indonesian",
            "Italian", "Polish", "Portuguese (Brazil)", "Russian", "Thai", "Turkish", "Vietnamese"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences sharedPref = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        String source = sharedPref.getString("ANIME-SOURCE", "");
        if (!source.isEmpty()) {
            startSource(source);
            return;
        }

        ListView sourceList = new ListView(this);
        sourceList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, SOURCE_NAMES));
        sourceList.setOnItemClickListener((parent, view, position, id) -> {
            sharedPref.edit()
                    .putString("ANIME-SOURCE", SOURCES[position])
                    .putString("ANIME-SOURCE-NAME", SOURCE_NAMES[position])
                    .apply();
            // Every screen reloads the source from RootInfo only while this is null.
            AppConfig.animeSource = null;
            startSource(SOURCES[position]);
        });
        setContentView(sourceList);
    }

    /** Starts com.calbeno.<source>.activity.Main in a new task, clearing the old one, and finishes. */
    private void startSource(String source) {
        Intent intent = new Intent();
        intent.setClassName(this, "com.calbeno." + source.toLowerCase() + ".activity.Main");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
