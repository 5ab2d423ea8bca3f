/*
 * Builds the settings screen: a 24-row SettingItem list shown through SettingsAdapter11, plus a
 * sign-in header with list counts and a sync button. SettingsInfoTask fills the database-size and
 * storage rows off the UI thread, and it can then replace this fragment with a fresh one.
 * SyncDataTask exchanges the backup after a sign-in choice, a manual sync or a sign-out. When it
 * succeeds, it either clears the account state or restarts AnimeUpdateService. The clean actions
 * delete the cover and store folders on plain threads, then clear database lists on the UI thread,
 * and end in SettingsInfoTask(true). The stored "Email" preference in "AnimeIndoInfo" is the
 * shared signal for signed-in state.
 */
package com.calbeno.id.activity;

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
import com.calbeno.DividerDecoration;
import com.calbeno.SpacingDecoration;
import com.calbeno.StorageHelper;
import com.calbeno.SuccessCallback;
import com.calbeno.AppConfig;
import com.calbeno.id.common.AnimeUpdateService;
import com.calbeno.id.common.ApiClient;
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
import app.settings.SettingsAdapter11;
import app.settings.SettingItem;

public class SettingsFragment2 extends Fragment {
    private View rootView;
    Activity activity;
    /**
     * Row order is fixed by onCreateView, and other code reaches rows by index: 9 for database
     * size, 10 for storage, 14 for the ads row. Inserting or removing a row shifts all of these.
     */
    ArrayList<SettingItem> items = new ArrayList<>();
    SettingsAdapter11 adapter;
    private TextView favoritesText;
    private TextView followText;
    private TextView downloadText;
    private TextView recentText;
    private TextView syncDateText;

    private ImageButton syncButton;
    /**
     * Boxed flag, null until the first SettingsInfoTask starts, then false while a task runs and
     * true once its onPostExecute is reached.
     */
    Boolean infoLoaded;

    RecyclerView settingsList;

    /**
     * Refreshes the header counts on the UI thread, measures the database folder and reads storage
     * text in the background, then writes both into rows 9 and 10.
     */
    private class SettingsInfoTask extends AsyncTask<Void, Void, String[]>
    {
        /**
         * When true, the task ends by replacing this fragment with a new instance, whose
         * onCreateView rebuilds every row from current data. When false, it only notifies the
         * adapter.
         */
        boolean replaceFragment;
        ProgressDialog progressDialog;

        public SettingsInfoTask(boolean replaceFragmentNew)
        {
            replaceFragment = replaceFragmentNew;
        }

