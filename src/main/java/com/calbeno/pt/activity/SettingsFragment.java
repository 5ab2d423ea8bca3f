/*
 * Settings screen that lists app options in a RecyclerView, manages sign-in and sign-out with a
 * Google account, syncs local data with a cloud backup, and clears local data on request.
 * LoadInfoTask refreshes the database size, storage text and per-list counts. SyncTask does the
 * sync work behind a progress dialog, then refreshes the screen or finishes signing out. Row
 * positions in settingItems are fixed by the order they are added in onCreateView, and later code
 * updates rows by index: 9 for database size, 10 for storage detail and 14 for the ads price or
 * check mark. Cleanup work runs on plain threads and then posts its database and UI steps back to
 * the UI thread.
 */
package com.calbeno.pt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.DividerDecoration;
import com.calbeno.SpacingDecoration;
import com.calbeno.StorageHelper;
import com.calbeno.SuccessCallback;
import com.calbeno.pt.common.AnimeUpdateService;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.Task;
import com.moddroid.Crunchyroll.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.settings.AnimeItem;
import app.settings.FileUtils;
import app.settings.SettingItem;
import app.settings.SettingsAdapter4;

public class SettingsFragment extends Fragment {

	/**
	 * List view that shows settingItems through adapter, with divider and spacing decorations
	 * added in onCreateView.
	 */
	RecyclerView settingsList;
	/**
	 * Backing rows for the adapter, filled in onCreateView; code elsewhere in this class reads and
	 * writes rows by position, so inserting or reordering rows shifts those indices.
	 */
	ArrayList<SettingItem> settingItems = new ArrayList<>();
	SettingsAdapter4 adapter;

	/**
	 * Host activity, or AppConfig's current activity when getActivity() is null; used for
	 * preferences, dialogs and database access throughout the class.
	 */
	Activity activity;
	private View rootView;

	/**
	 * Count labels for the FAVORITES, FOLLOW, DOWNLOAD and RECENT lists, filled by LoadInfoTask
	 * only while an email is saved.
	 */
	private TextView favoritesText;
	private TextView followText;
	private TextView downloadText;
	private TextView recentText;

	/**
	 * Shows the last sync date; the button beside it starts a merge sync.
	 */
	private TextView syncDateText;
	private ImageButton syncButton;

	/**
	 * False while a LoadInfoTask is between onPreExecute and onPostExecute, true once it has
	 * finished, and null before any task has run.
	 */
	Boolean infoLoaded;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated once here and kept, so onStart and the sign-in helpers can look up views after
		// creation.
		rootView = inflater.inflate(R.layout.frag_settings, container, false);

		// Falls back to AppConfig's current activity when the fragment has no activity yet, so
		// later preference and dialog calls have a context.
		activity = getActivity() == null ? AppConfig.getInstance().getCurrentActivity() : getActivity();

		// Button listeners
		rootView.findViewById(R.id.sign_in_button).setOnClickListener(this::onSignInClick);
		rootView.findViewById(R.id.sign_out_button).setOnClickListener(this::onSignOutClick);

		//TextView
		favoritesText = rootView.findViewById(R.id.txtFavorites);
		followText = rootView.findViewById(R.id.txtFollow);
		downloadText = rootView.findViewById(R.id.txtDownload);
		recentText = rootView.findViewById(R.id.txtRecent);

		syncDateText = rootView.findViewById(R.id.txtSyncDate);

		//SyncButton
		syncButton = (ImageButton) rootView.findViewById(R.id.btnSync);
		// Manual sync always uses merge mode (parameter true), not overwrite.
		syncButton.setOnClickListener(this::onSyncButtonClicked);

		//Update IAP
		SharedPreferences mPrefs = activity.getSharedPreferences("AnimeBrasilInfo", Context.MODE_PRIVATE);
		// Starts from the last cached price string, with a hard-coded default for the first run
		// before any price has been saved.
		String prize = mPrefs.getString("removeads", "$14.99");

		// Creates the shared storage helper lazily if nothing else has created it yet.
		if (AppConfig.storage == null) {
			AppConfig.storage = StorageHelper.create(activity);
		}

		// While ads are not removed and billing details are loaded, the live price of the
		// "removeads" product replaces the cached one and is saved for the next launch.
		if (!AppConfig.adsRemoved && AppConfig.getInstance().skuDetailsList != null) {
			for (SkuDetails skuDetails : AppConfig.getInstance().skuDetailsList) {
				String sku = skuDetails.getSku();
				String price = skuDetails.getPrice();
				if (sku.equals("removeads")) {
					SharedPreferences.Editor prefsEditor = mPrefs.edit();
					prefsEditor.putString("removeads", price);
					prefsEditor.apply();
					prize = price;
				}
			}
		}

