/*
 * Builds the settings screen as a RecyclerView of SettingItem rows and handles Google sign-in,
 * cloud sync and local data cleanup around it. onCreateView fills the fixed-order items list and
 * starts an InfoLoadTask, which reads cache size and storage status off the UI thread and writes
 * them into rows 9 and 10. A sign-in result comes back through onActivityResult and leads to an
 * overwrite-or-merge dialog. SyncTask then restores or uploads backup data. On success it either
 * finishes sign-out, or restarts the update service and reloads the screen. Cleanup actions delete
 * files on plain threads, hop back to the UI thread to clear database lists, and finish with
 * InfoLoadTask(true), which swaps in a fresh fragment instance.
 */
package com.calbeno.fr.activity;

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
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.calbeno.SuccessCallback;
import com.calbeno.fr.common.AnimeUpdateService;
import com.calbeno.fr.common.BackgroundTasks;
import com.calbeno.AppConfig;
import com.calbeno.AnimeRepository;
import com.calbeno.DividerDecoration;
import com.calbeno.StorageHelper;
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
import app.settings.SettingsAdapter;

public class SettingsFragment extends Fragment {
    /**
     * Built in onCreateView over items; InfoLoadTask and onResume call notifyDataSetChanged on it
     * after changing row values in place.
     */
    SettingsAdapter adapter;

    RecyclerView settingsList;

    /**
     * Host activity, or AppConfig's current activity when getActivity() returns null at view
     * creation; dialogs, preference reads and database calls in this class go through it.
     */
    Activity activity;

    /**
     * Set false in InfoLoadTask.onPreExecute and true in its onPostExecute; nothing in this class
     * reads it.
     */
    Boolean infoLoaded;

    /**
     * Row order is fixed by onCreateView and other code reaches rows by index: 9 gets the cache
     * size, 10 the storage detail, 14 the remove-ads price or marker. Inserting or removing a row
     * above 14 shifts those lookups onto the wrong rows.
     */
    ArrayList<SettingItem> items = new ArrayList();

    /**
     * Header views filled by InfoLoadTask.onPreExecute only while an email is stored; syncButton
     * starts a merge sync.
     */
    private TextView favoritesCount, followCount, downloadCount, recentCount, syncDateText;
    private ImageButton syncButton;

    /**
     * Called from a worker thread only to post clearFavorites to the UI thread, because
     * clearFavorites dismisses a dialog and starts an AsyncTask.
     */
    private void runClearFavorites(ProgressDialog progressDialog) {
        activity.runOnUiThread(() -> clearFavorites(progressDialog));
    }