        @Override
        protected void onPreExecute() {
            // The counts below are read only while an email is stored, that is, while signed in. A
            // database error is printed and the spinner is still shown.
            infoLoaded = false;
            SharedPreferences prefs = activity.getSharedPreferences("AnimeIndoInfo", Context.MODE_PRIVATE);
            String email = prefs.getString("Email", "");
            if (!email.isEmpty())
            {
                try {
                    favoritesText.setText(String.valueOf(AppConfig.getInstance().getDatabase(activity).getList("FAVORITES").size()));
                    followText.setText(String.valueOf(AppConfig.getInstance().getDatabase(activity).getList("FOLLOW").size()));
                    downloadText.setText(String.valueOf(AppConfig.getInstance().getDatabase(activity).getList("DOWNLOAD").size()));
                    recentText.setText(String.valueOf(AppConfig.getInstance().getDatabase(activity).getList("RECENT").size()));
                    syncDateText.setText(AppConfig.getString(R.string.setting_sync) + ": " + AppConfig.getInstance().getLastSyncDate(activity));
                    syncDateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                }
                catch (Throwable ex)
                {
                    ex.printStackTrace();
                }
            }
            // show the progress..
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(AppConfig.getString(R.string.msg_reload));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected String[] doInBackground(Void... params) {
            // Slot 0 holds the formatted size for row 9 and slot 1 the storage text for row 10. If
            // a step below throws, any slot not yet set stays null and is written to its row as
            // null.
            String[] result = new String[2];
            long fileSizeDB = 0;
            try
            {
                // Measures the app-name folder under the storage path returned for the false flag.
                // A missing folder keeps the size at 0, which is still passed through
                // FileUtils.formatSize.
                String dbPath = AppConfig.getInstance().buildPath(AppConfig.getStoragePath(activity, false), AppConfig.getString(io.presage.R.string.app_name));
                File f = new File(dbPath);
                if (f.exists())
                    fileSizeDB = FileUtils.getSize(f);
                result[0] = FileUtils.formatSize(fileSizeDB);
                String syncDate = AppConfig.getInstance().getStorageInfo(AppConfig.getStoragePath(activity, false));
                // A null from getStorageInfo is shown as the fallback text instead of an empty
                // detail.
                result[1] = syncDate == null ? "Not Available!" : syncDate;
            }
            catch (Throwable ex)
            {
                ex.printStackTrace();
            }
            return result;
        }

        protected void onPostExecute(String[] result)
        {
            try
            {
                infoLoaded = true;
                // Row 9 takes the size as its value, while row 10 takes the storage text as its
                // detail line.
                items.get(9).value = result[0];
                items.get(10).detail = result[1];
                progressDialog.dismiss();
                if (replaceFragment)
                {
                    // This uses getActivity() rather than the cached field, so it needs the
                    // fragment still attached. If it throws, the catch prints it after the dialog
                    // was already dismissed.
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(com.appodeal.ads.R.id.container, SettingsFragment2.newInstance());
                    transaction.commit();
                }
                else
                    adapter.notifyDataSetChanged();
            }
            catch (Throwable ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Factory with no arguments; the fragment carries no Bundle state.
     */
    public static SettingsFragment2 newInstance() {
        SettingsFragment2 fragment = new SettingsFragment2();
        return fragment;
    }

    /**
     * Public no-argument constructor, which the fragment framework needs to recreate the fragment.
     */
    public SettingsFragment2() {

    }

    @Override
    public void onAttach(Activity act) {
        // The host must be Main; any other activity makes the cast below throw ClassCastException.
        // Section 6 is the title index this screen passes.
        super.onAttach(act);
        ((Main) act).setTitleForSection(6);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_settings, container, false);
        // Falls back to AppConfig's current activity when getActivity() is null. Every dialog,
        // preference read and task in this class uses this field.
        activity = getActivity() == null ? AppConfig.getInstance().getCurrentActivity() : getActivity();

        rootView.findViewById(R.id.sign_in_button).setOnClickListener(view -> onSignInClick(view));
        rootView.findViewById(R.id.sign_out_button).setOnClickListener(view -> onSignOutClick(view));

        favoritesText = rootView.findViewById(R.id.txtFavorites);
        followText = rootView.findViewById(R.id.txtFollow);
        downloadText = rootView.findViewById(R.id.txtDownload);
        recentText = rootView.findViewById(R.id.txtRecent);
        syncDateText = rootView.findViewById(R.id.txtSyncDate);
        syncButton = rootView.findViewById(R.id.btnSync);
        syncButton.setOnClickListener(view -> onSyncClick(view));

        SharedPreferences sharedPreferences = activity.getSharedPreferences("AnimeIndoInfo", Context.MODE_PRIVATE);
        // Label for the ads row: the price cached in preferences, or the default text if none was
        // stored.
        String removeAds = sharedPreferences.getString("removeads", "$14.99");

        // Creates the shared storage helper only if nothing has set it yet.
        if (AppConfig.storage == null)
        {
            AppConfig.storage = StorageHelper.create(activity);
        }
        // Only while ads are not removed and product details are loaded: the "removeads" product's
        // live price is saved to preferences for later runs and replaces the label used for row
        // 14.
        if (!AppConfig.adsRemoved && AppConfig.getInstance().skuDetailsList != null)
        {
            for (SkuDetails skuDetails : AppConfig.getInstance().skuDetailsList)
            {
                String sku = skuDetails.getSku();
                String price = skuDetails.getPrice();
                if (sku.equals("removeads")) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("removeads", price);
                    editor.apply();

                    removeAds = price;
                }
            }
        }

        settingsList = rootView.findViewById(R.id.listSetting);
        // The source name comes from the "RootInfo" preferences, upper-cased and padded with two
        // spaces. An empty value shows only the spaces.
        String source = activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE", "");
        String sourceStr = source.toUpperCase() + "  ";

        // Indices run 0 to 23 in order. Rows 2, 8, 13 and 19 have icon 0 and empty text.
        items.add(0, new SettingItem(R.drawable.ic_mangaworld, "Manga World \u2013 Best Manga Reader", ""));
        items.add(1, new SettingItem(com.appodeal.ads.R.drawable.ic_launcher, AppConfig.getString(R.string.setting_animesource), sourceStr));
        items.add(2, new SettingItem(0, "", ""));
        items.add(3, new SettingItem(R.drawable.orientation_icon, AppConfig.getString(R.string.setting_orientation), ""));
        items.add(4, new SettingItem(R.drawable.defaultscreen_icon, AppConfig.getString(R.string.setting_screen), ""));
        items.add(5, new SettingItem(R.drawable.theme_icon, AppConfig.getString(R.string.setting_theme), ""));
        items.add(6, new SettingItem(R.drawable.adult_icon, AppConfig.getString(R.string.setting_adult), ""));
        items.add(7, new SettingItem(R.drawable.notification_icon, AppConfig.getString(R.string.setting_notification), ""));
        items.add(8, new SettingItem(0, "", ""));
        items.add(9, new SettingItem(R.drawable.db_icon, AppConfig.getString(R.string.setting_db), "...KB"));
        items.add(10, new SettingItem(R.drawable.storage_icon, AppConfig.getString(R.string.setting_storage), ""));
        items.add(11, new SettingItem(R.drawable.autodelete_icon, AppConfig.getString(R.string.setting_delete), ""));
        // The BLOCK count is read once here and is not refreshed by SettingsInfoTask(false).
        items.add(12, new SettingItem(R.drawable.block_icon, AppConfig.getString(R.string.setting_block), "" + AppConfig.getInstance().getDatabase(activity).getList("BLOCK").size()));
        items.add(13, new SettingItem(0, "", ""));
        // Row 14 shows a single marker character when ads are removed, otherwise the price label
        // worked out above. onResume, sign-in and sign-out rewrite this same value.
        if (AppConfig.adsRemoved)
            items.add(14, new SettingItem(R.drawable.ads_icon, AppConfig.getString(R.string.setting_ads), "" + (char) 0x2714));
        else
            items.add(14, new SettingItem(R.drawable.ads_icon, AppConfig.getString(R.string.setting_ads), removeAds));
        items.add(15, new SettingItem(R.drawable.consent_icon, AppConfig.getString(R.string.setting_consent), ""));

        items.add(16, new SettingItem(R.drawable.rating_icon, AppConfig.getString(R.string.setting_rating), ""));
        items.add(17, new SettingItem(R.drawable.share_icon, AppConfig.getString(R.string.setting_share), ""));
        items.add(18, new SettingItem(R.drawable.more_icon, AppConfig.getString(R.string.setting_more), ""));
        items.add(19, new SettingItem(0, "", ""));

        items.add(20, new SettingItem(R.drawable.facebook_icon, "Facebook", ""));
        items.add(21, new SettingItem(R.drawable.mail_icon, AppConfig.getString(R.string.setting_mail), ""));
        items.add(22, new SettingItem(R.drawable.privacy_icon, AppConfig.getString(R.string.privacy_info), ""));

        items.add(23, new SettingItem(R.drawable.info_icon, AppConfig.getString(R.string.setting_info), "2.10.1"));

        // The adapter gets this fragment and the shared items list, so later edits to items appear
        // after notifyDataSetChanged.
        adapter = new SettingsAdapter11(this, activity, R.layout.cell_setting, items);
        settingsList.setAdapter(adapter);
        settingsList.setLayoutManager(new LinearLayoutManager(getContext()));
        settingsList.addItemDecoration(new DividerDecoration(getContext(), 1));
        settingsList.addItemDecoration(new SpacingDecoration(2));

        // Runs on the thread pool so it doesn't queue behind other AsyncTasks. Rows 9 and 10 keep
        // their placeholders until it finishes.
        new SettingsInfoTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return rootView;
    }

    public void showConsent()
    {
        AppConfig.getInstance().showConsentForm(activity);
    }

    /**
     * With onlyDelete true, a yes/no dialog whose yes deletes the files and clears the whole
     * database. Otherwise a three-choice list whose positions 0, 1 and 2 map to the cases in
     * onCleanOptionChosen.
     */
    public void showCleanDialog(boolean onlyDelete)
    {
        if (onlyDelete)
        {
            AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
            alertDialog.setMessage(AppConfig.getString(R.string.msg_delete_title));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppConfig.getString(R.string.msg_yes), (dialog, which) -> onDeleteConfirmed(dialog, which));
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppConfig.getString(R.string.msg_no), (dialog, which) -> dialog.dismiss());
            alertDialog.show();
        }
        else
        {
            // This local array shadows the items field, and its order must match the switch in
            // onCleanOptionChosen.
            CharSequence[] items = { AppConfig.getString(R.string.msg_clean_all), AppConfig.getString(R.string.msg_clean_download), AppConfig.getString(R.string.msg_clean_favorites) };
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(AppConfig.getString(R.string.msg_clean_title));
            builder.setItems(items, (dialog, item) -> onCleanOptionChosen(dialog, item));
            builder.setNegativeButton(AppConfig.getString(R.string.msg_cancel), (dialog, which) -> dialog.dismiss());
            builder.show();
        }
    }