		// Source name shown upper-cased with two trailing spaces; an empty string is used when
		// nothing is saved.
		String source = activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE", "");
		source = source.toUpperCase() + "  ";

		//General Settings
		settingsList = (RecyclerView) rootView.findViewById(R.id.listSetting);

		// Row order sets the indices used elsewhere; counting from 0, the database row lands at 9,
		// storage at 10 and the ads row at 14.
		settingItems.add(new SettingItem(R.drawable.ic_mangaworld, "Manga World – Best Manga Reader", ""));
		settingItems.add(new SettingItem(R.drawable.ic_launcher, AppConfig.getString(R.string.setting_animesource), source));
		// Rows with icon 0 and empty text act as blank separators between groups.
		settingItems.add(new SettingItem(0, "", ""));//Empty
		settingItems.add(new SettingItem(R.drawable.orientation_icon, AppConfig.getString(R.string.setting_orientation), ""));
		settingItems.add(new SettingItem(R.drawable.defaultscreen_icon, AppConfig.getString(R.string.setting_screen), ""));
		settingItems.add(new SettingItem(R.drawable.theme_icon, AppConfig.getString(R.string.setting_theme), ""));
		settingItems.add(new SettingItem(R.drawable.adult_icon, AppConfig.getString(R.string.setting_adult), ""));
		settingItems.add(new SettingItem(R.drawable.notification_icon, AppConfig.getString(R.string.setting_notification), ""));

		//Data settings
		settingItems.add(new SettingItem(0, "", ""));//Empty
		// Placeholder size, replaced by the formatted database size once LoadInfoTask finishes.
		settingItems.add(new SettingItem(R.drawable.db_icon, AppConfig.getString(R.string.setting_db), "...KB"));
		settingItems.add(new SettingItem(R.drawable.storage_icon, AppConfig.getString(R.string.setting_storage), ""));
		settingItems.add(new SettingItem(R.drawable.autodelete_icon, AppConfig.getString(R.string.setting_delete), ""));
		// Value shows how many entries are in the BLOCK list at creation time.
		settingItems.add(new SettingItem(R.drawable.block_icon, AppConfig.getString(R.string.setting_block), AppConfig.getInstance().getDatabase(activity).getList("BLOCK").size() + ""));

		settingItems.add(new SettingItem(0, "", ""));//Empty
		// Ads row shows a check mark once ads are removed, otherwise the price worked out above.
		if (AppConfig.adsRemoved)
			settingItems.add(new SettingItem(R.drawable.ads_icon, AppConfig.getString(R.string.setting_ads), "✔"));
		else
			settingItems.add(new SettingItem(R.drawable.ads_icon, AppConfig.getString(R.string.setting_ads), prize));

		settingItems.add(new SettingItem(R.drawable.consent_icon, AppConfig.getString(R.string.setting_consent), ""));
		settingItems.add(new SettingItem(R.drawable.rating_icon, AppConfig.getString(R.string.setting_rating), ""));
		settingItems.add(new SettingItem(R.drawable.share_icon, AppConfig.getString(R.string.setting_share), ""));
		settingItems.add(new SettingItem(R.drawable.more_icon, AppConfig.getString(R.string.setting_more), ""));

		settingItems.add(new SettingItem(0, "", ""));//Empty
		settingItems.add(new SettingItem(R.drawable.facebook_icon, "Facebook", ""));
		settingItems.add(new SettingItem(R.drawable.mail_icon, AppConfig.getString(R.string.setting_mail), ""));
		settingItems.add(new SettingItem(R.drawable.privacy_icon, AppConfig.getString(R.string.privacy_info), ""));
		settingItems.add(new SettingItem(R.drawable.info_icon, AppConfig.getString(R.string.setting_info), "2.10.1"));

		// The adapter receives this fragment as well as the activity, which lets it call back into
		// public methods such as showCleanDialog, openSyncSettings and reloadInfo.
		adapter = new SettingsAdapter4(this, activity, R.layout.cell_setting, settingItems);

		settingsList.setAdapter(adapter);
		settingsList.setLayoutManager(new LinearLayoutManager(getContext()));
		settingsList.addItemDecoration(new DividerDecoration(getContext(), DividerItemDecoration.VERTICAL));
		settingsList.addItemDecoration(new SpacingDecoration(2));

