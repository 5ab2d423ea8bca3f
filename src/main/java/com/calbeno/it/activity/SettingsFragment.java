/*
 * Shows the settings screen: a list of setting rows, a Google sign-in panel with data counts, and
 * actions that sync, back up or clean local data. onCreateView builds settingItems in a fixed
 * order, hands it to the adapter and starts a StatsLoadTask, and later code patches rows 9, 10 and
 * 14 in place by position. Sign-in uses request code 1, stores the account email in the
 * "AnimeItalianInfo" preferences and then offers an overwrite or merge run by SyncTask. Sign-out
 * also runs SyncTask, in its signingIn mode, and then clears the stored account. Cleaning actions
 * delete folders on plain threads, then switch to the UI thread to change the database and rebuild
 * the screen through StatsLoadTask(true).
 */
package com.calbeno.it.activity;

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
import com.calbeno.it.common.AnimeUpdateService;
import com.calbeno.it.common.BackgroundServiceHelper;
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
import app.settings.SettingsAdapter7;

public class SettingsFragment extends Fragment {

    /**
     * Taken from getActivity(), or from AppConfig's current activity when that is null. Every
     * dialog, preference read and background step uses this field instead of calling getActivity()
     * again.
     */
    Activity activity;
    RecyclerView recyclerView;
    SettingsAdapter7 adapter;
    private View rootView;
    /**
     * Row positions are fixed by the add order in onCreateView: 9 is the database size, 10 is
     * storage and 14 is remove-ads. Spacer rows (icon 0, empty title) count toward these
     * positions, so inserting or removing any earlier row moves all three.
     */
    ArrayList<SettingItem> settingItems = new ArrayList<>();
    private TextView favoritesText, followText, downloadText, recentText, syncDateText;
    private ImageButton syncButton;

    /**
     * Set to false by StatsLoadTask.onPreExecute and to true at the start of its onPostExecute; in
     * this class it is only ever written, never read.
     */
    Boolean dataLoaded;

    public SettingsFragment() {
    }

