/*
 * Builds the settings screen: a fixed list of setting rows in a RecyclerView, a Google sign-in
 * panel with counters, and dialogs that clean local data or sync it with a remote backup. The row
 * list is filled once in onCreateView, and later code patches rows by position: LoadInfoTask
 * writes rows 9 and 10, and the sign-in, resume and sign-out paths write row 14. Slow work runs on
 * plain threads or AsyncTasks. Each cleanup path, and each sync that keeps the account, ends by
 * running LoadInfoTask, which either refreshes the adapter or replaces this fragment with a fresh
 * instance so the whole list is rebuilt. Sign-in saves the account email in the "AnimeGermanInfo"
 * preferences, and that saved email decides which sign-in views show and whether the counters are
 * filled.
 */
package com.calbeno.de.activity;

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
import com.calbeno.de.common.AnimeUpdateService;
import com.calbeno.de.common.AnimeInfoFetcher;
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

import app.settings.FileUtils;
import app.settings.AnimeItem;
import app.settings.SettingItem;
import app.settings.SettingsAdapter12;

public class SettingsFragment extends Fragment {
    /**
     * Host activity, taken from getActivity() or, when that is null, from AppConfig's current
     * activity; most dialogs, preference reads and database calls go through it.
     */
    Activity activity;
    /**
     * Setting rows in display order. Other methods address rows by index (9 database size, 10
     * storage, 14 ad removal), so inserting or removing a row above them shifts those positions.
     */
    ArrayList<SettingItem> items = new ArrayList<>();
    SettingsAdapter12 adapter;
    RecyclerView recyclerView;
    /**
     * Set to false when LoadInfoTask starts and to true when it posts its result.
     */
    Boolean dataLoaded;

    private View rootView;
    private TextView txtFavorites;
    private TextView txtFollow;
    private TextView txtDownload;
    private TextView txtRecent;
    private TextView txtSyncDate;
    private ImageButton syncButton;

    // --- Lambda helpers ---
    private void clearFavoritesOnUi(ProgressDialog progressDialog) {
        activity.runOnUiThread(() -> clearFavorites(progressDialog));
    }