		// First info load refreshes rows in place instead of replacing the fragment.
		new LoadInfoTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Catches a purchase finished while the screen was paused: if ads are now removed but row
		// 14 still shows a price, it switches to the check mark and redraws the list.
		if (AppConfig.adsRemoved && !settingItems.get(14).value.equalsIgnoreCase("✔")) {
			settingItems.get(14).value = "✔";
			adapter.notifyDataSetChanged();
		}
	}

	// Request code for the Google sign-in activity
	private static final int RC_SIGN_IN = 1;

	/**
	 * A saved email means signed in: the status label shows that email and the sign-in button is
	 * swapped for the account panel.
	 */
	@Override
	public void onStart() {
		super.onStart();

		SharedPreferences mPrefs = activity.getSharedPreferences("AnimeBrasilInfo", Context.MODE_PRIVATE);
		String email = mPrefs.getString("Email", "");

		if (email.isEmpty()) {
			updateSignInState(false);
		} else {
			((TextView) rootView.findViewById(R.id.status)).setText(mPrefs.getString("Email", ""));
			updateSignInState(true);
		}
	}

	private void onSignInClick(View view) {
		startSignIn();
	}

	private void onSignOutClick(View view) {
		showSignOutDialog();
	}

	private void onSyncButtonClicked(View view) {
		// 500 ms wave animation on the tapped button as feedback before the sync starts.
		YoYo.with(Techniques.Wave).duration(500).playOn(view);
		// signingOut is false and the single parameter true selects merge mode in
		// SyncTask.doInBackground.
		new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
	}

	public void showCleanDialog(boolean delete) {

		// delete true asks a yes/no question and clears the whole database after sign-out; delete
		// false offers three cleanup choices whose positions 0, 1 and 2 are the cases in
		// onCleanChoice.
		if (delete) {

			AlertDialog builder = new AlertDialog.Builder(activity).create();
			builder.setMessage(AppConfig.getString(R.string.msg_delete_title));

			builder.setButton(AlertDialog.BUTTON_POSITIVE, AppConfig.getString(R.string.msg_yes), (dialogInterface, i) -> {
				onDeleteConfirmed(dialogInterface, i);
			});

			builder.setButton(AlertDialog.BUTTON_NEGATIVE, AppConfig.getString(R.string.msg_no), (dialogInterface, i) -> dialogInterface.dismiss());
			builder.show();

		} else {

			// Item order must match the switch in onCleanChoice: all, downloads, favorites.
			CharSequence[] items = new CharSequence[3];

			items[0] = AppConfig.getString(R.string.msg_clean_all);
			items[1] = AppConfig.getString(R.string.msg_clean_download);
			items[2] = AppConfig.getString(R.string.msg_clean_favorites);

			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			alert.setTitle(AppConfig.getString(R.string.msg_clean_title));
			alert.setItems(items, (dialog, which) -> {
				onCleanChoice(dialog, which);
			});
			alert.setNegativeButton(AppConfig.getString(R.string.msg_cancel), (dialogInterface, i) -> dialogInterface.dismiss());
			alert.show();
		}
	}

	/**
	 * Starts the purchase flow through AppConfig with the host activity.
	 */
	public void openSyncSettings() {
		AppConfig.getInstance().launchPurchase(activity);
	}

	/**
	 * Refreshes the info rows in place, without recreating the fragment.
	 */
	public void reloadInfo() {
		new LoadInfoTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only the sign-in request is handled; any error while reading the result is printed and
		// dropped.
		switch (requestCode) {
			case RC_SIGN_IN:
				try {
					handleSignInResult(data);
				} catch (Throwable th) {
					th.printStackTrace();
				}
				break;
		}
	}

	/**
	 * The host must be Main, otherwise the cast throws ClassCastException; section 6 is passed as
	 * given to set the title.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((Main) activity).setTitleForSection(6);
	}

	/**
	 * Starts the Google sign-in activity.
	 */
	private void startSignIn() {
		// The result comes back through onActivityResult with request code RC_SIGN_IN.
		GoogleSignInClient signInClient = AppConfig.getInstance().getSignInClient();
		startActivityForResult(signInClient.getSignInIntent(), RC_SIGN_IN);
	}

	/**
	 * Shows the sign-out dialog. Clears app data (if needed), sign-out and revokes access.
	 */
	private void showSignOutDialog() {
		AlertDialog builder = new AlertDialog.Builder(activity).create();
		builder.setMessage(AppConfig.getString(R.string.msg_data_signout));
		builder.setButton(AlertDialog.BUTTON_POSITIVE, AppConfig.getString(R.string.msg_yes), (dialogInterface, i) -> onSignOutConfirmed(dialogInterface, i));
		builder.setButton(AlertDialog.BUTTON_NEGATIVE, AppConfig.getString(R.string.msg_no), (dialogInterface, i) -> dialogInterface.dismiss());
		builder.show();
	}

	/**
	 * Signed in hides the sign-in button and shows the account status and sign-out panel; signed
	 * out does the reverse.
	 */
	private void updateSignInState(boolean state) {
		if (state) {
			rootView.findViewById(R.id.sign_in_button).setVisibility(View.GONE);
			rootView.findViewById(R.id.status_info).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.sign_out_and_disconnect).setVisibility(View.VISIBLE);
		} else {
			rootView.findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.status_info).setVisibility(View.GONE);
			rootView.findViewById(R.id.sign_out_and_disconnect).setVisibility(View.GONE);
		}
	}

	private void revokeAccess() {

		try {
			GoogleSignInClient signInClient = AppConfig.getInstance().getSignInClient();
			// The UI is reset to signed-out when the revoke task completes, whether it succeeded
			// or failed.
			signInClient.revokeAccess().addOnCompleteListener(task -> onRevokeComplete(task));
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	private void handleSignInResult(Intent intent) {

		// Reads the account from the sign-in result; success continues in onSignedIn, failure in
		// onSignInFailed.
		GoogleSignIn.getSignedInAccountFromIntent(intent)
				.addOnSuccessListener(googleSignInAccount -> onSignedIn(googleSignInAccount))
				.addOnFailureListener(e -> onSignInFailed(e));
	}

	/**
	 * Shows a spinner, works out the database folder size and storage text off the UI thread, then
	 * writes them into rows 9 and 10 and either redraws the list or replaces the whole fragment.
	 */
	private class LoadInfoTask extends AsyncTask<Void, Void, String[]> {

		/**
		 * Created in onPreExecute and dismissed in onPostExecute.
		 */
		ProgressDialog progressDialog;
		/**
		 * When true, the fragment is replaced with a fresh instance after loading, so onCreateView
		 * rebuilds every row; when false, only the adapter is notified.
		 */
		boolean reloadFragment = false;

		public LoadInfoTask(boolean reloadFragment) {
			this.reloadFragment = reloadFragment;
		}

		@Override
		protected String[] doInBackground(Void... params) {

			// Slot 0 holds the formatted database size and slot 1 the storage text; a slot stays
			// null if an exception interrupts the work before it is set.
			String[] response = new String[2];

			try {
				String dbPath = AppConfig.getInstance().buildPath(AppConfig.getStoragePath(activity, false), AppConfig.getString(R.string.app_name));
				File dbFile = new File(dbPath);

				// A missing database folder counts as 0 bytes, which is then formatted like any
				// other size.
				long total = dbFile.exists() ? FileUtils.getSize(dbFile) : 0;
				String speed = FileUtils.formatSize(total);

				response[0] = speed;

				// A null storage result is shown as a fixed "Not Available!" text.
				String storage = AppConfig.getInstance().getStorageInfo(AppConfig.getStoragePath(activity, false));

				if (storage == null)
					storage = "Not Available!";

				response[1] = storage;

			} catch (Throwable th) {
				th.printStackTrace();
			}

			return response;
		}

		@Override
		protected void onPostExecute(String[] result) {
			try {
				// Marks loading done before the rows are touched, so the flag is set even if a
				// later step throws.
				infoLoaded = true;

				// Index 9 is the database row (value column) and index 10 the storage row (detail
				// column), matching the order in onCreateView.
				settingItems.get(9).value = result[0];
				settingItems.get(10).detail = result[1];

				progressDialog.dismiss();

				// Replacing the fragment builds a new instance whose onCreateView starts its own
				// LoadInfoTask(false), so the reload ends with one more in-place refresh.
				if (reloadFragment) {
					FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
					FragmentTransaction ft = fragmentManager.beginTransaction();
					ft.replace(R.id.container, SettingsFragment.newInstance());
					ft.commit();
				} else {
					// In-place refresh, used by the first load and by reloadInfo.
					adapter.notifyDataSetChanged();
				}
			} catch (Throwable th) {
				th.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {

			// Runs on the UI thread before doInBackground, so the counts and sync date are read
			// from the database here rather than in the background.
			infoLoaded = false;

			SharedPreferences mPrefs = activity.getSharedPreferences("AnimeBrasilInfo", Context.MODE_PRIVATE);
			String email = mPrefs.getString("Email", "");

			// Counts and sync date are filled only while an email is saved; signed-out users keep
			// whatever the labels already show.
			if (!email.isEmpty()) {
				try {
					favoritesText.setText(String.valueOf(AppConfig.getInstance().getDatabase(activity).getList("FAVORITES").size()));
					followText.setText(String.valueOf(AppConfig.getInstance().getDatabase(activity).getList("FOLLOW").size()));
					downloadText.setText(String.valueOf(AppConfig.getInstance().getDatabase(activity).getList("DOWNLOAD").size()));
					recentText.setText(String.valueOf(AppConfig.getInstance().getDatabase(activity).getList("RECENT").size()));

					syncDateText.setText(AppConfig.getString(R.string.setting_sync) + ": " + AppConfig.getInstance().getLastSyncDate(activity));
					syncDateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);

				} catch (Throwable th) {
					th.printStackTrace();
				}
			}

			// Spinner without numeric progress, shown until onPostExecute dismisses it.
			progressDialog = new ProgressDialog(activity);
			progressDialog.setIndeterminate(false);
			progressDialog.setMessage(AppConfig.getString(R.string.msg_reload));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
		}
	}

	/**
	 * Runs on the UI thread after the cover and store folders are deleted: it clears the database
	 * without setting the data-changed flag, then reloads the fragment.
	 */
	private void clearDatabaseAndSync(ProgressDialog progressDialog) {

		AppConfig.getInstance().getDatabase(activity).clear();

		progressDialog.dismiss();

		new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * Syncs local data with the cloud backup for the saved email. Sign-out mode merges and uploads
	 * before the account is dropped; otherwise the parameter chooses merge (true) or overwrite
	 * (false). Progress goes from 0 to 100 in a horizontal dialog, and a false result shows a
	 * failure alert.
	 */
	public class SyncTask extends AsyncTask<Boolean, Integer, Boolean> {

		/**
		 * Created in onPreExecute; both onProgressUpdate and onPostExecute expect it to exist.
		 */
		ProgressDialog progressDialog;
		/**
		 * Sign-out mode runs without execute arguments, which works because params[0] is read only
		 * in the other branch.
		 */
		boolean signingOut = false;

		public SyncTask(boolean signingOut) {
			this.signingOut = signingOut;
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {

			try {

				// First pass: for each downloaded entry, every "MANGA-" key in the database whose
				// remaining name is not in the DOWNLOAD list has all its episodes' segments
				// cleared and is saved again.
				ArrayList<String> download = AppConfig.getInstance().getDatabase(activity).getList("DOWNLOAD");

				for(String anime : download) {

					// The full key/value map is read again on each pass of the outer loop.
					HashMap<String, ?> entries = (HashMap) AppConfig.getInstance().getDatabase(activity).getAll();

					for (Map.Entry<String, ?> entry : entries.entrySet()) {
						String key = entry.getKey();

						// Example: key "MANGA-abc" becomes "abc" after replaceFirst; if "abc" is
						// not in the download list, its segments are cleared.
						if (key.startsWith("MANGA-")) {

							// Errors in this cleanup are printed and do not stop the sync below.
							if (!download.contains(key.replaceFirst("MANGA-", ""))) {

								AnimeItem item = (AnimeItem) entries.get(key);
								for (int i = 0; i < item.episodes.size(); i++) {
									item.episodes.get(i).segments.clear();
									AnimeRepository.save(item);
								}
							}
						}
					}
				}

			} catch (Throwable th) {
				th.printStackTrace();
			}

			try {

				SharedPreferences mPrefs = activity.getSharedPreferences("AnimeBrasilInfo", Context.MODE_PRIVATE);
				String email = mPrefs.getString("Email", "");

				// Sign-out mode merges the cloud copy into local data and uploads the result, so
				// local changes reach the backup before the account is removed.
				if (signingOut) {

					// This task is passed to the merge so progress can be reported through
					// reportProgress.
					com.calbeno.pt.common.AnimeRepository.getInstance().merge(AppConfig.fetchBackup("AnimeBrasil", email), this);

					publishProgress(80);

					// A failed upload makes the task return false, which shows the failure alert
					// and skips the sign-out steps.
					if (!AppConfig.uploadBackup("AnimeBrasil", email)) {
						return false;
					}

				} else {

					// true merges cloud data into local data and uploads; false replaces local
					// data with the cloud copy.
					boolean merge = params[0];
					// In overwrite mode the backup is fetched before anything is deleted, so a
					// failed fetch leaves local data untouched.
					HashMap<String, Object> remote = merge ? null : AppConfig.fetchBackup("AnimeBrasil", email);

					if (!merge) {
						// A null backup ends the task with false before any local file or database
						// entry is removed.
						if (remote == null) {
							return false;
						}

						//Clear local data before replacing it with the cloud copy.

						File f = new File(AppConfig.coverPath);
						// Deletes the cover and store folders, then clears the database, so the
						// merge below starts from empty local data.
						if (f.exists()) {
							FileUtils.delete(f);
						}
						f = new File(AppConfig.storePath);
						if (f.exists()) {
							FileUtils.delete(f);
						}

						AppConfig.getInstance().getDatabase(activity).clear();
					}

					publishProgress(10);

					// Progress steps: merge reports 10 then 80 then 100; overwrite reports 10, 30,
					// 90 then 100.
					if (merge) {

						//Merge cloud data into local data.
						com.calbeno.pt.common.AnimeRepository.getInstance().merge(AppConfig.fetchBackup("AnimeBrasil", email), this);

						publishProgress(80);

						if (!AppConfig.uploadBackup("AnimeBrasil", email)) {
							return false;
						}
					} else {

						// Overwrite reuses merge with the backup fetched earlier; because local
						// data was cleared, the result holds only the cloud copy.
						publishProgress(30);

						//Replace local data with the cloud copy.
						com.calbeno.pt.common.AnimeRepository.getInstance().merge(remote, this);
						publishProgress(90);
					}
				}
				publishProgress(100);

			} catch (Throwable throwable) {
				throwable.printStackTrace();
				return false;
			}

			return true;
		}

		/**
		 * publishProgress is protected in AsyncTask, so this public wrapper is what code outside
		 * the class can call with a task reference.
		 */
		public void reportProgress(int p) {
			publishProgress(p);
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// Failure dismisses the progress dialog and shows an alert; the early return also
			// skips resetting the data-changed flag at the end.
			if (!result) {

				progressDialog.dismiss();

				AlertDialog builder = new AlertDialog.Builder(activity).create();
				builder.setTitle("Sync Failed");
				builder.setMessage("Can't synchronize data. Please check your connection and try again!");

				builder.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", (dialogInterface, i) -> dialogInterface.dismiss());
				builder.show();
				return;

			} else {

				SharedPreferences mPrefs = activity.getSharedPreferences("AnimeBrasilInfo", Context.MODE_PRIVATE);
				SharedPreferences.Editor prefsEditor = mPrefs.edit();

				// After a successful sign-out sync: forget the account, reset the ads purchase
				// state, offer to delete local data, and finally revoke access and sign out.
				if (signingOut) {

					try {
						// Removing the saved email is what onStart and LoadInfoTask read as signed
						// out.
						prefsEditor.remove("Email");
						prefsEditor.remove("EmailName");
						prefsEditor.apply();

						//Clean IAP.
						AppConfig.getInstance().getDatabase().putBoolean("removeads", false);
						// Ads removal is tied to the account, so it is cleared locally and the ads
						// row goes back to the cached price.
						AppConfig.adsRemoved = false;

						settingItems.get(14).value = mPrefs.getString("removeads", "$14.99");

						// Asks whether to clear all local data now that the account is gone.
						showCleanDialog(true);
						updateSignInState(false);
					} catch (Throwable th) {
						th.printStackTrace();
					} finally {
						// Runs even if the steps above throw, so the dialog is closed and the
						// account is revoked and signed out in every success case.
						try {
							progressDialog.dismiss();
							revokeAccess();
							AppConfig.getInstance().getSignInClient().signOut();
						} catch (Throwable th) {
							th.printStackTrace();
						}
					}

				} else {

					progressDialog.dismiss();

					// The update service stopped in onPreExecute is started again with the current
					// FAVORITES and FOLLOW lists, unless it is already running.
					if (!AppConfig.getInstance().isServiceRunning(AnimeUpdateService.class))
						try {
							Intent intentService = new Intent(getActivity(), AnimeUpdateService.class);
							intentService.putStringArrayListExtra("FAVORITES", AppConfig.getInstance().getDatabase(getActivity()).getList("FAVORITES"));
							intentService.putStringArrayListExtra("FOLLOW", AppConfig.getInstance().getDatabase(getActivity()).getList("FOLLOW"));
							activity.startService(intentService);
						} catch (Throwable th) {
							th.printStackTrace();
						}

					// Replaces the fragment so every row and count is rebuilt from the synced
					// data.
					new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				}
			}

			// Reached only on success, after both sign-out and normal sync, marking local data as
			// matching the cloud copy.
			AppConfig.getInstance().setDataChanged(getContext(), false);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Values are on the 0 to 100 scale set by setMax in onPreExecute.
			progressDialog.setProgress(progress[0]);
		}

		@Override
		protected void onPreExecute() {

			// The update service is stopped first so it does not work on data the sync is about to
			// change.
			if (AppConfig.getInstance().isServiceRunning(AnimeUpdateService.class)) {
				Intent updateService = new Intent(activity, AnimeUpdateService.class);
				AppConfig.getInstance().getCurrentActivity().stopService(updateService);
			}

			// Non-cancelable, so the user cannot leave the dialog while data is being replaced.
			progressDialog = new ProgressDialog(activity);
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(AppConfig.getString(R.string.msg_wait));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.show();
		}
	}

	/**
	 * Shown right after sign-in to pick between replacing local data with the cloud copy and
	 * merging the two.
	 */
	private void showSyncChoiceDialog() {

		AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
		alertDialog.setMessage(AppConfig.getString(R.string.msg_data_signin));
		// Positive button overwrites (SyncTask parameter false); negative button merges (parameter
		// true).
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppConfig.getString(R.string.msg_overwrite), (dialogInterface, i) -> overwriteWithCloud(dialogInterface, i));
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppConfig.getString(R.string.msg_merge), (dialogInterface, i) -> mergeWithCloud(dialogInterface, i));
		alertDialog.show();
	}

	/**
	 * Used when LoadInfoTask or SyncTask reloads the screen by replacing the fragment.
	 */
	public static SettingsFragment newInstance() {
		return new SettingsFragment();
	}

	//<editor-fold desc="Listener implementations">
	private void onSignOutConfirmed(DialogInterface dialogInterface, int i) {
		// Runs SyncTask in sign-out mode with no parameters.
		dialogInterface.dismiss();
		new SyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void onSignedIn(GoogleSignInAccount googleSignInAccount) {

		// text is built from the account email but is not used below.
		String text = "Signed in as " + googleSignInAccount.getEmail();

		((TextView) rootView.findViewById(R.id.status)).setText(googleSignInAccount.getDisplayName());

		// Saves the email and display name; the saved email is the sign-in state that onStart,
		// LoadInfoTask and SyncTask read.
		SharedPreferences mPrefs = activity.getSharedPreferences("AnimeBrasilInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = mPrefs.edit();
		prefsEditor.putString("Email", googleSignInAccount.getEmail());
		prefsEditor.putString("EmailName", googleSignInAccount.getDisplayName());
		prefsEditor.apply();

		// If the account already owns the purchase, row 14 gets the check mark; the list redraw
		// happens on a later refresh or in onResume.
		AppConfig.getInstance().checkPurchase(googleSignInAccount.getEmail(), new SuccessCallback() {
			@Override
			public void onSuccess() {
				settingItems.get(14).value = "✔";
			}
		});

		// The sync choice is offered before the UI switches to signed-in.
		showSyncChoiceDialog();

		updateSignInState(true);

		AppConfig.getInstance().setAccount(googleSignInAccount);
	}

	private void onSignInFailed(Exception e) {
		// Resets the UI and shows a toast; the exception itself is not shown.
		updateSignInState(false);
		Toast.makeText(activity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
	}

	private void onRevokeComplete(Task<Void> task) {
		// The task result is not checked.
		updateSignInState(false);
	}

	private void mergeWithCloud(DialogInterface dialogInterface, int i) {
		dialogInterface.dismiss();
		// Both sync choices clear the data-changed flag before starting.
		AppConfig.getInstance().setDataChanged(activity, false);
		new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
	}

	private void overwriteWithCloud(DialogInterface dialogInterface, int i) {
		dialogInterface.dismiss();
		// Overwrite mode: local files and database are replaced once the backup is fetched.
		AppConfig.getInstance().setDataChanged(activity, false);
		new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
	}

	private void onCleanChoice(DialogInterface dialog, int which) {

		// Blocking, non-cancelable dialog handed to the worker thread and dismissed later on the
		// UI thread.
		ProgressDialog progressDialog = ProgressDialog.show(activity, null, AppConfig.getString(R.string.msg_wait), false, false);

		// Choices 0 and 1 delete files on a background thread before clearing; choice 2 only posts
		// the favorites reset to the UI thread.
		switch (which) {
			case 0:
				//All
				Thread thread = new Thread(() -> deleteFilesThenClearAll(progressDialog));
				thread.start();
				break;
			case 1:
				//Downloads
				Thread thread2 = new Thread(() -> clearDownloadsAndResetManga(progressDialog));
				thread2.start();
				break;
			case 2:
				//Favorites
				Thread thread3 = new Thread(() -> postClearFavorites(progressDialog));
				thread3.start();
				break;
			default:
				// Any other index closes both dialogs without doing any work.
				progressDialog.dismiss();
				dialog.dismiss();
				break;
		}
	}

	/**
	 * Runs on the UI thread after the file deletion: clears every database entry, marks data as
	 * changed, and reloads the fragment.
	 */
	private void clearAllAndSync(ProgressDialog progressDialog) {
		AppConfig.getInstance().getDatabase(activity).clear();
		AppConfig.getInstance().setDataChanged(getContext(), true);
		progressDialog.dismiss();

		new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Deletes the cover and store folders off the UI thread; the database step runs in finally so
	 * it happens even when a deletion throws.
	 */
	private void deleteFilesThenClearAll(ProgressDialog progressDialog) {
		try {
			File f = new File(AppConfig.coverPath);
			if (f.exists()) {
				FileUtils.delete(f);
			}

			f = new File(AppConfig.storePath);
			if (f.exists()) {
				FileUtils.delete(f);
			}
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		} finally {
			activity.runOnUiThread(() -> clearAllAndSync(progressDialog));
		}
	}

	/**
	 * Empties the DOWNLOAD list, marks data as changed, closes the dialog and reloads the
	 * fragment.
	 */
	private void clearDownloadsAndSync(ProgressDialog progressDialog) {

		AppConfig.getInstance().getDatabase(activity).putList("DOWNLOAD", new ArrayList<>());

		AppConfig.getInstance().setDataChanged(getContext(), true);

		progressDialog.dismiss();

		new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * Empties the FAVORITES list, marks data as changed, closes the dialog and reloads the
	 * fragment.
	 */
	private void clearFavoritesAndSync(ProgressDialog progressDialog) {

		AppConfig.getInstance().getDatabase(activity).putList("FAVORITES", new ArrayList<>());

		AppConfig.getInstance().setDataChanged(getContext(), true);

		progressDialog.dismiss();

		new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * Background step for the downloads choice: stops each download, resets its stored item, then
	 * deletes the cover and store folders.
	 */
	private void clearDownloadsAndResetManga(ProgressDialog progressDialog) {

		try {

			ArrayList<String> downloads = AppConfig.getInstance().getDatabase(activity).getList("DOWNLOAD");

			// Each entry's active download is stopped before its item is reset.
			for (String memory : downloads) {
				AppConfig.getInstance().stopDownload(memory);

				// Entries with no stored item are skipped, but their downloads are still stopped.
				AnimeItem item = AnimeRepository.find(memory);

				if (item != null) {
					item.downloaded = false;
					// Each episode goes back to state 0 with no downloaded bytes and no segments,
					// and the item is saved with an empty download path.
					for (AnimeItem.Episode2 episodeModel : item.episodes) {

						episodeModel.state = 0;
						episodeModel.downloadedBytes = 0;
						episodeModel.segments.clear();
					}

					item.downloadPath = "";
					AnimeRepository.save(item);
				}

			}

			// The cover and store folders are deleted after the per-item resets; a failure here
			// still reaches the finally block.
			File f = new File(AppConfig.coverPath);
			if (f.exists()) {
				FileUtils.delete(f);
			}

			f = new File(AppConfig.storePath);
			if (f.exists()) {
				FileUtils.delete(f);
			}
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		} finally {
			// The DOWNLOAD list itself is emptied later on the UI thread in clearDownloadsAndSync.
			activity.runOnUiThread(() -> clearDownloadsAndSync(progressDialog));
		}
	}

	/**
	 * Nothing to do in the background here, so the favorites reset is posted straight back to the
	 * UI thread.
	 */
	private void postClearFavorites(ProgressDialog progressDialog) {

		activity.runOnUiThread(() -> clearFavoritesAndSync(progressDialog));
	}

	/**
	 * Used by the delete confirmation: same file deletion as deleteFilesThenClearAll, but it
	 * finishes in clearDatabaseAndSync, which does not mark data as changed.
	 */
	private void deleteFilesThenClearDatabase(ProgressDialog progressDialog) {
		try {

			File f = new File(AppConfig.coverPath);
			if (f.exists()) {
				FileUtils.delete(f);
			}

			f = new File(AppConfig.storePath);
			if (f.exists()) {
				FileUtils.delete(f);
			}
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		} finally {
			activity.runOnUiThread(() -> clearDatabaseAndSync(progressDialog));
		}
	}

	/**
	 * Confirmation handler of the delete dialog; the alert is already closing, so only a wait
	 * dialog is shown while the worker runs.
	 */
	private void onDeleteConfirmed(DialogInterface dialogInterface, int i) {

		ProgressDialog progressDialog = ProgressDialog.show(activity, null, AppConfig.getString(R.string.msg_wait), false, false);

		Thread thread = new Thread(() -> deleteFilesThenClearDatabase(progressDialog));
		thread.start();

	}

	//</editor-fold>
}
