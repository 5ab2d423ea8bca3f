/*
 * Shows the settings screen: a list of setting rows, library counters and a Google sign-in panel
 * whose stored email picks which remote backup to sync with. onCreateView builds the rows once
 * into the shared items list, and LoadSettingsTask then fills in the storage-size and storage-path
 * rows. Actions that change data end by running LoadSettingsTask(true), which swaps in a fresh
 * instance of this fragment. Clean-up work runs on plain threads and returns to the UI thread
 * through runOnUiThread to update the database and dismiss its progress dialog. SyncTask runs the
 * merge, overwrite and sign-out syncs against the backup.
 */
package com.calbeno.vi.activity;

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
import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.DividerDecoration;
import com.calbeno.SpacingDecoration;
import com.calbeno.StorageHelper;
import com.calbeno.SuccessCallback;
import com.calbeno.vi.common.AnimeUpdateService;
import com.calbeno.vi.common.CommonData;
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
import app.settings.SettingsAdapter3;

public class SettingsFragment extends Fragment {

    private View rootView;

    private TextView favoritesText, followText, downloadText, recentText, syncDateText;
    private ImageButton syncButton;
    /**
     * Set to false while LoadSettingsTask prepares and to true once its results are applied. It is
     * boxed, so it stays null until the first task runs.
     */
    Boolean loaded;
    /**
     * Rows shown by the adapter, in a fixed order. Code elsewhere uses them by position: 9 is the
     * database size row, 10 the storage row and 14 the remove-ads row. Inserting a row before
     * position 14 shifts all of these.
     */
    ArrayList<SettingItem> items = new ArrayList<>();
    SettingsAdapter3 adapter;
    RecyclerView list;
    /**
     * Host activity captured in onCreateView, or AppConfig's current activity when the fragment
     * has none. Worker threads use it to post back with runOnUiThread.
     */
    Activity activity;

    /**
     * Runs on the worker thread started by onCleanChoice but does no work there. It only posts
     * finishCleanFavorites to the UI thread.
     */
    private void cleanFavorites(final ProgressDialog pd)
    {
        activity.runOnUiThread(() -> finishCleanFavorites(pd));
    }

