/*
 * Checks the Root activity's source picker, which reads and writes the RootInfo preferences. With
 * no source stored, Root shows a list of 13 sources, and a pick saves the source code and name. It
 * then starts that source's Main activity as a new task that clears the old one, and finishes.
 * With a source stored, Root skips the list, starts Main at once and finishes; with the stored
 * code removed, it shows the list again.
 */
package com.calbeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RootTest {
    private final SharedPreferences rootInfo = RuntimeEnvironment.getApplication()
            .getSharedPreferences("RootInfo", Context.MODE_PRIVATE);

    @Test
    public void pickStoresTheSourceAndStartsItsMain() {
        AppConfig.animeSource = "pt";
        Root root = Robolectric.buildActivity(Root.class).setup().get();
        // The list is the single child of the content view.
        ListView list = (ListView) ((ViewGroup) root.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(13, list.getCount());
        assertEquals("Indonesian", list.getItemAtPosition(5));

        // Picking row 5 chooses the Indonesian source.
        list.performItemClick(null, 5, 5);

        assertEquals("id", rootInfo.getString("ANIME-SOURCE", ""));
        assertEquals("Indonesian", rootInfo.getString("ANIME-SOURCE-NAME", ""));
        // A pick clears the animeSource set before the activity started.
        assertNull(AppConfig.animeSource);
        Intent next = shadowOf(root).getNextStartedActivity();
        assertEquals("com.calbeno.id.activity.Main", next.getComponent().getClassName());
        int newTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Only the two flags are masked out, so other flags on the intent do not affect the check.
        assertEquals(newTask, next.getFlags() & newTask);
        assertTrue(root.isFinishing());
    }

    @Test
    public void storedSourceStartsItsMainAtOnceAndChangeSourceBringsTheListBack() {
        rootInfo.edit().putString("ANIME-SOURCE", "pt").putString("ANIME-SOURCE-NAME", "Portuguese (Brazil)").apply();
        Root root = Robolectric.buildActivity(Root.class).setup().get();
        assertEquals("com.calbeno.pt.activity.Main", shadowOf(root).getNextStartedActivity().getComponent().getClassName());
        assertTrue(root.isFinishing());

        // What the settings' "change source" row does.
        rootInfo.edit().remove("ANIME-SOURCE").apply();
        // Removing the stored code and restarting Root is enough to show the list again; the name
        // left in the preferences does not start anything.
        Intent change = new Intent(root, Root.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Root again = Robolectric.buildActivity(Root.class, change).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
        assertTrue(!again.isFinishing());
        ListView list = (ListView) ((ViewGroup) again.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(13, list.getCount());
    }
}
