/*
 * Runs the app's settings screen: it builds a fixed, ordered list of setting rows, shows whether a
 * Google account is signed in, and starts backup sync and local-data cleanup. Sign-in results come
 * back through onActivityResult into onSignedIn, which stores the email and offers an
 * overwrite-or-merge choice that starts a SyncTask. Cleanup options do file deletion on plain
 * worker threads, then post the database reset back to the UI thread, and each path ends with a
 * RefreshInfoTask. RefreshInfoTask measures the database file and free storage, then either
 * updates the rows or replaces this fragment with a new instance. All of this relies on
 * onCreateView having set activity, rootView, the counter views and the adapter, and on rows
 * keeping fixed positions in settingItems.
 */
package com.calbeno.ru.activity;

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
import com.calbeno.AppConfig;
import com.calbeno.AnimeRepository;
import com.calbeno.DividerDecoration;
import com.calbeno.SpacingDecoration;
import com.calbeno.StorageHelper;
import com.calbeno.SuccessCallback;
import com.calbeno.ru.common.AnimeUpdateService;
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
import app.settings.MenuAdapter;
import app.settings.SettingItem;

public class SettingsFragment2 extends Fragment {
    /**
     * Inflated layout that the sign-in widgets and status text are looked up in; it is null until
     * onCreateView runs.
     */
    private View rootView;
    /**
     * Host used by every dialog, preference read and task in this class; onCreateView sets it and
     * falls back to AppConfig's current activity when getActivity() returns null.
     */
    Activity activity;
    /**
     * Counter labels that RefreshInfoTask fills only when an email is stored, so a signed-out user
     * sees whatever the layout itself holds.
     */
    private TextView favoritesText, followText, downloadText, recentText, syncDateText;
    private ImageButton syncButton;
    RecyclerView settingsList;
    MenuAdapter settingsAdapter;
    /**
     * Set to false when each RefreshInfoTask starts and to true in its onPostExecute; it stays
     * null until the first refresh begins.
     */
    Boolean infoLoaded;

    /**
     * Row models handed to MenuAdapter, with positions fixed by the add order in onCreateView:
     * index 9 is the database size, 10 is storage, and 14 is the remove-ads row that onResume,
     * onSignedIn and SyncTask write to.
     */
    ArrayList<SettingItem> settingItems = new ArrayList<>();

    /**
     * Also used by RefreshInfoTask to swap in a fresh copy of this screen, which rebuilds the rows
     * from scratch.
     */
    public static SettingsFragment2 newInstance() {
        SettingsFragment2 fragment = new SettingsFragment2();
        return fragment;
    }

