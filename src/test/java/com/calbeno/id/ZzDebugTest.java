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
        IdSite.waitFor("x", () -> { RecyclerView l = main.findViewById(R.id.animeList); return l != null && l.getAdapter() != null && l.getAdapter().getItemCount() > 1; });
        RecyclerView home = main.findViewById(R.id.animeList);
        home.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrollStateChanged(RecyclerView rv, int st) { System.out.println("DBG state " + st + " can=" + rv.canScrollVertically(1) + " h=" + rv.getHeight()); }
        });
        System.out.println("DBG size " + home.getWidth() + "x" + home.getHeight() + " count=" + home.getAdapter().getItemCount() + " children=" + home.getChildCount());
        long t = android.os.SystemClock.uptimeMillis();
        home.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 300, 0));
        for (int i = 1; i <= 10; i++) {
            home.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 50, android.view.MotionEvent.ACTION_MOVE, 100, 300 - i * 500, 0));
        }
        home.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 2000, android.view.MotionEvent.ACTION_UP, 100, -4700, 0));
        for (int i = 0; i < 10; i++) { IdSite.waitFor("x", () -> true); Thread.sleep(200); }
        System.out.println("DBG after count=" + home.getAdapter().getItemCount());
    }
}