    /**
     * Takes no arguments. StatsLoadTask calls this to build the fresh fragment that replaces the
     * current one.
     */
    public static SettingsFragment newInstance() {

        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

    /**
     * Casts the host to Main, so attaching to any other activity type throws a ClassCastException.
     * It then sets the section title index to 6.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).setSectionTitle(6);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_settings, container, false);
        activity = getActivity() == null ? AppConfig.getInstance().getCurrentActivity() : getActivity();
        rootView.findViewById(R.id.sign_in_button).setOnClickListener(v -> onSignInClick(v));
        rootView.findViewById(R.id.sign_out_button).setOnClickListener(v -> onSignOutClick(v));

        favoritesText = rootView.findViewById(R.id.txtFavorites);
        followText = (TextView) rootView.findViewById(R.id.txtFollow);
        downloadText = (TextView) rootView.findViewById(R.id.txtDownload);
        recentText = (TextView) rootView.findViewById(R.id.txtRecent);
        syncDateText = (TextView) rootView.findViewById(R.id.txtSyncDate);
        syncButton = rootView.findViewById(R.id.btnSync);
        syncButton.setOnClickListener(v -> onSyncClick(v));
        // The cached remove-ads price defaults to "$14.99" until billing has supplied a real one.
        SharedPreferences prefs = activity.getSharedPreferences("AnimeItalianInfo", Context.MODE_PRIVATE);
        String removeadsprice = prefs.getString("removeads", "$14.99");

        if (AppConfig.storage == null)
            AppConfig.storage = StorageHelper.create(activity);
        // Only when ads are still shown and billing SKU details are loaded: the price of the
        // "removeads" SKU replaces the default and is written back to preferences, so later
        // screens can show it before billing loads again.
        if (!AppConfig.adsRemoved && AppConfig.getInstance().skuDetailsList != null) {
            for (SkuDetails skuDetails : AppConfig.getInstance().skuDetailsList) {
                String sku = skuDetails.getSku();
                String price = skuDetails.getPrice();
                if (sku.equals("removeads")) {
                    removeadsprice = price;
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString("removeads", removeadsprice);
                    edit.apply();
                }
            }
        }

        recyclerView = rootView.findViewById(R.id.listSetting);

        // The source name is upper-cased and two spaces are appended, so a stored "abc" is shown
        // as "ABC  ". A missing key gives just the two spaces.
        String source = activity.getSharedPreferences("RootInfo",
                0).getString("ANIME-SOURCE", "").toUpperCase();
        source += "  ";

        // Resulting positions: 0 first promo row, 1 source, 2 spacer, 3 orientation, 4 screen, 5
        // theme, 6 adult, 7 notification, 8 spacer, 9 database, 10 storage, 11 auto-delete, 12
        // block, 13 spacer, 14 ads.
        settingItems.add(new SettingItem(R.drawable.ic_mangaworld, "Manga World \u2013 Best Manga Reader", ""));
        settingItems.add(new SettingItem(com.appodeal.ads.R.drawable.ic_launcher, AppConfig.getString(R.string.setting_animesource), source));
        settingItems.add(new SettingItem(0, "", ""));
        settingItems.add(new SettingItem(R.drawable.orientation_icon, AppConfig.getString(R.string.setting_orientation), ""));
        settingItems.add(new SettingItem(R.drawable.defaultscreen_icon, AppConfig.getString(R.string.setting_screen), ""));
        settingItems.add(new SettingItem(R.drawable.theme_icon, AppConfig.getString(R.string.setting_theme), ""));
        settingItems.add(new SettingItem(R.drawable.adult_icon, AppConfig.getString(R.string.setting_adult), ""));
        settingItems.add(new SettingItem(R.drawable.notification_icon, AppConfig.getString(R.string.setting_notification), ""));
        settingItems.add(new SettingItem(0, "", ""));
        // "...KB" is only a placeholder; StatsLoadTask.onPostExecute replaces this value (index 9)
        // with the formatted folder size.
        settingItems.add(new SettingItem(R.drawable.db_icon, AppConfig.getString(R.string.setting_db), "...KB"));
        settingItems.add(new SettingItem(R.drawable.storage_icon, AppConfig.getString(R.string.setting_storage), ""));
        settingItems.add(new SettingItem(
                R.drawable.autodelete_icon,
                AppConfig.getString(R.string.setting_delete),
                ""));
        // The value is the size of the database's "BLOCK" list, read once when the view is
        // created.
        settingItems.add(new SettingItem(R.drawable.block_icon, AppConfig.getString(R.string.setting_block), AppConfig.getInstance().getDatabase(activity).getList("BLOCK").size() + ""));
        settingItems.add(new SettingItem(0, "", ""));
        // index 14: remove-ads row
        if (AppConfig.adsRemoved)
            settingItems.add(new SettingItem(R.drawable.ads_icon, AppConfig.getString(R.string.setting_ads), "\u2714"));
        else
            settingItems.add(new SettingItem(R.drawable.ads_icon, AppConfig.getString(R.string.setting_ads), removeadsprice));
        settingItems.add(new SettingItem(R.drawable.consent_icon, AppConfig.getString(R.string.setting_consent), ""));
        settingItems.add(new SettingItem(R.drawable.rating_icon, AppConfig.getString(R.string.setting_rating), ""));
        settingItems.add(new SettingItem(R.drawable.share_icon, AppConfig.getString(R.string.setting_share), ""));
        settingItems.add(new SettingItem(R.drawable.more_icon, AppConfig.getString(R.string.setting_more), ""));
        settingItems.add(new SettingItem(0, "", ""));
        settingItems.add(new SettingItem(R.drawable.facebook_icon, "Facebook", ""));
        settingItems.add(new SettingItem(R.drawable.mail_icon, AppConfig.getString(R.string.setting_mail), ""));
        settingItems.add(new SettingItem(R.drawable.privacy_icon, AppConfig.getString(R.string.privacy_info), ""));
        settingItems.add(new SettingItem(R.drawable.info_icon, AppConfig.getString(R.string.setting_info), "2.10.1"));

        // The adapter gets this fragment and the same settingItems list. In-place edits to the
        // list reach the screen only after notifyDataSetChanged.
        adapter = new SettingsAdapter7(this, activity, R.layout.cell_setting, settingItems);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerDecoration(getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.addItemDecoration(new SpacingDecoration(2));

        // Passing false means the stats are refreshed in place, without replacing the fragment.
        new StatsLoadTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Remove-ads may have been completed while the fragment was paused. Row 14 is updated, and
        // the adapter notified, only when it does not already show the check mark.
        if (AppConfig.adsRemoved) {
            if (!settingItems.get(14).value.equalsIgnoreCase("\u2714")) {
                settingItems.get(14).value = "\u2714";
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A non-empty stored "Email" counts as signed in; the status text then shows the email, while
     * onSignInSuccess shows the display name instead.
     */
    @Override
    public void onStart() {
        super.onStart();

        SharedPreferences bPrefs = activity.getSharedPreferences("AnimeItalianInfo", Context.MODE_PRIVATE);
        String k = bPrefs.getString("Email", "");
        if (k.isEmpty()) {
            updateSignInViews(false);
        } else {
            ((TextView) rootView.findViewById(R.id.status)).setText(bPrefs.getString("Email", ""));
            updateSignInViews(true);
        }
    }

    private void onSignInClick(View v) {
        startSignIn();
    }

    private void onSignOutClick(View v) {
        showSignOutDialog();
    }

    /**
     * Plays a 500 ms wave on the button, then runs a normal (non-sign-out) sync with merge = true:
     * fetch, import and upload.
     */
    private void onSyncClick(View v) {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);
        new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
    }