    /**
     * Any synchronous throw from the sign-in client is printed and swallowed; on completion
     * onRevokeComplete hides the signed-in widgets.
     */
    private void revokeAccess() {
        try {
            AppConfig.getInstance().getSignInClient().revokeAccess()
                    .addOnCompleteListener(task -> onRevokeComplete(task));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Request code 1 is the only code onActivityResult acts on, so the two values must match.
     */
    private void startSignIn() {
        startActivityForResult(AppConfig.getInstance().getSignInClient().getSignInIntent(), 1);
    }

    /**
     * Choosing yes starts SyncTask(true), the sign-out path, which uploads the backup before the
     * stored account is forgotten.
     */
    private void showSignOutDialog() {
        AlertDialog b = new AlertDialog.Builder(activity).create();
        b.setMessage(AppConfig.getString(R.string.msg_data_signout));
        b.setButton(AlertDialog.BUTTON_POSITIVE, AppConfig.getString(R.string.msg_yes), (dialog, which) -> onSignOutConfirmed(dialog, which));
        b.setButton(AlertDialog.BUTTON_NEGATIVE, AppConfig.getString(R.string.msg_no), (dialog, which) -> dialog.dismiss());
        b.show();
    }

    /**
     * true shows the status text and sign-out controls and hides the sign-in button; false does
     * the reverse.
     */
    private void updateSignInUi(boolean signIn) {
        if (signIn) {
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
     * Success goes to onSignedIn and failure to onSignInFailed. Neither runs synchronously here,
     * so the try block in onActivityResult only catches errors thrown while the task is set up.
     */
    private void handleSignInResult(Intent data) {
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(account -> onSignedIn(account))
                .addOnFailureListener(e -> onSignInFailed(e));
    }

    /**
     * Case 2 of onCleanOptionSelected calls this from a new thread, but the work is posted
     * straight back to the UI thread, because clearFavoritesAndReload dismisses a dialog and
     * starts an AsyncTask.
     */
    private void runClearFavoritesOnUi(ProgressDialog dialog) {
        activity.runOnUiThread(() -> clearFavoritesAndReload(dialog));
    }

    /**
     * UI-thread second half of onDeleteConfirmed. It clears the whole database and reloads the
     * fragment through RefreshInfoTask(true), but unlike resetDatabaseAndRestart it leaves the
     * data-changed flag untouched.
     */
    private void resetDatabase(ProgressDialog dialog) {
        AppConfig.getInstance().getDatabase(activity).clear();
        dialog.dismiss();
        new RefreshInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs on a worker thread. The finally block posts resetDatabase even when a delete throws, so
     * the progress dialog opened in onDeleteConfirmed is still dismissed.
     */
    private void deleteCacheFilesThenReset(ProgressDialog dialog) {
        try {
            File f = new File(AppConfig.storePath);
            if (f.exists()) FileUtils.delete(f);
            File coverDir = new File(AppConfig.coverPath);
            if (coverDir.exists()) FileUtils.delete(coverDir);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            activity.runOnUiThread(() -> resetDatabase(dialog));
        }
    }

    /**
     * Same as resetDatabase, but it also marks the data as changed.
     */
    private void resetDatabaseAndRestart(ProgressDialog dialog) {
        AppConfig.getInstance().getDatabase(activity).clear();
        AppConfig.getInstance().setDataChanged(getContext(), true);
        dialog.dismiss();
        new RefreshInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Worker-thread half of the "clean all" option; its finally block hands off to
     * resetDatabaseAndRestart whether or not the deletes succeed.
     */
    private void deleteCacheFilesThenResetAndRestart(ProgressDialog dialog) {
        try {
            File f = new File(AppConfig.storePath);
            if (f.exists()) FileUtils.delete(f);
            File coverDir = new File(AppConfig.coverPath);
            if (coverDir.exists()) FileUtils.delete(coverDir);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            activity.runOnUiThread(() -> resetDatabaseAndRestart(dialog));
        }
    }

    /**
     * Last step of the downloads cleanup: it empties the DOWNLOAD list, marks the data changed and
     * rebuilds the screen.
     */
    private void clearDownloadsAndReload(ProgressDialog dialog) {
        AppConfig.getInstance().getDatabase(activity).putList("DOWNLOAD", new ArrayList<String>());
        AppConfig.getInstance().setDataChanged(getContext(), true);
        dialog.dismiss();

        new RefreshInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onSignInClick(View v) {
        startSignIn();
    }

    private void onSignOutClick(View v) {
        showSignOutDialog();
    }

    /**
     * A 500 ms wave animation plays on the button, and the true argument selects the
     * import-and-upload branch described in SyncTask.
     */
    private void onSyncClick(View v) {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);
        new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
    }

    /**
     * The task's outcome is not inspected, so the UI switches to signed-out whether or not the
     * revoke succeeded.
     */
    private void onRevokeComplete(Task<Void> task) {
        updateSignInUi(false);
    }

    private void onSignOutConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        new SyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The email and display name saved here under "AnimeRussianInfo" are the marker that onStart,
     * RefreshInfoTask and SyncTask read to decide whether a user is signed in.
     */
    private void onSignedIn(GoogleSignInAccount account) {
        String msg = "Signed in as " + account.getEmail();
        TextView statusText = rootView.findViewById(R.id.status);
        statusText.setText(account.getDisplayName());
        SharedPreferences.Editor editor = activity.getSharedPreferences("AnimeRussianInfo", Context.MODE_PRIVATE).edit();
        editor.putString("Email", account.getEmail());
        editor.putString("EmailName", account.getDisplayName());
        editor.apply();
        // When the purchase check succeeds, only row 14's text changes; the adapter redraws it on
        // a later notifyDataSetChanged, such as the one in onResume or after a refresh.
        AppConfig.getInstance().checkPurchase(account.getEmail(), new SuccessCallback() {
            @Override
            public void onSuccess() {
                settingItems.get(14).value = "✔";
            }
        });
        // The merge dialog must be answered before any sync starts; each of its buttons launches a
        // SyncTask.
        showMergeDialog();
        updateSignInUi(true);
        AppConfig.getInstance().setAccount(account);
    }

    private void onSignInFailed(Exception e) {
        updateSignInUi(false);
        Toast.makeText(activity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
    }

    /**
     * Clears the data-changed flag, then passes false, which fetches the backup first and wipes
     * local files and the database only if the fetch returned data.
     */
    private void onOverwriteChosen(DialogInterface dialog, int which) {
        dialog.dismiss();
        AppConfig.getInstance().setDataChanged(activity, false);
        new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
    }

    /**
     * Clears the data-changed flag, then passes true, the same branch the sync button uses.
     */
    private void onMergeChosen(DialogInterface dialog, int which) {
        dialog.dismiss();
        AppConfig.getInstance().setDataChanged(activity, false);
        new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
    }

    /**
     * Runs on a worker thread. For each id in DOWNLOAD it removes the download, then resets every
     * episode's progress, byte count and segments, clears the download path and saves the item.
     * Ids with no repository item only get removeDownload. The store and cover folders are deleted
     * last, and the finally block always posts clearDownloadsAndReload.
     */
    private void clearDownloadsAsync(ProgressDialog dialog) {
        try {
            ArrayList<String> list = AppConfig.getInstance().getDatabase(activity).getList("DOWNLOAD");
            for (String manga : list) {
                AppConfig.getInstance().removeDownload(manga);
                AnimeItem item = AnimeRepository.find(manga);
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
            File f = new File(AppConfig.storePath);
            if (f.exists()) FileUtils.delete(f);
            File coverDir = new File(AppConfig.coverPath);
            if (coverDir.exists()) FileUtils.delete(coverDir);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            activity.runOnUiThread(() -> clearDownloadsAndReload(dialog));
        }
    }

    /**
     * Replaces FAVORITES with an empty list, marks the data changed and rebuilds the screen.
     */
    private void clearFavoritesAndReload(ProgressDialog dialog) {
        AppConfig.getInstance().getDatabase(activity).putList("FAVORITES", new ArrayList<String>());
        AppConfig.getInstance().setDataChanged(getContext(), true);
        dialog.dismiss();
        new RefreshInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Public refresh with reload=false: the rows are updated and the adapter notified, without
     * replacing the fragment.
     */
    public void reloadStorageInfo() {
        new RefreshInfoTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void showAdsSettings() {
        AppConfig.getInstance().launchPurchase(activity);
    }

    /**
     * With false, shows the three cleanup choices; with true, shows a yes/no confirmation that
     * SyncTask uses after a sign-out to offer deleting local data.
     */
    public void showCleanDialog(boolean header) {
        if (header == false) {
            CharSequence[] langlist = {AppConfig.getString(R.string.msg_clean_all), AppConfig.getString(R.string.msg_clean_download), AppConfig.getString(R.string.msg_clean_favorites)};
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(AppConfig.getString(R.string.msg_clean_title));
            builder.setItems(langlist, (dialog, which) -> onCleanOptionSelected(dialog, which));
            builder.setNegativeButton(AppConfig.getString(R.string.msg_cancel), (dialog, which) -> dialog.dismiss());
            AlertDialog alert = builder.show();
        } else {
            AlertDialog b = new AlertDialog.Builder(activity).create();
            b.setMessage(AppConfig.getString(R.string.msg_delete_title));
            b.setButton(AlertDialog.BUTTON_POSITIVE, AppConfig.getString(R.string.msg_yes), (dialog, which) -> onDeleteConfirmed(dialog, which));
            b.setButton(AlertDialog.BUTTON_NEGATIVE, AppConfig.getString(R.string.msg_no), (dialog, which) -> dialog.dismiss());
            b.show();
        }
    }

    /**
     * which is the tapped item index: 0 clears everything, 1 clears downloads, 2 clears favorites,
     * and any other value closes both dialogs. The progress dialog cannot be cancelled and is
     * dismissed only by the UI-thread step each path ends with.
     */
    private void onCleanOptionSelected(DialogInterface dialog, int which) {
        ProgressDialog progressDialog = ProgressDialog.show(activity, null, AppConfig.getString(R.string.msg_wait), false, false);
        switch (which) {
            case 0:
                // Deletes the files, then clears the database and marks the data changed.
                new Thread(() -> deleteCacheFilesThenResetAndRestart(progressDialog)).start();
                break;
            case 1:
                new Thread(() -> clearDownloadsAsync(progressDialog)).start();
                break;
            case 2:
                new Thread(() -> runClearFavoritesOnUi(progressDialog)).start();
                break;
            default:
                progressDialog.dismiss();
                dialog.dismiss();
                break;
        }
    }

    /**
     * Wipes files and the database like option 0, but through resetDatabase, so the data-changed
     * flag is not set.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        ProgressDialog progressDialog = ProgressDialog.show(activity, null, AppConfig.getString(R.string.msg_wait), false, false);
        new Thread(() -> deleteCacheFilesThenReset(progressDialog)).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked: a cancelled sign-in still reaches handleSignInResult and
        // ends in onSignInFailed.
        if (requestCode == 1) {
            try {
                handleSignInResult(data);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(Activity activity2) {
        // The host is cast to Main, so attaching to any other activity throws ClassCastException;
        // the title position passed is 6.
        super.onAttach(activity2);
        ((Main) activity2).setTitleForPosition(6);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        rootView = inflater.inflate(R.layout.frag_settings, container, false);
        activity = getActivity() == null ? AppConfig.getInstance().getCurrentActivity() : getActivity();

        //SIGN-IN-LAYOUT
        rootView.findViewById(R.id.sign_in_button).setOnClickListener(view -> onSignInClick(view));
        rootView.findViewById(R.id.sign_out_button).setOnClickListener(view -> onSignOutClick(view));
        favoritesText = rootView.findViewById(R.id.txtFavorites);
        followText = (TextView) rootView.findViewById(R.id.txtFollow);
        downloadText = (TextView) rootView.findViewById(R.id.txtDownload);
        recentText = (TextView) rootView.findViewById(R.id.txtRecent);
        syncDateText = (TextView) rootView.findViewById(R.id.txtSyncDate);
        syncButton = rootView.findViewById(R.id.btnSync);
        syncButton.setOnClickListener(view -> onSyncClick(view));

        // "RootInfo" supplies the content source; "AnimeRussianInfo" holds the sign-in data and
        // the cached remove-ads price.
        SharedPreferences rootPref = activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        SharedPreferences pref = activity.getSharedPreferences("AnimeRussianInfo", Context.MODE_PRIVATE);
        // The stored price is shown until store details are available, and the fallback applies
        // when nothing has been cached yet.
        String removeAdsPrice = pref.getString("removeads", "$14.99");
        // Storage is created once, for whichever screen reaches this point first.
        if (AppConfig.storage == null)
            AppConfig.storage = StorageHelper.create(activity);
        // While ads are not removed, the store price for the "removeads" sku is cached in
        // preferences, so a later visit shows it even when skuDetailsList is null.
        if (AppConfig.adsRemoved == false)
            if (AppConfig.getInstance().skuDetailsList != null)
                for (SkuDetails skuDetails : AppConfig.getInstance().skuDetailsList) {
                    String sku = skuDetails.getSku();
                    String price = skuDetails.getPrice();
                    if (sku.equals("removeads")) {
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("removeads", price);
                        editor.apply();
                        removeAdsPrice = price;
                    }
                }

        settingsList = rootView.findViewById(R.id.listSetting);
        // The source is upper-cased and padded with two spaces; an unset preference gives a row
        // value of just "  ".
        String source = rootPref.getString("ANIME-SOURCE", "").toUpperCase();
        source = source + "  ";
        // Rows are read back by index elsewhere (9, 10 and 14), so inserting or removing a row
        // above index 14 shifts those indices. Rows with icon 0 and empty text act as separators.
        settingItems.add(new SettingItem(R.drawable.ic_mangaworld, "Manga World – Best Manga Reader", ""));
        settingItems.add(new SettingItem(com.appodeal.ads.R.drawable.ic_launcher, AppConfig.getString(R.string.setting_animesource), source));
        settingItems.add(new SettingItem(0, "", ""));
        settingItems.add(new SettingItem(R.drawable.orientation_icon, AppConfig.getString(R.string.setting_orientation), ""));
        settingItems.add(new SettingItem(R.drawable.defaultscreen_icon, AppConfig.getString(R.string.setting_screen), ""));
        settingItems.add(new SettingItem(R.drawable.theme_icon, AppConfig.getString(R.string.setting_theme), ""));
        settingItems.add(new SettingItem(R.drawable.adult_icon, AppConfig.getString(R.string.setting_adult), ""));
        settingItems.add(new SettingItem(R.drawable.notification_icon, AppConfig.getString(R.string.setting_notification), ""));
        settingItems.add(new SettingItem(0, "", ""));
        // "...KB" is a placeholder until RefreshInfoTask writes the measured size into index 9.
        settingItems.add(new SettingItem(R.drawable.db_icon, AppConfig.getString(R.string.setting_db), "...KB"));
        settingItems.add(new SettingItem(R.drawable.storage_icon, AppConfig.getString(R.string.setting_storage), ""));
        settingItems.add(new SettingItem(R.drawable.autodelete_icon, AppConfig.getString(R.string.setting_delete), ""));
        // The block row shows the size of the BLOCK list; for example, three entries give the
        // value "3".
        int blockCount = AppConfig.getInstance().getDatabase(activity).getList("BLOCK").size();
        settingItems.add(new SettingItem(R.drawable.block_icon, AppConfig.getString(R.string.setting_block), blockCount + ""));
        settingItems.add(new SettingItem(0, "", ""));
        // Row 14 shows a check mark once ads are removed, and otherwise the price worked out
        // above.
        if (AppConfig.adsRemoved) {
            settingItems.add(new SettingItem(R.drawable.ads_icon, AppConfig.getString(R.string.setting_ads), "✔"));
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

        // The adapter receives this fragment, the host and the row list, then gets a vertical
        // layout plus divider and spacing decorations.
        settingsAdapter = new MenuAdapter(this, activity, R.layout.cell_setting, settingItems);
        settingsList.setAdapter(settingsAdapter);
        settingsList.setLayoutManager(new LinearLayoutManager(getContext()));
        settingsList.addItemDecoration(new DividerDecoration(getContext(), 1));
        settingsList.addItemDecoration(new SpacingDecoration(2));

        // reload=false fills in sizes without recreating the fragment; a true value here would
        // replace the fragment on every creation.
        new RefreshInfoTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Catches a purchase finished while the screen was paused; the equality check avoids a
        // needless redraw.
        if (AppConfig.adsRemoved && !settingItems.get(14).value.equalsIgnoreCase("✔")) {
            settingItems.get(14).value = "✔";
            settingsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences pref = activity.getSharedPreferences("AnimeRussianInfo", Context.MODE_PRIVATE);
        // Signed-in state comes only from the stored email, not from the sign-in client. Here the
        // status shows the email, whereas onSignedIn shows the display name.
        if (pref.getString("Email", "").isEmpty()) {
            updateSignInUi(false);
        } else {
            TextView statusText = rootView.findViewById(R.id.status);
            statusText.setText(pref.getString("Email", ""));
            updateSignInUi(true);
        }
    }


    /**
     * The positive button is "overwrite" (SyncTask param false) and the negative button is "merge"
     * (param true); both clear the data-changed flag first.
     */
    private void showMergeDialog() {
        AlertDialog b = new AlertDialog.Builder(activity).create();
        b.setMessage(AppConfig.getString(R.string.msg_data_signin));
        b.setButton(AlertDialog.BUTTON_POSITIVE, AppConfig.getString(R.string.msg_overwrite), (dialog, which) -> onOverwriteChosen(dialog, which));
        b.setButton(AlertDialog.BUTTON_NEGATIVE, AppConfig.getString(R.string.msg_merge), (dialog, which) -> onMergeChosen(dialog, which));
        b.show();
    }

    /**
     * Takes one Boolean selecting the sync mode, reports Integer percentages, and returns success.
     * The constructor flag picks the sign-out path, which ignores the parameter.
     */
    public class SyncTask extends AsyncTask<Boolean, Integer, Boolean> {
        ProgressDialog progressDialog;
        boolean isSignOut = false;

        public SyncTask(boolean signout) {
            isSignOut = signout;
        }

        /**
         * publishProgress is protected, so this wrapper lets code that is handed the task, as
         * importData is, post progress.
         */
        public void reportProgress(int progress) {
            publishProgress(progress);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Only the first value is used, as a 0–100 position on the bar.
            progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPreExecute() {
            // Stops the update service so it does not run during the sync; a successful
            // non-sign-out sync restarts it in onPostExecute.
            if (AppConfig.getInstance().isServiceRunning(AnimeUpdateService.class)) {
                AppConfig.getInstance().getCurrentActivity().stopService(new Intent(activity, AnimeUpdateService.class));
            }
            // A determinate horizontal bar from 0 to 100 that the user cannot cancel.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(AppConfig.getString(R.string.msg_wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Boolean... overwrite) {
            // For each id in DOWNLOAD, every database key starting with "MANGA-" whose id is not
            // in DOWNLOAD has its episodes' segments cleared and is saved. For example, with
            // DOWNLOAD ["a"] and keys MANGA-a and MANGA-b, only b is reset. An empty DOWNLOAD list
            // skips this step, and any error here is printed while the sync continues.
            try {
                ArrayList<String> list = AppConfig.getInstance().getDatabase(activity).getList("DOWNLOAD");
                for (String manga : list) {
                    HashMap<String, ?> anime = (HashMap<String, ?>) AppConfig.getInstance().getDatabase(activity).getAll();
                    for (String key : anime.keySet()) {
                        if (key.startsWith("MANGA-")) {
                            if (!list.contains(key.replaceFirst("MANGA-", ""))) {
                                AnimeItem item = (AnimeItem) anime.get(key);
                                for (int i = 0; i < item.episodes.size(); i++) {
                                    item.episodes.get(i).segments.clear();
                                    AnimeRepository.save(item);
                                }
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            try {
                // An empty string is used if no email was stored.
                String email = activity.getSharedPreferences("AnimeRussianInfo", Context.MODE_PRIVATE).getString("Email", "");
                // Sign-out path: fetch the backup, import it, report 80%, then upload. A failed
                // upload returns false and leaves the account stored.
                if (isSignOut) {
                    HashMap<String, Object> data = AppConfig.fetchBackup("AnimeRussian", email);
                    com.calbeno.ru.common.AnimeRepository.getInstance().importData(data, this);
                    publishProgress(80);
                    boolean isSuccess = AppConfig.uploadBackup("AnimeRussian", email);
                    if (!isSuccess) {
                        return false;
                    }
                } else {
                    // Callers other than sign-out must pass exactly one Boolean. With none,
                    // overwrite[0] throws, the catch below returns false and the failure dialog
                    // appears. onMergeChosen and onSyncClick pass true: the backup is imported
                    // over the local data and the result is uploaded. onOverwriteChosen passes
                    // false: the backup is fetched first, then local files and the database are
                    // wiped and the backup is only imported, with no upload.
                    boolean isOverwrite = overwrite[0];
                    // The fetch happens before anything is deleted, so a null backup returns false
                    // while local files and the database are still intact.
                    HashMap<String, Object> remote = isOverwrite ? null : AppConfig.fetchBackup("AnimeRussian", email);
                    if (isOverwrite == false) {
                        if (remote == null) {
                            return false;
                        }
                        File f = new File(AppConfig.storePath);
                        if (f.exists()) FileUtils.delete(f);
                        File coverDir = new File(AppConfig.coverPath);
                        if (coverDir.exists()) FileUtils.delete(coverDir);
                        AppConfig.getInstance().getDatabase(activity).clear();
                    }
                    // Progress reaches 10% once the wipe (if any) is done; the import then drives
                    // the bar toward 80% or 90%.
                    publishProgress(10);
                    if (isOverwrite) {
                        HashMap<String, Object> data = AppConfig.fetchBackup("AnimeRussian", email);
                        com.calbeno.ru.common.AnimeRepository.getInstance().importData(data, this);
                        publishProgress(80);
                        boolean isSuccess = AppConfig.uploadBackup("AnimeRussian", email);
                        if (!isSuccess) {
                            return false;
                        }
                    } else {
                        publishProgress(30);
                        com.calbeno.ru.common.AnimeRepository.getInstance().importData(remote, this);
                        publishProgress(90);
                    }
                }
                publishProgress(100);
            } catch (Throwable t) {
                t.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On failure the method returns before setDataChanged, so the data-changed flag keeps
            // its previous value.
            if (!(boolean) result) {
                progressDialog.dismiss();
                AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                alertDialog.setTitle("Sync Failed");
                alertDialog.setMessage("Can't synchronize data. Please check your connection and try again!");
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", (dialog, which) -> dialog.dismiss());
                alertDialog.show();
                return;
            }
            SharedPreferences pref = activity.getSharedPreferences("AnimeRussianInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            // A successful sign-out forgets the stored account, resets the remove-ads flag in the
            // database and in AppConfig, restores row 14 to the cached price and offers to delete
            // local data. The finally block still dismisses the progress bar, revokes access and
            // signs out if any of those steps throw.
            if (isSignOut) {
                try {
                    editor.remove("Email");
                    editor.remove("EmailName");
                    editor.apply();
                    AppConfig.getInstance().getDatabase().putBoolean("removeads", false);
                    AppConfig.adsRemoved = false;
                    settingItems.get(14).value = pref.getString("removeads", "$14.99");
                    settingsAdapter.notifyDataSetChanged();
                    showCleanDialog(true);
                    updateSignInUi(false);
                } catch (Throwable t) {
                    t.printStackTrace();
                } finally {
                    try {
                        progressDialog.dismiss();
                        revokeAccess();
                        AppConfig.getInstance().getSignInClient().signOut();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            } else {
                // A successful sync restarts the update service with the FAVORITES and FOLLOW
                // lists as extras, then rebuilds the screen through RefreshInfoTask(true).
                progressDialog.dismiss();
                if (!AppConfig.getInstance().isServiceRunning(AnimeUpdateService.class)) {
                    try {
                        Intent intent = new Intent(getActivity(), AnimeUpdateService.class);
                        intent.putStringArrayListExtra("FAVORITES", AppConfig.getInstance().getDatabase(getActivity()).getList("FAVORITES"));
                        intent.putStringArrayListExtra("FOLLOW", AppConfig.getInstance().getDatabase(getActivity()).getList("FOLLOW"));
                        activity.startService(intent);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
                new RefreshInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            // Both success paths clear the data-changed flag.
            AppConfig.getInstance().setDataChanged(getContext(), false);
        }
    }

    /**
     * Measures database size and free storage. The constructor flag decides whether onPostExecute
     * replaces the fragment or only redraws the rows.
     */
    private class RefreshInfoTask extends AsyncTask<Void, Void, String[]> {
        ProgressDialog progressDialog;
        boolean reloadFragment = false;

        public RefreshInfoTask(boolean reload) {
            reloadFragment = reload;
        }

        @Override
        protected void onPreExecute() {
            infoLoaded = false;
            SharedPreferences pref = activity.getSharedPreferences("AnimeRussianInfo", Context.MODE_PRIVATE);
            String email = pref.getString("Email", "");
            // Counters and the last sync date are refreshed only when an email is stored; errors
            // from the database reads are printed and skipped.
            if (email.isEmpty() == false) {
                try {
                    favoritesText.setText(String.valueOf(AppConfig.getInstance().getDatabase(activity).getList("FAVORITES").size()));
                    followText.setText(String.valueOf(AppConfig.getInstance().getDatabase(activity).getList("FOLLOW").size()));
                    downloadText.setText(String.valueOf(AppConfig.getInstance().getDatabase(activity).getList("DOWNLOAD").size()));
                    recentText.setText(String.valueOf(AppConfig.getInstance().getDatabase(activity).getList("RECENT").size()));
                    syncDateText.setText(AppConfig.getString(R.string.setting_sync) + ": " + AppConfig.getInstance().getLastSyncDate(activity));
                    syncDateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            // A spinner that onPostExecute dismisses.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(AppConfig.getString(R.string.msg_reload));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected String[] doInBackground(Void... params) {
            // Slot 0 holds the formatted database size and slot 1 the free-space text. If an
            // exception occurs before a slot is set, it stays null and is written into the row as
            // is.
            String[] result = new String[2];
            try {
                String dbpath = AppConfig.getStoragePath(activity, false);
                String dbPathWithName = AppConfig.getInstance().buildPath(dbpath, AppConfig.getString(io.presage.R.string.app_name));
                File dbfile = new File(dbPathWithName);
                // A missing database file counts as 0 bytes before formatting.
                long dbSize = dbfile.exists() ? FileUtils.getSize(dbfile) : 0L;
                result[0] = FileUtils.formatSize(dbSize);
                String availableSize = AppConfig.getInstance().getStorageInfo(dbpath);
                // A null answer from getStorageInfo is shown as "Not Available!".
                result[1] = (null == availableSize ? "Not Available!" : availableSize);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String[] result) {
            try {
                infoLoaded = true;
                // The size goes into row 9's value, and the storage text into row 10's detail
                // field rather than its value.
                settingItems.get(9).value = result[0];
                settingItems.get(10).detail = result[1];
                progressDialog.dismiss();
                // Replacing the fragment with newInstance() rebuilds every row and counter from
                // current data. Any error here, including a detached fragment, is printed and
                // swallowed after the dialog work.
                if (reloadFragment) {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(com.appodeal.ads.R.id.container, newInstance());
                    transaction.commit();
                } else {
                    settingsAdapter.notifyDataSetChanged();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
