package app.settings;

import android.content.Context;

import java.util.ArrayList;

/**
 * Search result rows of the Spanish source: the anime rows of AnimeListAdapter4, without the
 * description tooltip.
 */
public class SearchResultsAdapter extends AnimeListAdapter4 {

    public SearchResultsAdapter(Context context, ArrayList<AnimeItem> items, int selectedPosition) {
        super(context, items, selectedPosition, null);
    }
}
