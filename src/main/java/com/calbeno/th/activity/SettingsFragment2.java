/*
 * Builds the settings screen: a fixed list of setting rows, library counts and storage figures,
 * plus Google sign-in, cloud backup sync and clearing of local data. LoadInfoTask works out the
 * storage size and info off the UI thread, then either refreshes the adapter or swaps in a fresh
 * instance of this fragment. SyncTask fetches and uploads backups behind a horizontal progress
 * dialog. Clearing actions run on plain threads that delete files, then return to the UI thread to
 * reset the database and start LoadInfoTask(true). Sign-in state lives in the "AnimeThaiInfo"
 * preferences under "Email", which onStart, LoadInfoTask and SyncTask all read.
 */
package com.calbeno.th.activity;

import android.app.Activity;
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
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.DividerDecoration;
import com.calbeno.SpacingDecoration;
import com.calbeno.StorageHelper;
import com.calbeno.SuccessCallback;
import com.calbeno.th.common.AnimeUpdateService;
import com.calbeno.th.common.SyncManager;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.moddroid.Crunchyroll.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.settings.AnimeItem;
import app.settings.FileUtils;
import app.settings.SettingItem;
import app.settings.SettingsAdapter10;

public class SettingsFragment2 extends Fragment 
{
	private TextView favoritesText;
	private TextView followText;
	private TextView downloadText;
	private TextView recentText;
	private TextView syncDateText;
	private ImageButton syncButton;
	/**
	 * Rows shown by the adapter, filled in onCreateView; other code reaches rows by fixed position
	 * (9 database size, 10 storage detail, 14 ads), so those positions must stay where
	 * onCreateView puts them.
	 */
	ArrayList<SettingItem> items = new ArrayList<SettingItem>();
	private View rootView;
	Activity activity;
	RecyclerView settingsList;
	
	/**
	 * Boxed flag that stays null until the first LoadInfoTask runs; it is set to false in that
	 * task's onPreExecute and to true in its onPostExecute.
	 */
	Boolean loaded;
	SettingsAdapter10 adapter;
	/**
	 * Called on a worker thread, but cleanFavorites dismisses a dialog and starts an AsyncTask, so
	 * the whole job is posted back to the UI thread.
	 */
	private void runClearFavoritesOnUi(ProgressDialog pd) {
            activity.runOnUiThread(() -> cleanFavorites(pd));
        }

        /**
         * Runs after a confirmed delete: wipes the whole database without setting the data-changed
         * flag, then reloads with reloadScreen true so the fragment is rebuilt.
         */
        private void resetAfterDownloadClear(ProgressDialog pd) {
            AppConfig.getInstance().getDatabase(activity).clear();
            pd.dismiss();
            new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }

        /**
         * Runs on a worker thread started by onDeleteConfirmed; the finally block makes sure the
         * progress dialog is dismissed and the screen reset even if a delete throws.
         */
        private void deleteFilesThenResetAfterClear(ProgressDialog pd) {
            try {
                File cache = new File(AppConfig.coverPath);
                if (cache.exists()) {
                    FileUtils.delete(cache);
                }
                File data = new File(AppConfig.storePath);
                if (data.exists()) {
                    FileUtils.delete(data);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                activity.runOnUiThread(() -> resetAfterDownloadClear(pd));
            }
        }

        /**
         * Same reset as resetAfterDownloadClear, but it also marks the data as changed.
         */
        private void resetAllData(ProgressDialog pd) {
            AppConfig.getInstance().getDatabase(activity).clear();
            AppConfig.getInstance().setDataChanged(getContext(), true);
            pd.dismiss();
            new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }

        /**
         * The file steps match deleteFilesThenResetAfterClear; only the UI continuation differs
         * (resetAllData, which also sets the data-changed flag).
         */
        private void deleteFilesThenResetAll(ProgressDialog pd) {
            try {
                File cache = new File(AppConfig.coverPath);
                if (cache.exists()) {
                    FileUtils.delete(cache);
                }
                File data = new File(AppConfig.storePath);
                if (data.exists()) {
                    FileUtils.delete(data);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                activity.runOnUiThread(() -> resetAllData(pd));
            }
        }

        /**
         * Continuation of cleanDownloads: empties the "DOWNLOAD" list only after the worker has
         * walked it, marks the data changed and reloads the screen.
         */
        private void resetFavoritesAfterClear(ProgressDialog pd) {
            AppConfig.getInstance().getDatabase(activity).putList("DOWNLOAD", new ArrayList<>());
            AppConfig.getInstance().setDataChanged(getContext(), true);
            pd.dismiss();
            new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }

        private void onSignInClick(View v) {
            startSignIn();
        }

        private void onSignOutClick(View v) {
            showSignOutDialog();
        }

        /**
         * Passes true as params[0], so SyncTask runs in merge mode (keep local data) and not as a
         * sign-out.
         */
        private void onSyncClick(View v) {
            YoYo.with(Techniques.Wave).duration(500).playOn(v);
            new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
        }

        /**
         * The task result is ignored; the UI always switches to signed-out once revocation
         * completes, whether it succeeded or failed.
         */
        private void onRevokeComplete(Task t) {
            updateSignInState(false);
        }

        /**
         * The sign-out branch of SyncTask never reads params[0], so an empty Boolean array is
         * enough here.
         */
        private void onSignOutConfirmed(DialogInterface dialogInterface, int which) {
            dialogInterface.dismiss();
            new SyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[0]);
        }

        /**
         * Shown right after sign-in. The positive button means overwrite (SyncTask gets false,
         * local data replaced by the backup); the negative button means merge (SyncTask gets
         * true).
         */
        private void showSignInDataDialog() {
            android.app.AlertDialog adialog = new android.app.AlertDialog.Builder(activity).create();
            adialog.setMessage(AppConfig.getString(R.string.msg_data_signin));
            adialog.setButton(DialogInterface.BUTTON_POSITIVE, AppConfig.getString(R.string.msg_overwrite), (dlg, id) -> onOverwriteSelected(dlg, id));
            adialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppConfig.getString(R.string.msg_merge), (dlg, id) -> onMergeSelected(dlg, id));
            adialog.show();
        }

        public static SettingsFragment2 newInstance() {
            return new SettingsFragment2();
        }

