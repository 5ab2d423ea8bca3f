/*
 * Shows the app's settings list and runs account sign-in, cloud sync and local data cleanup.
 * onCreateView builds a fixed list of SettingItem rows, binds the account views and starts
 * LoadInfoTask to fill the size rows; other methods update rows by position (9 database size, 10
 * storage, 14 remove-ads). Google sign-in stores the email in the "AnimeOnlineInfo" preferences
 * and then asks whether to overwrite or merge, which runs SyncTask. Sign-out runs SyncTask in
 * sign-out mode, which uploads and then offers to delete local data. Cleanup actions and a
 * successful non-sign-out sync end with LoadInfoTask in recreate mode, which swaps in a fresh
 * instance of this fragment.
 */
package com.calbeno.en.activity;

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
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.calbeno.en.common.AnimeUpdateService;
import com.calbeno.en.common.AppServices;
import com.calbeno.AppConfig;
import com.calbeno.SuccessCallback;
import com.calbeno.AnimeRepository;
import com.calbeno.DividerDecoration;
import com.calbeno.SpacingDecoration;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.moddroid.Crunchyroll.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.settings.AnimeItem;
import app.settings.FileUtils;
import app.settings.SettingItem;
import app.settings.SettingsAdapter9;

@SuppressWarnings("all")
public class SettingsFragment extends Fragment {

    /**
     * Built over the same items list, so rows changed by index only appear after
     * notifyDataSetChanged (LoadInfoTask, onResume) or after the fragment is recreated.
     */
    SettingsAdapter9 adapter;
    /**
     * Rows in a fixed order that other methods address by position, for example get(9), get(10)
     * and get(14), so inserting a row before position 14 shifts every one of those lookups.
     */
    ArrayList<SettingItem> items = new ArrayList<>();
    /**
     * Host captured in onCreateView, which falls back to AppConfig's current activity when
     * getActivity() is null; the tasks, dialogs and preference reads all use it.
     */
    Activity activity;
    /**
     * Set false in LoadInfoTask.onPreExecute and true once its results are written into the rows.
     */
    Boolean dataLoaded;
    RecyclerView recyclerView;
    private View rootView;

    /**
     * Count labels that LoadInfoTask.onPreExecute fills only while an email is stored.
     */
    private TextView favoritesText;
    private TextView followText;
    private TextView downloadText;
    private TextView recentText;
    private TextView syncDateText;
    private ImageButton syncButton;

    /**
     * Called from the worker thread that onCleanOptionSelected starts; it only posts
     * clearFavorites back to the UI thread, so the list write and dialog dismissal happen there.
     */
    private void clearFavoritesOnUi(final ProgressDialog progressDialog) {
        activity.runOnUiThread(() -> clearFavorites(progressDialog));
    }