    /**
     * UI-thread tail of the post-sign-out delete: wipes the whole database and reloads into a
     * fresh fragment, but unlike resetAllData it leaves the data-changed flag untouched.
     */
    private void resetData(ProgressDialog progressDialog) {
        AppConfig.getInstance().getDatabase(activity).clear();
        progressDialog.dismiss();
        new InfoLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Worker-thread part of the post-sign-out delete. It removes the cover and store directories.
     * The finally block posts resetData even when deletion throws, so the progress dialog is still
     * dismissed.
     */
    private void deleteCacheFiles(ProgressDialog progressDialog) {
        try {
            File file = new File(AppConfig.coverPath);
            if (file.exists()) FileUtils.delete(file);
            file = new File(AppConfig.storePath);
            if (file.exists()) FileUtils.delete(file);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            activity.runOnUiThread( () -> resetData(progressDialog));
        }
    }

    /**
     * Clean-all tail: same as resetData but also marks data as changed.
     */
    private void resetAllData(ProgressDialog progressDialog) {
        AppConfig.getInstance().getDatabase(activity).clear();
        AppConfig.getInstance().setDataChanged(getContext(), true);
        progressDialog.dismiss();
        new InfoLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Clean-all worker step; the deletion matches deleteCacheFiles, but it finishes with
     * resetAllData so the change flag gets set.
     */
    private void deleteCacheFilesAndResetAll(ProgressDialog progressDialog) {
        try {
            File file = new File(AppConfig.coverPath);
            if (file.exists()) FileUtils.delete(file);
            file = new File(AppConfig.storePath);
            if (file.exists()) FileUtils.delete(file);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            activity.runOnUiThread( () -> resetAllData(progressDialog));
        }
    }

    /**
     * UI-thread tail of the clean-downloads option. It replaces the DOWNLOAD list with an empty
     * one after deleteDownloadsInBackground has reset each item, then marks data changed and
     * reloads.
     */
    private void clearDownloads(ProgressDialog progressDialog) {
        AppConfig.getInstance().getDatabase(activity).putList("DOWNLOAD", new ArrayList<String>());
        AppConfig.getInstance().setDataChanged(getContext(), true);
        progressDialog.dismiss();
        new InfoLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private void onSignInClicked(View view)
    {
        startSignIn();
    }

    private void onSignOutClicked(View view)
    {
        showSignOutDialog();
    }

    /**
     * Plays a 500 ms wave animation on the tapped button and starts a non-sign-out SyncTask with
     * merge set to true.
     */
    private void onSyncClicked(View view)
    {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(view);
        new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[]{true});
    }

    /**
     * Registered as a complete listener, so it runs on success or failure of the revoke and
     * switches the views to signed out either way.
     */
    private void onRevokeComplete(Task task)
    {
        updateSignInViews(false);
    }

    /**
     * Starts SyncTask in sign-out mode with an empty parameter array; that mode never reads
     * booleans[0].
     */
    private void onSignOutConfirmed(DialogInterface dialogInterface, int n)
    {
        dialogInterface.dismiss();
        new SyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[0]);
    }

    /**
     * Shown right after sign-in. The positive button overwrites local data with the remote backup
     * and the negative button merges them; both first clear the data-changed flag.
     */
    private void showSignInDataDialog() {
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setMessage(AppConfig.getString(R.string.msg_data_signin));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, AppConfig.getString(R.string.msg_overwrite),
                (dialogInterface, n) -> onOverwriteChosen(dialogInterface, n));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppConfig.getString(R.string.msg_merge),
                (dialogInterface, n) -> onMergeChosen(dialogInterface, n));
        dialog.show();
    }

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * Exceptions from the sign-in client are printed and swallowed, so the sign-out steps after
     * this call in SyncTask.onPostExecute still run.
     */
    private void revokeAccess()
    {
        try {
            AppConfig.getInstance().getSignInClient().revokeAccess().addOnCompleteListener(task -> onRevokeComplete(task));
        }
        catch (Throwable throwable)
        {
            throwable.printStackTrace();
        }
    }

    /**
     * Request code 1 must match the check in onActivityResult, or the result is ignored.
     */
    private void startSignIn()
    {
        startActivityForResult(AppConfig.getInstance().getSignInClient().getSignInIntent(), 1);
    }

    private void showSignOutDialog()
    {
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setMessage(AppConfig.getString(R.string.msg_data_signout));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, AppConfig.getString(R.string.msg_yes),
                (dialogInterface, n) -> onSignOutConfirmed(dialogInterface, n));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppConfig.getString(R.string.msg_no), (dialogInterface, n) -> dialogInterface.dismiss());
        dialog.show();
    }

    /**
     * Toggles the sign-in button against the status and sign-out group. Callers derive signedIn
     * from a stored email or from a sign-in or revoke outcome.
     */
    private void updateSignInViews(boolean signedIn)
    {
        if (signedIn)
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
     * Extracts the account from the result intent asynchronously; success goes to onSignedIn and
     * failure to onSignInFailed.
     */
    private void handleSignInResult(Intent intent)
    {
        GoogleSignIn.getSignedInAccountFromIntent(intent)
                .addOnSuccessListener(googleSignInAccount -> onSignedIn(googleSignInAccount))
                .addOnFailureListener(e -> onSignInFailed(e));
    }

    /**
     * which indexes the three-entry list built in showCleanupDialog: 0 clean all, 1 downloads, 2
     * favorites. Any other value closes both dialogs. The progress dialog is shown before the
     * switch and is dismissed by the UI-thread step that ends the chosen path.
     */
    private void onCleanOptionChosen(DialogInterface dialogInterface, int n)
    {
        final ProgressDialog progressDialog = ProgressDialog.show(activity, null,
                AppConfig.getString(R.string.msg_wait), false, false);
        switch (n) {
            default: {
                progressDialog.dismiss();
                dialogInterface.dismiss();
                break;
            }
            case 0: {
                // Deletion runs off the UI thread; the worker posts resetAllData back when done.
                new Thread(() -> deleteCacheFilesAndResetAll(progressDialog)).start();
                break;
            }
            case 1: {
                new Thread(() -> deleteDownloadsInBackground(progressDialog)).start();
                break;
            }
            case 2: {
                // This thread only posts back to the UI thread, so the favorites clearing itself
                // runs on the main thread.
                new Thread(() -> runClearFavorites(progressDialog)).start();
                break;
            }
        }
    }

    /**
     * Reached from the yes button of the delete prompt that a successful sign-out shows. It
     * deletes cached files on a worker, and resetData then wipes the database.
     */
    private void onDeleteConfirmed(DialogInterface dialogInterface, int n) {
        final ProgressDialog progressDialog = ProgressDialog.show(activity, null,
                AppConfig.getString(R.string.msg_wait), false, false);
        new Thread(() -> deleteCacheFiles(progressDialog)).start();
    }

    /**
     * Stores email and display name in the AnimeFrenchInfo preferences. onStart, InfoLoadTask and
     * SyncTask read the email to decide signed-in state and which backup to use.
     */
    private void onSignedIn(GoogleSignInAccount account)
    {
        String text = "Signed in as " + account.getEmail();
        TextView textView = rootView.findViewById(R.id.status);
        textView.setText(account.getDisplayName());

        SharedPreferences settings = activity.getSharedPreferences("AnimeFrenchInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("Email", account.getEmail());
        editor.putString("EmailName", account.getDisplayName());
        editor.apply();

        // Row 14 is the remove-ads entry
        AppConfig.getInstance().checkPurchase(account.getEmail(), new SuccessCallback() {
            @Override
            public void onSuccess() {
                items.get(14).value = "\u2714";
            }
        });

        // The overwrite-or-merge dialog is shown before the views switch to signed in; the user's
        // choice there starts the actual SyncTask.
        showSignInDataDialog();
        updateSignInViews(true);
        AppConfig.getInstance().setAccount(account);
    }

    /**
     * The exception is not inspected; the user gets a toast and the sign-in button is shown again.
     */
    private void onSignInFailed(Exception exception)
    {
        updateSignInViews(false);
        Toast.makeText(activity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
    }

    /**
     * Clears the data-changed flag before syncing; SyncTask sets it false again only on success.
     */
    private void onOverwriteChosen(DialogInterface dialogInterface, int n)
    {
        dialogInterface.dismiss();
        AppConfig.getInstance().setDataChanged(activity, false);
        // A false parameter selects overwrite mode, which replaces local data with the fetched data.
        new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[]{false});
    }

    /**
     * Merge passes true, so SyncTask restores the fetched backup over existing data without
     * clearing the database first, and then uploads the result.
     */
    private void onMergeChosen(DialogInterface dialogInterface, int n)
    {
        dialogInterface.dismiss();
        AppConfig.getInstance().setDataChanged(activity, false);
        new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[]{true});
    }

    /**
     * For each URL in the DOWNLOAD list, removes the download through AppConfig. If the repository
     * has the item, it clears its downloaded flag, path and each episode's progress, byte count
     * and segments, then saves it. Example: with two URLs where only one is found in the
     * repository, one item is saved and the other is only passed to removeDownload.
     */
    private void deleteDownloadsInBackground(ProgressDialog progressDialog) {
        try {
            ArrayList<String> animeUrls = AppConfig.getInstance().getDatabase(activity).getList("DOWNLOAD");

            for (String animeUrl : animeUrls) {
                AppConfig.getInstance().removeDownload(animeUrl);
                AnimeItem animeItem = AnimeRepository.find(animeUrl);

                if (animeItem != null) {
                    animeItem.downloaded = false;

                    for (AnimeItem.Episode2 episode : animeItem.episodes) {
                        episode.progress = 0;
                        episode.downloadedBytes = 0L;
                        episode.segments.clear();
                    }

                    animeItem.downloadPath = "";

                    AnimeRepository.save(animeItem);
                }
            }

            // The cover and store directories are removed after the per-item reset. A throw
            // anywhere above skips the rest, but the finally block still hands off to
            // clearDownloads on the UI thread.
            File file = new File(AppConfig.coverPath);
            if (file.exists()) FileUtils.delete(file);
            file = new File(AppConfig.storePath);
            if (file.exists()) FileUtils.delete(file);

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            activity.runOnUiThread(() -> clearDownloads(progressDialog));
        }
    }

    /**
     * Empties FAVORITES, marks data changed, dismisses the progress dialog and reloads into a
     * fresh fragment.
     */
    private void clearFavorites(ProgressDialog progressDialog)
    {
        AppConfig.getInstance().getDatabase(activity).putList("FAVORITES", new ArrayList<String>());
        AppConfig.getInstance().setDataChanged(getContext(), true);
        progressDialog.dismiss();
        new InfoLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Public refresh that updates rows 9 and 10 in place via notifyDataSetChanged instead of
     * replacing the fragment.
     */
    public void reloadInfo()
    {
        new InfoLoadTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public void openBillingScreen()
    {
        AppConfig.getInstance().launchPurchase(activity);
    }

    /**
     * true shows a yes/no prompt to delete local caches and the database, used after sign-out;
     * false shows the three-option clean list handled by onCleanOptionChosen.
     */
    public void showCleanupDialog(boolean cleanOrDelete)
    {
        if (cleanOrDelete)
        {
            AlertDialog dialog = new AlertDialog.Builder(activity).create();
            dialog.setMessage(AppConfig.getString(R.string.msg_delete_title));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, AppConfig.getString(R.string.msg_yes),
                    (dialogInterface, n) -> onDeleteConfirmed(dialogInterface, n));
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppConfig.getString(R.string.msg_no), (dialogInterface, n) -> dialogInterface.dismiss());
            dialog.show();
        }
        else
        {
            // Array order defines the which values that onCleanOptionChosen switches on.
            CharSequence colors[] = new CharSequence[]{AppConfig.getString(R.string.msg_clean_all),
                    AppConfig.getString(R.string.msg_clean_download),
                    AppConfig.getString(R.string.msg_clean_favorites)};

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(AppConfig.getString(R.string.msg_clean_title));

            builder.setItems(colors, (dialog, which) -> onCleanOptionChosen(dialog, which));

            builder.setNegativeButton(AppConfig.getString(R.string.msg_cancel), (dialog, which) -> dialog.dismiss());

            builder.show();
        }
    }

    /**
     * Only request code 1 from startSignIn is handled and resultCode is not checked, so the Task
     * built from the intent alone decides success or failure. Any exception is printed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            try {
                handleSignInResult(data);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The cast requires the host to be Main; index 6 is passed to its title setter.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).setTitleForPosition(6);
    }

    private View rootView;

    /**
     * Inflates the layout, wires listeners, builds the rows, then starts a non-reloading
     * InfoLoadTask to fill rows 9 and 10. Because items is appended here, reloads that must
     * rebuild the list replace the fragment with a new instance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_settings, container, false);
        activity = getActivity() == null ? AppConfig.getInstance().getCurrentActivity() : getActivity();
        rootView.findViewById(R.id.sign_in_button).setOnClickListener(v -> onSignInClicked(v));
        rootView.findViewById(R.id.sign_out_button).setOnClickListener(v -> onSignOutClicked(v));

        favoritesCount = rootView.findViewById(R.id.txtFavorites);
        followCount = rootView.findViewById(R.id.txtFollow);
        downloadCount = rootView.findViewById(R.id.txtDownload);
        recentCount = rootView.findViewById(R.id.txtRecent);
        syncDateText = rootView.findViewById(R.id.txtSyncDate);
        syncButton = rootView.findViewById(R.id.btnSync);
        syncButton.setOnClickListener(v -> onSyncClicked(v));

        SharedPreferences settings = activity.getSharedPreferences("AnimeFrenchInfo", Context.MODE_PRIVATE);
        // The cached remove-ads price falls back to $14.99 until billing details have been saved
        // once.
        String adsPrice = settings.getString("removeads", "$14.99");

        // The storage helper is created lazily on the first view creation that finds it missing.
        if (AppConfig.storage == null) AppConfig.storage = StorageHelper.create(activity);

        // Only while ads are not removed and billing details exist, the price of the removeads SKU
        // replaces the cached one. It is also saved for later launches.
        if (!AppConfig.adsRemoved && AppConfig.getInstance().skuDetailsList != null)
        {
            for (SkuDetails skuDetails : AppConfig.getInstance().skuDetailsList)
            {
                String sku = skuDetails.getSku();
                String price = skuDetails.getPrice();
                if (sku.equals("removeads"))
                {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("removeads", price);
                    editor.apply();
                    adsPrice = price;
                }
            }
        }

        settingsList = rootView.findViewById(R.id.listSetting);

        SharedPreferences preferences = activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        String animeServer = preferences.getString("ANIME-SOURCE", "");

        // The source name is shown uppercase with two trailing spaces. For example, a stored vf
        // becomes "VF  ", and an empty preference gives just the two spaces.
        animeServer = animeServer.toUpperCase() + "  ";

        items.add(new SettingItem(R.drawable.ic_mangaworld, "Manga World \u2013 Best Manga Reader", ""));
        items.add(new SettingItem(com.appodeal.ads.R.drawable.ic_launcher, AppConfig.getString(R.string.setting_animesource), animeServer));

        items.add(new SettingItem(0, "", ""));
        items.add(new SettingItem(R.drawable.orientation_icon, AppConfig.getString(R.string.setting_orientation), ""));
        items.add(new SettingItem(R.drawable.defaultscreen_icon, AppConfig.getString(R.string.setting_screen), ""));
        items.add(new SettingItem(R.drawable.theme_icon, AppConfig.getString(R.string.setting_theme), ""));
        items.add(new SettingItem(R.drawable.adult_icon, AppConfig.getString(R.string.setting_adult), ""));
        items.add(new SettingItem(R.drawable.notification_icon, AppConfig.getString(R.string.setting_notification), ""));

        items.add(new SettingItem(0, "", ""));
        // Index 9; this placeholder stays until InfoLoadTask writes the formatted cache size.
        items.add(new SettingItem(R.drawable.db_icon, AppConfig.getString(R.string.setting_db), "...KB"));
        // Index 10; its detail text receives the storage status from InfoLoadTask.
        items.add(new SettingItem(R.drawable.storage_icon, AppConfig.getString(R.string.setting_storage), ""));
        items.add(new SettingItem(R.drawable.autodelete_icon, AppConfig.getString(R.string.setting_delete), ""));
        // Shows how many entries the BLOCK list holds.
        items.add(new SettingItem(R.drawable.block_icon, AppConfig.getString(R.string.setting_block), AppConfig.getInstance().getDatabase(activity).getList("BLOCK").size() + ""));

        items.add(new SettingItem(0, "", ""));

        if (AppConfig.adsRemoved)
            items.add(new SettingItem(R.drawable.ads_icon, AppConfig.getString(R.string.setting_ads), "\u2714"));
        else
            items.add(new SettingItem(R.drawable.ads_icon, AppConfig.getString(R.string.setting_ads), adsPrice));

        items.add(new SettingItem(R.drawable.consent_icon, AppConfig.getString(R.string.setting_consent), ""));
        items.add(new SettingItem(R.drawable.rating_icon, AppConfig.getString(R.string.setting_rating), ""));
        items.add(new SettingItem(R.drawable.share_icon, AppConfig.getString(R.string.setting_share), ""));
        items.add(new SettingItem(R.drawable.more_icon, AppConfig.getString(R.string.setting_more), ""));

        items.add(new SettingItem(0, "", ""));
        items.add(new SettingItem(R.drawable.facebook_icon, "Facebook", ""));
        items.add(new SettingItem(R.drawable.mail_icon, AppConfig.getString(R.string.setting_mail), ""));
        items.add(new SettingItem(R.drawable.privacy_icon, AppConfig.getString(R.string.privacy_info), ""));
        items.add(new SettingItem(R.drawable.info_icon, AppConfig.getString(R.string.setting_info), "2.10.1"));

        adapter = new SettingsAdapter(this, activity, R.layout.cell_setting, items);
        settingsList.setAdapter(adapter);
        settingsList.setLayoutManager(new LinearLayoutManager(getContext()));
        settingsList.addItemDecoration(new DividerDecoration(getContext(), DividerItemDecoration.VERTICAL));
        settingsList.addItemDecoration(new SpacingDecoration(2));

        // Started after the adapter is set, because onPostExecute notifies it.
        new InfoLoadTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Picks up an ads-removed state reached while this screen was not resumed. It switches row
        // 14 to the marker and refreshes, and is skipped when the row already shows it.
        if (AppConfig.adsRemoved && !items.get(14).value.equalsIgnoreCase("\u2714"))
        {
            items.get(14).value = "\u2714";
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A stored email means signed in. Here the status line shows the email, whereas onSignedIn
     * shows the display name.
     */
    @Override
    public void onStart() {
        super.onStart();

        SharedPreferences settings = activity.getSharedPreferences("AnimeFrenchInfo", Context.MODE_PRIVATE);
        String email = settings.getString("Email", "");

        if (email.isEmpty()) {
            updateSignInViews(false);
        } else {
            TextView textView = rootView.findViewById(R.id.status);
            textView.setText(settings.getString("Email", ""));
            updateSignInViews(true);
        }
    }

    /**
     * The constructor flag selects sign-out mode. Otherwise booleans[0] is the merge flag for a
     * normal sync. The Boolean result decides between the failure dialog and the success handling
     * in onPostExecute.
     */
    public class SyncTask extends AsyncTask<Boolean, Integer, Boolean>
    {
        ProgressDialog progressDialog;

        /**
         * True only for tasks started from the sign-out confirmation.
         */
        boolean signingOut = false;

        public SyncTask(boolean signout)
        {
            signingOut = signout;
        }

        /**
         * A first pass goes over each DOWNLOAD entry and scans the whole database. It clears
         * episode segments of MANGA- prefixed entries whose key without the prefix is not in
         * DOWNLOAD; errors there are printed and the sync continues. Then the backup for the
         * stored email is fetched and restored. This task is passed along with it.
         */
        @Override
        protected Boolean doInBackground(Boolean... booleans) {
            try
            {
                ArrayList<String> downloads = AppConfig.getInstance().getDatabase(activity).getList("DOWNLOAD");
                for (String key : downloads)
                {
                    HashMap<String, ?> mangasDB = (HashMap<String, ?>)AppConfig.getInstance().getDatabase(activity).getAll();

                    for(final String item : mangasDB.keySet())
                    {
                        if(item.startsWith("MANGA-") && !downloads.contains(item.replaceFirst("MANGA-", "")))
                        {
                            AnimeItem animeItem = (AnimeItem)mangasDB.get(item);
                            for (int c = 0;c<animeItem.episodes.size() ;c++)
                            {
                                animeItem.episodes.get(c).segments.clear();
                                AnimeRepository.save(animeItem);
                            }
                        }
                    }
                }
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }

            try {
                SharedPreferences settings = activity.getSharedPreferences("AnimeFrenchInfo", Context.MODE_PRIVATE);
                String email = settings.getString("Email", "");

                // Sign-out: restore the remote backup, then upload local state. An upload failure
                // returns false, and the account stays stored.
                if (signingOut)
                {
                    HashMap<String, Object> dataMap = AppConfig.fetchBackup("AnimeFrench", email);
                    BackgroundTasks.getInstance().restore(dataMap, this);
                    publishProgress(80);
                    if (!AppConfig.uploadBackup("AnimeFrench", email)) {
                        return false;
                    }
                }
                else
                {
                    Boolean merge = booleans[0];
                    // Overwrite mode (merge is false): local cache directories and the whole
                    // database are wiped only after the remote data has been fetched. If the fetch
                    // returns null, the task fails with local data kept.

                    publishProgress(10);
                    // Progress goes 10, 80, then 100 below; a false upload result ends the task as
                    // failed.
                    if (merge) {
                        HashMap<String, Object> dataMap = AppConfig.fetchBackup("AnimeFrench", email);
                        BackgroundTasks.getInstance().restore(dataMap, this);
                        publishProgress(80);
                        if (!AppConfig.uploadBackup("AnimeFrench", email)) {
                            return false;
                        }
                    } else {
                        // Overwrite progress goes 10, 30, 90, then 100.
                        HashMap<String, Object> dataMap = AppConfig.fetchBackup("AnimeFrench", email);
                        if (dataMap != null) {
                            File file = new File(AppConfig.coverPath);
                            if (file.exists()) FileUtils.delete(file);
                            file = new File(AppConfig.storePath);
                            if (file.exists()) FileUtils.delete(file);

                            AppConfig.getInstance().getDatabase(activity).clear();
                            publishProgress(30);
                            BackgroundTasks.getInstance().restore(dataMap, this);
                            publishProgress(90);
                        } else {
                            return false;
                        }
                    }
                }

                publishProgress(100);
            }
            catch (Throwable e)
            {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        /**
         * Exposes the protected publishProgress to code holding this task, such as the restore
         * call that receives it.
         */
        public void updateProgress(int progress)
        {
            publishProgress(progress);
        }

        /**
         * A false result dismisses the progress dialog and shows only the error dialog. The early
         * return skips the data-changed reset at the end.
         */
        @Override
        protected void onPostExecute(Boolean result)
        {
            if (!result)
            {
                progressDialog.dismiss();
                AlertDialog dialog = new AlertDialog.Builder(activity).create();
                dialog.setTitle("Sync Failed");
                dialog.setMessage("Can't synchronize data. Please check your connection and try again!");
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", (dialogInterface, n) -> dialogInterface.dismiss());
                dialog.show();
                return;
            }
            else
            {
                SharedPreferences settings = activity.getSharedPreferences("AnimeFrenchInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // Sign-out success clears the stored account. It resets the remove-ads state and
                // shows the cached price in row 14, then offers to delete local data. Revoke and
                // sign-out sit in the finally block, so they still run if the UI steps throw.
                if (signingOut)
                {
                    try {
                        editor.remove("Email");
                        editor.remove("EmailName");
                        editor.apply();

                        AppConfig.getInstance().getDatabase().putBoolean("removeads", false);
                        AppConfig.adsRemoved = false;
                        items.get(14).value = settings.getString("removeads", "$14.99");

                        showCleanupDialog(true);

                        updateSignInViews(false);
                    }
                    catch (Throwable e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        try
                        {
                            progressDialog.dismiss();
                            revokeAccess();
                            AppConfig.getInstance().getSignInClient().signOut();
                        }
                        catch (Throwable throwable)
                        {
                            throwable.printStackTrace();
                        }
                    }
                }
                else
                {
                    // Normal sync success restarts the update service that onPreExecute stopped,
                    // passing it the FAVORITES and FOLLOW lists. It then rebuilds the screen
                    // through a reloading InfoLoadTask.
                    progressDialog.dismiss();

                    if (!AppConfig.getInstance().isServiceRunning(AnimeUpdateService.class)) {
                        try {
                            Intent intent = new Intent(getActivity(), AnimeUpdateService.class);
                            intent.putStringArrayListExtra("FAVORITES", AppConfig.getInstance().getDatabase(getActivity()).getList("FAVORITES"));
                            intent.putStringArrayListExtra("FOLLOW", AppConfig.getInstance().getDatabase(getActivity()).getList("FOLLOW"));
                            activity.startService(intent);
                        }
                        catch (Throwable e)
                        {
                            e.printStackTrace();
                        }
                    }

                    new InfoLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            }

            // Reached only on success, in both modes.
            AppConfig.getInstance().setDataChanged(getContext(), false);
        }

        /**
         * Values arrive in the 0 to 100 range set by setMax(100).
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setProgress(values[0]);
        }

        /**
         * Stops the update service for the whole sync; onPostExecute restarts it only after a
         * successful non-sign-out sync. The horizontal dialog cannot be cancelled, so it stays
         * until onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute()
        {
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

    /**
     * The result array holds two strings. [0] is the formatted size of the app folder under
     * storage and [1] is the storage status text; onPostExecute writes them to rows 9 and 10. With
     * reloadFragment true, the fragment in the host container is then replaced by a new instance
     * instead of notifying the adapter.
     */
    private class InfoLoadTask extends AsyncTask<Void, Void, String[]>
    {
        boolean reloadFragment = false;

        ProgressDialog progressDialog;

        public InfoLoadTask(boolean redraw)
        {
            reloadFragment = redraw;
        }

        @Override
        protected String[] doInBackground(Void... voids) {
            String results[] = new String[2];

            try {
                // The folder path is the storage path joined with the app name string. A missing
                // folder counts as 0 bytes, so results[0] becomes formatSize(0).
                String cacheDir = AppConfig.getInstance().buildPath(AppConfig.getStoragePath(activity, false), AppConfig.getString(io.presage.R.string.app_name));
                File appDir = new File(cacheDir);
                long cacheSizeLong = 0;
                if (appDir.exists()) cacheSizeLong = FileUtils.getSize(appDir);

                results[0] = FileUtils.formatSize(cacheSizeLong);

                String statusSync = AppConfig.getInstance().getStorageInfo(AppConfig.getStoragePath(activity, false));
                // A null status from AppConfig is replaced by fixed text before it goes into the
                // row.
                if (statusSync == null) {
                    statusSync = "Not Available!";
                }

                results[1] = statusSync;
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
            return results;
        }

        /**
         * Any exception here is printed and swallowed. The spinner is dismissed before any
         * fragment replace.
         */
        @Override
        protected void onPostExecute(String[] value) {
            try
            {
                infoLoaded = true;
                items.get(9).value = value[0];
                items.get(10).detail = value[1];

                progressDialog.dismiss();

                if (reloadFragment)
                {
                    // Replacing with newInstance() discards this fragment and its items list, so
                    // the new view rebuilds every row from current data.
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                            .beginTransaction();
                    transaction.replace(com.appodeal.ads.R.id.container, SettingsFragment.newInstance());
                    transaction.commit();
                }
                else
                {
                    adapter.notifyDataSetChanged();
                }
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Header counts and the sync date are refreshed only when an email is stored; otherwise
         * they keep their previous text. A spinner dialog then stays up during the background size
         * calculation.
         */
        @Override
        protected void onPreExecute()
        {
            infoLoaded = false;

            SharedPreferences settings = activity.getSharedPreferences("AnimeFrenchInfo", Context.MODE_PRIVATE);
            String emailValue = settings.getString("Email", "");

            if (!emailValue.isEmpty())
            {
                try
                {
                    favoritesCount.setText(String.valueOf(AppConfig.getInstance().getDatabase(activity).getList("FAVORITES").size()));
                    followCount.setText(String.valueOf(AppConfig.getInstance().getDatabase(activity).getList("FOLLOW").size()));
                    downloadCount.setText(String.valueOf(AppConfig.getInstance().getDatabase(activity).getList("DOWNLOAD").size()));
                    recentCount.setText(String.valueOf(AppConfig.getInstance().getDatabase(activity).getList("RECENT").size()));

                    syncDateText.setText(AppConfig.getString(R.string.setting_sync) + ": " + AppConfig.getInstance().getLastSyncDate(activity));
                    // The sync date text is set to 10 sp each time it is refreshed.
                    syncDateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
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
