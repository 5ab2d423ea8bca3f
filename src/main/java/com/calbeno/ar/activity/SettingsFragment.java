/*
 * Runs the settings screen: it builds a fixed list of setting rows, shows local data counts and
 * storage figures, and handles account sign-in, cloud sync and cleanup. Long work runs in two
 * AsyncTasks or in plain threads. Each of these paths returns to the UI thread to update the
 * database, dismiss its progress dialog and start LoadInfoTask. LoadInfoTask refreshes the
 * counters and storage rows, and with reloadFragment set it swaps in a new SettingsFragment
 * instead of redrawing. Sign-in leads to a sync choice, and sign-out runs a SyncTask whose success
 * clears the stored account and offers to delete local data. Several methods address rows by fixed
 * index, so they all depend on the order built in onCreateView.
 */
package com.calbeno.ar.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.calbeno.AppConfig;
import com.calbeno.AnimeRepository;
import com.calbeno.DividerDecoration;
import com.calbeno.SpacingDecoration;
import com.calbeno.StorageHelper;
import com.calbeno.SuccessCallback;
import com.calbeno.ar.common.AnimeFetcher;
import com.calbeno.ar.common.AnimeUpdateService;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.moddroid.Crunchyroll.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.settings.AnimeItem;
import app.settings.FileUtils;
import app.settings.SettingItem;
import app.settings.SettingsAdapter2;

public class SettingsFragment extends Fragment {
    /**
     * Host activity used for dialogs, preferences and the database; set in onCreateView, falling
     * back to AppConfig's current activity when getActivity returns null.
     */
    Activity activity;
    RecyclerView recyclerView;

    SettingsAdapter2 adapter;

    /**
     * Rows in display order: index 9 holds the database size, 10 the storage detail and 14 the
     * remove-ads price or check mark, so adding a row before these shifts every index-based
     * update.
     */
    ArrayList<SettingItem> settingItems = new ArrayList<>();
    private View rootView;

    private TextView favoritesText, followText, downloadText, recentText, syncDateText;

    private ImageButton syncButton;

    /**
     * Set false when a LoadInfoTask starts and true when it finishes; no other shown code writes
     * it.
     */
    Boolean syncing;

    /**
     * Called from a worker thread, so it posts clearFavorites to the UI thread, where the dialog
     * and views may be touched.
     */
    private void runClearFavoritesOnUi(ProgressDialog dialog) {
        this.activity.runOnUiThread(() -> clearFavorites(dialog));
    }