    /**
     * Final UI-thread step of deleteAllData: it wipes the whole store, and unlike finishCacheClean
     * it leaves the data-changed flag unchanged; this path is reached from the delete prompt shown
     * after sign-out.
     */
    private void finishDeleteAll(ProgressDialog progressDialog) {
        AppConfig.getInstance().getDatabase(activity).clear();
        progressDialog.dismiss();
        new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs on a worker thread and deletes the cover and store folders if they exist; the finally
     * block posts finishDeleteAll even when a deletion throws, so the progress dialog is always
     * dismissed.
     */
    private void deleteAllData(ProgressDialog progressDialog) {
        try {
            File cv = new File(AppConfig.coverPath);
            if (cv.exists())
                FileUtils.delete(cv);
            File cdd = new File(AppConfig.storePath);
            if (cdd.exists())
                FileUtils.delete(cdd);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            activity.runOnUiThread(() -> finishDeleteAll(progressDialog));
        }
    }

    /**
     * Marks the data as changed so a later sync knows local content differs, then reloads with
     * recreate.
     */
    private void finishCacheClean(ProgressDialog progressDialog) {
        AppConfig.getInstance().getDatabase(activity).clear();
        AppConfig.getInstance().setDataChanged(getContext(), true);
        progressDialog.dismiss();
        new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same folder deletion as deleteAllData, used by the "clean all" choice (option 0); its
     * finally step ends in finishCacheClean instead.
     */
    private void deleteCacheForClean(ProgressDialog progressDialog) {
        try {
            File cv = new File(AppConfig.coverPath);
            if (cv.exists())
                FileUtils.delete(cv);
            File cdd = new File(AppConfig.storePath);
            if (cdd.exists())
                FileUtils.delete(cdd);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            activity.runOnUiThread(() -> finishCacheClean(progressDialog));
        }
    }

    /**
     * Empties the DOWNLOAD list only after resetDownloads has reset each item it named, since that
     * loop reads the list first.
     */
    private void finishDownloadsReset(ProgressDialog progressDialog) {
        AppConfig.getInstance().getDatabase(activity).putList("DOWNLOAD", new ArrayList<String>());
        AppConfig.getInstance().setDataChanged(getContext(), true);
        progressDialog.dismiss();
        new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onSignInClick(View v) {
        startSignIn();
    }

    private void onSignOutClick(View v) {
        confirmSignOut();
    }

    /**
     * Passes true as keepLocal, so the sync button always runs the merge path of SyncTask.
     */
    private void onSyncClick(View v) {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);
        new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
    }

    /**
     * Shows the signed-out layout whatever the revoke outcome was.
     */
    private void onRevokeComplete(Task<Void> task) {
        updateSignInUi(false);
    }

    /**
     * Starts sign-out mode with no argument; that mode never reads arrn[0].
     */
    private void onSignOutConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        new SyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Background sync with the server backup; signOut picks the mode, and arrn[0] is keepLocal in
     * the other mode. The bar moves 10, 80, 100 on merge; 10, 30, 90, 100 on overwrite; and 80,
     * 100 on sign-out, plus whatever syncData reports through reportProgress.
     */
    public class SyncTask extends AsyncTask<Boolean, Integer, Boolean> {
        /**
         * Created in onPreExecute and then used by onProgressUpdate and onPostExecute.
         */
        ProgressDialog progressDialog;
        boolean signOut = false;

        public SyncTask(boolean signOut) {
            this.signOut = signOut;
        }

        @Override
        protected Boolean doInBackground(Boolean... arrn) {
            // Clear stored chapter data of manga entries
            try {
                // For each stored "MANGA-" entry whose id is not in DOWNLOAD, clears the segments
                // of every episode and saves the item. With DOWNLOAD ["a"] and keys "MANGA-a" and
                // "MANGA-b", only b is cleared. The outer loop repeats the scan once per download,
                // so an empty DOWNLOAD list skips it; errors are only logged, so sync continues.
                ArrayList<String> downloads = AppConfig.getInstance().getDatabase(activity).getList("DOWNLOAD");
                for (String download : downloads) {
                    HashMap<String, ?> items = (HashMap<String, ?>) AppConfig.getInstance().getDatabase(activity).getAll();
                    for (String key : items.keySet()) {
                        if (key.startsWith("MANGA-")) {
                            if (!downloads.contains(key.replaceFirst("MANGA-", ""))) {
                                AnimeItem item = (AnimeItem) items.get(key);
                                for (int i = 0; i < item.episodes.size(); i++) {
                                    item.episodes.get(i).segments.clear();
                                    AnimeRepository.save(item);
                                }
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                final SharedPreferences shr = activity.getSharedPreferences("AnimeOnlineInfo", Context.MODE_PRIVATE);
                // Empty when nobody is signed in; the empty value is still passed to fetchBackup
                // and uploadBackup.
                final String email = shr.getString("Email", "");

                // Sign-out mode pulls the server backup, merges it through syncData, then uploads.
                // A failed upload returns false, and because onPostExecute clears the account only
                // on success, the user stays signed in.
                if (signOut) {
                    HashMap data = AppConfig.fetchBackup("AnimeOnline", email);
                    AppServices.getInstance().syncData(data, SyncTask.this);
                    publishProgress(80);

                    if (!AppConfig.uploadBackup("AnimeOnline", email)) {
                        return false;
                    }
                } else {
                    // True from the sync button and the merge choice, false from the overwrite
                    // choice.
                    boolean keepLocal = arrn[0];
                    // Overwrite path: the server data is fetched first, and cache folders and the
                    // whole store are wiped only after the fetch succeeds.
                    HashMap serverData = null;
                    if (!keepLocal) {
                        serverData = AppConfig.fetchBackup("AnimeOnline", email);
                        // A failed fetch returns before anything is deleted, so local data
                        // survives and the failure dialog appears.
                        if (serverData == null) {
                            return false;
                        }
                        // Delete Cache
                        File cv = new File(AppConfig.coverPath);
                        if (cv.exists())
                            FileUtils.delete(cv);
                        // Delete Cache Progress
                        File cdd = new File(AppConfig.storePath);
                        if (cdd.exists())
                            FileUtils.delete(cdd);

                        // Clear stored lists
                        AppConfig.getInstance().getDatabase(activity).clear();
                    }

                    publishProgress(10);

                    // Merge: fetch, merge into local data through syncData, then upload; an upload
                    // failure makes the whole sync report false.
                    if (keepLocal) {
                        HashMap data = AppConfig.fetchBackup("AnimeOnline", email);
                        AppServices.getInstance().syncData(data, SyncTask.this);
                        publishProgress(80);

                        if (!AppConfig.uploadBackup("AnimeOnline", email)) {
                            return false;
                        }
                    } else {
                        // Overwrite: reuses the backup fetched earlier to fill the store just
                        // cleared; nothing is uploaded.
                        HashMap data = serverData;
                        publishProgress(30);
                        AppServices.getInstance().syncData(data, SyncTask.this);
                        publishProgress(90);
                    }
                }
                publishProgress(100);
            } catch (Throwable e) {
                // Any exception in either mode becomes a false result and so shows the failure
                // dialog.
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * publishProgress is protected, so this public wrapper lets code holding the task, such as
         * the syncData call that receives it, move the progress bar.
         */
        public void reportProgress(int progress) {
            publishProgress(progress);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Failure returns early, which skips the setDataChanged(false) at the end, so local
            // data stays marked as changed.
            if (!result) {
                progressDialog.dismiss();
                final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                alertDialog.setTitle("Sync Failed");
                alertDialog.setMessage("Can't synchronize data. Please check your connection and try again!");

                // Close Button
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", (dialog, which) -> alertDialog.dismiss());
                alertDialog.show();
                return;
            } else {
                SharedPreferences prefs = activity.getSharedPreferences("AnimeOnlineInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                if (signOut) {
                    try {
                        // Clear Email
                        editor.remove("Email");
                        editor.remove("EmailName");
                        editor.apply();

                        // Clears the ads-removed flag in both the database and the static field,
                        // and row 14 goes back to the cached price, which defaults to "$14.99".
                        AppConfig.getInstance().getDatabase().putBoolean("removeads", false);
                        AppConfig.adsRemoved = false;
                        items.get(14).value = prefs.getString("removeads", "$14.99");

                        // Ask whether to delete local data
                        showCleanDialog(true);

                        // Sign Out
                        updateSignInUi(false);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        // Runs even when the UI updates above throw: the dialog is dismissed,
                        // access is revoked (its callback shows the signed-out layout again) and
                        // the sign-in client signs out.
                        try {
                            progressDialog.dismiss();
                            revokeAccess();
                            AppConfig.getInstance().getSignInClient().signOut();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    progressDialog.dismiss();

                    // Restarts the update service that onPreExecute stopped, passing the current
                    // FAVORITES and FOLLOW lists, but only when it is not already running.
                    if (!AppConfig.getInstance().isServiceRunning(AnimeUpdateService.class)) {
                        try {
                            // Start update service
                            Intent intent = new Intent(getActivity(), AnimeUpdateService.class);
                            intent.putStringArrayListExtra("FAVORITES", AppConfig.getInstance().getDatabase(getActivity()).getList("FAVORITES"));
                            intent.putStringArrayListExtra("FOLLOW", AppConfig.getInstance().getDatabase(getActivity()).getList("FOLLOW"));
                            activity.startService(intent);

                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    // Recreates the fragment so every row and count reflects the synced data.
                    new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            // Set Data Synchronized
            AppConfig.getInstance().setDataChanged(getContext(), false);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is on the 0–100 scale set by setMax(100).
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPreExecute() {
            // Stop update service if running
            if (AppConfig.getInstance().isServiceRunning(AnimeUpdateService.class))
                AppConfig.getInstance().getCurrentActivity().stopService(new Intent(activity, AnimeUpdateService.class));

            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(AppConfig.getString(R.string.msg_wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }
    }

    // AsyncTask to load the database size and storage info.
    private class LoadInfoTask extends AsyncTask<Void, Void, String[]> {
        ProgressDialog progressDialog;
        boolean recreateFragment = false;

        public LoadInfoTask(boolean recreate) {
            this.recreateFragment = recreate;
        }

        @Override
        protected String[] doInBackground(Void... args) {
            // result[0] is the formatted size of the app folder and result[1] is the storage text.
            // If an exception occurs, the unset entries stay null and are still written into rows
            // 9 and 10.
            String[] result = new String[2];
            try {
                // The folder is the storage path joined with the app_name string, and a missing
                // folder counts as 0 bytes.
                String baseFile = AppConfig.getInstance().buildPath(AppConfig.getStoragePath(activity, false), AppConfig.getString(io.presage.R.string.app_name));
                File file = new File(baseFile);
                result[0] = FileUtils.formatSize(file.exists() ? FileUtils.getSize(file) : 0L);
                String storageInfo = AppConfig.getInstance().getStorageInfo(AppConfig.getStoragePath(activity, false));
                result[1] = storageInfo == null ? "Not Available!" : storageInfo;

            } catch (Throwable e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String[] result) {
            try {
                dataLoaded = true;
                items.get(9).value = result[0];
                items.get(10).detail = result[1];
                progressDialog.dismiss();
                if (this.recreateFragment) {
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(com.appodeal.ads.R.id.container, SettingsFragment.newInstance());
                    fragmentTransaction.commit();
                } else {
                    adapter.notifyDataSetChanged();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            // Counts are refreshed only when an email is stored; otherwise the labels keep their
            // previous text.
            dataLoaded = false;
            final SharedPreferences shr = activity.getSharedPreferences("AnimeOnlineInfo", Context.MODE_PRIVATE);
            final String email = shr.getString("Email", "");

            // Update counts if signed in
            if (!email.isEmpty()) {
                try {
                    favoritesText.setText(String.valueOf(AppConfig.getInstance().getDatabase(activity).getList("FAVORITES").size()));
                    followText.setText(String.valueOf(AppConfig.getInstance().getDatabase(activity).getList("FOLLOW").size()));
                    downloadText.setText(String.valueOf(AppConfig.getInstance().getDatabase(activity).getList("DOWNLOAD").size()));
                    recentText.setText(String.valueOf(AppConfig.getInstance().getDatabase(activity).getList("RECENT").size()));
                    syncDateText.setText(AppConfig.getString(R.string.setting_sync) + ": " + AppConfig.getInstance().getLastSyncDate(activity));
                    syncDateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            // Spinner dialog that onPostExecute dismisses once the sizes are in.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(AppConfig.getString(R.string.msg_reload));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }

    /**
     * Shown right after sign-in. Positive replaces local data with the server backup; negative
     * merges and uploads. Both reset the data-changed flag before starting SyncTask.
     */
    private void askSyncChoice() {
        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setMessage(AppConfig.getString(R.string.msg_data_signin));

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppConfig.getString(R.string.msg_overwrite), (dialog, which) -> overwriteLocalData(dialog, which));
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppConfig.getString(R.string.msg_merge), (dialog, which) -> mergeLocalData(dialog, which));
        alertDialog.show();
    }

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * Failures to start the revoke are only logged; on completion, onRevokeComplete shows the
     * signed-out layout.
     */
    private void revokeAccess() {
        try {
            AppConfig.getInstance().getSignInClient().revokeAccess().addOnCompleteListener(task -> onRevokeComplete(task));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void startSignIn() {
        // Request code 1 is the only code onActivityResult handles.
        startActivityForResult(AppConfig.getInstance().getSignInClient().getSignInIntent(), 1);
    }

    private void confirmSignOut() {
        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setMessage(AppConfig.getString(R.string.msg_data_signout));

        // Setting Yes Button
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppConfig.getString(R.string.msg_yes), (dialog, which) -> onSignOutConfirmed(dialog, which));

        // Setting No Button
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppConfig.getString(R.string.msg_no), (dialog, whichButton) -> dialog.dismiss());
        alertDialog.show();
    }

    /**
     * true hides the sign-in button and shows the status and sign-out group; false does the
     * reverse.
     */
    private void updateSignInUi(boolean signedIn) {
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

    /**
     * Parses the Google sign-in result: success goes to onSignedIn and failure to onSignInFailed.
     */
    private void handleSignInResult(Intent intent) {
        GoogleSignIn.getSignedInAccountFromIntent(intent)
                .addOnSuccessListener(googleAccount -> onSignedIn(googleAccount))
                .addOnFailureListener(e -> onSignInFailed(e));
    }

    /**
     * item is the position in the three-option list built by showCleanDialog: 0 clean all, 1 reset
     * downloads, 2 clear favorites; any other value just closes both dialogs. Each option works on
     * a new thread and ends on the UI thread, where its finish step dismisses the progress dialog.
     */
    private void onCleanOptionSelected(DialogInterface dialog, int item) {
        final ProgressDialog progressDialog;
        progressDialog = ProgressDialog.show(activity, null, AppConfig.getString(R.string.msg_wait), false, false);
        switch (item) {
            case 0:
                // Clear all data
                new Thread(() -> deleteCacheForClean(progressDialog)).start();
                break;

            case 1:
                // Reset Downloads
                new Thread(() -> resetDownloads(progressDialog)).start();
                break;

            case 2:
                // Clear Favorites
                new Thread(() -> clearFavoritesOnUi(progressDialog)).start();
                break;

            default:
                progressDialog.dismiss();
                dialog.dismiss();
                break;
        }
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        // Non-cancelable wait dialog that finishDeleteAll dismisses after the folders and store
        // are cleared.
        final ProgressDialog progressDialog = ProgressDialog.show(activity, null, AppConfig.getString(R.string.msg_wait), false, false);
        new Thread(() -> deleteAllData(progressDialog)).start();
    }

    /**
     * Saves the account email and name, checks the purchase for that email, asks
     * overwrite-or-merge, then switches to the signed-in layout.
     */
    private void onSignedIn(GoogleSignInAccount googleAccount) {
        String msg = "Signed in as " + googleAccount.getEmail();
        ((TextView) rootView.findViewById(R.id.status)).setText(googleAccount.getDisplayName());

        // Store Email
        final SharedPreferences shr = activity.getSharedPreferences("AnimeOnlineInfo", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = shr.edit();
        editor.putString("Email", googleAccount.getEmail());
        editor.putString("EmailName", googleAccount.getDisplayName());
        editor.apply();

        AppConfig.getInstance().checkPurchase(googleAccount.getEmail(), new SuccessCallback() {
            @Override
            public void onSuccess() {
                // Marks the remove-ads row as bought with a check mark in the row model.
                items.get(14).value = "\u2714";
            }
        });

        // Ask User on Which Data to Use
        askSyncChoice();
        updateSignInUi(true);

        // Stored in AppConfig after the preferences write, so SyncTask finds the email when the
        // user picks a choice.
        AppConfig.getInstance().setAccount(googleAccount);
    }

    private void onSignInFailed(Exception e) {
        updateSignInUi(false);
        Toast.makeText(activity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
    }

    /**
     * Runs SyncTask with keepLocal false, so the server backup replaces everything stored locally.
     */
    private void overwriteLocalData(DialogInterface dialog, int which) {
        dialog.dismiss();
        AppConfig.getInstance().setDataChanged(activity, false);

        new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
    }

    /**
     * Runs SyncTask with keepLocal true, so the backup is merged in and the combined data is
     * uploaded.
     */
    private void mergeLocalData(DialogInterface dialog, int which) {
        dialog.dismiss();
        AppConfig.getInstance().setDataChanged(activity, false);
        new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
    }

    /**
     * For each id in DOWNLOAD, removes its count and clears the saved item's download flag, path,
     * per-episode progress, bytes and segments; ids with no repository entry are skipped. It then
     * deletes the cover and store folders, and the finally block always posts
     * finishDownloadsReset.
     */
    private void resetDownloads(ProgressDialog progressDialog) {
        try {
            ArrayList<String> downloads = AppConfig.getInstance().getDatabase(activity).getList("DOWNLOAD");
            for (String download : downloads) {
                // Clear Download Count
                AppConfig.getInstance().removeDownload(download);

                // Reset stored download state
                AnimeItem item = AnimeRepository.find(download);
                if (item != null) {
                    item.downloaded = false;
                    for (AnimeItem.Episode2 episode : item.episodes) {
                        episode.progress = 0;
                        episode.downloadedBytes = 0;
                        episode.segments.clear();
                    }
                    item.downloadPath = "";
                    AnimeRepository.save(item);
                }
            }

            File cv = new File(AppConfig.coverPath);
            if (cv.exists())
                FileUtils.delete(cv);
            File cdd = new File(AppConfig.storePath);
            if (cdd.exists())
                FileUtils.delete(cdd);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            activity.runOnUiThread(() -> finishDownloadsReset(progressDialog));
        }
    }

    /**
     * Runs on the UI thread through clearFavoritesOnUi; it empties FAVORITES, marks the data as
     * changed and reloads with recreate.
     */
    private void clearFavorites(ProgressDialog progressDialog) {
        AppConfig.getInstance().getDatabase(activity).putList("FAVORITES", new ArrayList<>());
        AppConfig.getInstance().setDataChanged(getContext(), true);
        progressDialog.dismiss();
        new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 (sign-in) is handled; parsing errors are logged, and the UI stays as
        // it was.
        switch (requestCode) {
            case 1:
                try {
                    handleSignInResult(data);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be Main, because the cast in the next line would otherwise throw.
        super.onAttach(activity);
        ((Main) activity).setTitleByPosition(6);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_settings, container, false);
        // Falls back to AppConfig's current activity when the fragment has no activity yet.
        activity = getActivity() == null ? AppConfig.getInstance().getCurrentActivity() : getActivity();
        rootView.findViewById(R.id.sign_in_button).setOnClickListener(v -> onSignInClick(v));
        rootView.findViewById(R.id.sign_out_button).setOnClickListener(v -> onSignOutClick(v));

        favoritesText = rootView.findViewById(R.id.txtFavorites);
        followText = rootView.findViewById(R.id.txtFollow);
        downloadText = rootView.findViewById(R.id.txtDownload);
        recentText = rootView.findViewById(R.id.txtRecent);
        syncDateText = rootView.findViewById(R.id.txtSyncDate);
        syncButton = rootView.findViewById(R.id.btnSync);
        syncButton.setOnClickListener(v -> onSyncClick(v));

        SharedPreferences shr = activity.getSharedPreferences("AnimeOnlineInfo", Context.MODE_PRIVATE);
        // Starts from the cached price, defaulting to "$14.99", and is replaced below by the live
        // price for the "removeads" product, which is cached back for the next launch.
        String removeAdsPrice = shr.getString("removeads", "$14.99");
        // Lazily creates the shared storage helper on first open.
        if (AppConfig.storage == null)
            AppConfig.storage = com.calbeno.StorageHelper.create(activity);

        if (!AppConfig.adsRemoved) {
            if (AppConfig.getInstance().skuDetailsList != null) {
                for (SkuDetails skuDetails : AppConfig.getInstance().skuDetailsList) {
                    String sku = skuDetails.getSku();
                    String price = skuDetails.getPrice();
                    if (sku.equals("removeads")) {
                        SharedPreferences.Editor edit = shr.edit();
                        edit.putString("removeads", price);
                        edit.apply();
                        removeAdsPrice = price;
                    }
                }
            }
        }

        recyclerView = rootView.findViewById(R.id.listSetting);
        // Uppercased and padded with two spaces, so "abc" becomes "ABC  " and an unset source
        // becomes two spaces.
        String animeSource = activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE", "");
        animeSource = animeSource.toUpperCase() + "  ";

        // Developer
        items.add(new SettingItem(R.drawable.ic_mangaworld, "Manga World \u2013 Best Manga Reader", ""));

        // General
        items.add(new SettingItem(com.appodeal.ads.R.drawable.ic_launcher, AppConfig.getString(R.string.setting_animesource), animeSource));
        // Rows with icon 0 and empty text separate the groups; they still count toward the row
        // positions used elsewhere.
        items.add(new SettingItem(0, "", ""));
        items.add(new SettingItem(R.drawable.orientation_icon, AppConfig.getString(R.string.setting_orientation), ""));
        items.add(new SettingItem(R.drawable.defaultscreen_icon, AppConfig.getString(R.string.setting_screen), ""));
        items.add(new SettingItem(R.drawable.theme_icon, AppConfig.getString(R.string.setting_theme), ""));
        items.add(new SettingItem(R.drawable.adult_icon, AppConfig.getString(R.string.setting_adult), ""));
        items.add(new SettingItem(R.drawable.notification_icon, AppConfig.getString(R.string.setting_notification), ""));

        // Cache
        items.add(new SettingItem(0, "", ""));
        // Placeholder replaced by LoadInfoTask with the real size.
        items.add(new SettingItem(R.drawable.db_icon, AppConfig.getString(R.string.setting_db), "...KB"));
        items.add(new SettingItem(R.drawable.storage_icon, AppConfig.getString(R.string.setting_storage), ""));
        items.add(new SettingItem(R.drawable.autodelete_icon, AppConfig.getString(R.string.setting_delete), ""));
        items.add(new SettingItem(R.drawable.block_icon, AppConfig.getString(R.string.setting_block), AppConfig.getInstance().getDatabase(activity).getList("BLOCK").size() + ""));

        // Feedback
        items.add(new SettingItem(0, "", ""));
        // Row 14: a check mark when ads are removed, otherwise the price.
        if (AppConfig.adsRemoved) {
            items.add(new SettingItem(R.drawable.ads_icon, AppConfig.getString(R.string.setting_ads), "\u2714"));
        } else {
            items.add(new SettingItem(R.drawable.ads_icon, AppConfig.getString(R.string.setting_ads), removeAdsPrice));
        }
        items.add(new SettingItem(R.drawable.consent_icon, AppConfig.getString(R.string.setting_consent), ""));
        items.add(new SettingItem(R.drawable.rating_icon, AppConfig.getString(R.string.setting_rating), ""));
        items.add(new SettingItem(R.drawable.share_icon, AppConfig.getString(R.string.setting_share), ""));
        items.add(new SettingItem(R.drawable.more_icon, AppConfig.getString(R.string.setting_more), ""));
        items.add(new SettingItem(0, "", ""));
        items.add(new SettingItem(R.drawable.facebook_icon, "Facebook", ""));
        items.add(new SettingItem(R.drawable.mail_icon, AppConfig.getString(R.string.setting_mail), ""));
        items.add(new SettingItem(R.drawable.privacy_icon, AppConfig.getString(R.string.privacy_info), ""));
        items.add(new SettingItem(R.drawable.info_icon, AppConfig.getString(R.string.setting_info), "2.10.1"));

        // The adapter receives this fragment as well as the rows, so it can call the fragment's
        // public methods.
        adapter = new SettingsAdapter9(this, activity, R.layout.cell_setting, items);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerDecoration(getContext(), 1));
        recyclerView.addItemDecoration(new SpacingDecoration(2));
        // The first load does not recreate, so it only refreshes the adapter.
        new LoadInfoTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return rootView;
    }

    /**
     * Reloads the size rows and counts in place, without replacing the fragment.
     */
    public void refreshInfo() {
        new LoadInfoTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the purchase if ads were removed while the screen was away, for example after the
        // purchase flow started by openDataManager; a row already showing the check mark is left
        // alone.
        if (AppConfig.adsRemoved && !items.get(14).value.equalsIgnoreCase("\u2714")) {
            items.get(14).value = "\u2714";
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences shr = activity.getSharedPreferences("AnimeOnlineInfo", Context.MODE_PRIVATE);
        String email = shr.getString("Email", "");
        // Sets the layout from the stored email; the status line shows the email here, whereas
        // onSignedIn shows the display name.
        if (email.isEmpty()) {
            updateSignInUi(false);
        } else {
            ((TextView) rootView.findViewById(R.id.status)).setText(shr.getString("Email", ""));
            updateSignInUi(true);
        }
    }

    /**
     * Starts the purchase flow in the host activity; onResume reflects a completed purchase.
     */
    public void openDataManager() {
        AppConfig.getInstance().launchPurchase(activity);
    }

    /**
     * true asks for a yes/no before deleteAllData (used after sign-out); false lists the three
     * cleanup options, in the order onCleanOptionSelected expects.
     */
    public void showCleanDialog(boolean confirmDeleteAll) {
        if (confirmDeleteAll) {
            final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
            alertDialog.setMessage(AppConfig.getString(R.string.msg_delete_title));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppConfig.getString(R.string.msg_yes), (dialog, which) -> onDeleteConfirmed(dialog, which));
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppConfig.getString(R.string.msg_no), (dialog, whichButton) -> dialog.dismiss());
            alertDialog.show();
        } else {
            final CharSequence[] items = {AppConfig.getString(R.string.msg_clean_all), AppConfig.getString(R.string.msg_clean_download), AppConfig.getString(R.string.msg_clean_favorites)};
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(AppConfig.getString(R.string.msg_clean_title));
            builder.setItems(items, (dialog, item) -> onCleanOptionSelected(dialog, item));
            builder.setNegativeButton(AppConfig.getString(R.string.msg_cancel), (dialog, id) -> dialog.dismiss());
            builder.show();
        }
    }
}
