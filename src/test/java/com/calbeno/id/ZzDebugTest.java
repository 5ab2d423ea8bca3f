package com.calbeno.id;

import static org.robolectric.Shadows.shadowOf;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import androidx.recyclerview.widget.RecyclerView;
import com.calbeno.AppConfig;
import com.calbeno.Root;
import com.calbeno.id.activity.Main;
import com.moddroid.Crunchyroll.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZzDebugTest {
    @Test
    public void debug() throws Exception {
        IdSite.start();
        Root root = Robolectric.buildActivity(Root.class).setup().get();
        ListView sources = (ListView) ((ViewGroup) root.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(sources).performItemClick(5);
        Intent intent = shadowOf(root).getNextStartedActivity();
        Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
        for (int i = 0; i < 40; i++) {
            IdSite.waitFor("x", () -> true);
            Thread.sleep(200);
            RecyclerView list = main.findViewById(R.id.animeList);
            System.out.println("DBG " + i + " frags=" + main.getSupportFragmentManager().getFragments() + " list=" + list
                + (list != null && list.getAdapter() != null ? " count=" + list.getAdapter().getItemCount() : "") + " storePath=" + AppConfig.storePath);
        }
    }
}