    /**
     * Any exception is only logged. When revoke completes, onRevokeComplete shows the signed-out
     * views whether or not the task succeeded.
     */
    private void revokeAccess() {
        try {
            AppConfig.getInstance().getSignInClient().revokeAccess()
                    .addOnCompleteListener(task ->
                            onRevokeComplete(task));
        } catch (Throwable r) {
            r.printStackTrace();
        }
    }

    private void onRevokeComplete(Task task) {
        updateSignInViews(false);
    }

    /**
     * Request code 1 must match the check in onActivityResult, or the result is ignored.
     */
    private void startSignIn() {
        Intent signInIntent = AppConfig.getInstance().getSignInClient().getSignInIntent();
        startActivityForResult(signInIntent, 1);
    }

    /**
     * SyncTask(true) takes the signingIn branch. After a successful sync, its onPostExecute
     * removes the stored account, resets remove-ads, offers cache cleaning, then revokes access
     * and signs out.
     */
    private void onSignOutConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        new SyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showSignOutDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setMessage(AppConfig.getString(R.string.msg_data_signout));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppConfig.getString(R.string.msg_yes),
                (dialog, which) -> onSignOutConfirmed(dialog, which));

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppConfig.getString(R.string.msg_no),
                (dialog, which) -> {
                    dialog.dismiss();
                });
        alertDialog.show();
    }

    /**
     * Toggles three views together: the sign-in button is shown exactly when the status and
     * sign-out group are hidden.
     */
    private void updateSignInViews(boolean signedIn) {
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
        if (requestCode == 1) {
            try {
                handleSignInResult(data);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * getSignedInAccountFromIntent returns a Task; success and failure are delivered through the
     * two listeners rather than returned here.
     */
    private void handleSignInResult(Intent data) {
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(account -> onSignInSuccess(account))
                .addOnFailureListener(e -> onSignInFailed(e));
    }

    /**
     * which is the index in the list built by showCleanOptions(false): 0 deletes the folders and
     * clears the whole database, 1 removes downloads, 2 empties favorites. The progress dialog
     * cannot be cancelled, so each branch's UI-thread finisher must dismiss it.
     */
    private void onCleanOptionSelected(DialogInterface dialog, int which) {
        ProgressDialog progressDialog = ProgressDialog.show(activity, null, AppConfig.getString(R.string.msg_wait), false, false);
        switch (which) {
            case 0:
                Thread clearAllThread = new Thread(() -> clearAllData(progressDialog));
                clearAllThread.start();
                break;
            case 1:
                Thread cleanDownloadsThread = new Thread(() -> cleanDownloadedData(progressDialog));
                cleanDownloadsThread.start();
                break;
            case 2:
                Thread resetFavoritesThread = new Thread(() -> runFavoritesReset(progressDialog));
                resetFavoritesThread.start();
                break;
            default:
                progressDialog.dismiss();
                dialog.dismiss();
                break;
        }
    }

    /**
     * Cache-only path: the confirmation comes from showCleanOptions(true), which also runs at the
     * end of sign-out.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        ProgressDialog progressDialog = ProgressDialog.show(activity, null, AppConfig.getString(R.string.msg_wait), false, false);
        Thread deleteCacheThread = new Thread(() -> deleteCacheFiles(progressDialog));
        deleteCacheThread.start();
    }

    /**
     * true shows a yes/no confirmation for cache deletion; false shows the three-choice cleaning
     * list with a cancel button.
     */
    public void showCleanOptions(boolean cacheOnlyOption) {
        if (cacheOnlyOption) {
            AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
            alertDialog.setMessage(AppConfig.getString(R.string.msg_delete_title));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppConfig.getString(R.string.msg_yes),
                    (dialog, which) -> onDeleteConfirmed(dialog, which));

            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppConfig.getString(R.string.msg_no),
                    (dialog, which) -> {
                        dialog.dismiss();
                    });
            alertDialog.show();
        } else {
            final CharSequence[] actions = new CharSequence[]{
                    AppConfig.getString(R.string.msg_clean_all),
                    AppConfig.getString(R.string.msg_clean_download),
                    AppConfig.getString(R.string.msg_clean_favorites)};

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(AppConfig.getString(R.string.msg_clean_title));
            builder.setItems(actions, (dialog, which) -> onCleanOptionSelected(dialog, which));

            builder.setNegativeButton(AppConfig.getString(R.string.msg_cancel), (dialog, which) -> dialog.dismiss());
            builder.show();
        }
    }

    /**
     * The new thread only posts back to the UI thread, so the favorites write itself runs on the
     * main thread.
     */
    private void runFavoritesReset(ProgressDialog progressDialog) {
        activity.runOnUiThread(() -> clearFavorites(progressDialog));
    }

    /**
     * Writes an empty "FAVORITES" list and marks data as changed. StatsLoadTask(true) then
     * dismisses its own spinner and replaces the fragment.
     */
    private void clearFavorites(ProgressDialog progressDialog) {
        AppConfig.getInstance().
                getDatabase(activity).putList("FAVORITES", new ArrayList<>());
        AppConfig.getInstance().setDataChanged(getContext(), true);
        progressDialog.dismiss();
        new StatsLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * For each id in "DOWNLOAD": AppConfig drops the download, and the repository item, if found,
     * is reset — downloaded false, every episode state 0, 0 bytes, segments cleared, empty path —
     * and saved. Both cache folders are then deleted.
     */
    private void cleanDownloadedData(ProgressDialog progressDialog) {
        try {
            ArrayList<String> downloadedSeries = AppConfig
                    .getInstance()
                    .getDatabase(activity)
                    .getList("DOWNLOAD");
            for (String seriesId : downloadedSeries) {
                AppConfig.getInstance().removeDownload(seriesId);
                AnimeItem downloadedSeriesToClean = AnimeRepository.find(seriesId);
                if (downloadedSeriesToClean != null) {
                    downloadedSeriesToClean.downloaded = false;
                    for (AnimeItem.Episode2 episodeDownloaded : downloadedSeriesToClean.episodes) {
                        episodeDownloaded.state = 0;
                        episodeDownloaded.downloadedBytes = 0;
                        episodeDownloaded.segments.clear();
                    }
                    downloadedSeriesToClean.downloadPath = "";
                    AnimeRepository.save(downloadedSeriesToClean);
                }
            }
            File feed_cache = new File(AppConfig.coverPath);
            if (feed_cache.exists()) {
                FileUtils.delete(feed_cache);
            }
            File movie_cache = new File(AppConfig.storePath);
            if (movie_cache.exists()) {
                FileUtils.delete(movie_cache);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // Runs in finally so the progress dialog is dismissed and the list reset even when a
            // step above throws.
            activity.runOnUiThread(() -> finishDownloadClear(progressDialog));
        }
    }

    /**
     * The "DOWNLOAD" list is emptied only here, on the UI thread, after the loop above has read
     * it.
     */
    private void finishDownloadClear(ProgressDialog progressDialog) {
        AppConfig.getInstance().
                getDatabase(activity).putList("DOWNLOAD", new ArrayList<>());
        AppConfig.getInstance().setDataChanged(getContext(), true);
        progressDialog.dismiss();
        new StatsLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Deletes the same cover and store folders as the other cleaning paths; only the UI-thread
     * finisher differs.
     */
    private void deleteCacheFiles(ProgressDialog progressDialog) {
        try {
            File feed_cache = new File(AppConfig.coverPath);
            if (feed_cache.exists()) {
                FileUtils.delete(feed_cache);
            }
            File movie_cache = new File(AppConfig.storePath);
            if (movie_cache.exists()) {
                FileUtils.delete(movie_cache);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            activity.runOnUiThread(() -> finishCacheClear(progressDialog));
        }
    }

    /**
     * Clears the whole database after the folders are gone. Unlike finishFullClear, it does not
     * call setDataChanged.
     */
    private void finishCacheClear(ProgressDialog progressDialog) {
        AppConfig.getInstance().
                getDatabase(activity).clear();
        progressDialog.dismiss();
        new StatsLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The file work matches deleteCacheFiles; the difference is in finishFullClear, which also
     * marks the data as changed.
     */
    private void clearAllData(ProgressDialog progressDialog) {
        try {
            File feed_cache = new File(AppConfig.coverPath);
            if (feed_cache.exists()) {
                FileUtils.delete(feed_cache);
            }
            File movie_cache = new File(AppConfig.storePath);
            if (movie_cache.exists()) {
                FileUtils.delete(movie_cache);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            activity.runOnUiThread(() -> finishFullClear(progressDialog));
        }
    }

    private void finishFullClear(ProgressDialog progressDialog) {
        AppConfig.getInstance().
                getDatabase(activity).clear();
        AppConfig.getInstance().setDataChanged(getContext(), true);
        progressDialog.dismiss();
        new StatsLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Email and display name are saved to preferences. If checkPurchase reports success, row 14
     * gets the check mark in the list, but the adapter is not notified here, so the mark appears
     * at the next refresh.
     */
    private void onSignInSuccess(GoogleSignInAccount account) { // Signed in successfully, show authenticated UI.
        String msg = "Signed in as " + account.getEmail();
        ((TextView) rootView.findViewById(R.id.status)).setText(account.getDisplayName());
        SharedPreferences prefs = activity.getSharedPreferences("AnimeItalianInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Email", account.getEmail());
        editor.putString("EmailName", account.getDisplayName());
        editor.apply();
        AppConfig.getInstance().checkPurchase(account.getEmail(), new SuccessCallback() {
            @Override
            public void onSuccess() {
                settingItems.get(14).value = "\u2714";
            }
        });
        // The overwrite/merge choice is shown before the views switch to signed-in and before the
        // account is handed to AppConfig.
        showMergeDialog();
        updateSignInViews(true);
        AppConfig.getInstance().setAccount(account);
    }

    /**
     * Positive button means overwrite local data with the backup; negative means merge. Neither
     * button dismisses without starting a sync.
     */
    private void showMergeDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setMessage(AppConfig.getString(R.string.msg_data_signin));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppConfig.getString(R.string.msg_overwrite),
                (dialog, which) -> onOverwriteSelected(dialog, which));

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppConfig.getString(R.string.msg_merge),
                (dialog, which) -> onMergeSelected(dialog, which));
        alertDialog.show();
    }

    /**
     * Clears the data-changed flag, then runs a sync with merge = false: fetch the backup, stop if
     * it is missing, otherwise wipe the local folders and database and import it.
     */
    private void onOverwriteSelected(DialogInterface dialog, int which) {
        dialog.dismiss();
        AppConfig.getInstance().setDataChanged(activity, false);
        new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
    }

    /**
     * merge = true: the backup is imported over the existing local data and the result is uploaded
     * again.
     */
    private void onMergeSelected(DialogInterface dialog, int which) {
        dialog.dismiss();
        AppConfig.getInstance().setDataChanged(activity, false);
        new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
    }

    private void onSignInFailed(Exception e) {
        updateSignInViews(false);
        Toast.makeText(activity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
    }

    /**
     * Starts an in-place stats refresh; nothing in this class calls it.
     */
    public void reloadStats() {
        new StatsLoadTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void showConsent() {
        AppConfig.getInstance().showConsentForm(activity);
    }

    /**
     * The Boolean parameter is the merge flag, read only when signingIn is false. Progress runs
     * from 0 to 100 in the horizontal dialog. The result is true on success. onPreExecute stops
     * the update service, and only a successful non-sign-out run starts it again.
     */
    public class SyncTask extends AsyncTask<Boolean, Integer, Boolean> {
        ProgressDialog progressDialog;
        /**
         * The only caller in this class that passes true is onSignOutConfirmed.
         */
        boolean signingIn = false;

        public SyncTask(boolean isSignin) {
            this.signingIn = isSignin;
        }

        @Override
        protected Boolean doInBackground(Boolean... merge) {
            try {
                // Cleans manga entries that are not downloaded: a key "MANGA-xyz" is stripped to
                // "xyz" and checked against the download ids. The scan repeats once per download
                // id, so with an empty "DOWNLOAD" list nothing is cleared. Any failure is logged
                // and the sync continues.
                ArrayList<String> downIds = AppConfig.getInstance().getDatabase(activity).getList("DOWNLOAD");
                for (String downId : downIds) {
                    HashMap<String, ?> saved = (HashMap<String, ?>) AppConfig.getInstance().getDatabase(activity).getAll();
                    for (String key : saved.keySet()) {
                        if (key.startsWith("MANGA-") && !downIds.contains(key.replaceFirst("MANGA-", ""))) {
                            AnimeItem animeItem = (AnimeItem) saved.get(key);
                            for (int i = 0; i < animeItem.episodes.size(); i++) {
                                animeItem.episodes.get(i).segments.clear();
                                AnimeRepository.save(animeItem);
                            }
                        }
                    }
                }
            } catch (Throwable r) {
                r.printStackTrace();
            }
            try {
                // The stored email identifies the backup under the "AnimeItalian" name; it is the
                // empty string if none is stored.
                SharedPreferences bPrefs = activity.getSharedPreferences("AnimeItalianInfo", Context.MODE_PRIVATE);
                String k = bPrefs.getString("Email", "");
                // signingIn mode: fetch the backup, import it, report 80, then upload. A failed
                // upload ends the task with false.
                if (signingIn) {
                    HashMap<String, ?> map = AppConfig.fetchBackup("AnimeItalian", k);
                    BackgroundServiceHelper.getInstance().importBackup(map, this);
                    publishProgress(80);
                    if (!AppConfig.uploadBackup("AnimeItalian", k))
                        return false;
                } else {
                    // In overwrite mode the backup is fetched first. Only when it is there are the
                    // cache folders and the whole database wiped, so it becomes the only data.
                    boolean bMerge = merge[0];
                    // Example: with merge = true, remote stays null and the wipe block is skipped;
                    // with merge = false and no backup returned, the task returns false before
                    // anything is deleted.
                    HashMap<String, ?> remote = bMerge ? null : AppConfig.fetchBackup("AnimeItalian", k);
                    if (!bMerge) {
                        if (remote == null)
                            return false;
                        File feed_cache = new File(AppConfig.coverPath);
                        if (feed_cache.exists()) {
                            FileUtils.delete(feed_cache);
                        }
                        File movie_cache = new File(AppConfig.storePath);
                        if (movie_cache.exists()) {
                            FileUtils.delete(movie_cache);
                        }
                        AppConfig.getInstance().getDatabase(activity).clear();
                    }
                    // Reported after the wipe in overwrite mode, or straight away in merge mode.
                    publishProgress(10);
                    if (bMerge) {
                        HashMap<String, ?> map = AppConfig.fetchBackup("AnimeItalian", k);
                        BackgroundServiceHelper.getInstance().importBackup(map, this);
                        publishProgress(80);
                        if (!AppConfig.uploadBackup("AnimeItalian", k))
                            return false;
                    } else {
                        publishProgress(30);
                        // importBackup receives the task itself so it can report progress through
                        // reportProgress while it runs.
                        BackgroundServiceHelper.getInstance().importBackup(remote, this);
                        publishProgress(90);
                    }
                }
                // Progress reaches 100 only if nothing above threw; any Throwable makes the task
                // return false.
                publishProgress(100);
            } catch (Throwable e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * Exposes the protected publishProgress so that importBackup can update this task's
         * dialog.
         */
        public void reportProgress(int pos) {
            publishProgress(pos);
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // On failure the dialog is replaced by an error alert. The return skips the account
            // reset and the final setDataChanged(false), so local flags are left unchanged.
            if (!result) {
                progressDialog.dismiss();
                AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                alertDialog.setTitle("Sync Failed");
                alertDialog.setMessage("Can't synchronize data. Please check your connection and try again!");
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close",
                        (dialog, which) -> {
                            dialog.dismiss();
                        });
                alertDialog.show();
                return;
            }
            SharedPreferences prefs = activity.getSharedPreferences("AnimeItalianInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // After a normal sync, the update service is restarted when it is not running, with
            // the current "FAVORITES" and "FOLLOW" lists as extras. The screen is then rebuilt
            // through StatsLoadTask(true).
            if (!signingIn) {
                progressDialog.dismiss();
                if (!AppConfig.getInstance().isServiceRunning(AnimeUpdateService.class)) {
                    try {
                        Intent intent = new Intent(getActivity(), AnimeUpdateService.class);
                        ArrayList<String> keys = AppConfig.getInstance().getDatabase(getActivity())
                                .getList("FAVORITES");
                        intent.putStringArrayListExtra("FAVORITES", keys);
                        keys = AppConfig.getInstance().getDatabase(getActivity())
                                .getList("FOLLOW");
                        intent.putStringArrayListExtra("FOLLOW", keys);
                        activity.startService(intent);
                    } catch (Throwable r) {
                        r.printStackTrace();
                    }
                }
                new StatsLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else {
                // Sign-out cleanup: removes the stored email and name, resets the remove-ads flag
                // both in the database and in AppConfig, restores row 14 to the cached price,
                // offers cache deletion and switches to the signed-out views.
                try {
                    editor.remove("Email");
                    editor.remove("EmailName");
                    editor.apply();
                    AppConfig.getInstance().getDatabase().putBoolean("removeads", false);
                    AppConfig.adsRemoved = false;
                    settingItems.get(14).value = prefs.getString("removeads", "$14.99");
                    showCleanOptions(true);
                    updateSignInViews(false);
                } catch (Throwable r) {
                    r.printStackTrace();
                } finally {
                    // Runs even if the cleanup above threw, so the progress dialog is always
                    // dismissed and access is revoked before the sign-in client signs out.
                    try {
                        progressDialog.dismiss();
                        revokeAccess();
                        AppConfig.getInstance().getSignInClient().signOut();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached only on success, in both modes, after the branch-specific work.
            AppConfig.getInstance().setDataChanged(getContext(), false);
        }

        @Override
        protected void onProgressUpdate(Integer... p) {
            progressDialog.setProgress(p[0]);
        }

        @Override
        protected void onPreExecute() {
            if (AppConfig.getInstance().isServiceRunning(AnimeUpdateService.class)) {
                Intent updateServiceIntent = new Intent(activity, AnimeUpdateService.class);
                AppConfig.getInstance().getCurrentActivity().stopService(updateServiceIntent);
            }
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
     * onPreExecute fills the four counts and the sync date from the database when an account is
     * stored, then shows a spinner. doInBackground computes the app folder size and the storage
     * info. onPostExecute writes them into rows 9 and 10, then either rebuilds the fragment or
     * refreshes the list.
     */
    private class StatsLoadTask extends AsyncTask<Void, Void, String[]> {
        ProgressDialog progressDialog;
        boolean replaceFragment = false;

        public StatsLoadTask(boolean replace) {
            this.replaceFragment = replace;
        }

        @Override
        protected String[] doInBackground(Void... unused) {
            String[] recs = null;
            // A two-element result: 0 is the formatted size, 1 is the storage info. If an early
            // step throws, later slots stay null and end up as row values.
            recs = new String[2];
            try {
                // The folder measured is the storage path joined with the app name string.
                String filepath = AppConfig.getInstance().buildPath(AppConfig
                        .getStoragePath(activity, false), AppConfig.getString(io.presage.R.string.app_name));

                File outfile = new File(filepath);
                long outFileSize = 0;
                // A missing folder is reported as size 0, formatted by FileUtils.
                if (outfile.exists())
                    outFileSize = FileUtils.getSize(outfile);
                recs[0] = FileUtils.formatSize(outFileSize);
                String forecastJsonStr = AppConfig.getInstance().getStorageInfo(AppConfig.getStoragePath(activity, false));
                // A null storage info is shown as "Not Available!".
                if (forecastJsonStr == null) {
                    forecastJsonStr = "Not Available!";
                }
                recs[1] = forecastJsonStr;
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return recs;
        }

        @Override
        protected void onPostExecute(String[] result) {
            try {
                dataLoaded = true;
                settingItems.get(9).value = result[0];
                settingItems.get(10).detail = result[1];
                progressDialog.dismiss();
                // true replaces this fragment in the container with a new instance, whose
                // onCreateView rebuilds settingItems and starts another StatsLoadTask(false).
                // false only refreshes the current list.
                if (replaceFragment) {
                    FragmentManager fragmentManager = getActivity()
                            .getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(com.appodeal.ads.R.id.container, SettingsFragment.newInstance());
                    fragmentTransaction.commit();
                } else
                    adapter.notifyDataSetChanged();
            } catch (Throwable r) {
                r.printStackTrace();
            }

        }

        @Override
        protected void onPreExecute() {
            // Counts are refreshed only when an email is stored; otherwise the text views keep
            // their previous values.
            dataLoaded = false;
            final SharedPreferences bPrefs = activity.getSharedPreferences("AnimeItalianInfo", Context.MODE_PRIVATE);
            String k = bPrefs.getString("Email", "");
            if (!k.isEmpty()) {
                try {
                    favoritesText.setText(String.valueOf(AppConfig.getInstance().getDatabase(activity)
                            .getList("FAVORITES").size()));
                    followText.setText(String.valueOf(AppConfig.getInstance().getDatabase(activity)
                            .getList("FOLLOW").size()));
                    downloadText.setText(String.valueOf(AppConfig.getInstance().getDatabase(activity)
                            .getList("DOWNLOAD").size()));
                    recentText.setText(String.valueOf(AppConfig.getInstance().getDatabase(activity)
                            .getList("RECENT").size()));
                    syncDateText.setText(AppConfig.getString(R.string.setting_sync) + ": " + AppConfig.getInstance().getLastSyncDate(activity));
                    // The sync date line is set to 10 sp, on top of its "setting_sync" label
                    // prefix.
                    syncDateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                } catch (Throwable r) {
                    r.printStackTrace();
                }
            }
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(AppConfig.getString(R.string.msg_reload));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

    }
}