    /**
     * Refreshes rows 9 and 10 in place without replacing the fragment.
     */
    public void reloadInfo()
    {
        new SettingsInfoTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Request code that onActivityResult matches to route the Google sign-in result.
     */
    private static final int RC_SIGN_IN = 1;

    /**
     * Signed-in state comes only from the stored email, not from the Google client, and the status
     * label shows that email.
     */
    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences prefs = activity.getSharedPreferences("AnimeIndoInfo", Context.MODE_PRIVATE);
        String email = prefs.getString("Email", "");
        if (email.isEmpty()) {
            updateSignInState(false);
        } else {
            ((TextView) rootView.findViewById(R.id.status)).setText(prefs.getString("Email", ""));
            updateSignInState(true);
        }
    }

    private void onSignInClick(View view) {
        startSignIn();
    }

    private void onSignOutClick(View view) {
        showSignOutDialog();
    }

    /**
     * Passes true as params[0]. SyncDataTask then imports the fetched backup and uploads, without
     * wiping local files first.
     */
    private void onSyncClick(View view)
    {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(view);
        new SyncDataTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
    }

    /**
     * Only RC_SIGN_IN is handled. An exception while reading the result is printed and leaves the
     * buttons unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            try {
                handleSignInResult(data);
            }
            catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    private void showSignOutDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setMessage(AppConfig.getString(R.string.msg_data_signout));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppConfig.getString(R.string.msg_yes), (dialog, which) -> onSignOutConfirmed(dialog, which));
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppConfig.getString(R.string.msg_no), (dialog, which) -> dialog.dismiss());
        alertDialog.show();
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        // Non-cancelable wait dialog. The file work runs on a plain thread, and finishDeleteFiles
        // dismisses the dialog on the UI thread.
        final ProgressDialog progWait = ProgressDialog.show(activity, null, AppConfig.getString(R.string.msg_wait), false, false);
        Thread deleteThread = new Thread(() -> deleteFilesThenFinish(progWait));
        deleteThread.start();
    }

    /**
     * No params are passed, which is fine because the signingOut branch never reads params.
     */
    private void onSignOutConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        new SyncDataTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startSignIn() {
        // The intent comes from AppConfig's shared sign-in client, and its result returns through
        // onActivityResult with RC_SIGN_IN.
        Intent signInIntent = AppConfig.getInstance().getSignInClient().getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Toggles the sign-in button against the status and sign-out group. The two always have
     * opposite visibility.
     */
    private void updateSignInState(boolean isSignIn) {
        if (isSignIn) {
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
     * Opened after each successful sign-in. Positive runs onOverwriteChosen, which starts
     * SyncDataTask with false; negative runs onMergeChosen, which starts it with true.
     */
    private void showDataChoiceDialog()
    {
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setMessage(AppConfig.getString(R.string.msg_data_signin));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppConfig.getString(R.string.msg_overwrite), (dialog, which) -> onOverwriteChosen(dialog, which));
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppConfig.getString(R.string.msg_merge), (dialog, which) -> onMergeChosen(dialog, which));
        alertDialog.show();
    }

    /**
     * The listeners fire when the Task completes. Failure resets the buttons and shows a toast,
     * while success stores the account and opens the data dialog.
     */
    private void handleSignInResult(Intent data) {
        GoogleSignIn
                .getSignedInAccountFromIntent(data)
                .addOnSuccessListener(googleAccount -> onSignedIn(googleAccount))
                .addOnFailureListener(e -> onSignInFailed(e));
    }

    /**
     * The status label shows the display name here, whereas onStart shows the stored email.
     */
    private void onSignedIn(GoogleSignInAccount account)
    {
        String msg = "Signed in as " + account.getEmail();
        ((TextView) rootView.findViewById(R.id.status)).setText(account.getDisplayName());

        SharedPreferences sharedPref = activity.getSharedPreferences("AnimeIndoInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Saving the email is what marks the session signed in for onStart, SettingsInfoTask and
        // SyncDataTask.
        editor.putString("Email", account.getEmail());
        editor.putString("EmailName", account.getDisplayName());
        editor.apply();

        // The callback only changes row 14's value. With no notify here, the new text appears on a
        // later adapter refresh or rebuild.
        AppConfig.getInstance().checkPurchase(account.getEmail(), new SuccessCallback() {
            @Override
            public void onSuccess() {
                SettingsFragment2.this.items.get(14).value = "" + (char) 0x2714;
            }
        });

        // The dialog opens before AppConfig receives the account. The sync it starts reads the
        // email from preferences, which was saved above.
        showDataChoiceDialog();
        updateSignInState(true);
        AppConfig.getInstance().setAccount(account);
    }

    private void onSignInFailed(Exception e) {
        updateSignInState(false);

        Toast.makeText(activity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
    }

    /**
     * Clears the data-changed flag, then runs the branch that fetches the backup first, fails on
     * null and wipes local files and the database before importing.
     */
    private void onOverwriteChosen(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        AppConfig.getInstance().setDataChanged(activity, false);
        new SyncDataTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
    }

    /**
     * Clears the data-changed flag, then runs the branch that imports the fetched backup into
     * current data and uploads afterwards.
     */
    private void onMergeChosen(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        AppConfig.getInstance().setDataChanged(activity, false);
        new SyncDataTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
    }

    /**
     * Shows a non-cancelable 0 to 100 progress bar while backup data moves. The signingOut flag
     * and params[0] pick the branch, and onPostExecute applies the outcome.
     */
    public class SyncDataTask extends AsyncTask<Boolean, Integer, Boolean> {
        boolean signingOut = false;
        ProgressDialog progressDialog;

        public SyncDataTask(boolean signingOut) {
            this.signingOut = signingOut;
        }

        @Override
        protected void onPreExecute() {
            // Stops the update service while data is replaced. onPostExecute restarts it only
            // after a successful sync that isn't a sign-out.
            if (AppConfig.getInstance().isServiceRunning(AnimeUpdateService.class))
                AppConfig.getInstance().getCurrentActivity().stopService(new Intent(activity, AnimeUpdateService.class));

            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(false);
            // The bar is fed by publishProgress here and by onSyncProgress, which any holder of
            // this task can call; importData receives the task.
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(AppConfig.getString(R.string.msg_wait));

            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            try
            {
                // For each URL in DOWNLOAD, every "MANGA-" key is scanned, and entries whose URL
                // is not in DOWNLOAD have each episode's segments cleared and are saved. For
                // example, with DOWNLOAD = [a] and keys MANGA-a and MANGA-b, only b is touched. An
                // empty DOWNLOAD skips this step.
                int i = 0;
                ArrayList<String> downloadAnimesBefore = AppConfig.getInstance().getDatabase(activity).getList("DOWNLOAD");
                for (String animeUrl : downloadAnimesBefore)
                {
                    HashMap<String, ?> animes = (HashMap) AppConfig.getInstance().getDatabase(activity).getAll();
                    for (String key : animes.keySet()) {
                        if (!key.startsWith("MANGA-"))
                            continue;
                        if (!downloadAnimesBefore.contains(key.replaceFirst("MANGA-", "")))
                        {
                            AnimeItem anime = (AnimeItem) animes.get(key);
                            for (i = 0; i < anime.episodes.size(); i++) {
                                anime.episodes.get(i).segments.clear();
                                AnimeRepository.save(anime);
                            }
                        }
                    }
                }
            }
            catch (Throwable ex)
            {
                // Errors in this cleanup are printed, and the sync below still runs.
                ex.printStackTrace();
            }
            try
            {
                boolean result = false;
                SharedPreferences prefs = activity.getSharedPreferences("AnimeIndoInfo", Context.MODE_PRIVATE);
                String email = prefs.getString("Email", "");
                // Sign-out path: the fetched backup is imported, then the current data is
                // uploaded. A failed upload returns false, so onPostExecute keeps the account
                // signed in.
                if (signingOut)
                {
                    ApiClient.getInstance().importData(AppConfig.fetchBackup("AnimeIndo", email), this);
                    publishProgress(80);
                    result = AppConfig.uploadBackup("AnimeIndo", email);
                    if (!result) // can't upload
                        return false;
                }
                else
                {
                    boolean overwrite = params[0];
                    // On the false-flag path the backup is fetched first, and a null result fails
                    // before any file or database entry is deleted.
                    HashMap<String, Object> remote = overwrite ? null : AppConfig.fetchBackup("AnimeIndo", email);
                    if (!overwrite)
                    {
                        if (remote == null)
                            return false;
                        File coverDir = new File(AppConfig.coverPath);
                        if (coverDir.exists())
                            FileUtils.delete(coverDir);
                        File storeDir = new File(AppConfig.storePath);
                        if (storeDir.exists())
                            FileUtils.delete(storeDir);
                        // Both folders and the database are emptied, so the import rebuilds local
                        // data from the remote backup alone.
                        AppConfig.getInstance().getDatabase(activity).clear();
                    }

                    // Progress steps are 10 after preparation, then 80 before the upload or 30 and
                    // 90 around the import, and 100 at the end. importData may post its own values
                    // in between.
                    publishProgress(10);

                    if (overwrite)
                    {
                        // The backup is fetched inline and passed straight to importData, and a
                        // failed upload ends the task with false.
                        ApiClient.getInstance().importData(AppConfig.fetchBackup("AnimeIndo", email), this);
                        publishProgress(80);
                        result = AppConfig.uploadBackup("AnimeIndo", email);
                        if (!result) // can't upload
                            return false;
                    }
                    else
                    {
                        HashMap<String, Object> data = remote;

                        publishProgress(30);
                        ApiClient.getInstance().importData(data, this);
                        publishProgress(90);
                    }
                }
                publishProgress(100);
            }
            catch (Throwable ex)
            {
                ex.printStackTrace();
                // Any exception, including one from importData or the upload, fails the whole sync
                // with false.
                return false;
            }
            return true;
        }

        /**
         * Public hook that forwards an external progress value onto the UI thread through
         * publishProgress.
         */
        public void onSyncProgress(int progress)
        {
            publishProgress(progress);
        }

        protected void onProgressUpdate(Integer... progress)
        {
            // Shows only the first value; each call carries exactly one.
            progressDialog.setProgress(progress[0]);
        }

        protected void onPostExecute(Boolean result)
        {
            // On failure the dialog closes and an error alert opens, and the return skips the
            // data-changed reset at the end.
            if (!result)
            {
                progressDialog.dismiss();
                AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                alertDialog.setTitle("Sync Failed");
                alertDialog.setMessage("Can't synchronize data. Please check your connection and try again!");
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", (dialog, which) -> dialog.dismiss());
                alertDialog.show();
                return;
            }
            final SharedPreferences sharedPref = activity.getSharedPreferences("AnimeIndoInfo", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPref.edit();
            // After a successful sign-out upload, the account is removed from preferences and the
            // ads flag is reset. Row 14 gets back the cached price, and showCleanDialog(true) asks
            // whether to delete local data.
            if (signingOut)
            {
                try
                {
                    editor.remove("Email");
                    editor.remove("EmailName");
                    editor.apply();

                    AppConfig.getInstance().getDatabase().putBoolean("removeads", false);
                    AppConfig.adsRemoved = false;

                    items.get(14).value = sharedPref.getString("removeads", "$14.99");
                    showCleanDialog(true);
                    updateSignInState(false);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
                finally {
                    try {
                        progressDialog.dismiss();
                        revokeAccess5();
                        AppConfig.getInstance().getSignInClient().signOut();
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            }
            else
            {
                progressDialog.dismiss();
                if (!AppConfig.getInstance().isServiceRunning(AnimeUpdateService.class))
                    try
                    {
                        // Uses getActivity(), so this needs the fragment still attached. The
                        // service receives the FAVORITES and FOLLOW lists as extras.
                        Intent startIntent = new Intent(getActivity(), AnimeUpdateService.class);
                        startIntent.putStringArrayListExtra("FAVORITES", AppConfig.getInstance().getDatabase(getActivity()).getList("FAVORITES"));
                        startIntent.putStringArrayListExtra("FOLLOW", AppConfig.getInstance().getDatabase(getActivity()).getList("FOLLOW"));
                        activity.startService(startIntent);
                    }
                    catch (Throwable ex)
                    {
                        ex.printStackTrace();
                    }
                // Replaces this fragment so every row is rebuilt from the synced database.
                new SettingsInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            // Runs after both successful branches and resets the data-changed flag to false.
            AppConfig.getInstance().setDataChanged(getContext(), false);
        }
    }

    /**
     * Revokes Google access and resets the buttons when the Task completes. A synchronous error is
     * printed, and signOut still follows in the caller.
     */
    private void revokeAccess5() {
        try {
            // revoke the Google sign-in access
            AppConfig.getInstance().getSignInClient().revokeAccess()
                    .addOnCompleteListener(task -> onRevokeComplete(task));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    private void onRevokeComplete(Task<Void> task)
    {
        updateSignInState(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up ads removed while the screen was away. Row 14 is rewritten and the adapter
        // notified only when its text isn't already the marker.
        if (AppConfig.adsRemoved == true && !items.get(14).value.equalsIgnoreCase("" + (char) 0x2714)) {
            items.get(14).value = "" + (char)0x2714;
            adapter.notifyDataSetChanged();
        }
    }

    private void onCleanOptionChosen(DialogInterface dialog, int item)
    {
        // One non-cancelable wait dialog per choice. Each worker hands it to a UI-thread finisher
        // that dismisses it; the default case dismisses it at once.
        final ProgressDialog ringProgressDialog = ProgressDialog.show(activity, null, AppConfig.getString(R.string.msg_wait), false, false);
        switch (item)
        {
            case 0:
                new Thread(() -> deleteFilesThenClearAll(ringProgressDialog)).start();
                break;
            case 1:
                new Thread(() -> clearDownloads(ringProgressDialog)).start();
                break;
            case 2:
                new Thread(() -> clearFavoritesOnUi(ringProgressDialog)).start();
                break;
            default:
                ringProgressDialog.dismiss();
                dialog.dismiss();
                break;
        }
    }

    /**
     * Runs on a new thread but does all its work back on the UI thread.
     */
    private void clearFavoritesOnUi(ProgressDialog progressDialog)
    {
        activity.runOnUiThread(() -> finishClearFavorites(progressDialog));
    }

    /**
     * Background worker: each downloaded item is removed, its episode progress, byte counts and
     * segments are zeroed, and the item is saved. The two folders are then deleted, and the
     * DOWNLOAD list is emptied later on the UI thread.
     */
    private void clearDownloads(ProgressDialog progressDialog)
    {
        try
        {
            ArrayList<String> downloadAnimesBefore = AppConfig.getInstance().getDatabase(activity).getList("DOWNLOAD");
            for (String animeUrl : downloadAnimesBefore)
            {
                AppConfig.getInstance().removeDownload(animeUrl);

                // A URL with no stored item is skipped after removeDownload.
                AnimeItem anime = AnimeRepository.find(animeUrl);
                if (anime != null) {
                    anime.downloaded = false;

                    for (AnimeItem.Episode2 ep : anime.episodes)
                    {
                        ep.progress = 0;
                        ep.downloadedBytes = 0;
                        ep.segments.clear();
                    }
                    // refresh file path
                    anime.downloadPath = "";
                    AnimeRepository.save(anime);
                }
            }

            File coverDir = new File(AppConfig.coverPath);
            if (coverDir.exists()) {
                FileUtils.delete(coverDir);
            }
            File storeDir = new File(AppConfig.storePath);
            if (storeDir.exists()) {
                FileUtils.delete(storeDir);
            }
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // The finally block means the wait dialog closes and the list is reset even when a
            // removal throws partway.
            activity.runOnUiThread(() -> finishClearDownloads(progressDialog));
        }
    }

    private void finishClearFavorites(ProgressDialog progressDialog)
    {
        // Sets the data-changed flag to true, unlike the sync paths that reset it, then rebuilds
        // the fragment to show the new counts.
        AppConfig.getInstance().getDatabase(activity).putList("FAVORITES", new ArrayList<>());
        AppConfig.getInstance().setDataChanged(getContext(), true);
        progressDialog.dismiss();
        // refresh the info
        new SettingsInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void finishClearDownloads(ProgressDialog progressDialog)
    {
        // Empties DOWNLOAD only after the worker finished its per-item resets, then marks the data
        // changed and rebuilds.
        AppConfig.getInstance().getDatabase(activity).putList("DOWNLOAD", new ArrayList<>());
        AppConfig.getInstance().setDataChanged(getContext(), true);
        progressDialog.dismiss();
        // refresh the info
        new SettingsInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Deletes the cover and store folders off the UI thread, then clears the database on the UI
     * thread through finishClearAll.
     */
    private void deleteFilesThenClearAll(ProgressDialog progressDialog)
    {
        try
        {
            File coverDir = new File(AppConfig.coverPath);
            if (coverDir.exists()) {
                FileUtils.delete(coverDir);
            }
            File storeDir = new File(AppConfig.storePath);
            if (storeDir.exists()) {
                FileUtils.delete(storeDir);
            }
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            activity.runOnUiThread(() -> finishClearAll(progressDialog));
        }
    }

    private void finishClearAll(ProgressDialog progressDialog)
    {
        // Clears every database entry and sets the data-changed flag to true before the rebuild.
        AppConfig.getInstance().getDatabase(activity).clear();
        AppConfig.getInstance().setDataChanged(getContext(), true);
        progressDialog.dismiss();
        // refresh the info
        new SettingsInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Does the same file deletion as deleteFilesThenClearAll. This is the yes action of
     * showCleanDialog(true), which the sign-out path opens.
     */
    private void deleteFilesThenFinish(ProgressDialog progressDialog)
    {
        try
        {
            File coverDir = new File(AppConfig.coverPath);
            if (coverDir.exists()) {
                FileUtils.delete(coverDir);
            }
            File storeDir = new File(AppConfig.storePath);
            if (storeDir.exists()) {
                FileUtils.delete(storeDir);
            }
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            activity.runOnUiThread(() -> finishDeleteFiles(progressDialog));
        }
    }

    private void finishDeleteFiles(ProgressDialog progressDialog)
    {
        // Unlike finishClearAll, this doesn't set the data-changed flag, so only the database is
        // emptied before the rebuild.
        AppConfig.getInstance().getDatabase(activity).clear();
        progressDialog.dismiss();
        // refresh the info
        new SettingsInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
