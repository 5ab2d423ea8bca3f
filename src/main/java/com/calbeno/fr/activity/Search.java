/*
 * Lets the user filter the full anime catalogue by title. onCreate starts a SearchTask that loads
 * the list through BackgroundTasks behind a progress dialog and shows every item. After that, each
 * change to the search text rebuilds results from AppConfig.animeList with a case-insensitive
 * substring match. The task holds the activity only through a WeakReference, and onDestroy cancels
 * it and dismisses its dialog.
 */
package com.calbeno.fr.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.fr.common.BackgroundTasks;
import com.calbeno.AppConfig;
import com.calbeno.DividerDecoration;
import com.calbeno.SpacingDecoration;
import com.moddroid.Crunchyroll.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.settings.SearchListAdapter2;
import app.settings.AnimeItem;

public class Search extends AppCompatActivity implements SearchView.OnQueryTextListener {

	private RecyclerView recyclerView;
	private ArrayList<AnimeItem> results;
	private SearchListAdapter2 adapter;
	private SearchView searchView;
	private SearchTask searchTask;

	/**
	 * Hides the soft keyboard whenever the search field does not hold focus; the check reads
	 * searchView itself, not the arguments.
	 */
	private void hideKeyboard( View v, boolean start ) {
		if ( !searchView.isFocused( ) ) {
			InputMethodManager imm = (InputMethodManager) getSystemService( INPUT_METHOD_SERVICE );
			imm.hideSoftInputFromWindow( searchView.getWindowToken( ), 0 );
		}
	}

	/**
	 * Kept in searchTask so onDestroy can cancel it and close its dialog.
	 */
	private SearchTask newSearchTask() {
		return searchTask = new SearchTask( this );
	}

	/**
	 * Called from onCreateOptionsMenu, because searchView exists only once the menu has been
	 * inflated.
	 */
	private void setupSearchView() {
		searchView.setIconifiedByDefault( false );
		searchView.setOnQueryTextListener( this );
		searchView.setOnQueryTextFocusChangeListener( ( view, hasFocus ) -> hideKeyboard( view, hasFocus ) );
	}

	/**
	 * results is the list handed to the adapter, so it is cleared and refilled rather than
	 * replaced.
	 */
	private void showResults( List<AnimeItem> feeds ) {
		results.clear( );
		results.addAll( feeds );
		adapter.loading = false;
		adapter.notifyDataSetChanged( );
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

		setContentView( R.layout.act_search );

		ActionBar actionBar = getSupportActionBar( );
		actionBar.setDisplayHomeAsUpEnabled( true );
		actionBar.setTitle( AppConfig.getString( R.string.string_search ) );

		/** Recycle view **/
		recyclerView = findViewById( R.id.lstDetail );
		results = new ArrayList<>();
		adapter = new SearchListAdapter2( this, results, -1 );

		recyclerView.setAdapter( adapter );
		recyclerView.setLayoutManager( new LinearLayoutManager( this ) );
		recyclerView.addItemDecoration( new DividerDecoration( this, 0 ) );
		recyclerView.addItemDecoration( new SpacingDecoration( 2 ) );

		// Runs with no parameters; doInBackground does not read them.
		newSearchTask( ).executeOnExecutor( AppConfig.executor, new String[0] );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		getMenuInflater( ).inflate( R.menu.search, menu );

		MenuItem item = menu.findItem( R.id.action_search );

		searchView = (SearchView) item.getActionView( );
		searchView.setQueryHint( AppConfig.getString( R.string.string_input_anime ) );

		setupSearchView( );

		return true;
	}

	@Override
	protected void onDestroy( ) {
		super.onDestroy( );
		if ( searchTask != null ) {
			searchTask.cancel( true );
			if ( searchTask.progressDialog != null && searchTask.progressDialog.isShowing( ) ) {
				searchTask.progressDialog.dismiss( );
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		int id = item.getItemId( );

		if ( id == android.R.id.home ) {
			onBackPressed( );
			return true;
		}

		return super.onOptionsItemSelected( item );
	}

	@Override
	public boolean onQueryTextChange( String query ) {
		// Both sides are lowercased with an English locale so matching does not depend on the
		// device language; for example "nar" matches "Naruto".
		query = query.toLowerCase( new Locale( "en" ) );

		final List<AnimeItem> mFeedTilteList = new ArrayList<>();

		if ( query.length( ) == 0 ) {
			mFeedTilteList.addAll( AppConfig.animeList );
		} else {
			// Iterates over a copy of the shared list, not the list itself.
			final List<AnimeItem> listData = new ArrayList<>( AppConfig.animeList );
			for ( AnimeItem feedTitle : listData ) {
				if ( feedTitle.title.toLowerCase( new Locale( "en" ) ).contains( query ) ) {
					// Skips an item when contains already finds it in the filtered list.
					if ( !mFeedTilteList.contains( feedTitle ) ) {
						mFeedTilteList.add( feedTitle );
					}
				}
			}
		}

		results.clear( );
		results.addAll( mFeedTilteList );
		adapter.notifyDataSetChanged( );

		// Returning false leaves the SearchView's own handling in place.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit( String query ) {
		// Filtering already happens on every text change, so submit adds nothing.
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		adapter.notifyDataSetChanged();
		try {
			// A failure to apply the stored orientation is printed and the screen stays usable.
			setRequestedOrientation( AppConfig.getInstance().getOrientation( this ) );
		} catch ( Throwable e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Static, holding the activity only weakly, so a running load does not keep a finished
	 * activity in memory.
	 */
	private static class SearchTask extends AsyncTask<String , Void , List<AnimeItem>> {
		private WeakReference<Search> activityRef;
		private ProgressDialog progressDialog = null;

		private SearchTask( Search context ) {
			activityRef = new WeakReference<>( context );
		}

		@Override
		protected List<AnimeItem> doInBackground( String... params ) {
			return BackgroundTasks.getInstance().getAnimeList();
		}

		@Override
		protected void onPostExecute( List<AnimeItem> results ) {
			try {
				if ( progressDialog != null ) {
					if ( progressDialog.isShowing( ) ) {
						progressDialog.dismiss( );
					}
				}

				// If the activity is gone, get() returns null and the resulting exception is
				// caught and printed.
				activityRef.get( ).showResults( results );
			} catch ( Throwable e ) {
				e.printStackTrace( );
			}
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the background load, so the dialog is showing while
			// the list is fetched.
			progressDialog = ProgressDialog.show( activityRef.get(), AppConfig.getString( R.string.string_loading), AppConfig.getString( R.string.msg_wait ) );
		}
	}
}
