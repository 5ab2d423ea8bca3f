/*
 * Shows the anime listed for AppConfig.authorName and loads result pages one at a time as the user
 * scrolls. onCreate builds the query URL from BackgroundTasks.authorSearchUrl and starts an
 * AuthorSearchTask for page 1. A scroll listener asks for the next page when the list reaches its
 * end, no request is running and maxPage is above currentPage. Each task downloads and parses one
 * HTML page, raises maxPage from the pager links and hands its rows to showResults. showResults
 * appends the rows, updates the paging state and clears loading.
 */
package com.calbeno.fr.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.HtmlSource;
import com.calbeno.AppConfig;
import com.calbeno.DividerDecoration;
import com.calbeno.SpacingDecoration;
import com.calbeno.fr.common.BackgroundTasks;
import com.moddroid.Crunchyroll.R;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.settings.AnimeItem;
import app.settings.AnimeAdapter;

import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchByAuthor extends AppCompatActivity {

    private AnimeAdapter adapter;
    private RecyclerView recyclerView;
    private ArrayList<AnimeItem> authorResults;
    private AuthorSearchTask searchTask;
    /**
     * True while a page request runs; set before each task starts and cleared in showResults, so
     * the scroll listener never starts a request while one is pending.
     */
    private boolean loading;
    /**
     * Highest page number seen in pager links; the task only raises it, and showResults lowers it
     * to currentPage when a page comes back empty.
     */
    private int maxPage = 1;
    private int currentPage = 1;
    /**
     * URL prefix; the task appends the page number to it directly.
     */
    private String authorQuery = "";

    private AuthorSearchTask newSearchTask() {
        return searchTask = new AuthorSearchTask( this );
    }

    private void showResults(List<AnimeItem> feeds) {
        // null comes back only when the request throws IOException; other parse failures return
        // whatever rows were gathered before them.
        if ( feeds == null ) {
            // A failed request leaves paging open so the same page can be requested again.
            currentPage--;
        } else if ( feeds.isEmpty( ) ) {
            maxPage = currentPage;
            if ( getApplicationContext( ) != null ) {
                Toast.makeText( getApplicationContext( ), "No anime found!", Toast.LENGTH_SHORT ).show( );
            }
        } else {
            authorResults.addAll( feeds );
        }

        // Example: with maxPage 3, pages 1 and 2 leave the adapter's loading flag set, and page 3
        // clears it because currentPage reaches maxPage.
        if ( currentPage >= maxPage ) {
            adapter.loading = false;
        }
        adapter.notifyDataSetChanged( );
        // Cleared in every case, including failures, so the next bottom scroll can start a
        // request.
        loading = false;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        AppConfig.applyTheme( this, AppConfig.getInstance().getThemeIndex( this ) );
        if ( AppConfig.animeSource == null ) {
            SharedPreferences prfs = getSharedPreferences( "RootInfo", Context.MODE_PRIVATE );
            String source = prfs.getString( "ANIME-SOURCE", "" ).toLowerCase( );
            AppConfig.initSource( this.getApplicationContext( ), source );
            AppConfig.animeSource = source;
        }

        setContentView( R.layout.frag_search );
        try {
            setRequestedOrientation( AppConfig.getInstance().getOrientation( this ) );
        } catch ( Throwable e ) {
            e.printStackTrace();
        }

        ActionBar actionBar = getSupportActionBar( );
        actionBar.setDisplayHomeAsUpEnabled( true );

        String title = AppConfig.getString( R.string.value_author ) + " " + AppConfig.authorName;
        actionBar.setTitle( title );
        currentPage = 1;
        maxPage = 1;
        // Set before the first request so the scroll listener cannot start a second one alongside
        // it.
        loading = true;

        /** Recycle view **/
        recyclerView = findViewById( R.id.lstDetail );
        authorResults = new ArrayList<>( );
        ToolTipRelativeLayout toolTipRelativeLayout = findViewById(R.id.tooltipRelativeLayout);
        adapter = new AnimeAdapter( this, authorResults, -1, toolTipRelativeLayout );

        recyclerView.addOnScrollListener( new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged( @NonNull RecyclerView recyclerView, int newState ) {
                // canScrollVertically(1) is false once the list is at its bottom. Example: with
                // maxPage 3 and currentPage 1, reaching the bottom requests page 2.
                if ( !recyclerView.canScrollVertically( 1 ) ) {
                    if ( !loading && maxPage > currentPage ) {
                        loading = true;
                        currentPage++;
                        newSearchTask( ).executeOnExecutor( AppConfig.executor, authorQuery, String.valueOf( currentPage ) );
                    }
                }
            }
        } );

        AppConfig.getInstance().attachAdapter( this, recyclerView, adapter );

        recyclerView.setLayoutManager( new LinearLayoutManager( this ) );
        recyclerView.addItemDecoration( new DividerDecoration( this, 0 ) );
        recyclerView.addItemDecoration( new SpacingDecoration( 2 ) );

        // Spaces in the author name become '+' before the name is placed into authorSearchUrl.
        authorQuery = String.format(BackgroundTasks.authorSearchUrl, AppConfig.authorName.replaceAll(" ", "+"));
        newSearchTask( ).executeOnExecutor( AppConfig.executor, authorQuery, String.valueOf( currentPage ));
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        getMenuInflater( ).inflate( R.menu.search_author, menu );

        return true;
    }

    @Override
    protected void onDestroy( ) {
        super.onDestroy( );
        // Releases the adapter registered in onCreate and stops any running page request.
        AppConfig.getInstance().releaseAdapter( recyclerView.getAdapter( ) );
        if ( searchTask != null ) {
            searchTask.cancel( true );
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        if ( item.getItemId( ) == android.R.id.home ) {
            onBackPressed( );
            return true;
        }

        return super.onOptionsItemSelected( item );
    }

    @Override
    public void onResume( ) {
        super.onResume( );
    }

    /**
     * Async Task to make http call
     */
    private static class AuthorSearchTask extends AsyncTask<String , Void , List<AnimeItem>> {
        private WeakReference<SearchByAuthor> activityRef;

        private AuthorSearchTask( SearchByAuthor context ) {
            activityRef = new WeakReference<>( context );
        }

        @Override
        protected List<AnimeItem> doInBackground( String... params ) {
            List<AnimeItem> results = new ArrayList<>( );
            // Favourite titles are read once per page and used to set each item's favorite flag.
            List<String> favs = AppConfig.getInstance().getDatabase().getList( "FAVORITES" );;
            try {
                // The page number is appended to the prefix as is; for page 2, "2" is added to the
                // end of authorQuery.
                String url = params[0] + params[1];
                Element basePom = new HtmlSource( url ).getDocument();
                Element el = basePom.getElementsByClass( "paging-new" ).first( );
                if ( el != null ) {
                    Elements pages = el.getElementsByTag( "a" );
                    for ( Element page : pages ) {
                        String pnum = page.text( );
                        if ( StringUtil.isNumeric( pnum ) ) {
                            int ppnum = Integer.parseInt( pnum );
                            // Written from the background thread straight into the activity, and
                            // only ever raised.
                            if ( activityRef.get( ).maxPage < ppnum ) {
                                activityRef.get( ).maxPage = ppnum;
                            }
                        }
                    }
                }
                // The first child of the list container is dropped; only its <p> children are
                // treated as result rows.
                Elements root = basePom.getElementsByClass( "list" ).first( ).children( );
                root.remove( 0 );

                for ( Element e : root ) {
                    if ( !e.tagName().toLowerCase().equals( "p" ) ) {
                        continue;
                    }

                    // A row's first span names, through data-tiptip, the id of a tooltip element
                    // holding the cover image and, in its last div, the description; the row's
                    // second and third spans hold the episode and the view count.
                    Element tipTip = basePom.getElementById(e.getElementsByTag( "span" ).first( ).attr( "data-tiptip" ));
                    Element image = tipTip.getElementsByTag( "img" ).first( );
                    Element anchor = e.getElementsByTag( "span" ).first( ).getElementsByTag( "a" ).first( );
                    Element tip = tipTip.getElementsByTag( "div" ).last( );
                    Element episode = e.getElementsByTag( "span" ).get( 1 );
                    Element released = e.getElementsByTag( "span" ).get( 2 );

                    String title = anchor.text( );
                    String link = BackgroundTasks.baseUrl + anchor.attr( "href" );
                    String mTip = tip.text( );
                    String mEpisode = AppConfig.getString( R.string.string_episode ) + ": " + episode.text( );
                    String mImageUrl = image.attr( "src" );
                    // Dots become commas and a suffix is added, so "1.234" is shown as "1,234
                    // views".
                    String mReleased = released.text( ).replace( ".", ",") + " views";
                    image.id().replaceAll("tiptip-content-", "");

                    AnimeItem item = new AnimeItem( );
                    item.title = title;
                    // Titles for which AppConfig.isFiltered reports a match against hiddenTitles
                    // are left out.
                    if ( AppConfig.isFiltered( AppConfig.hiddenTitles, item.title ) ) {
                        continue;
                    }
                    item.url = ( link );
                    item.description = mTip;
                    item.episode = mEpisode;
                    item.imageUrl = mImageUrl;
                    item.views = mReleased;
                    item.favorite = favs.contains( item.title );

                    // An item is added only if its url appears neither among results already shown
                    // nor earlier in this page.
                    boolean pass = false;
                    for ( AnimeItem i : activityRef.get( ).authorResults ) {
                        if ( i.url.contentEquals( item.url ) ) {
                            pass = true;
                            break;
                        }
                    }
                    if ( !pass ) {
                        pass = false;
                        for (AnimeItem i : results) {
                            if ( i.url.contentEquals( item.url ) ) {
                                pass = true;
                                break;
                            }
                        }
                        if ( !pass ) {
                            results.add( item );
                        }
                    }
                } // End For
            } catch ( java.io.IOException e ) {
                // The request failed: not an empty page, so paging stays open.
                e.printStackTrace( );
                return null;
            } catch ( Throwable e ) {
                e.printStackTrace( );
            }
            return results;
        }

        @Override
        protected void onPostExecute( List<AnimeItem> feeds ) {
            try {
                // If the activity is gone, get() returns null and the resulting exception is
                // caught and printed.
                activityRef.get( ).showResults( feeds );
            } catch ( Throwable e ) {
                e.printStackTrace( );
            }
        }
    }
}
