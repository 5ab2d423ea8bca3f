/*
 * Builds a settings screen as a fragment. onCreateView inflates the layout, fills a fixed-order
 * list of setting rows for the adapter, and starts a RefreshInfoTask that writes the storage size
 * and storage info into rows 9 and 10. Google sign-in goes from the sign-in button through
 * startActivityForResult with request code 1 to onActivityResult, and then to onSignedIn.
 * onSignedIn stores the account in the "AnimeSpanishInfo" preferences and offers overwrite or
 * merge, and either choice runs SyncTask. Clearing actions do their work on a plain thread, then
 * return to the UI thread to update the store, dismiss the progress dialog and start a
 * RefreshInfoTask that replaces the fragment with a new instance.
 */
package com.calbeno.es.activity;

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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.calbeno.es.common.AnimeUpdateService;
import com.calbeno.es.common.ChannelManager;
import com.calbeno.SuccessCallback;
import com.calbeno.AppConfig;
import com.calbeno.AnimeRepository;
import com.calbeno.DividerDecoration;
import com.calbeno.SpacingDecoration;
import com.calbeno.StorageHelper;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.moddroid.Crunchyroll.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import app.settings.SettingsAdapter5;
import app.settings.FileUtils;
import app.settings.AnimeItem;
import app.settings.SettingItem;

public class SettingsFragment2 extends Fragment {

    /**
     * Rows shown by the adapter. Their positions come from the order in which onCreateView adds
     * them, and other code reads and writes them by index: 9 holds the database size, 10 the
     * storage detail, and 14 the remove-ads price or a check mark.
     */
    ArrayList<SettingItem> items = new ArrayList<>();
    /**
     * The host activity, or AppConfig's current activity when getActivity() is null at creation
     * time. Dialogs, preferences, database calls and runOnUiThread all go through it.
     */
    Activity activity;
    SettingsAdapter5 adapter;
    private View rootView;
    RecyclerView settingsList;
    /**
     * Set to false when a RefreshInfoTask starts and to true once its results are written into the
     * rows.
     */
    Boolean isLoading;

    /**
     * Account statistics views. RefreshInfoTask fills them only when an email is stored in
     * preferences.
     */
    private TextView favoritesCountText;
    private TextView followCountText;
    private TextView downloadCountText;
    private TextView recentCountText;
    private TextView syncDateText;
    private ImageButton syncButton;

    /**
     * Run on a worker thread by onCleanChoice option 2. Clearing favorites touches only the store,
     * so the thread just hands the work back to the UI thread.
     */
    private void postClearFavorites(final ProgressDialog dialog) { activity.runOnUiThread(() -> clearFavorites(dialog)); }