    /**
     * Runs on the UI thread after deleteAllInBackground: empties the whole database, dismisses the
     * dialog and reloads the fragment; unlike finishResetAll it leaves the data-changed flag as it
     * was.
     */
    private void finishDeleteAll(ProgressDialog dialog) {
        AppConfig.getInstance().getDatabase(this.activity).clear();
        dialog.dismiss();
        new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Removes the store folder and the cover file off the UI thread; the finally block posts
     * finishDeleteAll even when deletion throws, so the progress dialog is always dismissed.
     */
    private void deleteAllInBackground(ProgressDialog dialog) {
        try {
            File dir = new File(AppConfig.storePath);
            if (dir.exists()) {
                FileUtils.delete(dir);
            }

            File file = new File(AppConfig.coverPath);
            if (file.exists()) {
                FileUtils.delete(file);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        } finally {
            this.activity.runOnUiThread(() -> finishDeleteAll(dialog));
        }
    }

    /**
     * Like finishDeleteAll but also sets the data-changed flag to true; SyncTask and the sync
     * choice dialog are what set it back to false.
     */
    private void finishResetAll(ProgressDialog dialog) {
        AppConfig.getInstance().getDatabase(this.activity).clear();
        AppConfig.getInstance().setDataChanged(getContext(), true);
        dialog.dismiss();
        new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Backs the clean-all choice with the same file removal as deleteAllInBackground, finishing
     * through finishResetAll.
     */
    private void resetAllInBackground(ProgressDialog dialog) {
        try {
            File dir = new File(AppConfig.storePath);
            if (dir.exists()) {
                FileUtils.delete(dir);
            }

            File file = new File(AppConfig.coverPath);
            if (file.exists()) {
                FileUtils.delete(file);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        } finally {
            this.activity.runOnUiThread(() -> finishResetAll(dialog));
        }
    }

    /**
     * Empties only the DOWNLOAD list, leaving favorites and the other lists intact, sets the
     * data-changed flag and reloads the fragment.
     */
    private void finishClearDownloads(ProgressDialog dialog) {
        AppConfig.getInstance().getDatabase(this.activity).putList("DOWNLOAD", new ArrayList());
        AppConfig.getInstance().setDataChanged(getContext(), true);
        dialog.dismiss();
        new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private void onSignInClick(View v) {
        startSignIn();
    }

    private void onSignOutClick(View v) {
        showSignOutDialog();
    }

    /**
     * Plays a wave animation and runs SyncTask with TRUE, the same path as the merge choice:
     * restore the remote backup, then upload.
     */
    private void onSyncClick(View v) {
        YoYo.with(Techniques.Wave).duration(500L).playOn(v);
        new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[]{Boolean.TRUE});
    }

    /**
     * Completion listener for revokeAccess; the Task result is not checked, so the signed-out
     * views show whether the revoke succeeded or not.
     */
    private void onRevokeComplete(Task task) {
        updateSignInViews(false);
    }

    /**
     * SyncTask(true) gets no Boolean argument, which works because its sign-out branch never reads
     * params.
     */
    private void onSignOutConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        new SyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[0]);
    }

    /**
     * Both choices clear the data-changed flag first. Overwrite passes FALSE, which makes SyncTask
     * wipe local data and rebuild it from the remote backup; merge passes TRUE, which restores the
     * backup over existing local data and then uploads the result.
     */
    private void showSyncChoiceDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setMessage(AppConfig.getString(R.string.msg_data_signin));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppConfig.getString(R.string.msg_overwrite), (dialog, which) -> {
            dialog.dismiss();
            AppConfig.getInstance().setDataChanged(activity, false);
            new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[]{Boolean.FALSE});
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppConfig.getString(R.string.msg_merge), (dialog, which) -> {
            dialog.dismiss();
            AppConfig.getInstance().setDataChanged(activity, false);
            new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[]{Boolean.TRUE});
        });
        alertDialog.show();
    }

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * Errors are only printed; when the revoke task completes, onRevokeComplete shows the sign-in
     * button.
     */
    private void revokeAccess2() {
        try {
            AppConfig.getInstance().getSignInClient().revokeAccess().addOnCompleteListener(this::onRevokeComplete);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Request code 1 must match the check in onActivityResult, which routes the result to
     * handleSignInResult.
     */
    private void startSignIn() {
        startActivityForResult(AppConfig.getInstance().getSignInClient().getSignInIntent(), 1);
    }

    private void showSignOutDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

        alertDialog.setMessage(AppConfig.getString(R.string.msg_data_signout));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppConfig.getString(R.string.msg_yes), (dialogInterface, which) -> onSignOutConfirmed(dialogInterface, which));
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppConfig.getString(R.string.msg_no), (dialogInterface, which) -> dialogInterface.dismiss());

        alertDialog.show();
    }

    /**
     * Toggles the sign-in button against the status row and the sign-out group, so exactly one
     * side is visible at a time.
     */
    private void updateSignInViews(boolean hasAccount) {
        if (hasAccount) {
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
     * Extracts the account from the sign-in result intent; success goes to onSignedIn and failure
     * to onSignInFailed.
     */
    private void handleSignInResult(Intent data) {
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(account -> onSignedIn(account))
                .addOnFailureListener(this::onSignInFailed);
    }

    /**
     * The index (which) follows the items array built in showCleanDialog: 0 clean all, 1 downloads, 2
     * favorites. For 0 to 2 the progress dialog is dismissed by the matching finish method. For
     * any other index it is dismissed here.
     */
    private void onCleanOptionSelected(DialogInterface dialog, int which) {
        // Non-cancelable wait dialog handed to the chosen worker, which passes it on to the finish
        // method that dismisses it.
        ProgressDialog progressDialog = ProgressDialog.show(this.activity, null, AppConfig.getString(R.string.msg_wait), false, false);
        switch (which) {
            case 0:
                new Thread(() -> resetAllInBackground(progressDialog)).start();
                return;
            case 1:
                new Thread(() -> clearDownloadsInBackground(progressDialog)).start();
                return;
            case 2:
                // clearFavorites touches the database and views, so this thread only posts it back
                // to the UI thread through runClearFavoritesOnUi.
                new Thread(() -> runClearFavoritesOnUi(progressDialog)).start();
                return;
            default:
                progressDialog.dismiss();
                dialog.dismiss();
                return;
        }
    }

    /**
     * Yes button of showCleanDialog(true): wipes stored files and the whole database on a worker
     * thread, ending in finishDeleteAll.
     */
    private void onDeleteConfirmed(DialogInterface dialogInterface, int which) {
        ProgressDialog progressDialog = ProgressDialog.show(this.activity, null, AppConfig.getString(R.string.msg_wait), false, false);
        new Thread(() -> deleteAllInBackground(progressDialog)).start();
    }

    /**
     * Saves the email and display name under "AnimeArabicInfo"; onStart, LoadInfoTask and SyncTask
     * read the email back to decide sign-in state and to key the backup.
     */
    private void onSignedIn(GoogleSignInAccount account) {
        String email = "Signed in as " + account.getEmail();
        ((TextView) rootView.findViewById(R.id.status)).setText(account.getDisplayName());

        SharedPreferences.Editor editor = activity.getSharedPreferences("AnimeArabicInfo", Context.MODE_PRIVATE).edit();
        editor.putString("Email", account.getEmail());
        editor.putString("EmailName", account.getDisplayName());
        editor.apply();

        // On a successful purchase check for this email, row 14 gets the check mark in place of
        // the price.
        AppConfig.getInstance().checkPurchase(account.getEmail(), new SuccessCallback() {
            @Override
            public void onSuccess() {
                // Item 14 is the "remove ads" entry; a check mark shows it was bought
                settingItems.get(14).value = "\u2714";
            }
        });

        // The sync choice dialog opens without blocking, so the views switch to signed-in and the
        // account is stored in AppConfig right away.
        showSyncChoiceDialog();
        updateSignInViews(true);
        AppConfig.getInstance().setAccount(account);
    }

    /**
     * Resets to the signed-out views and shows a toast; the exception itself is not inspected.
     */
    private void onSignInFailed(Exception e) {
        updateSignInViews(false);
        Toast.makeText(activity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
    }

    /**
     * For every id in the DOWNLOAD list, removes the download and resets its repository entry: not
     * downloaded, each episode's progress, byte count and segments zeroed, and an empty download
     * path. It then deletes the store folder and the cover file. The finally block posts
     * finishClearDownloads even if a step throws.
     */
    private void clearDownloadsInBackground(ProgressDialog dialog) {
        try {
            // The download is removed before the lookup, so ids missing from AnimeRepository are
            // still removed and only the item reset is skipped.
            for (String id : AppConfig.getInstance().getDatabase(this.activity).getList("DOWNLOAD")) {
                AppConfig.getInstance().removeDownload(id);

                AnimeItem item = AnimeRepository.find(id);
                if (item != null) {
                    item.downloaded = false;
                    for (AnimeItem.Episode2 episode : item.episodes) {
                        episode.progress = 0;
                        episode.downloadedBytes = 0L;
                        episode.segments.clear();
                    }
                    item.downloadPath = "";
                    AnimeRepository.save(item);
                }
            }
            File dir = new File(AppConfig.storePath);
            if (dir.exists()) {
                FileUtils.delete(dir);
            }

            File file = new File(AppConfig.coverPath);
            if (file.exists()) {
                FileUtils.delete(file);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        } finally {
            this.activity.runOnUiThread(() -> finishClearDownloads(dialog));
        }
    }

    /**
     * Runs on the UI thread: empties the FAVORITES list, sets the data-changed flag, dismisses the
     * dialog and reloads the fragment.
     */
    private void clearFavorites(ProgressDialog dialog) {
        AppConfig.getInstance().getDatabase(this.activity).putList("FAVORITES", new ArrayList());
        AppConfig.getInstance().setDataChanged(getContext(), true);
        dialog.dismiss();
        new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Refreshes counters and storage rows in place without recreating the fragment.
     */
    public void reloadInfo() {
        new LoadInfoTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public void showConsentForm() {
        AppConfig.getInstance().showConsentForm(this.activity);
    }

    /**
     * With isReset true, asks a yes/no question before deleting all local files and data;
     * otherwise offers three cleanup choices whose positions 0 to 2 match the cases in
     * onCleanOptionSelected.
     */
    public void showCleanDialog(boolean isReset) {
        if (isReset) {
            AlertDialog alertDialog = new AlertDialog.Builder(this.activity).create();
            alertDialog.setMessage(AppConfig.getString(R.string.msg_delete_title));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppConfig.getString(R.string.msg_yes), (dialogInterface, which) -> onDeleteConfirmed(dialogInterface, which));
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppConfig.getString(R.string.msg_no), (dialogInterface, which) -> dialogInterface.dismiss());
            alertDialog.show();
            return;
        }
        CharSequence[] items = {AppConfig.getString(R.string.msg_clean_all), AppConfig.getString(R.string.msg_clean_download), AppConfig.getString(R.string.msg_clean_favorites)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(AppConfig.getString(R.string.msg_clean_title));
        builder.setItems(items, (dialog, which) -> onCleanOptionSelected(dialog, which));
        builder.setNegativeButton(AppConfig.getString(R.string.msg_cancel), (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1, sent by startSignIn, is handled; errors while reading the result
        // are printed and the views stay as they were.
        if (requestCode == 1) {
            try {
                handleSignInResult(data);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // After the base call the host is cast to Main to set the title for position 6; any other
        // host type makes that cast throw ClassCastException.
        super.onAttach(activity);
        ((Main) activity).setTitleByPosition(6);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_settings, container, false);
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
        SharedPreferences sharedPreferences = activity.getSharedPreferences("AnimeArabicInfo", Context.MODE_PRIVATE);
        // Cached remove-ads price, defaulting to "$14.99" when none has been stored yet.
        String removeAdsPrice = sharedPreferences.getString("removeads", "$14.99");
        if (AppConfig.storage == null) {
            AppConfig.storage = StorageHelper.create(activity);
        }
        // When ads are not yet removed and SKU details are loaded, the "removeads" product price
        // replaces the cached one and is saved, so later launches show it even before the store
        // list loads.
        if (!AppConfig.adsRemoved && AppConfig.getInstance().skuDetailsList != null) {
            Iterator it = AppConfig.getInstance().skuDetailsList.iterator();
            while (it.hasNext()) {
                final SkuDetails skuDetails = (SkuDetails) it.next();
                String productId = skuDetails.getSku();
                String price = skuDetails.getPrice();
                if (productId.equals("removeads")) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("removeads", price);
                    editor.apply();
                    removeAdsPrice = price;
                }
            }
        }
        recyclerView = rootView.findViewById(R.id.listSetting);
        
        // Uppercased source name from "RootInfo" plus two trailing spaces, used as the row detail;
        // it is just the two spaces when no source is stored.
        String sourceName = activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE", "").toUpperCase() + "  ";
        settingItems.add(new SettingItem(R.drawable.ic_mangaworld, "Manga World – Best Manga Reader", ""));
        settingItems.add(new SettingItem(com.appodeal.ads.R.drawable.ic_launcher, AppConfig.getString(R.string.setting_animesource), sourceName));
        // Blank rows with a zero icon and empty text sit at indices 2, 8, 13 and 19, between
        // groups.
        settingItems.add(new SettingItem(0, "", ""));
        settingItems.add(new SettingItem(R.drawable.orientation_icon, AppConfig.getString(R.string.setting_orientation), ""));

        settingItems.add(new SettingItem(R.drawable.defaultscreen_icon, AppConfig.getString(R.string.setting_screen), ""));
        settingItems.add(new SettingItem(R.drawable.theme_icon, AppConfig.getString(R.string.setting_theme), ""));
        settingItems.add(new SettingItem(R.drawable.adult_icon, AppConfig.getString(R.string.setting_adult), ""));
        settingItems.add(new SettingItem(R.drawable.notification_icon, AppConfig.getString(R.string.setting_notification), ""));
        settingItems.add(new SettingItem(0, "", ""));
        // Index 9 shows "...KB" until LoadInfoTask writes the measured cache size into this row's
        // value.
        settingItems.add(new SettingItem(R.drawable.db_icon, AppConfig.getString(R.string.setting_db), "...KB"));

        // Index 10 is filled by LoadInfoTask, which writes the available space into this row's
        // detail field rather than its value.
        settingItems.add(new SettingItem(R.drawable.storage_icon, AppConfig.getString(R.string.setting_storage), ""));
        settingItems.add(new SettingItem(R.drawable.autodelete_icon, AppConfig.getString(R.string.setting_delete), ""));
        // Shows how many entries the BLOCK list held when the view was created.
        settingItems.add(new SettingItem(R.drawable.block_icon, AppConfig.getString(R.string.setting_block), "" + AppConfig.getInstance().getDatabase(activity).getList("BLOCK").size()));
        settingItems.add(new SettingItem(0, "", ""));
        // Index 14 shows a check mark when ads are removed and the price otherwise; onResume,
        // onSignedIn and sign-out rewrite this same index.
        if (AppConfig.adsRemoved) {
            settingItems.add(new SettingItem(R.drawable.ads_icon, AppConfig.getString(R.string.setting_ads), "\u2714"));
        } else {
            settingItems.add(new SettingItem(R.drawable.ads_icon, AppConfig.getString(R.string.setting_ads), removeAdsPrice));
        }
        settingItems.add(new SettingItem(R.drawable.consent_icon, AppConfig.getString(R.string.setting_consent), ""));
        settingItems.add(new SettingItem(R.drawable.rating_icon, AppConfig.getString(R.string.setting_rating), ""));
        settingItems.add(new SettingItem(R.drawable.share_icon, AppConfig.getString(R.string.setting_share), ""));
        settingItems.add(new SettingItem(R.drawable.more_icon, AppConfig.getString(R.string.setting_more), ""));
        settingItems.add(new SettingItem(0, "", ""));
        settingItems.add(new SettingItem(R.drawable.facebook_icon, "Facebook", ""));
        settingItems.add(new SettingItem(R.drawable.mail_icon, AppConfig.getString(R.string.setting_mail), ""));
        settingItems.add(new SettingItem(R.drawable.privacy_icon, AppConfig.getString(R.string.privacy_info), ""));
        settingItems.add(new SettingItem(R.drawable.info_icon, AppConfig.getString(R.string.setting_info), "2.10.1"));
        // The adapter renders this same list instance, so later value edits appear after
        // notifyDataSetChanged.
        SettingsAdapter2 settingsAdapter = new SettingsAdapter2(this, activity, R.layout.cell_setting, settingItems);
        this.adapter = settingsAdapter;
        this.recyclerView.setAdapter(settingsAdapter);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        this.recyclerView.addItemDecoration(new DividerDecoration(getContext(), 1));
        this.recyclerView.addItemDecoration(new SpacingDecoration(2));
        // False matters here: with true, every new fragment's first load would replace it with yet
        // another new fragment.
        new LoadInfoTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        return this.rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Catches a purchase finished while the screen was paused: if ads are removed but row 14
        // lacks the check mark, it sets the mark and redraws.
        if (AppConfig.adsRemoved && !settingItems.get(14).value.equalsIgnoreCase("\u2714")) {
            settingItems.get(14).value = "\u2714";
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The saved email decides the account views on each start; here the status row shows the
        // email, while onSignedIn shows the display name.
        SharedPreferences sharedPreferences = activity.getSharedPreferences("AnimeArabicInfo", Context.MODE_PRIVATE);
        String email = sharedPreferences.getString("Email", "");
        if (email.isEmpty()) {
            updateSignInViews(false);
        } else {
            ((TextView) rootView.findViewById(R.id.status)).setText(sharedPreferences.getString("Email", ""));
            updateSignInViews(true);
        }
    }

    /**
     * Moves the user's backup under "AnimeArabic", keyed by the saved email. isSignOut selects the
     * sign-out path; otherwise the first Boolean argument picks the mode. AnimeUpdateService is
     * paused for the run, and a horizontal progress dialog is filled both by this task and by
     * restore through reportProgress.
     */
    public class SyncTask extends AsyncTask<Boolean, Integer, Boolean> {
        boolean isSignOut = false;
        ProgressDialog progressDialog;

        public SyncTask(boolean isSignOut) {
            this.isSignOut = isSignOut;
        }

        protected void onPreExecute() {

            // Stops the update service so it is not running while the sync rewrites data; the
            // non-sign-out success path starts it again.
            if (AppConfig.getInstance().isServiceRunning(AnimeUpdateService.class)) {
                AppConfig.getInstance().getCurrentActivity().stopService(new Intent(SettingsFragment.this.activity, AnimeUpdateService.class));
            }
            this.progressDialog = new ProgressDialog(SettingsFragment.this.activity);
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setMax(100);
            this.progressDialog.setCancelable(false);
            this.progressDialog.setMessage(AppConfig.getString(R.string.msg_wait));
            // Style 1 is the horizontal bar, which uses the 0 to 100 range set above.
            this.progressDialog.setProgressStyle(1);
            this.progressDialog.show();
        }

        protected Boolean doInBackground(final Boolean... params) {
            try {
                // For each download entry the whole database is scanned. Each "MANGA-" entry whose
                // id, with the prefix removed, is not in the download list has its episode
                // segments cleared and is saved. Example: downloads ["a"] with keys "MANGA-a" and
                // "MANGA-b" clears only b. An empty download list skips the scan, and errors are
                // printed without stopping the sync.
                ArrayList<String> downloads = AppConfig.getInstance().getDatabase(SettingsFragment.this.activity).getList("DOWNLOAD");

                for (String link : downloads) {
                    HashMap<String, ?> fileMap = (HashMap<String, ?>) AppConfig.getInstance().getDatabase(SettingsFragment.this.activity).getAll();
                    for (String key : fileMap.keySet()) {
                        if (key.startsWith("MANGA-") && !downloads.contains(key.replaceFirst("MANGA-", ""))) {
                            final AnimeItem item = (AnimeItem) fileMap.get(key);

                            for (int k = 0; k < item.episodes.size(); ++k) {
                                AnimeItem.Episode2 episode = (AnimeItem.Episode2) item.episodes.get(k);
                                episode.segments.clear();

                                AnimeRepository.save(item);
                            }
                        }
                    }
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
            try {
                SharedPreferences sharedPreferences = SettingsFragment.this.activity.getSharedPreferences("AnimeArabicInfo", Context.MODE_PRIVATE);
                final String email = sharedPreferences.getString("Email", "");

                // Sign-out path: restores the remote backup, then uploads, returning FALSE if the
                // upload fails; params is empty here and never read.
                if (this.isSignOut) {
                    final HashMap<String, ?> data = AppConfig.fetchBackup("AnimeArabic", email);
                    AnimeFetcher.getInstance().restore(data, this);
                    publishProgress(new Integer[]{80});
                    if (!AppConfig.uploadBackup("AnimeArabic", email)) {
                        return Boolean.FALSE;
                    }
                } else {
                    // FALSE: fetches the backup first and gives up if none comes back, then
                    // deletes the store folder, the cover file and the whole database, so that the
                    // backup alone rebuilds local data.
                    boolean overwrite = params[0].booleanValue();
                    HashMap<String, ?> fetched = null;
                    if (!overwrite) {
                        fetched = AppConfig.fetchBackup("AnimeArabic", email);
                        if (fetched == null) {
                            return Boolean.FALSE;
                        }
                        File dir = new File(AppConfig.storePath);
                        if (dir.exists()) {
                            FileUtils.delete(dir);
                        }
                        final File file = new File(AppConfig.coverPath);
                        if (file.exists()) {
                            FileUtils.delete(file);
                        }
                        AppConfig.getInstance().getDatabase(SettingsFragment.this.activity).clear();
                    }
                    publishProgress(new Integer[]{10});
                    // TRUE fetches and restores without clearing local data, then uploads, and a
                    // failed upload returns FALSE; FALSE restores the backup fetched above and
                    // skips the upload. Progress runs 10, 80, 100 for TRUE and 10, 30, 90, 100 for
                    // FALSE, plus whatever restore reports.
                    if (overwrite) {
                        final HashMap<String, ?> data = AppConfig.fetchBackup("AnimeArabic", email);
                        AnimeFetcher.getInstance().restore(data, this);
                        publishProgress(new Integer[]{80});
                        if (!AppConfig.uploadBackup("AnimeArabic", email)) {
                            return Boolean.FALSE;
                        }
                    } else {
                        final HashMap<String, ?> backup = fetched;
                        publishProgress(new Integer[]{30});
                        AnimeFetcher.getInstance().restore(backup, this);
                        publishProgress(new Integer[]{90});
                    }
                }
                // Reached only when no step returned FALSE early; any throw lands in the catch and
                // also returns FALSE.
                publishProgress(new Integer[]{100});
                return Boolean.TRUE;
            } catch (Throwable th) {
                th.printStackTrace();
                return Boolean.FALSE;
            }
        }

        /**
         * AnimeFetcher.restore receives this task and can push its own values to the dialog
         * through this method.
         */
        public void reportProgress(int i) {
            publishProgress(new Integer[]{i});
        }

        /**
         * FALSE shows a failure alert and returns before the data-changed flag is cleared, so only
         * a successful sync resets it.
         */
        protected void onPostExecute(final Boolean result) {
            if (!result) {
                this.progressDialog.dismiss();
                AlertDialog alertDialog = new AlertDialog.Builder(SettingsFragment.this.activity).create();
                alertDialog.setTitle("Sync Failed");
                alertDialog.setMessage("Can't synchronize data. Please check your connection and try again!");
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", (dialogInterface, which) -> dialogInterface.dismiss());
                alertDialog.show();
                return;
            } else {
                SharedPreferences sharedPreferences = SettingsFragment.this.activity.getSharedPreferences("AnimeArabicInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Sign-out success: forgets the stored account, switches the ads flag off, puts
                // the cached price back on row 14 and offers to delete local data. The finally
                // block dismisses the dialog, revokes access and signs out even if those steps
                // throw.
                if (this.isSignOut) {
                    try {
                        editor.remove("Email");
                        editor.remove("EmailName");
                        editor.apply();

                        AppConfig.getInstance().getDatabase().putBoolean("removeads", false);
                        AppConfig.adsRemoved = false;

                        settingItems.get(14).value = sharedPreferences.getString("removeads", "$14.99");
                        showCleanDialog(true);
                        updateSignInViews(false);
                    } catch (Throwable th) {
                        th.printStackTrace();
                    } finally {
                        try {
                            this.progressDialog.dismiss();
                            revokeAccess2();
                            AppConfig.getInstance().getSignInClient().signOut();
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                    }
                } else {
                    // Sync success: restarts the update service with the current FAVORITES and
                    // FOLLOW lists if it is not running, then reloads the fragment.
                    progressDialog.dismiss();
                    if (!AppConfig.getInstance().isServiceRunning(AnimeUpdateService.class)) {
                        try {
                            Intent intent = new Intent(getActivity(), AnimeUpdateService.class);
                            intent.putStringArrayListExtra("FAVORITES", AppConfig.getInstance().getDatabase(getActivity()).getList("FAVORITES"));
                            intent.putStringArrayListExtra("FOLLOW", AppConfig.getInstance().getDatabase(getActivity()).getList("FOLLOW"));
                            activity.startService(intent);
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                    }
                    new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            }
            AppConfig.getInstance().setDataChanged(SettingsFragment.this.getContext(), false);
        }

        /**
         * Only the first value is used; for example, publishProgress(80) moves the bar to 80 of
         * 100.
         */
        protected void onProgressUpdate(Integer... num) {
            this.progressDialog.setProgress(num[0].intValue());
        }
    }

    /**
     * The counters are set directly in onPreExecute and the sizes are measured in the background.
     * onPostExecute writes the sizes to rows 9 and 10, then either redraws the list or replaces
     * the fragment.
     */
    private class LoadInfoTask extends AsyncTask<Void, Void, String[]> {
        ProgressDialog progressDialog;
        boolean reloadFragment = false;

        public LoadInfoTask(boolean reloadFragment) {
            this.reloadFragment = reloadFragment;
        }

        protected void onPreExecute() {
            // False while a load is running; onPostExecute sets it back to true.
            syncing = false;
            SharedPreferences sharedPreferences = SettingsFragment.this.activity.getSharedPreferences("AnimeArabicInfo", Context.MODE_PRIVATE);
            final String email = sharedPreferences.getString("Email", "");
            // Counters are set only when an email is saved; otherwise they keep what the layout
            // already shows.
            if (!email.isEmpty()) {
                try {
                    favoritesText.setText(String.valueOf(AppConfig.getInstance().getDatabase(SettingsFragment.this.activity).getList("FAVORITES").size()));
                    followText.setText(String.valueOf(AppConfig.getInstance().getDatabase(SettingsFragment.this.activity).getList("FOLLOW").size()));
                    downloadText.setText(String.valueOf(AppConfig.getInstance().getDatabase(SettingsFragment.this.activity).getList("DOWNLOAD").size()));
                    recentText.setText(String.valueOf(AppConfig.getInstance().getDatabase(SettingsFragment.this.activity).getList("RECENT").size()));
                    syncDateText.setText(AppConfig.getString(R.string.setting_sync) + ": " + AppConfig.getInstance().getLastSyncDate(SettingsFragment.this.activity));
                    syncDateText.setTextSize(2, 10.0f);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
            // Style 0 is the spinner; it stays up until onPostExecute dismisses it.
            this.progressDialog = new ProgressDialog(SettingsFragment.this.activity);
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setMessage(AppConfig.getString(R.string.msg_reload));
            this.progressDialog.setProgressStyle(0);
            this.progressDialog.show();
        }

        protected String[] doInBackground(Void... voids) {
            // Slot 0 holds the formatted cache folder size and slot 1 the free-space text; an
            // exception leaves the remaining slots null.
            String[] array = new String[2];

            try {
                String cacheFolder = AppConfig.getInstance().buildPath(AppConfig.getStoragePath(SettingsFragment.this.activity, false), AppConfig.getString(io.presage.R.string.app_name));
                File cacheDir = new File(cacheFolder);
                // A missing cache folder counts as 0 bytes rather than failing.
                array[0] = FileUtils.formatSize(cacheDir.exists() ? FileUtils.getSize(cacheDir) : 0L);

                String availableSpace = AppConfig.getInstance().getStorageInfo(AppConfig.getStoragePath(SettingsFragment.this.activity, false));
                // A null storage result becomes "Not Available!" in the row detail.
                String string = availableSpace == null ? "Not Available!" : availableSpace;
                array[1] = string;
            } catch (Throwable th) {
                th.printStackTrace();
            }
            return array;
        }

        protected void onPostExecute(String[] result) {
            try {
                syncing = true;
                // result[0] and result[1] are written as they are, so a failed measurement leaves
                // null in these rows.
                settingItems.get(9).value = result[0];
                settingItems.get(10).detail = result[1];
                this.progressDialog.dismiss();
                // With reloadFragment set, a new instance replaces this one in the container,
                // rebuilding every row and starting its own non-reloading load, so no adapter
                // redraw is needed here.
                if (this.reloadFragment) {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(com.appodeal.ads.R.id.container, SettingsFragment.newInstance());
                    transaction.commit();
                    return;
                }
                adapter.notifyDataSetChanged();
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }
}
