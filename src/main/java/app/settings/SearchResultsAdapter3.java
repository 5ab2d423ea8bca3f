package app.settings;

import android.content.Context;

import java.util.ArrayList;

/**
 * Search result rows of the Indonesian source: the anime rows of AnimeListAdapter8, without the
 * description tooltip.
 */
public class SearchResultsAdapter3 extends AnimeListAdapter8 {

    public SearchResultsAdapter3(Context context, ArrayList<AnimeItem> items, int selectedPosition) {
        super(context, items, selectedPosition, null);
    }
}