    /**
     * UI-thread continuation of deleteCacheFiles. It wipes the whole key-value store, not only the
     * files, and then rebuilds the screen by replacing the fragment.
     */
    private void onCacheCleared(final ProgressDialog dialog) {
        AppConfig.getInstance().getDatabase(activity).clear();
        dialog.dismiss();
        new RefreshInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs on a worker thread. It recursively deletes the cover folder and the download folder,
     * skipping either one if it does not exist.
     */
    private void deleteCacheFiles(ProgressDialog progressDialog) {
        try {
            File cacheDir = new File(AppConfig.coverPath);
            if (cacheDir.exists())
                FileUtils.delete(cacheDir);

            File downloadDir = new File(AppConfig.storePath);
            if (downloadDir.exists())
                FileUtils.delete(downloadDir);

        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            // The continuation is posted from finally, so the non-cancelable progress dialog is
            // dismissed even when a deletion throws.
            activity.runOnUiThread(() -> onCacheCleared(progressDialog));
        }
    }

    /**
     * Same as onCacheCleared, except that it also sets the data-changed flag to true.
     */
    private void onAllDataCleared(final ProgressDialog dialog) {
        AppConfig.getInstance().getDatabase(activity).clear();
        AppConfig.getInstance().setDataChanged(getContext(), true);

        dialog.dismiss();
        new RefreshInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Deletes the same two folders as deleteCacheFiles. Only its continuation differs, which also
     * marks the data as changed.
     */
    private void deleteFilesThenClear(ProgressDialog progressDialog) {
        try {
            File cacheDir = new File(AppConfig.coverPath);
            if (cacheDir.exists())
                FileUtils.delete(cacheDir);

            File downloadDir = new File(AppConfig.storePath);
            if (downloadDir.exists())
                FileUtils.delete(downloadDir);

        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            activity.runOnUiThread(() -> onAllDataCleared(progressDialog));
        }
    }

    /**
     * Empties only the DOWNLOAD list. clearDownloadData has already reset each item and deleted
     * the folders.
     */
    private void onDownloadsCleared(final ProgressDialog dialog) {
        AppConfig.getInstance().getDatabase(activity).putList("DOWNLOAD", new ArrayList<>());
        AppConfig.getInstance().setDataChanged(getContext(), true);

        dialog.dismiss();
        new RefreshInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onSignInClicked(View v) { startSignIn(); }

    private void onSignOutClicked(View v) { showSignOutDialog(); }

    /**
     * The sync button plays a 500 ms wave animation, then runs SyncTask in merge mode: not signing
     * out, with param true.
     */
    private void onSyncClicked(View view) {
        YoYo.with(Techniques.Wave)
                .duration(500L)
                .playOn(view);
        new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
    }

    /**
     * The UI returns to the signed-out state whether or not the revoke task succeeded.
     */
    private void onRevokeComplete(Task<Void> task) { setSignedInUi(false); }

    /**
     * The confirm dialog is dismissed first, so only SyncTask's progress dialog stays on screen
     * while data is uploaded before sign-out.
     */
    private void onSignOutConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        new SyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shown after a successful sign-in. Positive runs SyncTask with false (overwrite), negative
     * with true (merge).
     */
    private void showSyncChoiceDialog() {
        AlertDialog alert = new AlertDialog.Builder(activity)
                .create();
        alert.setMessage(AppConfig.getString(R.string.msg_data_signin));
        alert.setButton(DialogInterface.BUTTON_POSITIVE, AppConfig.getString(R.string.msg_overwrite), (dialog, which) -> onOverwriteChosen(dialog, which));
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, AppConfig.getString(R.string.msg_merge), (dialog, which) -> onMergeChosen(dialog, which));
        alert.show();
    }

    public static SettingsFragment2 newInstance() {
        SettingsFragment2 fragContact = new SettingsFragment2();
        return fragContact;
    }

    /**
     * If obtaining the client or starting the revoke throws, the error is printed and the UI is
     * left as it is.
     */
    private void revokeGoogleAccess() {
        try {
            AppConfig.getInstance().getSignInClient().revokeAccess().addOnCompleteListener(task -> onRevokeComplete(task));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    private void startSignIn() {
        Intent signInIntent = AppConfig.getInstance().getSignInClient().getSignInIntent();
        // Request code 1 is the value onActivityResult checks to route the result to
        // handleSignInResult.
        startActivityForResult(signInIntent, 1);
    }

    private void showSignOutDialog() {
        AlertDialog alert = new AlertDialog.Builder(activity)
                .create();
        alert.setMessage(AppConfig.getString(R.string.msg_data_signout));
        alert.setButton(DialogInterface.BUTTON_POSITIVE, AppConfig.getString(R.string.msg_yes), (dialog, which) -> onSignOutConfirmed(dialog, which));
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, AppConfig.getString(R.string.msg_no), (dialog, which) -> dialog.dismiss());
        alert.show();
    }

    /**
     * Switches between the signed-out view (only the sign-in button) and the signed-in view
     * (status text plus the sign-out group).
     */
    private void setSignedInUi(boolean signedIn) {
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
     * Reads the account from the result intent's task. Success goes to onSignedIn and failure to
     * onSignInFailed.
     */
    private void handleSignInResult(Intent result) {
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(googleAccount -> onSignedIn(googleAccount))
                .addOnFailureListener(e -> onSignInFailed(e));
    }

    /**
     * which is the position in the list built by showCleanDialog(false): 0 clears everything, 1
     * clears downloads, 2 clears favorites. The progress dialog is shown before the thread starts,
     * and each path's UI continuation dismisses it.
     */
    private void onCleanChoice(DialogInterface dialog, int which) {
        ProgressDialog progressDialog = ProgressDialog.show(activity, null, AppConfig.getString(R.string.msg_wait), false, false);
        switch (which) {
            case 0:
                new Thread(() -> deleteFilesThenClear(progressDialog)).start();
                break;
            case 1:
                new Thread(() -> clearDownloadData(progressDialog)).start();
                break;
            case 2:
                new Thread(() -> postClearFavorites(progressDialog)).start();
                break;
            // Any other index dismisses both the progress dialog and the list dialog without
            // clearing anything.
            default:
                progressDialog.dismiss();
                dialog.dismiss();
                break;
        }
    }

    /**
     * Yes on the delete-local-data prompt shown after sign-out. It deletes both folders and clears
     * the store but does not set the data-changed flag.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        ProgressDialog progressDialog = ProgressDialog.show(activity, null, AppConfig.getString(R.string.msg_wait), false, false);
        new Thread(() -> deleteCacheFiles(progressDialog)).start();
    }

    /**
     * The constructor flag selects sign-out. When not signing out, the first execute parameter
     * selects merge (true) or overwrite (false). onPreExecute stops the update service and shows a
     * 0–100 progress bar. doInBackground returns false on any failure, and onPostExecute either
     * shows a failure alert or finishes the sign-in or sign-out steps.
     */
    public class SyncTask extends AsyncTask<Boolean, Integer, Boolean> {

        ProgressDialog progressDialog;
        boolean signingOut = false;

        public SyncTask(boolean signOut) {
            this.signingOut = signOut;
        }

        @Override
        protected Boolean doInBackground(Boolean ... param) {
            // Pruning pass: for each download entry, every store key starting with "MANGA-" whose
            // remainder is not in DOWNLOAD has all episode segments cleared, and the item is saved
            // after each episode. Example: with DOWNLOAD = [a], "MANGA-b" is pruned and "MANGA-a"
            // is kept. An empty DOWNLOAD list prunes nothing. Errors are printed and the sync
            // continues.
            try {
                ArrayList<String> downloads = AppConfig.getInstance().getDatabase(activity).getList("DOWNLOAD");
                for (String animeUrl : downloads) {
                    HashMap<String, ?> all = (HashMap<String, ?>) AppConfig.getInstance().getDatabase(activity).getAll();
                    Set<String> keySet = all.keySet();
                    for (String key : keySet) {
                        if (key.startsWith("MANGA-") && !downloads.contains(key.replaceFirst("MANGA-", ""))) {
                            AnimeItem animeItem = (AnimeItem) all.get(key);
                            for (int i = 0; i < animeItem.episodes.size(); i++) {
                                animeItem.episodes.get(i).segments.clear();
                                AnimeRepository.save(animeItem);
                            }
                        }
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            try {
                HashMap upload = null;
                Boolean mergeData = false;

                // The account email. It is an empty string when nobody is signed in.
                SharedPreferences preferences = activity.getSharedPreferences("AnimeSpanishInfo", Context.MODE_PRIVATE);
                String mAccount = preferences.getString("Email", "");

                // Sign-out uploads the local state. The fetched map and this task go to
                // ChannelManager.send (the task exposes reportProgress), and a false result from
                // uploadBackup fails the whole task.
                if (signingOut) {
                    upload = AppConfig.fetchBackup("AnimeSpanish", mAccount);
                    ChannelManager.getInstance().send(upload, this);
                    publishProgress(80);

                    if (!AppConfig.uploadBackup("AnimeSpanish", mAccount))
                        return false;
                } else {
                    // param is read only here. That is why the sign-out path can start the task
                    // with no parameters.
                    mergeData = param[0];

                    // Overwrite mode fetches the account data first, then deletes cache and
                    // download folders and clears the whole store before loading it.
                    HashMap download = mergeData ? null : AppConfig.fetchBackup("AnimeSpanish", mAccount);
                    // In overwrite mode, a null backup fails the task before any local file or
                    // store entry is deleted.
                    if (!mergeData && download == null)
                        return false;
                    if (!mergeData) {
                        File cacheDir = new File(AppConfig.coverPath);
                        if (cacheDir.exists())
                            FileUtils.delete(cacheDir);

                        File downloadDir = new File(AppConfig.storePath);
                        if (downloadDir.exists())
                            FileUtils.delete(downloadDir);

                        AppConfig.getInstance().getDatabase(activity).clear();
                    }
                    // Progress steps: overwrite 10, 30, 90, 100; merge 10, 80, 100; sign-out 80,
                    // 100.
                    publishProgress(10);

                    // Merge keeps local data and runs the same fetch, send and upload sequence as
                    // sign-out.
                    if (mergeData) {
                        upload = AppConfig.fetchBackup("AnimeSpanish", mAccount);
                        ChannelManager.getInstance().send(upload, this);
                        publishProgress(80);

                        if (!AppConfig.uploadBackup("AnimeSpanish", mAccount))
                            return false;
                    } else {
                        // Overwrite sends the backup fetched earlier into the channel, after the
                        // local store was cleared.
                        publishProgress(30);
                        ChannelManager.getInstance().send(download, this);
                        publishProgress(90);
                    }
                }
                publishProgress(100);
            } catch (Throwable ex) {
                ex.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * Public bridge to the protected publishProgress, so code holding this task can move the
         * progress bar.
         */
        public void reportProgress(int progress) { publishProgress(progress); }

        @Override
        protected void onPostExecute(Boolean mSuccessful) {

            // On failure the task returns early. The data-changed flag is left as it was and the
            // update service stopped in onPreExecute is not restarted.
            if (!mSuccessful) {
                progressDialog.dismiss();

                AlertDialog alert = new AlertDialog.Builder(activity)
                        .create();
                alert.setTitle("Sync Failed");
                alert.setMessage("Can't synchronize data. Please check your connection and try again!");
                alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", (dialog, which) -> dialog.dismiss());
                alert.show();
                return;
            }
            SharedPreferences preferences = activity.getSharedPreferences("AnimeSpanishInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor localEdit = preferences.edit();

            // Sign-out success removes the stored email and name, resets the remove-ads flag in
            // both the store and AppConfig, puts the stored price back into row 14, and offers to
            // delete local data.
            if (signingOut) {
                try {
                    localEdit.remove("Email");
                    localEdit.remove("EmailName");
                    localEdit.apply();

                    AppConfig.getInstance().getDatabase().putBoolean("removeads", false);
                    AppConfig.adsRemoved = false;

                    // Falls back to "$14.99" when no billing price was saved in onCreateView.
                    items.get(14).value = preferences.getString("removeads", "$14.99");

                    showCleanDialog(true);
                    setSignedInUi(false);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                } finally {
                    try {
                        progressDialog.dismiss();
                        revokeGoogleAccess();
                        AppConfig.getInstance().getSignInClient().signOut();
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                // Sync success: restarts the update service stopped in onPreExecute, passing the
                // FAVORITES and FOLLOW lists as extras, then rebuilds the screen.
                progressDialog.dismiss();

                if (!AppConfig.getInstance().isServiceRunning(AnimeUpdateService.class)) {
                    try {
                        Intent serviceIntent = new Intent(getActivity(), AnimeUpdateService.class);
                        serviceIntent.putStringArrayListExtra("FAVORITES", AppConfig.getInstance().getDatabase(getActivity()).getList("FAVORITES"));
                        serviceIntent.putStringArrayListExtra("FOLLOW", AppConfig.getInstance().getDatabase(getActivity()).getList("FOLLOW"));

                        activity.startService(serviceIntent);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
                new RefreshInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            // Reached on both success paths, marking local data as in step with the account.
            AppConfig.getInstance().setDataChanged(getContext(), false);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the percentage given to publishProgress, in the range 0–100 set by
            // setMax.
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPreExecute() {
            // The update service is stopped for the duration of the sync. Only a successful
            // non-sign-out sync restarts it.
            if (AppConfig.getInstance().isServiceRunning(AnimeUpdateService.class))
                AppConfig.getInstance().getCurrentActivity().stopService(new Intent(activity, AnimeUpdateService.class));

            // Non-cancelable horizontal bar, so the user cannot leave while data is being
            // replaced.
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
     * Shows the display name, saves the email and name that onStart and RefreshInfoTask use to
     * decide the signed-in state, and marks row 14 with a check mark if checkPurchase succeeds. It
     * then asks whether to overwrite or merge.
     */
    private void onSignedIn(GoogleSignInAccount googleAccount) {
        String txt = "Signed in as " + googleAccount.getEmail();
        ((TextView) rootView.findViewById(R.id.status)).setText(googleAccount.getDisplayName());
        SharedPreferences preferences = activity.getSharedPreferences("AnimeSpanishInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor localEdit = preferences.edit();
        localEdit.putString("Email", googleAccount.getEmail());
        localEdit.putString("EmailName", googleAccount.getDisplayName());
        localEdit.apply();

        AppConfig.getInstance().checkPurchase(googleAccount.getEmail(), new SuccessCallback() {
            @Override
            public void onSuccess() {
                items.get(14).value = "\u2714";
            }
        });

        showSyncChoiceDialog();
        setSignedInUi(true);
        AppConfig.getInstance().setAccount(googleAccount);
    }

    private void onSignInFailed(Exception e) {
        setSignedInUi(false);
        Toast.makeText(activity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
    }

    /**
     * Overwrite: clears the data-changed flag and runs SyncTask with false, which replaces local
     * data with the account backup.
     */
    private void onOverwriteChosen(DialogInterface dialog, int which) {
        dialog.dismiss();
        AppConfig.getInstance().setDataChanged(activity, false);
        new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
    }

    /**
     * Merge: clears the data-changed flag and runs SyncTask with true, which uploads local data.
     */
    private void onMergeChosen(DialogInterface dialog, int which) {
        dialog.dismiss();
        AppConfig.getInstance().setDataChanged(activity, false);
        new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
    }

    /**
     * onPreExecute fills the account counts and shows a spinner. doInBackground measures storage
     * off the UI thread, and onPostExecute writes rows 9 and 10, then either redraws the list or
     * replaces the whole fragment.
     */
    private class RefreshInfoTask extends AsyncTask<Void, Void, String[]> {

        ProgressDialog progressDialog;
        boolean refreshFragment = false;

        public RefreshInfoTask(boolean refresh) {
            this.refreshFragment = refresh;
        }

        @Override
        protected String[] doInBackground(Void... params) {
            // Slot 0 holds the formatted size and slot 1 the storage info. If an exception is
            // thrown before a slot is set, that slot stays null and is written into the row as
            // null.
            String[] mValues = new String[2];

            try {
                // The measured folder is the app-name directory under the storage path. A missing
                // folder reports a size of 0.
                String dbPath = AppConfig.getInstance().buildPath(AppConfig.getStoragePath(activity, false), AppConfig.getString(io.presage.R.string.app_name));
                File dbFile = new File(dbPath);
                long dbSize = 0;

                if (dbFile.exists())
                    dbSize = FileUtils.getSize(dbFile);

                mValues[0] = FileUtils.formatSize(dbSize);

                String syncLog = AppConfig.getInstance().getStorageInfo(AppConfig.getStoragePath(activity, false));

                // A null storage info is shown as "Not Available!".
                if (syncLog == null)
                    syncLog = "Not Available!";
                mValues[1] = syncLog;
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            return mValues;
        }

        @Override
        protected void onPostExecute(String[] result) {
            try {
                isLoading = true;
                items.get(9).value = result[0];
                items.get(10).detail = result[1];

                progressDialog.dismiss();
                // true replaces the container with a fresh instance, so every row and count is
                // rebuilt from the store. false only redraws the current rows. If the fragment is
                // detached, getActivity() is null and the resulting exception is caught and
                // printed.
                if (refreshFragment) {
                    FragmentManager frgManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragTransaction = frgManager.beginTransaction();
                    fragTransaction.replace(com.appodeal.ads.R.id.container, newInstance());
                    fragTransaction.commit();
                } else
                    adapter.notifyDataSetChanged();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            isLoading = false;
            SharedPreferences preferences = activity.getSharedPreferences("AnimeSpanishInfo", Context.MODE_PRIVATE);
            String mEmail = preferences.getString("Email", "");

            // Counts and the last sync date are filled only when an email is stored. Otherwise the
            // views keep their layout text.
            if (!mEmail.isEmpty())
                try {
                    favoritesCountText.setText(String.valueOf(AppConfig.getInstance().getDatabase(activity).getList("FAVORITES").size()));
                    followCountText.setText(String.valueOf(AppConfig.getInstance().getDatabase(activity).getList("FOLLOW").size()));
                    downloadCountText.setText(String.valueOf(AppConfig.getInstance().getDatabase(activity).getList("DOWNLOAD").size()));
                    recentCountText.setText(String.valueOf(AppConfig.getInstance().getDatabase(activity).getList("RECENT").size()));
                    syncDateText.setText(AppConfig.getString(R.string.setting_sync) + ": " + AppConfig.getInstance().getLastSyncDate(activity));
                    syncDateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }

            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(AppConfig.getString(R.string.msg_reload));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }

    /**
     * Re-measures storage and redraws the list without replacing the fragment.
     */
    public void reloadInfo() { new RefreshInfoTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); }

    public void openConsent() { AppConfig.getInstance().showConsentForm(activity); }

    /**
     * true (after sign-out) shows a yes/no prompt that deletes both folders and clears the store.
     * false shows a three-option list whose positions onCleanChoice maps to actions.
     */
    public void showCleanDialog(boolean isSignedIn) {
        if (isSignedIn) {
            AlertDialog alert = new AlertDialog.Builder(activity)
                    .create();
            alert.setMessage(AppConfig.getString(R.string.msg_delete_title));
            alert.setButton(DialogInterface.BUTTON_POSITIVE, AppConfig.getString(R.string.msg_yes), (dialog, which) -> onDeleteConfirmed(dialog, which));
            alert.setButton(DialogInterface.BUTTON_NEGATIVE, AppConfig.getString(R.string.msg_no), (dialog, which) -> dialog.dismiss());
            alert.show();
        } else {
            CharSequence[] cleanType = {AppConfig.getString(R.string.msg_clean_all), AppConfig.getString(R.string.msg_clean_download), AppConfig.getString(R.string.msg_clean_favorites)};

            AlertDialog.Builder b = new AlertDialog.Builder(activity);
            b.setTitle(AppConfig.getString(R.string.msg_clean_title));
            b.setItems(cleanType, (dialog, which) -> onCleanChoice(dialog, which));
            b.setNegativeButton(AppConfig.getString(R.string.msg_cancel), (dialog, which) -> dialog.dismiss());
            b.show();
        }
    }

    /**
     * Runs on the UI thread. It empties only FAVORITES, marks the data as changed and rebuilds the
     * screen.
     */
    private void clearFavorites(final ProgressDialog dialog) {

        AppConfig.getInstance().getDatabase(activity).putList("FAVORITES", new ArrayList<>());
        AppConfig.getInstance().setDataChanged(getContext(), true);

        dialog.dismiss();
        new RefreshInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs on a worker thread. For each download URL it removes the download record and resets the
     * stored item's flag, per-episode progress, byte count, segments and last episode, then
     * deletes both folders. A throw skips the remaining steps, but the continuation still runs and
     * empties DOWNLOAD.
     */
    private void clearDownloadData(final ProgressDialog dialog) {

        try {
            ArrayList<String> downloads = AppConfig.getInstance().getDatabase(activity).getList("DOWNLOAD");
            for (String url : downloads) {
                AppConfig.getInstance().removeDownload(url);

                AnimeItem animeItem = AnimeRepository.find(url);
                if (animeItem != null) {
                    animeItem.downloaded = false;
                    for (AnimeItem.Episode2 part : animeItem.episodes) {
                        part.progress = 0;
                        part.downloadedBytes = 0L;
                        part.segments.clear();
                    }
                    animeItem.lastEpisode = "";
                    AnimeRepository.save(animeItem);
                }
            }

            File cacheDir = new File(AppConfig.coverPath);
            if (cacheDir.exists())
                FileUtils.delete(cacheDir);

            File downloadDir = new File(AppConfig.storePath);
            if (downloadDir.exists())
                FileUtils.delete(downloadDir);

        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            activity.runOnUiThread(() -> onDownloadsCleared(dialog));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked. The outcome comes from the sign-in task built from the
        // intent, and any other request code is ignored.
        if (requestCode == 1) {
            try {
                handleSignInResult(data);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Casts the host to Main to set section title 6, so any other host activity throws
     * ClassCastException here.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        ((Main) context).setSectionTitle(6);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.frag_settings, container, false);

        activity = getActivity() == null ? AppConfig.getInstance().getCurrentActivity(): getActivity();

        rootView.findViewById(R.id.sign_in_button).setOnClickListener(v -> onSignInClicked(v));
        rootView.findViewById(R.id.sign_out_button).setOnClickListener(v -> onSignOutClicked(v));

        favoritesCountText = rootView.findViewById(R.id.txtFavorites);
        followCountText = rootView.findViewById(R.id.txtFollow);
        downloadCountText = rootView.findViewById(R.id.txtDownload);
        recentCountText = rootView.findViewById(R.id.txtRecent);
        syncDateText = rootView.findViewById(R.id.txtSyncDate);
        syncButton = rootView.findViewById(R.id.btnSync);
        syncButton.setOnClickListener(this::onSyncClicked);

        SharedPreferences prefs = activity.getSharedPreferences("AnimeSpanishInfo", Context.MODE_PRIVATE);
        // "$14.99" is the default shown until billing details provide a price.
        String price = prefs.getString("removeads", "$14.99");

        if (AppConfig.storage == null)
            AppConfig.storage = StorageHelper.create(activity);

        // When ads are not removed and billing details are loaded, the "removeads" price is saved
        // in preferences (read again after sign-out) and shown in row 14.
        if (!AppConfig.adsRemoved && AppConfig.getInstance().skuDetailsList != null)
            for (SkuDetails skuDetails : AppConfig.getInstance().skuDetailsList) {
                String sku = skuDetails.getSku();
                String mPrice = skuDetails.getPrice();

                if (sku.equals("removeads")) {
                    SharedPreferences.Editor localEdit = prefs.edit();
                    localEdit.putString("removeads", mPrice);
                    localEdit.apply();

                    price = mPrice;
                }
            }

        settingsList = rootView.findViewById(R.id.listSetting);
        SharedPreferences settings = activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);

        // The detail for the source row is the stored source name in upper case plus two spaces,
        // or just the two spaces if none is stored.
        String domain = settings.getString("ANIME-SOURCE", "").toUpperCase() + "  ";

        // Keep this order: rows 9, 10 and 14 are addressed by index elsewhere in this class.
        items.add(new SettingItem(R.drawable.ic_mangaworld, "Manga World \u2013 Best Manga Reader", ""));

        items.add(new SettingItem(com.appodeal.ads.R.drawable.ic_launcher, AppConfig.getString(R.string.setting_animesource), domain));
        items.add(new SettingItem(0, "", ""));
        items.add(new SettingItem(R.drawable.orientation_icon, AppConfig.getString(R.string.setting_orientation), ""));
        items.add(new SettingItem(R.drawable.defaultscreen_icon, AppConfig.getString(R.string.setting_screen), ""));
        items.add(new SettingItem(R.drawable.theme_icon, AppConfig.getString(R.string.setting_theme), ""));
        items.add(new SettingItem(R.drawable.adult_icon, AppConfig.getString(R.string.setting_adult), ""));

        items.add(new SettingItem(R.drawable.notification_icon, AppConfig.getString(R.string.setting_notification), ""));
        items.add(new SettingItem(0, "", ""));
        // Placeholder text until RefreshInfoTask writes the measured size.
        items.add(new SettingItem(R.drawable.db_icon, AppConfig.getString(R.string.setting_db), "...KB"));
        items.add(new SettingItem(R.drawable.storage_icon, AppConfig.getString(R.string.setting_storage), ""));
        items.add(new SettingItem(R.drawable.autodelete_icon, AppConfig.getString(R.string.setting_delete), ""));
        items.add(new SettingItem(R.drawable.block_icon, AppConfig.getString(R.string.setting_block), "" + AppConfig.getInstance().getDatabase(activity).getList("BLOCK").size()));
        items.add(new SettingItem(0, "", ""));

        // Row 14: a check mark when ads are removed, otherwise the price.
        if (AppConfig.adsRemoved)
            items.add(new SettingItem(R.drawable.ads_icon, AppConfig.getString(R.string.setting_ads), "\u2714"));
        else
            items.add(new SettingItem(R.drawable.ads_icon, AppConfig.getString(R.string.setting_ads), price));
        items.add(new SettingItem(R.drawable.consent_icon, AppConfig.getString(R.string.setting_consent), ""));
        items.add(new SettingItem(R.drawable.rating_icon, AppConfig.getString(R.string.setting_rating), ""));
        items.add(new SettingItem(R.drawable.share_icon, AppConfig.getString(R.string.setting_share), ""));
        items.add(new SettingItem(R.drawable.more_icon, AppConfig.getString(R.string.setting_more), ""));
        items.add(new SettingItem(0, "", ""));
        items.add(new SettingItem(R.drawable.facebook_icon, "Facebook", ""));
        items.add(new SettingItem(R.drawable.mail_icon, AppConfig.getString(R.string.setting_mail), ""));
        items.add(new SettingItem(R.drawable.privacy_icon, AppConfig.getString(R.string.privacy_info), ""));
        items.add(new SettingItem(R.drawable.info_icon, AppConfig.getString(R.string.setting_info), "2.10.1"));

        adapter = new SettingsAdapter5(this, activity, R.layout.cell_setting, items);
        settingsList.setAdapter(adapter);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        settingsList.setLayoutManager(linearLayoutManager);
        settingsList.addItemDecoration(new DividerDecoration(getContext(), LinearLayoutManager.VERTICAL));
        settingsList.addItemDecoration(new SpacingDecoration(2));

        // false keeps this fragment. true would replace it with a new instance whose own
        // onCreateView would then replace it again, endlessly.
        new RefreshInfoTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AppConfig.adsRemoved)
            if (!items.get(14).value.equalsIgnoreCase("\u2714")) {
                items.get(14).value = "\u2714";
                adapter.notifyDataSetChanged();
            }
    }

    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences preferences = activity.getSharedPreferences("AnimeSpanishInfo", Context.MODE_PRIVATE);

        String mEmail = preferences.getString("Email", "");
        if (mEmail.isEmpty())
            setSignedInUi(false);
        else {
            ((TextView) rootView.findViewById(R.id.status)).setText(preferences.getString("Email", ""));
            setSignedInUi(true);
        }
    }
}