        /**
         * Any failure while getting the client or starting revocation is only logged; in that case
         * onRevokeComplete does not run.
         */
        private void revokeAccess() {
            try {
                AppConfig.getInstance().getSignInClient().revokeAccess().addOnCompleteListener(task -> onRevokeComplete(task));
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        private void startSignIn() {
            // Request code 1 must match the check in onActivityResult, or the sign-in result is
            // ignored.
            startActivityForResult(AppConfig.getInstance().getSignInClient().getSignInIntent(), 1);
        }

        private void showSignOutDialog() {
            android.app.AlertDialog adialog = new android.app.AlertDialog.Builder(activity).create();
            adialog.setMessage(AppConfig.getString(R.string.msg_data_signout));
            adialog.setButton(DialogInterface.BUTTON_POSITIVE, AppConfig.getString(R.string.msg_yes), (dlg, id) -> onSignOutConfirmed(dlg, id));
            adialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppConfig.getString(R.string.msg_no), (dlg, id) -> dlg.dismiss());
            adialog.show();
        }

        /**
         * Toggles three views together: the sign-in button is visible exactly when status_info and
         * sign_out_and_disconnect are hidden.
         */
        private void updateSignInState(boolean signedIn) {
            if (signedIn) {
                rootView.findViewById(R.id.sign_in_button).setVisibility(View.GONE);
                rootView.findViewById(R.id.status_info).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.sign_out_and_disconnect).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.status_info).setVisibility(View.GONE);
                rootView.findViewById(R.id.sign_out_and_disconnect).setVisibility(View.GONE);
            }
        }

        private void handleSignInResult(Intent intent) {
            // Success goes to onSignedIn with the account; failure resets the buttons and shows a
            // toast.
            GoogleSignIn.getSignedInAccountFromIntent(intent).addOnSuccessListener(googleAccount -> onSignedIn(googleAccount)).addOnFailureListener(e -> onSignInFailed(e));
        }

        private void onCleanOptionSelected(DialogInterface dialog, int which) {
            // The last argument makes the progress dialog non-cancelable, so only the chosen
            // branch's continuation (or the default case) dismisses it. which is the list index
            // from showDeleteOrCleanDialog: 0 clean all, 1 clean downloads, 2 clean favorites.
            ProgressDialog pd = ProgressDialog.show(activity, null, AppConfig.getString(R.string.msg_wait), false, false);
            switch (which) {
                case 0:
                    new Thread(() -> deleteFilesThenResetAll(pd)).start();
                    break;
                case 1:
                    new Thread(() -> cleanDownloads(pd)).start();
                    break;
                case 2:
                    // This thread only posts cleanFavorites to the UI thread; the favorites reset
                    // itself happens there.
                    new Thread(() -> runClearFavoritesOnUi(pd)).start();
                    break;
                default:
                    pd.dismiss();
                    dialog.dismiss();
                    break;
            }
        }

        /**
         * Shown from SyncTask after sign-out; deletes the cover and store folders on a worker
         * thread, then wipes the database.
         */
        private void onDeleteConfirmed(DialogInterface dlg, int id) {
            ProgressDialog pd = ProgressDialog.show(activity, null, AppConfig.getString(R.string.msg_wait), false, false);
            new Thread(() -> deleteFilesThenResetAfterClear(pd)).start();
        }

        private void onSignedIn(GoogleSignInAccount currentUser) {
            String msg = "Signed in as " + currentUser.getEmail();
            ((TextView) rootView.findViewById(R.id.status)).setText(currentUser.getDisplayName());
            // Stores email and display name in the preferences that onStart, LoadInfoTask and
            // SyncTask read to decide whether the user is signed in.
            SharedPreferences.Editor edit = activity.getSharedPreferences("AnimeThaiInfo", Context.MODE_PRIVATE).edit();
            edit.putString("Email", currentUser.getEmail());
            edit.putString("EmailName", currentUser.getDisplayName());
            edit.apply();
            // On a confirmed purchase, row 14 (ads) becomes a check mark; the adapter is not
            // notified here, so the change shows on the next rebind, for example after
            // LoadInfoTask's onPostExecute.
            AppConfig.getInstance().checkPurchase(currentUser.getEmail(), new SuccessCallback() {
                @Override
                public void onSuccess() {
                    items.get(14).value = "✔";
                }
            });
            // The overwrite/merge dialog opens before the account is stored; the sync itself
            // starts only when the user picks a button.
            showSignInDataDialog();
            updateSignInState(true);
            AppConfig.getInstance().setAccount(currentUser);
        }

        private void onSignInFailed(Exception e) {
            updateSignInState(false);
            Toast.makeText(activity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
        }

        private void onOverwriteSelected(DialogInterface dlg, int id) {
            dlg.dismiss();
            // Clears the data-changed flag before syncing; SyncTask clears it again on success.
            AppConfig.getInstance().setDataChanged(activity, false);
            new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
        }

        private void onMergeSelected(DialogInterface dlg, int id) {
            dlg.dismiss();
            AppConfig.getInstance().setDataChanged(activity, false);
            new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
        }

        /**
         * Runs on a worker thread. It walks the "DOWNLOAD" list before anything empties it, since
         * emptying it first would leave no ids to reset. Each found item gets downloaded false,
         * every episode state 0, downloadedBytes 0 and no segments, an empty lastEpisode, and is
         * saved. Items not found in AnimeRepository are only removed from downloads.
         */
        private void cleanDownloads(ProgressDialog pd) {
            try {
                for (String str : AppConfig.getInstance().getDatabase(activity).getList("DOWNLOAD")) {
                    AppConfig.getInstance().removeDownload(str);

                    AnimeItem anime = AnimeRepository.find(str);
                    if (anime != null) {
                        anime.downloaded = false;
                        for (AnimeItem.Episode2 part : anime.episodes) {
                            part.state = 0;
                            part.downloadedBytes = 0;
                            part.segments.clear();
                        }
                        anime.lastEpisode = "";
                        AnimeRepository.save(anime);
                    }
                }
                // After the per-item reset, the whole cover and store folders are deleted too, so
                // any files not tied to a listed id are also removed.
                File cache = new File(AppConfig.coverPath);
                if (cache.exists()) {
                    FileUtils.delete(cache);
                }
                File data = new File(AppConfig.storePath);
                if (data.exists()) {
                    FileUtils.delete(data);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                // Always posted, even after an exception, so the non-cancelable progress dialog is
                // dismissed and the DOWNLOAD list is emptied.
                activity.runOnUiThread(() -> resetFavoritesAfterClear(pd));
            }
        }

        /**
         * Runs on the UI thread: empties "FAVORITES", marks the data changed, dismisses the dialog
         * and rebuilds the screen.
         */
        private void cleanFavorites(ProgressDialog pd) {
            AppConfig.getInstance().getDatabase(activity).putList("FAVORITES", new ArrayList<>());
            AppConfig.getInstance().setDataChanged(getContext(), true);
            pd.dismiss();
            new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }

        /**
         * Passes false, so the rows refresh in place through the adapter and the fragment is not
         * replaced.
         */
        public void reloadInfo() {
            new LoadInfoTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }

        public void showConsentForm() {
            AppConfig.getInstance().showConsentForm(activity);
        }

        /**
         * true shows a yes/no delete prompt (used after sign-out); false shows the three-option
         * clean list.
         */
        public void showDeleteOrCleanDialog(boolean showDelete) {
            if (showDelete) {
                android.app.AlertDialog adialog = new android.app.AlertDialog.Builder(activity).create();
                adialog.setMessage(AppConfig.getString(R.string.msg_delete_title));
                adialog.setButton(DialogInterface.BUTTON_POSITIVE, AppConfig.getString(R.string.msg_yes), (dlg, id) -> onDeleteConfirmed(dlg, id));
                adialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppConfig.getString(R.string.msg_no), (dlg, id) -> dlg.dismiss());
                adialog.show();
                return;
            }
            // The order of these labels sets the which values handled in onCleanOptionSelected (0,
            // 1, 2).
            String[] strArr = {AppConfig.getString(R.string.msg_clean_all), AppConfig.getString(R.string.msg_clean_download), AppConfig.getString(R.string.msg_clean_favorites)};
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
            builder.setTitle(AppConfig.getString(R.string.msg_clean_title));
            builder.setItems(strArr, (dlg, which) -> onCleanOptionSelected(dlg, which));
            builder.setNegativeButton(AppConfig.getString(R.string.msg_cancel), (dlg, which) -> dlg.dismiss());
            builder.show();
        }

          @Override
          public void onActivityResult(int requestCode, int resultCode, Intent data) {
          // Only the sign-in request (code 1) is handled; errors such as a bad or null result
          // intent are logged and swallowed.
          if (requestCode == 1) {
          try {
          handleSignInResult(data);
          } catch (Throwable t) {
          t.printStackTrace();
          }
          }
          }private class LoadInfoTask extends AsyncTask<Void, Void, String[]> 
	{
		/**
		 * Spinner dialog shown in onPreExecute and dismissed in onPostExecute; each run creates
		 * its own.
		 */
		ProgressDialog progressDialog;
		/**
		 * true replaces this fragment with a new instance after loading; false only notifies the
		 * adapter.
		 */
		boolean reloadScreen = false;
		public LoadInfoTask(boolean reload) {
			this.reloadScreen = reload;
		}
		
		@Override
		protected String[] doInBackground(Void... params) 
		{
			// data[0] holds the formatted database size and data[1] the storage note. If an
			// exception occurs before they are set, they stay null and those null values are
			// written into rows 9 and 10.
			String [] data = new String[2];
			long size = 0;
			try 
			{
				// The measured folder is the app-name folder under the non-removable storage path
				// (second argument false).
				String path = AppConfig.getInstance().buildPath(AppConfig.getStoragePath(activity, false), AppConfig.getString(io.presage.R.string.app_name));
				
				File database = new File(path);
				if ( database.exists() ) 
				{
					size = FileUtils.getSize(database);
				}
				
				// When the folder is missing, size stays 0 and the formatted zero size is shown.
				data[0] = FileUtils.formatSize(size);
				
				String syncNote = AppConfig.getInstance().getStorageInfo(AppConfig.getStoragePath(activity, false));
				// A null storage note is replaced by "Not Available!" so row 10 always gets text
				// when no exception occurs.
				data[1] = syncNote != null ? syncNote : "Not Available!";
			} catch (Throwable t) {
				t.printStackTrace();
			}
			return data;
		}
		
		@Override
	    protected void onPreExecute() 
	    {
			loaded = false;
			SharedPreferences sp = activity.getSharedPreferences("AnimeThaiInfo" , Context.MODE_PRIVATE);
			String email = sp.getString("Email", "");
			// The four library counts and the last sync date are only refreshed when an email is
			// stored, meaning the user is signed in; otherwise the views keep their previous text.
			if (!email.isEmpty()) {
			    try {
                    favoritesText.setText(String.valueOf(AppConfig.getInstance().getDatabase(activity).getList("FAVORITES").size()));
                    followText.setText(String.valueOf(AppConfig.getInstance().getDatabase(activity).getList("FOLLOW").size() ));
                    downloadText.setText(String.valueOf(AppConfig.getInstance().getDatabase(activity).getList("DOWNLOAD").size() ));
                    recentText.setText(String.valueOf(AppConfig.getInstance().getDatabase(activity).getList("RECENT").size() ));
                    syncDateText.setText(AppConfig.getString(R.string.setting_sync) + ": " + AppConfig.getInstance().getLastSyncDate(activity));
                    // The sync date line is set to 10sp because it holds a label plus a date.
                    syncDateText.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
                }catch (Throwable e) {
                    e.printStackTrace();
                }

			}
		    progressDialog = new ProgressDialog(activity);
		    progressDialog.setIndeterminate(false);
		    progressDialog.setMessage(AppConfig.getString(R.string.msg_reload));
		    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    progressDialog.show();
	    }
		
		@Override
		protected void onPostExecute(String result[]) {
			
			try
			{
				loaded = true;
				// Row 9 is the database row (starting as "...KB") and row 10 is the storage row.
				// Row 9 takes the value and row 10 takes the detail text.
				items.get(9).value = result[0];
				items.get(10).detail = result[1];
				progressDialog.dismiss();
				// A fresh instance rebuilds items in onCreateView and starts LoadInfoTask(false),
				// so a reload chain stops after one replacement.
				if (reloadScreen) {
	    			FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
	    			fragmentTransaction.replace(com.appodeal.ads.R.id.container, SettingsFragment2.newInstance());
	    			fragmentTransaction.commit();
	    		} else {
	    			adapter.notifyDataSetChanged();
	    		}
			} catch (Throwable t) {
				t.printStackTrace();
			}
			
		}
	}
	
	/**
	 * Backs up and restores user data against the "AnimeThai" backup tied to the stored email. One
	 * task either merges, overwrites or runs before sign-out, depending on signingOut and
	 * params[0].
	 */
	public class SyncTask extends AsyncTask<Boolean, Integer, Boolean> 
	{
		ProgressDialog progressDialog;
		/**
		 * true runs the sign-out path: merge and upload, then clear the account and prompt to
		 * delete local data.
		 */
		boolean signingOut = false;
		
		public SyncTask(boolean signingOut) {
			this.signingOut = signingOut;
		}
		
		@Override
	    protected void onPreExecute() 
	    {
			// The update service is stopped while syncing; on a successful sync that is not a
			// sign-out, onPostExecute starts it again with fresh lists.
			if(AppConfig.getInstance().isServiceRunning(AnimeUpdateService.class)) 
	    	{
	    		AppConfig.getInstance().getCurrentActivity().stopService(new Intent(activity, AnimeUpdateService.class));
	    	}
			
		    progressDialog = new ProgressDialog(activity);
		    progressDialog.setIndeterminate(false);
		    // Progress runs from 0 to 100; doInBackground publishes fixed steps such as 10, 30,
		    // 80, 90 and 100.
		    progressDialog.setMax(100);
		    progressDialog.setCancelable(false);
		    progressDialog.setMessage(AppConfig.getString(R.string.msg_wait));
		    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		    progressDialog.show();
	    }
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			progressDialog.setProgress(progress[0]);
        }
		
		/**
		 * publishProgress is protected, so this public wrapper lets code that holds the task (the
		 * task is passed to syncData) post progress.
		 */
		public void reportProgress(int progress)
		{
			publishProgress(progress);
		}
		
		@Override
		protected Boolean doInBackground(Boolean... params) 
		{
			try 
			{
				// clear the download segments of stored manga that are no longer in the download list
				ArrayList<String> downloads = AppConfig.getInstance().getDatabase(activity).getList("DOWNLOAD");
				{ 
					// Storage is scanned once for MANGA- entries, including when the DOWNLOAD
					// list is empty.
					Map<String, ?> allEntries = (HashMap<String, ?>) AppConfig.getInstance().getDatabase(activity).getAll();
					// A key "MANGA-abc" is checked as "abc" against the DOWNLOAD list; when "abc"
					// is not listed, every episode's segments are cleared and the item is saved.
					for (Map.Entry<String, ?> entry : allEntries.entrySet()) 
					{
						String mangaKey = entry.getKey();
						if (mangaKey.startsWith("MANGA-")) 
						{
							if (!downloads.contains(mangaKey.replaceFirst("MANGA-", ""))) {
								// The stored value is cast to AnimeItem; a failing cast or a null
								// value ends this cleanup in the catch, without stopping the sync
								// below.
								AnimeItem manga = (AnimeItem) entry.getValue();
								for (int i=0; i < manga.episodes.size(); i++ ) 
								{
									manga.episodes.get(i).segments.clear();
									// The save sits inside the episode loop, so an item with 3
									// episodes is saved 3 times.
									AnimeRepository.save(manga);
								}
							}
						}
					}
				}
				
			} catch (Throwable t) {
				t.printStackTrace();
			}
			
			// This try is separate from the cleanup above, so a cleanup failure still lets the
			// sync run.
			try 
			{
                SharedPreferences sp = activity.getSharedPreferences("AnimeThaiInfo" , Context.MODE_PRIVATE);
                String email = sp.getString("Email", "");

                if (signingOut) {
                    // Sign-out path: merges the remote backup into local data, then uploads the
                    // result before the account is cleared.
                    HashMap<String,?> data = AppConfig.fetchBackup("AnimeThai", email);
                    SyncManager.getInstance().syncData(data, this);

                    publishProgress(80);

                    if (!AppConfig.uploadBackup("AnimeThai", email)) {
                        return false;
                    }
                } else {
                    // params[0] true means merge (keep local data); false means overwrite with the
                    // remote backup.
                    boolean keepData = params[0];
                    // Overwrite mode fetches the remote data first and only when it is there
                    // deletes the cache and data files and clears storage.
                    HashMap<String,?> remote = keepData ? null : AppConfig.fetchBackup("AnimeThai", email);
                    if (!keepData) {
                        // A failed or empty fetch returns false before anything is deleted, so
                        // overwrite mode never wipes local data without a backup to restore.
                        if (remote == null) {
                            return false;
                        }
                        File cache = new File(AppConfig.coverPath);
                        if ( cache.exists() )
                        {
                            FileUtils.delete(cache);
                        }

                        File data = new File(AppConfig.storePath);
                        if ( data.exists() )
                        {
                            FileUtils.delete(data);
                        }

                        AppConfig.getInstance().getDatabase(activity).clear();
                    }

                    publishProgress(10);

                    // Merge mode publishes 10, 80, 100 and ends with an upload; overwrite mode
                    // publishes 10, 30, 90, 100 and does not upload.
                    if (keepData) {
                        HashMap<String,?> data = AppConfig.fetchBackup("AnimeThai", email);
                        SyncManager.getInstance().syncData(data, this);

                        publishProgress(80);

                        if (!AppConfig.uploadBackup("AnimeThai", email)) {
                            return false;
                        }
                    } else {
                        publishProgress(30);

                        SyncManager.getInstance().syncData(remote, this);

                        publishProgress(90);
                    }
                }

                publishProgress(100);
			} catch (Throwable t) {
				t.printStackTrace();
				// Any exception during sync becomes a false result, which shows the failure
				// dialog.
				return false;
			}
			
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) 
		{
			// On failure the method returns early, so the data-changed flag at the end stays as it
			// was.
			if (!result )
			{
				progressDialog.dismiss();
				android.app.AlertDialog adialog = new android.app.AlertDialog.Builder(activity).create();
				adialog.setTitle("Sync Failed");
				adialog.setMessage("Can't synchronize data. Please check your connection and try again!");
				adialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
					    	 dialog.dismiss();
					    }
				});
				adialog.show();
				return;
			}
			else 
			{
				SharedPreferences sp = activity.getSharedPreferences("AnimeThaiInfo" , Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = sp.edit();
				if(signingOut) 
				{
					try 
					{
						// Removing "Email" is what onStart and LoadInfoTask treat as signed out.
						// Ad removal is also reset, and row 14 goes back to the stored price, or
						// "$14.99" if none is stored.
						edit.remove("Email");
						edit.remove("EmailName");
						edit.apply();
						
						AppConfig.getInstance().getDatabase().putBoolean("removeads", false);
						AppConfig.adsRemoved = false;
						items.get(14).value = sp.getString("removeads", "$14.99");
						
						// After sign-out, the user is offered to delete local data through the
						// yes/no branch of showDeleteOrCleanDialog.
						showDeleteOrCleanDialog(true);
						updateSignInState(false);
					} catch (Throwable t) {
						t.printStackTrace();
					}
					finally 
					{
						// Runs even if the steps above throw, so the dialog is always dismissed
						// and Google access revoked and signed out.
						try 
						{
							progressDialog.dismiss();
							revokeAccess();						
							AppConfig.getInstance().getSignInClient().signOut();
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
					
				} else {
					progressDialog.dismiss();
					
					// Restarts the update service stopped in onPreExecute, passing the current
					// favorites and follow lists.
					if(!AppConfig.getInstance().isServiceRunning(AnimeUpdateService.class))
					{
						try 
						{
							Intent i = new Intent(getActivity(), AnimeUpdateService.class);
							i.putStringArrayListExtra("FAVORITES" , AppConfig.getInstance().getDatabase(getActivity()).getList("FAVORITES"));
							i.putStringArrayListExtra("FOLLOW" , AppConfig.getInstance().getDatabase(getActivity()).getList("FOLLOW"));
							activity.startService(i);
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
					
					// true replaces the fragment, so every row and count is rebuilt from the
					// synced data.
					new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
			
			// Reached only on success, for both sign-out and normal sync.
			AppConfig.getInstance().setDataChanged(getContext(), false);
		}
	}

	public SettingsFragment2() 
	{
	}
	
	/**
	 * Casts the host to Main, so attaching to any other activity throws a ClassCastException; 6 is
	 * the section index reported to the host.
	 */
	@Override
	public void onAttach(Activity activity) 
	{
	    super.onAttach(activity);
        ((Main)activity).onSectionAttached(6);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,	ViewGroup container, Bundle savedInstanceState) 
    {
        rootView = inflater.inflate(R.layout.frag_settings, container, false);

        // Falls back to the current activity kept by AppConfig when getActivity() returns null.
        activity = (getActivity() != null ? getActivity() : AppConfig.getInstance().getCurrentActivity());

        rootView.findViewById(R.id.sign_in_button).setOnClickListener(v -> onSignInClick(v));
        rootView.findViewById(R.id.sign_out_button).setOnClickListener(v -> onSignOutClick(v));

        favoritesText = rootView.findViewById(R.id.txtFavorites);
        followText = rootView.findViewById(R.id.txtFollow);
        downloadText = rootView.findViewById(R.id.txtDownload);
        recentText = rootView.findViewById(R.id.txtRecent);
        syncDateText = rootView.findViewById(R.id.txtSyncDate);
        syncButton = rootView.findViewById(R.id.btnSync);

        syncButton.setOnClickListener(v -> onSyncClick(v));

        SharedPreferences sp = activity.getSharedPreferences("AnimeThaiInfo", Context.MODE_PRIVATE);
        // Default price label, replaced below by the store price of the "removeads" item when one
        // is found.
        String price =  sp.getString("removeads", "$14.99");

        if (AppConfig.storage==null) {
            AppConfig.storage = StorageHelper.create(activity);
        }

        // Only runs while ads are still shown and the product list is loaded; the price is saved
        // so that sign-out can restore row 14 later.
        if (!AppConfig.adsRemoved && AppConfig.getInstance().skuDetailsList != null) {
            for (SkuDetails item : AppConfig.getInstance().skuDetailsList)
            {
                String sku = item.getSku();
                String itemPrice = item.getPrice();
                if (sku.equals("removeads")) {
                    SharedPreferences.Editor edit = sp.edit();
                    edit.putString("removeads", itemPrice);
                    edit.apply();
                    price = itemPrice;
                }
            }
        }

        settingsList = rootView.findViewById(R.id.listSetting);
        
        SharedPreferences preferences = activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        // The saved source is upper-cased and padded with two spaces, e.g. "abc" becomes "ABC  ";
        // an empty value gives "  ".
        String sourceValue = preferences.getString("ANIME-SOURCE","").toUpperCase() + "  ";

        // Positions: 0 Manga World, 1 source, 3 to 7 display and notification options, 9 database,
        // 10 storage, 11 auto delete, 12 block count, 14 ads, 15 to 18 consent, rating, share and
        // more, 20 to 23 contact and info. Rows with icon 0 and empty text (2, 8, 13, 19) act as
        // separators.
        items.add(new SettingItem(R.drawable.ic_mangaworld, "Manga World – Best Manga Reader" , ""));
        items.add(new SettingItem(com.appodeal.ads.R.drawable.ic_launcher, AppConfig.getString(R.string.setting_animesource) , sourceValue));
        items.add(new SettingItem(0, "" , "" ));
        items.add(new SettingItem(R.drawable.orientation_icon, AppConfig.getString(R.string.setting_orientation) , ""));
        items.add(new SettingItem(R.drawable.defaultscreen_icon, AppConfig.getString(R.string.setting_screen), "" ));
        items.add(new SettingItem(R.drawable.theme_icon, AppConfig.getString(R.string.setting_theme), "" ));
        items.add(new SettingItem(R.drawable.adult_icon, AppConfig.getString(R.string.setting_adult) , "" ));
        items.add(new SettingItem(R.drawable.notification_icon, AppConfig.getString(R.string.setting_notification), "" ));
        items.add(new SettingItem(0,"" , "" ));
        items.add(new SettingItem(R.drawable.db_icon, AppConfig.getString(R.string.setting_db), "...KB"));
        items.add(new SettingItem(R.drawable.storage_icon, AppConfig.getString(R.string.setting_storage) , "" ));
        items.add(new SettingItem(R.drawable.autodelete_icon, AppConfig.getString(R.string.setting_delete) , "" ));
        items.add(new SettingItem(R.drawable.block_icon, AppConfig.getString(R.string.setting_block) , "" + AppConfig.getInstance().getDatabase(activity).getList("BLOCK").size()));
        items.add(new SettingItem(0,"" , "" ));
        if (AppConfig.adsRemoved) {
            items.add(new SettingItem(R.drawable.ads_icon, AppConfig.getString(R.string.setting_ads) , "✔" ));
        } else {
            items.add(new SettingItem(R.drawable.ads_icon, AppConfig.getString(R.string.setting_ads) , price));
        }
        items.add(new SettingItem(R.drawable.consent_icon, AppConfig.getString(R.string.setting_consent), "" ));
        items.add(new SettingItem(R.drawable.rating_icon, AppConfig.getString(R.string.setting_rating) , "" ));        
        items.add(new SettingItem(R.drawable.share_icon,AppConfig.getString(R.string.setting_share) , "" ));
        items.add(new SettingItem(R.drawable.more_icon,AppConfig.getString(R.string.setting_more), "" ));               
        items.add(new SettingItem(0,"" , "" ));
        items.add(new SettingItem(R.drawable.facebook_icon, "Facebook" , "" ));
        items.add(new SettingItem(R.drawable.mail_icon, AppConfig.getString(R.string.setting_mail) , "" ));
        items.add(new SettingItem(R.drawable.privacy_icon, AppConfig.getString(R.string.privacy_info) , "" ));
        items.add(new SettingItem(R.drawable.info_icon, AppConfig.getString(R.string.setting_info) , "2.10.1" ));

        // The adapter gets this fragment as well as the activity, so it can call public methods
        // here such as reloadInfo, showConsentForm or showDeleteOrCleanDialog.
        adapter = new SettingsAdapter10(this, activity, R.layout.cell_setting, items);
        settingsList.setAdapter(adapter);
        settingsList.setLayoutManager(new LinearLayoutManager(getContext()));
        settingsList.addItemDecoration(new DividerDecoration(getContext(), 1));
        settingsList.addItemDecoration(new SpacingDecoration(2));
        // The first load refreshes rows in place; a true here would replace the fragment every
        // time it is created.
        new LoadInfoTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return rootView;
    }
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		// Catches a purchase completed while the screen was away: row 14 becomes a check mark and
		// the list is redrawn only if it is not one already.
		if (AppConfig.adsRemoved && !items.get(14).value.equalsIgnoreCase("✔")) {
			items.get(14).value = "✔";
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		SharedPreferences sp = activity.getSharedPreferences("AnimeThaiInfo" , Context.MODE_PRIVATE);
		// Sign-in state is read from the stored email and not from the Google client, so it stays
		// valid across restarts until SyncTask removes it.
		String email = sp.getString("Email", "");		
		if (email.isEmpty()) 
	    {
			updateSignInState(false);
	    } 
		else 
		{
		    ((TextView) rootView.findViewById(R.id.status)).setText(sp.getString("Email", ""));
		    updateSignInState(true);
		}
	}
}