    /**
     * UI-thread tail of deleteCacheFiles. It clears the database, closes the wait dialog and
     * reloads with showAfterLoad true, which swaps in a new SettingsFragment so sizes and counts
     * are rebuilt.
     */
    private void finishCacheCleanup(ProgressDialog progressDialog) {
        AppConfig.getInstance().getDatabase(activity).clear();
        progressDialog.dismiss();
        new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Tail of cleanAllFiles. Besides clearing the database, it flags the data as changed before
     * the screen is rebuilt.
     */
    private void finishCleanAll(ProgressDialog progressDialog) {
        AppConfig.getInstance().getDatabase(activity).clear();
        AppConfig.getInstance().setDataChanged(getContext(), true);
        progressDialog.dismiss();
        new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Tail of cleanDownloads. Only the DOWNLOAD list is emptied, so FAVORITES, FOLLOW and other
     * entries survive; the data is then flagged changed and the screen rebuilt.
     */
    private void finishDownloadClean(ProgressDialog progressDialog) {
        AppConfig.getInstance().getDatabase(activity).putList("DOWNLOAD", new ArrayList<>());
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
     * Plays a short wave animation on the tapped button, then starts a merge sync. The array
     * {true} is read as booleans[0] in SyncTask, where true means merge and false means overwrite.
     */
    private void onSyncClick(View v) {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);
        new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[]{true});
    }

    /**
     * Runs when the revoke task completes, whether it succeeded or failed, and resets the panel to
     * the signed-out state.
     */
    private void onAccessRevoked(Task<Void> task) {
        updateSignInUi(false);
    }

    /**
     * Sign-out path. SyncTask(true) pushes and uploads data before the account is dropped; it is
     * started with no parameters because the removeAccount branch never reads booleans.
     */
    private void onSignOutConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        new SyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shown right after a successful sign-in. The positive button chooses overwrite (SyncTask with
     * {false}) and the negative button chooses merge (SyncTask with {true}).
     */
    private void showMergeDialog() {
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setMessage(AppConfig.getString(R.string.msg_data_signin));
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, AppConfig.getString(R.string.msg_overwrite),
                (d, which) -> onOverwriteChosen(d, which));
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppConfig.getString(R.string.msg_merge),
                (d, which) -> onMergeChosen(d, which));
        dialog.show();
    }

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * The catch stops an exception from the sign-in client from escaping into
     * SyncTask.onPostExecute, which calls this while signing out.
     */
    private void revokeGoogleAccess() {
        try {
            AppConfig.getInstance().getSignInClient().revokeAccess().addOnCompleteListener(
                    task -> onAccessRevoked(task));
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Request code 1 must match the check in onActivityResult, which is the only place the result
     * is read.
     */
    private void startSignIn() {
        Intent signInIntent = AppConfig.getInstance().getSignInClient().getSignInIntent();
        startActivityForResult(signInIntent, 1);
    }

    private void confirmSignOut() {
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setMessage(AppConfig.getString(R.string.msg_data_signout));
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, AppConfig.getString(R.string.msg_yes),
                (d, which) -> onSignOutConfirmed(d, which));
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppConfig.getString(R.string.msg_no),
                (d, which) -> d.dismiss());
        dialog.show();
    }

    /**
     * Toggles the three sign-in views together. Signed in hides the button and shows the status
     * and sign-out group; signed out does the reverse.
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
     * Extracts the account from the result intent. The listeners fire later on completion, so
     * onSignedIn or onSignInFailed sets the final UI state.
     */
    private void handleSignInResult(Intent data) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        task.addOnSuccessListener(account -> onSignedIn(account))
                .addOnFailureListener(exception -> onSignInFailed(exception));
    }

    /**
     * Starts the purchase flow through AppConfig.launchPurchase with the host activity.
     */
    public void openSystemSettings() {
        AppConfig.getInstance().launchPurchase(activity);
    }

    /**
     * When delete is true, a yes/no dialog removes the cover and store folders on yes. When false,
     * a three-entry list is shown, and onCleanChoice switches on the tapped position, so the array
     * order must match that switch: 0 all, 1 downloads, 2 favorites.
     */
    public void showCleanDialog(boolean delete) {
        if (delete) {
            AlertDialog dialog = new AlertDialog.Builder(activity).create();
            dialog.setMessage(AppConfig.getString(R.string.msg_delete_title));
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, AppConfig.getString(R.string.msg_yes),
                    (d, which) -> onDeleteConfirmed(d, which));
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppConfig.getString(R.string.msg_no),
                    (d, which) -> d.dismiss());
            dialog.show();
        } else {
            CharSequence[] items = new CharSequence[]{AppConfig.getString(R.string.msg_clean_all),
                    AppConfig.getString(R.string.msg_clean_download), AppConfig.getString(R.string.msg_clean_favorites)};
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(AppConfig.getString(R.string.msg_clean_title));
            builder.setItems(items, (d, which) -> onCleanChoice(d, which));
            builder.setNegativeButton(AppConfig.getString(R.string.msg_cancel), (d, which) -> d.dismiss());
            builder.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1, the sign-in started by startSignIn, is handled. The catch keeps any
        // exception thrown while reading the result from leaving this callback.
        if (requestCode == 1) {
            try {
                handleSignInResult(data);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be Main, and a different host throws ClassCastException
        // here. It then sets the section title with index 6.
        Main homeActivity = (Main) activity;
        homeActivity.setSectionTitle(6);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_settings, container, false);
        // Falls back to AppConfig's current activity when getActivity() returns null, so the setup
        // below has an activity for preferences and dialogs.
        activity = getActivity() == null ? AppConfig.getInstance().getCurrentActivity() : getActivity();

        rootView.findViewById(R.id.sign_in_button).setOnClickListener(
                v -> onSignInClick(v));

        rootView.findViewById(R.id.sign_out_button).setOnClickListener(
                v -> onSignOutClick(v));

        txtFavorites = rootView.findViewById(R.id.txtFavorites);
        txtFollow = rootView.findViewById(R.id.txtFollow);
        txtDownload = rootView.findViewById(R.id.txtDownload);
        txtRecent = rootView.findViewById(R.id.txtRecent);
        txtSyncDate = rootView.findViewById(R.id.txtSyncDate);

        syncButton = rootView.findViewById(R.id.btnSync);
        syncButton.setOnClickListener(
                v -> onSyncClick(v));

        // Prepare the Info
        SharedPreferences preferences = activity.getSharedPreferences("AnimeGermanInfo", Context.MODE_PRIVATE);
        // The stored "removeads" price is shown on the ad row. "$14.99" is the fallback until a
        // price from the billing list has been saved.
        String adFreePrice = preferences.getString("removeads", "$14.99");

        // Creates the static storage helper only if it has not been created yet.
        if (AppConfig.storage == null) {
            AppConfig.storage = StorageHelper.create(activity);
        }

        // Only when ads are still active and billing details are loaded: the formatted price of
        // the "removeads" product replaces the fallback and is saved, so later openings show it
        // even before billing details arrive.
        if (!AppConfig.adsRemoved && AppConfig.getInstance().skuDetailsList != null) {
            for (SkuDetails sku : AppConfig.getInstance().skuDetailsList) {
                String skuId = sku.getSku();
                String price = sku.getPrice();

                if (skuId.equals("removeads")) {
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putString("removeads", price);
                    edit.apply();

                    adFreePrice = price;
                }
            }
        }

        recyclerView = rootView.findViewById(R.id.listSetting);
        SharedPreferences rootPrefs = activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        // Upper-cases the stored source and appends two spaces. For example, "de" becomes "DE  ";
        // an unset source yields just the two spaces.
        String animeSource = rootPrefs.getString("ANIME-SOURCE", "").toUpperCase() + "  ";

        // The row order below fixes the indexes used elsewhere: 9 is the database row, 10 storage
        // and 14 ad removal. Rows with icon 0 and empty text separate the groups.
        items.add(new SettingItem(R.drawable.ic_mangaworld, "Manga World – Best Manga Reader", ""));

        items.add(new SettingItem(com.appodeal.ads.R.drawable.ic_launcher, AppConfig.getString(R.string.setting_animesource), animeSource));
        items.add(new SettingItem(0, "", ""));

        items.add(new SettingItem(R.drawable.orientation_icon, AppConfig.getString(R.string.setting_orientation), ""));
        items.add(new SettingItem(R.drawable.defaultscreen_icon, AppConfig.getString(R.string.setting_screen), ""));
        items.add(new SettingItem(R.drawable.theme_icon, AppConfig.getString(R.string.setting_theme), ""));
        items.add(new SettingItem(R.drawable.adult_icon, AppConfig.getString(R.string.setting_adult), ""));
        items.add(new SettingItem(R.drawable.notification_icon, AppConfig.getString(R.string.setting_notification), ""));

        items.add(new SettingItem(0, "", ""));
        // The "...KB" placeholder is replaced with the download folder size when LoadInfoTask
        // finishes.
        items.add(new SettingItem(R.drawable.db_icon, AppConfig.getString(R.string.setting_db), "...KB"));
        items.add(new SettingItem(R.drawable.storage_icon, AppConfig.getString(R.string.setting_storage), ""));
        items.add(new SettingItem(R.drawable.autodelete_icon, AppConfig.getString(R.string.setting_delete), ""));
        // The row value is the number of entries in the BLOCK list, read once when the view is
        // created.
        items.add(new SettingItem(R.drawable.block_icon, AppConfig.getString(R.string.setting_block), "" + AppConfig.getInstance().getDatabase(activity).getList("BLOCK").size()));

        items.add(new SettingItem(0, "", ""));
        // Row 14 shows a check mark when ads are removed; otherwise it shows the price worked out
        // above.
        if (AppConfig.adsRemoved) {
            items.add(new SettingItem(R.drawable.ads_icon, AppConfig.getString(R.string.setting_ads), "✔"));
        } else {
            items.add(new SettingItem(R.drawable.ads_icon, AppConfig.getString(R.string.setting_ads), adFreePrice));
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

        adapter = new SettingsAdapter12(this, activity, R.layout.cell_setting, items);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerDecoration(getContext(), 1));
        recyclerView.addItemDecoration(new SpacingDecoration(2));

        // showAfterLoad is false here, because the fragment was just built; the task only fills
        // the values and refreshes the adapter.
        new LoadInfoTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return rootView;
    }

    /**
     * The display name goes to the status view, and both email and name are saved. The saved email
     * is what onStart and LoadInfoTask later test to treat the user as signed in.
     */
    private void onSignedIn(GoogleSignInAccount account) {
        String info = "Signed in as " + account.getEmail();

        TextView name = rootView.findViewById(R.id.status);
        name.setText(account.getDisplayName());

        SharedPreferences signInPrefs = activity.getSharedPreferences("AnimeGermanInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = signInPrefs.edit();
        edit.putString("Email", account.getEmail());
        edit.putString("EmailName", account.getDisplayName());
        edit.apply();
        // On success the callback only changes row 14's value; the screen shows the check mark the
        // next time the adapter rebinds.
        AppConfig.getInstance().checkPurchase(account.getEmail(), new SuccessCallback() {
            @Override
            public void onSuccess() {
                items.get(14).value = "✔";
            }
        });
        // The merge dialog opens before the panel switches, and the user's choice there starts the
        // first sync for this account.
        showMergeDialog();
        updateSignInUi(true);
        AppConfig.getInstance().setAccount(account);
    }

    private void onSignInFailed(Exception e) {
        updateSignInUi(false);
        Toast.makeText(activity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
    }

    /**
     * Overwrite clears the changed flag and passes {false}. SyncTask then fetches the backup,
     * deletes local folders and the database only if the backup is present, and passes it to
     * pushData.
     */
    private void onOverwriteChosen(DialogInterface dialog, int which) {
        dialog.dismiss();
        AppConfig.getInstance().setDataChanged(activity, false);
        new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[]{false});
    }

    /**
     * Merge passes {true}. SyncTask then fetches the backup, passes it to pushData and uploads the
     * backup afterwards.
     */
    private void onMergeChosen(DialogInterface dialog, int which) {
        dialog.dismiss();
        AppConfig.getInstance().setDataChanged(activity, false);
        new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[]{true});
    }

    /**
     * Runs on the UI thread. The modal wait dialog is shown first and handed to the chosen worker,
     * whose finish step dismisses it; for example, which 1 starts cleanDownloads. Any other index
     * only closes both dialogs.
     */
    private void onCleanChoice(DialogInterface dialog, int which) {
        final ProgressDialog progressDialog = ProgressDialog.show(activity, null, AppConfig.getString(R.string.msg_wait), false, false);
        switch (which) {
            case 0:
                new Thread(() -> cleanAllFiles(progressDialog)).start();
                break;
            case 1:
                new Thread(() -> cleanDownloads(progressDialog)).start();
                break;
            case 2:
                new Thread(() -> clearFavoritesOnUi(progressDialog)).start();
                break;
            default:
                progressDialog.dismiss();
                dialog.dismiss();
        }
    }

    /**
     * Deletion runs on a new thread so removing files does not block the UI; the non-cancelable
     * dialog stays until finishCacheCleanup dismisses it.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        final ProgressDialog progressDialog = ProgressDialog.show(activity, null, AppConfig.getString(R.string.msg_wait), false, false);
        new Thread(() -> deleteCacheFiles(progressDialog)).start();
    }

    /**
     * Each folder is deleted only if it exists. On an exception, the finally block still posts the
     * finish step and the return skips the second post, so the finish step runs once on either
     * path.
     */
    private void deleteCacheFiles(ProgressDialog progressDialog) {
        try {
            File cacheFolder = new File(AppConfig.coverPath);
            if (cacheFolder.exists()) FileUtils.delete(cacheFolder);

            File downloadPath = new File(AppConfig.storePath);
            if (downloadPath.exists()) FileUtils.delete(downloadPath);
        } catch (Throwable throwable) {
            try {
                throwable.printStackTrace();
            } finally {
                activity.runOnUiThread(() -> finishCacheCleanup(progressDialog));
            }
            return;
        }

        activity.runOnUiThread(() -> finishCacheCleanup(progressDialog));
    }

    private void cleanDownloads(ProgressDialog progressDialog) {
        try {
            ArrayList<String> items = AppConfig.getInstance().getDatabase(activity).getList("DOWNLOAD");
            // For each downloaded id, the download is removed first, even when no stored item is
            // found for it.
            for (String mangaid : items) {
                AppConfig.getInstance().removeDownload(mangaid);

                AnimeItem item = AnimeRepository.find(mangaid);
                // Ids with no stored item are skipped. Otherwise, each episode is reset to state 0
                // with zero bytes and no segments, and the item's path is emptied before it is
                // saved.
                if (item == null) continue;
                item.downloading = false;
                for (AnimeItem.Episode2 episode : item.episodes) {
                    episode.state = 0;
                    episode.downloadedBytes = 0;
                    episode.segments.clear();
                }
                item.downloadPath = "";
                AnimeRepository.save(item);
            }

            // Folders are deleted only after every item is reset; an exception in the loop skips
            // the folder deletion but still reaches the finish step.
            File cacheFolder = new File(AppConfig.coverPath);
            if (cacheFolder.exists()) FileUtils.delete(cacheFolder);

            File downloadFolder = new File(AppConfig.storePath);
            if (downloadFolder.exists()) FileUtils.delete(downloadFolder);
        } catch (Throwable throwable) {
            try {
                throwable.printStackTrace();
            } finally {
                activity.runOnUiThread(() -> finishDownloadClean(progressDialog));
            }
            return;
        }

        activity.runOnUiThread(() -> finishDownloadClean(progressDialog));
    }

    /**
     * Deletes the same two folders as deleteCacheFiles but ends in finishCleanAll, which also
     * flags the data as changed.
     */
    private void cleanAllFiles(ProgressDialog progressDialog) {
        try {
            File cacheFolder = new File(AppConfig.coverPath);
            if (cacheFolder.exists()) FileUtils.delete(cacheFolder);

            File downloadFolder = new File(AppConfig.storePath);
            if (downloadFolder.exists()) FileUtils.delete(downloadFolder);
        } catch (Throwable throwable) {
            try {
                throwable.printStackTrace();
            } finally {
                activity.runOnUiThread(() -> finishCleanAll(progressDialog));
            }
            return;
        }

        activity.runOnUiThread(() -> finishCleanAll(progressDialog));
    }

    /**
     * Reached on the UI thread through clearFavoritesOnUi. It empties FAVORITES, flags the change
     * and rebuilds the screen.
     */
    private void clearFavorites(ProgressDialog progressDialog) {
        AppConfig.getInstance().getDatabase(activity).putList("FAVORITES", new ArrayList<String>());
        AppConfig.getInstance().setDataChanged(getContext(), true);
        progressDialog.dismiss();
        new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up a purchase completed while the screen was paused. The comparison with the check
        // mark avoids a needless refresh when row 14 already shows it.
        if (AppConfig.adsRemoved) {
            if (!items.get(14).value.equalsIgnoreCase("✔")) {
                items.get(14).value = "✔";
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Public entry that refreshes row values in place without replacing the fragment.
     */
    public void reloadInfo() {
        new LoadInfoTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences preferences = activity.getSharedPreferences("AnimeGermanInfo", Context.MODE_PRIVATE);
        // The stored email decides the panel state each time the fragment starts. When signed in,
        // the status shows the email rather than the display name set by onSignedIn.
        if (preferences.getString("Email", "").isEmpty()) {
            updateSignInUi(false);
        } else {
            TextView name = rootView.findViewById(R.id.status);
            name.setText(preferences.getString("Email", ""));
            updateSignInUi(true);
        }
    }

    /**
     * Syncs with the remote backup behind a horizontal progress dialog. removeAccount true pushes
     * and uploads data, then signs the user out. Otherwise booleans[0] is required: true means
     * merge, false means overwrite.
     */
    public class SyncTask extends AsyncTask<Boolean, Integer, Boolean> {
        boolean removeAccount = false;
        ProgressDialog progressDialog;

        public SyncTask(boolean removeAccount) {
            this.removeAccount = removeAccount;
        }

        @Override
        protected Boolean doInBackground(Boolean... booleans) {
            try {
                // First pass: each stored entry whose key starts with "MANGA-" and whose id
                // without that prefix is missing from DOWNLOAD has its episode segments cleared
                // and is saved. For example, "MANGA-42" is touched only when "42" is absent. The
                // pass repeats once per DOWNLOAD entry, so an empty list skips it. Errors here are
                // printed and the sync continues.
                ArrayList<String> items = AppConfig.getInstance().getDatabase(activity).getList("DOWNLOAD");
                for (String animeid : items) {
                    HashMap<String, ?> entries = (HashMap<String, ?>) AppConfig.getInstance().getDatabase(activity).getAll();
                    for (String key : entries.keySet()) {
                        if (key.startsWith("MANGA-") && !items.contains(key.replaceFirst("MANGA-", ""))) {
                            AnimeItem item = (AnimeItem) entries.get(key);
                            for (int i = 0; i < item.episodes.size(); ++i) {
                                item.episodes.get(i).segments.clear();
                                AnimeRepository.save(item);
                            }
                        }
                    }
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            try {
                SharedPreferences preferences = activity.getSharedPreferences("AnimeGermanInfo", Context.MODE_PRIVATE);
                String currentAccount = preferences.getString("Email", "");
                // Sign-out branch. It fetches the backup for the stored email, passes it to
                // pushData with this task, reports 80, and returns false if uploadBackup fails.
                if (removeAccount) {
                    HashMap map = AppConfig.fetchBackup("AnimeGerman", currentAccount);
                    AnimeInfoFetcher.getInstance().pushData(map, this);
                    publishProgress(80);
                    if (!AppConfig.uploadBackup("AnimeGerman", currentAccount)) return false;
                } else {
                    boolean merge = booleans[0];
                    // Overwrite reads remote data first and only when it is available deletes the
                    // cache and download folders and clears the store.
                    HashMap remote = merge ? null : AppConfig.fetchBackup("AnimeGerman", currentAccount);
                    // A null backup returns false before anything local is deleted.
                    if (!merge) {
                        if (remote == null) return false;
                        File cacheFolder = new File(AppConfig.coverPath);
                        if (cacheFolder.exists()) FileUtils.delete(cacheFolder);

                        File downloadFolder = new File(AppConfig.storePath);
                        if (downloadFolder.exists()) FileUtils.delete(downloadFolder);

                        AppConfig.getInstance().getDatabase(activity).clear();
                    }
                    // Reported progress steps: merge goes 10, 80, 100; overwrite goes 10, 30, 90,
                    // 100.
                    publishProgress(10);
                    if (merge) {
                        HashMap map = AppConfig.fetchBackup("AnimeGerman", currentAccount);
                        AnimeInfoFetcher.getInstance().pushData(map, this);
                        publishProgress(80);
                        if (!AppConfig.uploadBackup("AnimeGerman", currentAccount)) return false;
                    } else {
                        // Overwrite pushes the backup fetched above and, unlike merge, does not
                        // upload afterwards.
                        HashMap map = remote;
                        publishProgress(30);
                        AnimeInfoFetcher.getInstance().pushData(map, this);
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
         * publishProgress is protected. This public wrapper lets code that holds the task, which
         * is passed to pushData, move the dialog's bar.
         */
        public void reportProgress(int progress) {
            publishProgress(progress);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (!success) {
                progressDialog.dismiss();
                AlertDialog dialog = new AlertDialog.Builder(activity).create();
                dialog.setTitle("Sync Failed");
                dialog.setMessage("Can't synchronize data. Please check your connection and try again!");
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", (d, which) -> d.dismiss());
                dialog.show();
                return;
            }

            SharedPreferences preferences = activity.getSharedPreferences("AnimeGermanInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = preferences.edit();

            //Remove All Account Subscribed
            if (removeAccount) {
                try {
                    edit.remove("Email");
                    edit.remove("EmailName");
                    edit.apply();

                    // Resets the ad-removal flag in storage and in memory. Row 14 goes back to the
                    // saved price, or the fallback if none was saved.
                    AppConfig.getInstance().getDatabase().putBoolean("removeads", false);
                    AppConfig.adsRemoved = false;
                    items.get(14).value = preferences.getString("removeads", "$14.99");

                    // Offers to delete the cover and store folders now that the account is being
                    // dropped.
                    showCleanDialog(true);
                    updateSignInUi(false);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                } finally {
                    // Runs in finally, so the dialog is dismissed and the sign-out is attempted
                    // even when the steps above throw.
                    try {
                        progressDialog.dismiss();
                        revokeGoogleAccess();
                        AppConfig.getInstance().getSignInClient().signOut();
                    } catch (Throwable e1) {
                        e1.printStackTrace();
                    }
                }
            } else {
                progressDialog.dismiss();
                // Restarts the update service stopped in onPreExecute, passing it the FAVORITES
                // and FOLLOW lists, but only if it is not already running.
                if (!AppConfig.getInstance().isServiceRunning(AnimeUpdateService.class)) {
                    try {
                        Intent download = new Intent(getActivity(), AnimeUpdateService.class);
                        download.putStringArrayListExtra("FAVORITES", AppConfig.getInstance().getDatabase(getActivity()).getList("FAVORITES"));
                        download.putStringArrayListExtra("FOLLOW", AppConfig.getInstance().getDatabase(getActivity()).getList("FOLLOW"));
                        activity.startService(download);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
                new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            // Reached only on success, where it clears the changed flag.
            AppConfig.getInstance().setDataChanged(getContext(), false);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPreExecute() {
            // Stops the update service before the sync changes stored data; onPostExecute starts
            // it again after a successful sync that keeps the account.
            if (AppConfig.getInstance().isServiceRunning(AnimeUpdateService.class)) {
                AppConfig.getInstance().getCurrentActivity().stopService(new Intent(activity, AnimeUpdateService.class));
            }

            // A horizontal bar from 0 to 100 driven by publishProgress; it is not cancelable, so
            // it stays up until onPostExecute.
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
     * Computes the download folder size and the storage text off the UI thread, then writes them
     * into rows 9 and 10. When showAfterLoad is true, the fragment is replaced instead of the
     * adapter being refreshed.
     */
    private class LoadInfoTask extends AsyncTask<Void, Void, String[]> {
        ProgressDialog progressDialog;
        boolean showAfterLoad = false;

        public LoadInfoTask(boolean showAfterLoad) {
            this.showAfterLoad = showAfterLoad;
        }

        @Override
        protected String[] doInBackground(Void... values) {
            // info[0] holds the formatted size and info[1] the storage text. If an exception
            // occurs, any entry not yet set stays null.
            String[] info = new String[2];
            long cacheDownloadSize = 0;
            try {
                // The folder path is the app name joined to the storage path. A missing folder
                // leaves the size at 0, which is still formatted.
                String downloadPath = AppConfig.getInstance().buildPath(AppConfig.getStoragePath(activity, false), AppConfig.getString(io.presage.R.string.app_name));
                File downloadFolder = new File(downloadPath);
                if (downloadFolder.exists()) cacheDownloadSize = FileUtils.getSize(downloadFolder);
                info[0] = FileUtils.formatSize(cacheDownloadSize);

                String backInfo = AppConfig.getInstance().getStorageInfo(AppConfig.getStoragePath(activity, false));
                // A null storage result is shown as "Not Available!".
                if (backInfo == null) backInfo = "Not Available!";
                info[1] = backInfo;
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            return info;
        }

        @Override
        protected void onPostExecute(String[] info) {
            try {
                dataLoaded = true;
                // Row 9 gets the size as its value, and row 10 gets the storage text as its detail
                // line.
                items.get(9).value = info[0];
                items.get(10).detail = info[1];

                progressDialog.dismiss();
                // A new instance reruns onCreateView, so every row, including the block count and
                // ad row, is rebuilt from stored data.
                if (showAfterLoad) {
                    FragmentManager manager = getActivity().getSupportFragmentManager();
                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.replace(com.appodeal.ads.R.id.container, SettingsFragment.newInstance());
                    transaction.commit();
                } else {
                    adapter.notifyDataSetChanged();
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            dataLoaded = false;
            SharedPreferences preferences = activity.getSharedPreferences("AnimeGermanInfo", Context.MODE_PRIVATE);
            // The counters are filled on the UI thread, and only when an email is stored;
            // otherwise those views keep their current text.
            if (!preferences.getString("Email", "").isEmpty()) {
                try {
                    txtFavorites.setText(String.valueOf(AppConfig.getInstance().getDatabase(activity).getList("FAVORITES").size()));
                    txtFollow.setText(String.valueOf(AppConfig.getInstance().getDatabase(activity).getList("FOLLOW").size()));
                    txtDownload.setText(String.valueOf(AppConfig.getInstance().getDatabase(activity).getList("DOWNLOAD").size()));
                    txtRecent.setText(String.valueOf(AppConfig.getInstance().getDatabase(activity).getList("RECENT").size()));
                    txtSyncDate.setText(AppConfig.getString(R.string.setting_sync) + ": " + AppConfig.getInstance().getLastSyncDate(activity));
                    // The sync date label is set to 10sp.
                    txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }

            // A spinner dialog shown while loading; onPostExecute dismisses it.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(AppConfig.getString(R.string.msg_reload));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }
}