    /**
     * Clears the whole database, then rebuilds the screen by replacing the fragment. Unlike
     * finishCleanAll, it leaves the data-changed flag untouched.
     */
    private void finishDeleteAll(final ProgressDialog pd) {

        AppConfig.getInstance().getDatabase(activity).clear();
        pd.dismiss();
        new LoadSettingsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Worker-thread half of the delete-all confirmation. It removes the store and cover folders
     * when they exist.
     */
    private void deleteAllData(final ProgressDialog pd) {
        try {
            File temp = new File(AppConfig.storePath);
            if (temp.exists())
                FileUtils.delete(temp);
            temp = new File(AppConfig.coverPath);
            if (temp.exists())
                FileUtils.delete(temp);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        finally {
            // Placed in finally so the progress dialog is dismissed and the screen reloaded even
            // when a deletion throws.
            activity.runOnUiThread(() -> finishDeleteAll(pd));
        }

    }

    /**
     * Does the same database clear as finishDeleteAll, but also sets the data-changed flag to
     * true.
     */
    private void finishCleanAll(final ProgressDialog pd)
    {
        AppConfig.getInstance().getDatabase(activity).clear();
        AppConfig.getInstance().setDataChanged(getContext(), true);
        pd.dismiss();
        new LoadSettingsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    }
    /**
     * Worker-thread part of option 0 in the clean dialog. Its file deletion matches deleteAllData;
     * only the UI-thread follow-up differs.
     */
    private void cleanAll(final ProgressDialog pd)
    {
        try {
            File temp = new File(AppConfig.storePath);
            if (temp.exists())
                FileUtils.delete(temp);
            temp = new File(AppConfig.coverPath);
            if (temp.exists())
                FileUtils.delete(temp);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        finally {
            // Placed in finally so the dialog is dismissed even if deleting a folder fails.
            activity.runOnUiThread(() -> finishCleanAll(pd));
        }
    }

    /**
     * Empties only the DOWNLOAD list. By the time this runs, cleanDownloads has already reset the
     * episode state of each listed item.
     */
    private void finishCleanDownloads(final ProgressDialog pd)
    {
        AppConfig.getInstance().getDatabase(activity).putList("DOWNLOAD", new ArrayList<>());
        AppConfig.getInstance().setDataChanged(getContext(), true);
        pd.dismiss();
        new LoadSettingsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onSignInClick(View v)
    {
        startSignIn();
    }

    private void onSignOutClick(View v)
    {
        showSignOutDialog();
    }

    /**
     * The wave animation is cosmetic. The sync itself runs as a merge (parameter true), so local
     * and remote data are combined rather than replaced.
     */
    private void onSyncClick(View v)
    {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);
        new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
    }

    /**
     * addOnCompleteListener fires on success and on failure alike, so the panel returns to
     * signed-out even if revoking fails.
     */
    private void onRevokeComplete(Task<Void> task)
    {
        updateSignInUi(false);
    }

    /**
     * Sign-out syncs first through SyncTask(true). That path never reads the Boolean parameter, so
     * none is passed.
     */
    private void onSignOutConfirmed(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        new SyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shown right after sign-in. The positive button replaces local data with the backup; the
     * negative button merges the two.
     */
    private void showSignInDataDialog()
    {
        final AlertDialog alert = new AlertDialog.Builder(activity).create();
        alert.setMessage(AppConfig.getString(R.string.msg_data_signin));
        alert.setButton(DialogInterface.BUTTON_POSITIVE, AppConfig.getString(R.string.msg_overwrite),
                (dialog, which) -> onOverwriteChosen(dialog, which));

        alert.setButton(DialogInterface.BUTTON_NEGATIVE, AppConfig.getString(R.string.msg_merge),
                (dialog, which) -> onMergeChosen(dialog, which));
       alert.show();
    }

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * Errors from the sign-in client are printed and swallowed, so the sign-in panel stays as it
     * was.
     */
    private void revokeGoogleAccess() {
        try {
            AppConfig.getInstance().getSignInClient()
                    .revokeAccess()
                    .addOnCompleteListener(task -> onRevokeComplete(task));
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * onActivityResult checks request code 1 to route the result to handleSignInResult.
     */
    private void startSignIn() {
        Intent intent = AppConfig.getInstance().getSignInClient().getSignInIntent();
        startActivityForResult(intent, 1);
    }

    private void showSignOutDialog()
    {
        final AlertDialog alert = new AlertDialog.Builder(activity).create();
        alert.setMessage(AppConfig.getString(R.string.msg_data_signout));
        alert.setButton(DialogInterface.BUTTON_POSITIVE, AppConfig.getString(R.string.msg_yes),
                (dialog, which) -> onSignOutConfirmed(dialog, which));
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, AppConfig.getString(R.string.msg_no),
                (dialog, which) -> dialog.dismiss());
        alert.show();

    }

    /**
     * Switches between two states that never show together: the sign-in button, or the status text
     * plus the disconnect panel.
     */
    private void updateSignInUi(boolean signInStatus)
    {
        if (signInStatus)
        {
            rootView.findViewById(R.id.sign_in_button).setVisibility(View.GONE);
            rootView.findViewById(R.id.status_info).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.sign_out_and_disconnect).setVisibility(View.VISIBLE);
        }
        else
        {
            rootView.findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.status_info).setVisibility(View.GONE);
            rootView.findViewById(R.id.sign_out_and_disconnect).setVisibility(View.GONE);
        }
    }

    /**
     * Resolves the account from the result intent asynchronously. Success and failure each go to
     * their own handler on the main thread.
     */
    private void handleSignInResult(Intent data)
    {
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(acc -> onSignedIn(acc))
                .addOnFailureListener(ex -> onSignInFailed(ex));
    }

    /**
     * The positions match the options array in showCleanDialog: 0 cleans all, 1 cleans downloads,
     * 2 cleans favorites.
     */
    private void onCleanChoice(DialogInterface dialog, int which) {
        // The 'which' argument contains the index position
        // of the selected item

        final ProgressDialog pd = ProgressDialog.show(activity, null,
                AppConfig.getString(R.string.msg_wait), false, false);

        // The progress dialog is shown before this switch, so an unknown index must dismiss it
        // here. Each known index hands the dialog to a worker, which dismisses it on the UI
        // thread.
        switch (which) {
            case 0:
                Thread th0 = new Thread(() -> cleanAll(pd));
                th0.start();
                break;
            case 1:

                Thread th = new Thread(() -> cleanDownloads(pd));
                th.start();
                break;
            case 2:
                Thread th2 = new Thread(() -> cleanFavorites(pd));
                th2.start();
                break;
            default:

                pd.dismiss();
                dialog.dismiss();
                break;
        }
    }

    /**
     * Confirmed delete-all: shows a wait dialog that can't be cancelled and runs the file deletion
     * off the UI thread.
     */
    private void onDeleteConfirmed(DialogInterface alert, int arg) {
        final ProgressDialog pd = ProgressDialog.show(activity, null,
                AppConfig.getString(R.string.msg_wait), false, false);

        Thread th = new Thread(() -> deleteAllData(pd));
        th.start();
    }

    /**
     * Stores the email and display name in the account preferences. onStart and both tasks read
     * the email to decide signed-in state and which backup to use.
     */
    private void onSignedIn(GoogleSignInAccount acc)
    {
        String personName = "Signed in as " + acc.getEmail();
        TextView tv = rootView.findViewById(R.id.status);
        tv.setText(acc.getDisplayName());
        // Save account info
        SharedPreferences pref = activity.getSharedPreferences("AnimeVietInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = pref.edit();
        edt.putString("Email", acc.getEmail());
        edt.putString("EmailName", acc.getDisplayName());
        edt.apply();

        // When the purchase check succeeds for this email, row 14 (remove ads) is set to the check
        // mark. The adapter is not notified here.
        AppConfig.getInstance().checkPurchase(acc.getEmail(), new SuccessCallback() {
            @Override
            public void onSuccess() {

                items.get(14).value = "✔";
            }
        });

        showSignInDataDialog();

        updateSignInUi(true);
        AppConfig.getInstance().setAccount(acc);
    }

    private void onSignInFailed(Exception ex)
    {
        updateSignInUi(false);
        Toast.makeText(activity,"Failed to sign in. Please try again!",Toast.LENGTH_LONG).show();
    }

    /**
     * Clears the data-changed flag, then starts an overwrite sync (parameter false) that replaces
     * local data with the backup.
     */
    private void onOverwriteChosen(DialogInterface dialog, int which)
    {
        dialog.dismiss();

        AppConfig.getInstance().setDataChanged(activity, false);

        new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
    }

    /**
     * The merge variant does the same flag reset, but passes parameter true so SyncTask imports
     * the backup into local data and uploads the result.
     */
    private void onMergeChosen(DialogInterface dialog, int which)
    {
        dialog.dismiss();

        AppConfig.getInstance().setDataChanged(activity, false);

        new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
    }

    /**
     * Background sync shown with a horizontal progress dialog. The signOut field picks the
     * sign-out path; otherwise param[0] selects merge (true) or overwrite (false). Progress runs
     * 10, 80, 100 for merge; 10, 30, 90, 100 for overwrite; and 80, 100 for sign-out.
     */
    public class SyncTask extends AsyncTask<Boolean, Integer, Boolean> {

        ProgressDialog pd;
        boolean signOut = false;
        public SyncTask(boolean isSignOut)
        {
            this.signOut = isSignOut;
        }

        @Override
        protected Boolean doInBackground(Boolean... param) {

            // Failures in this preparation step are only printed; the sync below still runs.
            try {
                ArrayList<String> downloaded = AppConfig.getInstance().getDatabase(activity).getList("DOWNLOAD");
                {
                    // A MANGA- entry is reset when its id, the key without the prefix, is absent
                    // from DOWNLOAD. Every episode of that entry has its segments cleared, and the
                    // entry is saved. Example: the key MANGA-42 is reset when 42 is not listed in
                    // DOWNLOAD.
                    HashMap<String, ?> map = (HashMap<String, ?>) AppConfig.getInstance().getDatabase(activity).getAll();
                    for (String key : map.keySet()) {
                        if (key.startsWith("MANGA-")) {
                            if (!downloaded.contains(key.replaceFirst("MANGA-", ""))) {
                                AnimeItem anime = (AnimeItem) map.get(key);
                                for (int i = 0; i < anime.episodes.size(); i++) {
                                    // Reset Download Status
                                    anime.episodes.get(i).segments.clear();
                                    AnimeRepository.save(anime);
                                }
                            }
                        }
                    }
                }
            }
            catch (Throwable ex)
            {
                ex.printStackTrace();
            }

            try {
                HashMap<String, Object> item = null;
                SharedPreferences pref = activity.getSharedPreferences("AnimeVietInfo", Context.MODE_PRIVATE);
                // The email from the account preferences identifies the remote backup. An empty
                // string is used when nobody is signed in.
                String email = pref.getString("Email", "");
                // The sign-out path merges the backup into local data and uploads the result, so
                // local data is pushed before onPostExecute removes the account.
                if (signOut) {
                    CommonData.getInstance().importData(AppConfig.fetchBackup("AnimeViet", email),this);
                    publishProgress(80);
                    if (!AppConfig.uploadBackup("AnimeViet", email))
                        return false;
                }
                else {
                    boolean isMerge = param[0].booleanValue();
                    // Overwrite path: the backup is fetched first. If the fetch returns null, the
                    // task fails before local data, cache and store are wiped.
                    if (!isMerge) {
                        item = AppConfig.fetchBackup("AnimeViet", email);
                        if (item == null)
                            return false;
                        File temp = new File(AppConfig.storePath);
                        if (temp.exists())
                            FileUtils.delete(temp);
                        temp = new File(AppConfig.coverPath);
                        if (temp.exists())
                            FileUtils.delete(temp);
                        AppConfig.getInstance().getDatabase(activity).clear();
                    }

                    publishProgress(10);
                    if (isMerge) {
                        // Merge imports the fetched backup through CommonData, passing this task
                        // so progress can be reported. It then uploads the merged data; a failed
                        // upload fails the task.
                        CommonData.getInstance().importData(AppConfig.fetchBackup("AnimeViet", email),this);
                        publishProgress(80);
                        if (!AppConfig.uploadBackup("AnimeViet", email))
                            return false;
                    } else {
                        publishProgress(30);
                        // Overwrite imports the backup fetched above into the database that was
                        // just cleared. No upload follows.
                        CommonData.getInstance().importData(item,this);
                        publishProgress(90);
                    }
                }

                publishProgress(100);
            }
            catch (Throwable ex)
            {
                ex.printStackTrace();
                // Any exception, including one from fetching or importing, becomes a failed result
                // and shows the failure dialog.
                return false;
            }
            return true;
        }

        /**
         * publishProgress is protected, so this public wrapper lets outside code holding the task,
         * such as importData, move the dialog forward.
         */
        public void reportProgress(int val)
        {
            publishProgress(val);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Failure returns early, so the data-changed flag at the end is cleared only after a
            // successful sync.
            if (!result) {
                pd.dismiss();
                AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                alertDialog.setTitle("Sync Failed");
                alertDialog.setMessage("Can't synchronize data. Please check your connection and try again!");

                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Close",
                        (dialog, which) -> dialog.dismiss());
                alertDialog.show();
                return;

            } else {
                SharedPreferences pref = activity.getSharedPreferences("AnimeVietInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor edt = pref.edit();
                // On sign-out success: forgets the account and resets the ads purchase state. The
                // ads row then shows the stored price, defaulting to $14.99, and the user is
                // offered the delete-all dialog.
                if (signOut) {
                    try {
                         edt.remove("Email");
                         edt.remove("EmailName");
                         edt.apply();
                         AppConfig.getInstance().getDatabase().putBoolean("removeads", false);
                         AppConfig.adsRemoved = false;
                         items.get(14).value = pref.getString("removeads", "$14.99");

                         showCleanDialog(true);
                         updateSignInUi(false);
                    }
                    catch (Throwable ex)
                    {
                        ex.printStackTrace();
                    }
                    finally {
                        // Sits inside finally, so the dialog is dismissed and Google access
                        // revoked even if the updates above throw. When revoking completes, the
                        // panel switches to signed out.
                        try {
                            pd.dismiss();
                            revokeGoogleAccess();
                            AppConfig.getInstance().getSignInClient().signOut();
                        }
                        catch (Throwable ex)
                        {
                            ex.printStackTrace();
                        }
                    }

                } else {

                    pd.dismiss();
                    // onPreExecute stopped the update service. It is restarted here with the
                    // current FAVORITES and FOLLOW lists.
                    if (!AppConfig.getInstance().isServiceRunning(AnimeUpdateService.class)) {
                        try {
                            final Intent intent = new Intent(getActivity(), AnimeUpdateService.class);
                            intent.putStringArrayListExtra("FAVORITES", AppConfig.getInstance().getDatabase(getActivity()).getList("FAVORITES"));
                            intent.putStringArrayListExtra("FOLLOW", AppConfig.getInstance().getDatabase(getActivity()).getList("FOLLOW"));

                            activity.startService(intent);
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }
                    // Refresh UI
                    new LoadSettingsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
            AppConfig.getInstance().setDataChanged(getContext(),false);

        }

        @Override
        protected void onProgressUpdate(Integer... prog) {
            // prog[0] is a percentage, since the dialog max is 100.
            pd.setProgress(prog[0]);
        }

        @Override
        protected void onPreExecute() {
            // Stops the update service for the length of the sync. Only the non-sign-out success
            // path restarts it.
            if (AppConfig.getInstance().isServiceRunning(AnimeUpdateService.class)) {
                AppConfig.getInstance().getCurrentActivity().stopService(new Intent(activity, AnimeUpdateService.class));
            }
            pd = new ProgressDialog(activity);
            pd.setIndeterminate(false);
            pd.setMax(100);
            pd.setCancelable(false);
            pd.setMessage(AppConfig.getString(R.string.msg_wait));
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.show();
        }
    }


    /**
     * Computes the app folder size and the storage description off the UI thread, then writes them
     * into rows 9 and 10. With replaceFragment set to true, it instead swaps in a fresh
     * SettingsFragment, which rebuilds every row from current data.
     */
    private class LoadSettingsTask extends AsyncTask<Void, Void, String[]> {
        ProgressDialog pd;
        boolean replaceFragment = false;
        public LoadSettingsTask(boolean replaceFrag) {
            super();
            replaceFragment = replaceFrag;
        }
        @Override
        protected String[] doInBackground(Void... voids) {
            // buff[0] holds the formatted folder size and buff[1] the storage description. An
            // exception leaves any entry not yet set as null.
            String[] buff = new String[2];

            try {
                // Load DB Size
                String path = AppConfig.getInstance().buildPath(AppConfig.getStoragePath(activity, false), AppConfig.getString(io.presage.R.string.app_name));
                File anidfolder = new File(path);
                long size = 0;
                // A missing folder counts as size 0, so the row shows zero formatted by
                // formatSize.
                if (anidfolder.exists())
                    size = FileUtils.getSize(anidfolder);
                buff[0] = FileUtils.formatSize(size);

                // Load Storage Path
                String spath = AppConfig.getInstance().getStorageInfo(AppConfig.getStoragePath(activity, false));
                // When getStorageInfo returns null, the fallback text is shown instead.
                if (spath == null)
                    spath = "Not Available!";
                buff[1] = spath;
            }
            catch (Throwable ex)
            {
                ex.printStackTrace();
            }
            return buff;
        }

        @Override
        protected void onPostExecute(String[] result) {
            try {
                loaded = true;
                // Index 9 is the database size row and index 10 the storage row, as laid out in
                // onCreateView.
                items.get(9).value = result[0];
                items.get(10).detail = result[1];
                pd.dismiss();
                // Replacing the fragment discards this instance, so the adapter is notified only
                // when the fragment stays.
                if (replaceFragment) {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(com.appodeal.ads.R.id.container, SettingsFragment.newInstance());
                    transaction.commit();
                }
                else {
                  adapter.notifyDataSetChanged();
                }
            }
            catch (Throwable ex)
            {
                ex.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            loaded = false;
            SharedPreferences pref = activity.getSharedPreferences("AnimeVietInfo", Context.MODE_PRIVATE);
            String email = pref.getString("Email", "");
            // The counters and the sync date are refreshed only when an account email is stored.
            if (!email.isEmpty()) {
                try {

                    favoritesText.setText("" + AppConfig.getInstance().getDatabase(activity).getList("FAVORITES").size());
                    followText.setText("" + AppConfig.getInstance().getDatabase(activity).getList("FOLLOW").size());
                    downloadText.setText("" + AppConfig.getInstance().getDatabase(activity).getList("DOWNLOAD").size());
                    recentText.setText("" + AppConfig.getInstance().getDatabase(activity).getList("RECENT").size());
                    syncDateText.setText(AppConfig.getString(R.string.setting_sync) + ": " + AppConfig.getInstance().getLastSyncDate(activity));
                    syncDateText.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
                }
                catch (Throwable ex)
                {
                    ex.printStackTrace();
                }
            }
            pd = new ProgressDialog(activity);
            pd.setIndeterminate(false);
            pd.setMessage(AppConfig.getString(R.string.msg_reload));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.show();
        }

    }

    /**
     * Worker-thread part of option 1. For each downloaded id, it removes the download, resets
     * every episode's state, byte count and segments, and clears the item's path. It then deletes
     * the store and cover folders. Ids with no repository entry are skipped.
     */
    private void cleanDownloads(final ProgressDialog pd) {

        try {
            ArrayList<String> downloadList = AppConfig.getInstance().getDatabase(activity).getList("DOWNLOAD");
            for (String id : downloadList) {
                AppConfig.getInstance().removeDownload(id);
                AnimeItem anime = AnimeRepository.find(id);
                if (anime != null) {
                    anime.downloaded = false;
                    for (AnimeItem.Episode2 ep : anime.episodes) {
                        ep.state = 0;
                        ep.downloadedBytes = 0;
                        ep.segments.clear();
                    }
                    anime.downloadPath = "";
                    AnimeRepository.save(anime);
                }
            }
            // Delete old folder
            File anidfolder = new File(AppConfig.storePath);
            if (anidfolder.exists())
                FileUtils.delete(anidfolder);
            // Delete old cache
            File cacheFolder = new File(AppConfig.coverPath);
            if (cacheFolder.exists())
                FileUtils.delete(cacheFolder);
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
        finally {
            // Runs even after an exception, so the DOWNLOAD list is still emptied and the dialog
            // dismissed.
            activity.runOnUiThread(() -> finishCleanDownloads(pd));
        }
    }

    /**
     * Empties FAVORITES only; the other lists are kept.
     */
    private void finishCleanFavorites(final ProgressDialog pd)
    {
        AppConfig.getInstance().getDatabase(activity).putList("FAVORITES", new ArrayList<>());

        AppConfig.getInstance().setDataChanged(getContext(), true);
        pd.dismiss();
        new LoadSettingsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Refreshes rows 9 and 10 in place, without replacing the fragment.
     */
    public void reloadSettings()
    {
        new LoadSettingsTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void showBillingUi()
    {
        AppConfig.getInstance().launchPurchase(activity);
    }

    /**
     * When deleteAll is true, asks for confirmation and then deletes everything; sign-out success
     * uses this. When false, offers the three clean options handled by onCleanChoice.
     */
    public  void showCleanDialog(boolean deleteAll)
    {
        if (deleteAll)
        {
            final AlertDialog alert = new AlertDialog.Builder(activity).create();
            alert.setMessage(AppConfig.getString(R.string.msg_delete_title));
            alert.setButton(DialogInterface.BUTTON_POSITIVE, AppConfig.getString(R.string.msg_yes),
                    (dialog, which) -> onDeleteConfirmed(dialog, which));

            alert.setButton(DialogInterface.BUTTON_NEGATIVE, AppConfig.getString(R.string.msg_no),
                    (dialog, which) -> dialog.dismiss());
            alert.show();
        }
        else {
            final CharSequence[] options = {AppConfig.getString(R.string.msg_clean_all),
                    AppConfig.getString(R.string.msg_clean_download), AppConfig.getString(R.string.msg_clean_favorites)};
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(AppConfig.getString(R.string.msg_clean_title));
            builder.setItems(options, (dialog, item) -> onCleanChoice(dialog, item));

            builder.setNegativeButton(AppConfig.getString(R.string.msg_cancel),
                    (dialog, which) -> dialog.dismiss());
            builder.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only request code 1, from startSignIn, is handled. resultCode is not checked; the
        // sign-in Task decides success or failure.
        if (requestCode == 1) {
            try {
                handleSignInResult(data);
            }
            catch (Throwable ex)
            {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Casts the host to Main and selects tab 6. Attaching to any other activity type throws
     * ClassCastException.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        ((Main) context).setCurrentTab(6);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_settings, container, false);
        activity = (getActivity() == null) ? AppConfig.getInstance().getCurrentActivity() : getActivity();
        rootView.findViewById(R.id.sign_in_button).setOnClickListener(v -> onSignInClick(v));
        rootView.findViewById(R.id.sign_out_button).setOnClickListener(v -> onSignOutClick(v));

        favoritesText = rootView.findViewById(R.id.txtFavorites);
        followText = (TextView) rootView.findViewById(R.id.txtFollow);
        downloadText = (TextView) rootView.findViewById(R.id.txtDownload);
        recentText = (TextView) rootView.findViewById(R.id.txtRecent);
        syncDateText = (TextView) rootView.findViewById(R.id.txtSyncDate);

        syncButton = rootView.findViewById(R.id.btnSync);
        syncButton.setOnClickListener(v -> onSyncClick(v));
        SharedPreferences pref = activity.getSharedPreferences("AnimeVietInfo", Context.MODE_PRIVATE);
        // Price for the ads row: the last stored price, defaulting to $14.99. When billing details
        // are loaded and ads are not removed, the live price of the removeads SKU replaces it and
        // is stored for next time.
        String removeAdsPrice = pref.getString("removeads", "$14.99");
        // Load Storage info
        if (AppConfig.storage == null) {
            AppConfig.storage = StorageHelper.create(activity);
        }
        if (!AppConfig.adsRemoved) {
            if (AppConfig.getInstance().skuDetailsList != null) {
                for (SkuDetails details : AppConfig.getInstance().skuDetailsList) {
                    String sku = details.getSku();
                    String price = details.getPrice();
                    if (sku.equals("removeads")) {
                        SharedPreferences.Editor edt = pref.edit();
                        edt.putString("removeads", price);
                        edt.apply();
                        removeAdsPrice = price;
                    }
                }
            }
        }
        list = (RecyclerView) rootView.findViewById(R.id.listSetting);

        // Source name from the RootInfo preferences, upper-cased and followed by two spaces. It is
        // empty when unset.
        String sourceName = activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE", "").toUpperCase()+"  ";

        // Order matters: positions 9, 10 and 14 are used by index elsewhere. Entries with icon 0
        // and empty text serve as section gaps.
        items.add(new SettingItem(R.drawable.ic_mangaworld, "Manga World – Best Manga Reader", ""));
        items.add(new SettingItem(com.appodeal.ads.R.drawable.ic_launcher, AppConfig.getString(R.string.setting_animesource), sourceName));
        items.add(new SettingItem(0, "", ""));
        items.add(new SettingItem(R.drawable.orientation_icon, AppConfig.getString(R.string.setting_orientation), ""));
        items.add(new SettingItem(R.drawable.defaultscreen_icon, AppConfig.getString(R.string.setting_screen), ""));
        items.add(new SettingItem(R.drawable.theme_icon, AppConfig.getString(R.string.setting_theme), ""));
        items.add(new SettingItem(R.drawable.adult_icon, AppConfig.getString(R.string.setting_adult), ""));
        items.add(new SettingItem(R.drawable.notification_icon, AppConfig.getString(R.string.setting_notification), ""));
        items.add(new SettingItem(0, "", ""));
        items.add(new SettingItem(R.drawable.db_icon, AppConfig.getString(R.string.setting_db), "...KB"));
        items.add(new SettingItem(R.drawable.storage_icon, AppConfig.getString(R.string.setting_storage), ""));
        items.add(new SettingItem(R.drawable.autodelete_icon, AppConfig.getString(R.string.setting_delete), ""));
        items.add(new SettingItem(R.drawable.block_icon, AppConfig.getString(R.string.setting_block), "" + AppConfig.getInstance().getDatabase(activity).getList("BLOCK").size()));
        items.add(new SettingItem(0, "", ""));
        // Row 14 shows a check mark once ads are removed, and otherwise the price worked out
        // above.
        if (AppConfig.adsRemoved) {
            items.add(new SettingItem(R.drawable.ads_icon, AppConfig.getString(R.string.setting_ads), "✔"));
        }
        else {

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
        adapter = new SettingsAdapter3(this,activity, R.layout.cell_setting, items);
        list.setAdapter(adapter);
        list.setLayoutManager(new LinearLayoutManager(getContext()));

        list.addItemDecoration( new DividerDecoration(getContext(), 1));
        list.addItemDecoration(new SpacingDecoration( 2));



        // The first load fills rows 9 and 10 without replacing the fragment.
        new LoadSettingsTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Restores the sign-in panel from the stored email. When signed in, the email is shown as
        // the status text.
        SharedPreferences pref = activity.getSharedPreferences("AnimeVietInfo", Context.MODE_PRIVATE);
        String email = pref.getString("Email", "");
        if (email.isEmpty()) {
            updateSignInUi(false);
        } else {
            ((TextView) rootView.findViewById(R.id.status)).setText(pref.getString("Email", ""));
            updateSignInUi(true);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // If ads were removed after the rows were built, switches row 14 to the check mark. The
        // adapter is notified only when the value actually changes.
        if (AppConfig.adsRemoved) {
            if (!items.get(14).value.equalsIgnoreCase("✔")) {
                items.get(14).value = "✔";
                adapter.notifyDataSetChanged();
            }
        }
    }




}
