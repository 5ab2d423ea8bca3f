/*
 * Binds a list of settings rows into a RecyclerView, choosing each row's controls and click
 * actions from the row's icon resource alone. Switches, the orientation group and the spinners
 * write into the AppConfig singleton; orientation and theme changes are applied to the running
 * activity at once. Other rows open links, dialogs, share sheets or screens of the host fragment.
 * The storage row remembers its last accepted volume in selectedIndex and may move the download
 * folder on a background thread. The storage and block-list flows read or update fixed positions
 * (9, 10 and 12) of the shared item list, then ask for a rebind.
 */
package app.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.Root;
import com.calbeno.AppConfig;
import com.calbeno.pl.activity.SettingsFragment2;
import com.calbeno.pl.common.AnimeRepository;
import com.calbeno.pl.notifications.NotificationEventReceiver;
import com.calbeno.StorageHelper;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.moddroid.Crunchyroll.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Rows have no view types: every row is inflated from the same layout. Each bind first resets the
 * visibility of every control and clears stale listeners, then turns on only what the row's icon
 * calls for.
 */
public class SettingsAdapter8 extends RecyclerView.Adapter<SettingsViewHolder> {

    /**
     * Index of the storage spinner entry last accepted. It is kept across binds so that a
     * selection callback for the entry already in use returns early. It is updated only after a
     * transfer finishes or the user declines one.
     */
    private int selectedIndex = 0;
    /**
     * Fragment that owns the list; used to reload the storage statistics and to open its dialog
     * and info screens.
     */
    private SettingsFragment2 host;

    /**
     * The caller's list, used directly rather than copied. The dialogs below change entries in it
     * and then notify, so edits show up on the next bind.
     */
    private List<SettingItem> items;
    /**
     * Layout resource inflated for every row, whatever its kind.
     */
    private int layoutId;
    /**
     * Context for dialogs, preferences and intents; it is also the activity whose orientation is
     * changed and which is finished on a source reset.
     */
    private Activity activity;

    public SettingsAdapter8(SettingsFragment2 host, Activity activity, int layoutId, List<SettingItem> items) {
        this.activity = activity;
        this.host = host;
        this.layoutId = layoutId;
        this.items = items;
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches the row itself; the holder
     * also receives the activity.
     */
    @Override
    public SettingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(this.layoutId, parent, false);

        return new SettingsViewHolder(activity, view);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }


    /**
     * Saves the new adult-content flag right away; the shake is only visual feedback on the
     * switch.
     */
    private void onAdultToggled(CompoundButton buttonView, boolean isChecked) {
        YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
        AppConfig.getInstance().setAdultEnabled(activity, isChecked);
    }

    /**
     * Saves the auto-clean flag as soon as the switch changes.
     */
    private void onAutoCleanToggled(CompoundButton buttonView, boolean isChecked) {
        YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
        AppConfig.getInstance().setAutoCleanEnabled(activity, isChecked);
    }

    /**
     * Maps the checked button to a sensor orientation constant and saves it. The stored value is
     * then read back and applied, so the screen follows what was saved. An unknown id leaves the
     * saved value as it was but still reapplies it.
     */
    private void onOrientationChanged(RadioGroup group, int checkedId) {
        YoYo.with(Techniques.Shake).duration(500).playOn(group);


        if (checkedId == R.id.btnLandscape) {
            AppConfig.getInstance().setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (checkedId == R.id.btnPortrait) {
            AppConfig.getInstance().setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (checkedId == R.id.btnBoth) {
            AppConfig.getInstance().setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        activity.setRequestedOrientation(AppConfig.getInstance().getOrientation(activity));

    }

    /**
     * Turning the switch on starts periodic update checks and turning it off stops them. Above API
     * 25 (N_MR1) this goes through the repository's scheduler; on API 25 and below it goes through
     * an alarm. For example, on API 26, checked leads to scheduleUpdates. The flag is saved after
     * the scheduling call in both cases.
     */
    private void onNotificationToggled(CompoundButton buttonView, boolean isChecked) {
        YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);

        if (isChecked) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                AnimeRepository.getInstance().scheduleUpdates(activity);
            } else {
                NotificationEventReceiver.setupAlarm(activity);
            }

        } else {

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                AnimeRepository.getInstance().cancelUpdates(activity);
            } else {
                NotificationEventReceiver.cancelAlarm(activity);
            }
        }

        AppConfig.getInstance().setNotificationEnabled(activity, isChecked);
    }

    /**
     * Opens the donation URL in a viewer app; a missing handler or any other error is only logged.
     */
    private void openDonateLink(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.donateUrl)));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Same target as openDonateLink. It is bound to the whole row, while openDonateLink is bound
     * to the row's button.
     */
    private void openDonatePage(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.donateUrl)));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email. The subject
     * carries the saved source name.
     */
    private void sendFeedbackEmail(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.fromParts("mailto", "feedback@mail.example", null));

        // With no saved source name, the subject reads "[CalbeNo-Android][] v2.10.1".
        String SourceName = activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE-NAME", "");
        String subject = "[CalbeNo-Android][" + SourceName + "] v2.10.1";

        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        activity.startActivity(Intent.createChooser(intent, "Choose an Email client :"));
    }

    private void openFacebookPage(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);

        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.facebookUrl)));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void openPrivacyPolicy(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);

        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.privacyUrl)));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Asks for confirmation first, because a yes answer discards the chosen source and restarts
     * the app.
     */
    private void confirmChangeSource(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);


        final AlertDialog alert = new AlertDialog.Builder(activity).create();
        alert.setMessage(activity.getString(R.string.msg_change_source));
        alert.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.msg_yes), (dialog, which) -> resetSourceAndRestart(dialog, which));
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.msg_no), (dialog, which) -> dialog.dismiss());
        alert.show();
    }

    /**
     * Removes only the ANIME-SOURCE key, so Root starts without a chosen source. The flags clear
     * the current task and start Root as its new root. finish() then ends this activity as well.
     */
    private void resetSourceAndRestart(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("ANIME-SOURCE").apply();
        Intent intent = new Intent(activity, Root.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Lists the blocked entries sorted and all checked; unchecking an entry unblocks it. For
     * example, a stored list [b, a, c] is shown as a, b, c. If b is unchecked and OK is pressed, b
     * is removed and the row shows "2". Cancel leaves the stored list unchanged.
     */
    private void showBlockListDialog(int pos, View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.setting_block));
        ArrayList<String> BlockItems = AppConfig.getInstance().getDatabase(activity).getList("BLOCK");
        String[] arrToSort = BlockItems.toArray(new String[0]);
        Arrays.sort(arrToSort);
        final boolean[] checkedItems = new boolean[arrToSort.length];
        Arrays.fill(checkedItems, true);

        // The lambda writes into the same array that the OK handler reads, so the handler sees
        // every change made in the dialog.
        builder.setMultiChoiceItems(arrToSort, checkedItems, (dialog, which, isChecked) -> checkedItems[which] = isChecked);

        builder.setPositiveButton("OK", (dialog, which) -> {
            // The list is read again from the database and entries are removed by value, so the
            // sorted order used for display is not stored back.
            ArrayList<String> blockList = AppConfig.getInstance().getDatabase(activity).getList("BLOCK");
            for (int i = 0; i < checkedItems.length; i++) {
                if (!checkedItems[i]) {
                    blockList.remove(arrToSort[i]);
                }
            }

            AppConfig.getInstance().getDatabase(activity).putList("BLOCK", blockList);

            // The count is written into list position 12 and the row at pos is refreshed; the two
            // line up only when the block row sits at position 12.
            items.get(12).value = "" + blockList.size();
            notifyItemRangeChanged(pos, 1);
        });

        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Play-installed builds try the market: scheme first and fall back to the web page when no app
     * handles it. Other builds open a fixed store link, and a missing handler there is only
     * logged.
     */
    private void rateApp(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);


        final String appName = activity.getPackageName();
        if (AppConfig.isPlayStorePackage(appName)) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));
            }
        } else {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/?store_name=sample-store")));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches app info for the fixed package. A non-empty weblink is opened and ends the work.
     * Otherwise the installed app is launched, or its store page is opened.
     */
    private void openMangaWorldApp(View view) {
        // If the fetched JSON has a package but no weblink, getString fails after appId has
        // already been replaced, so the launch below uses the fetched package. A failed or empty
        // fetch keeps the built-in id.
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        // The fetch runs off the UI thread.
        new Thread(() -> {
            String appId = "com.mangaworld.appworld5";
            String appInfo = AppConfig.fetchText(AppConfig.appInfoUrl + appId);

            if (!AppConfig.isNullOrEmpty(appInfo)) {
                try {
                    JSONObject json = new JSONObject(appInfo);
                    appId = json.getString("package");

                    String weblink = json.getString("weblink");
                    if (!AppConfig.isNullOrEmpty(weblink)) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(weblink)));
                        return;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            try {
                // A null launch intent means the package is not installed, so its store page is
                // opened instead.
                Intent intent = activity.getPackageManager().getLaunchIntentForPackage(appId);
                if (intent == null) {

                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appId)));
                    }

                } else {
                    activity.startActivity(intent);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Delegates to the host's dialog with false as its argument.
     */
    private void hideAds(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        host.showDeleteOrCleanDialog(false);
    }

    /**
     * Tries to share the installed APK file itself, with the download link as text. Any failure
     * along the way, such as an unknown provider authority, falls back to a text-only share with
     * the same subject and link.
     */
    private void shareApp(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);

        try{
            ApplicationInfo api = activity.getApplicationInfo();
            String apkPath = api.sourceDir;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/vnd.android.package-archive");
            intent.putExtra(Intent.EXTRA_SUBJECT,"Anime World - Best Anime App");
            intent.putExtra(Intent.EXTRA_TEXT,"Download latest version at link: https://download.example");


            String FILE_PROVIDER_AUTHORITY = "com.calbeno.app_pro2.provider";

            // From API 24 (N), plain file URIs cannot be passed to other apps, so a FileProvider
            // content URI is used; older versions use the file URI directly.
            Uri uriForFile = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, new File(apkPath)) :
                    Uri.fromFile(new File(apkPath));
            // FileProvider 适配
            intent.putExtra(Intent.EXTRA_STREAM, uriForFile);
            // Lets the receiving app read the content URI without holding a storage permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(intent,"Share app via"));
        }catch (Throwable t){
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT,"Anime World - Best Anime App");
            shareIntent.putExtra(Intent.EXTRA_TEXT,"Download latest version at link: https://download.example");

            activity.startActivity(Intent.createChooser(shareIntent,"Share app via"));
        }

    }

    /**
     * No try/catch here, unlike the other link openers, so a missing browser surfaces as an
     * exception.
     */
    private void openMoreApps(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.moreAppsUrl)));
    }

    /**
     * Opens the host's info screen; bound only while ads have not been removed.
     */
    private void openAdsDialog(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);


        host.openInfoScreen();
    }

    private void openConsentForm(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);

        AppConfig.getInstance().showConsentForm(activity);
    }

    /**
     * Shows the current storage path as a short toast, using getStoragePath with false, unlike the
     * bind code, which passes true.
     */
    private void showStoragePath(View view){
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        Toast.makeText(activity, AppConfig.getStoragePath(activity,false), Toast.LENGTH_SHORT).show();
    }

    /**
     * Binding is driven only by item.iconRes. Each if block adds controls and listeners for one
     * icon kind. Any exception in the block is logged so that one bad row does not stop the list.
     */
    @Override
    public void onBindViewHolder(@NonNull final  SettingsViewHolder holder, int position) {
        // Guards against a position past the end of the list when the list shrinks between layout
        // and bind.
        if(position >= items.size())
            return;

        final SettingItem item = items.get(position);
        if(item == null)
            return;
        try {


            // A zero icon marks a blank spacer row: every control is hidden and the background is
            // transparent.
            if (item.iconRes == 0) {
                holder.itemView.setBackgroundResource(R.drawable.transparent);
                holder.icon.setVisibility(View.GONE);
                holder.title.setVisibility(View.GONE);
                holder.value.setVisibility(View.GONE);
                holder.detail.setVisibility(View.GONE);
                holder.pathButton.setVisibility(View.GONE);
                holder.orientationGroup.setVisibility(View.GONE);
                holder.toggle.setVisibility(View.GONE);
                holder.donateButton.setVisibility(View.GONE);
                holder.spinner.setVisibility(View.GONE);
            } else {
                holder.itemView.setBackgroundColor(Color.WHITE);

                holder.icon.setVisibility(View.VISIBLE);
                holder.title.setVisibility(View.VISIBLE);
                holder.value.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(item.iconRes);
                holder.title.setText(item.title);
                holder.value.setText(item.value);
                // Optional controls are INVISIBLE rather than GONE, so the row keeps their space
                // and the title's LEFT_OF rules still have an anchor.
                holder.pathButton.setVisibility(View.INVISIBLE);
                holder.detail.setVisibility(View.GONE);

                holder.orientationGroup.setVisibility(View.INVISIBLE);
                holder.toggle.setVisibility(View.INVISIBLE);
                holder.donateButton.setVisibility(View.INVISIBLE);
                holder.spinner.setVisibility(View.INVISIBLE);
            }

            // Holders are reused, so old listeners are cleared first. Without this, a recycled row
            // would keep a previous row's action, and setChecked below would fire the old switch
            // callback.
            holder.itemView.setOnClickListener(null);
            holder.toggle.setOnCheckedChangeListener(null);

            if (item.iconRes == R.drawable.ic_mangaworld) {
                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                holder.itemView.setOnClickListener((view) -> openMangaWorldApp(view));
            }

            if (item.iconRes == R.drawable.db_icon) {
                holder.itemView.setOnClickListener((view) -> hideAds(view));
            }

            // The source-change row is recognised by an icon from another library's resource
            // class.
            if (item.iconRes == com.appodeal.ads.R.drawable.ic_launcher) {
                holder.itemView.setOnClickListener((view) -> confirmChangeSource(view));
            }

            if (item.iconRes == R.drawable.block_icon) {
                holder.itemView.setOnClickListener((view) -> showBlockListDialog(position, view));
            }

            if (item.iconRes == R.drawable.rating_icon) {
                holder.itemView.setOnClickListener((view) -> rateApp(view));
            }

            if (item.iconRes == R.drawable.share_icon) {
                holder.itemView.setOnClickListener((view) -> shareApp(view));
            }

            if (item.iconRes == R.drawable.more_icon) {
                holder.itemView.setOnClickListener((view) -> openMoreApps(view));
            }

            if (item.iconRes == R.drawable.ads_icon) {
                // When ads are removed, the row keeps the null listener set above and does nothing
                // on click.
                if (!AppConfig.adsRemoved) {
                    holder.itemView.setOnClickListener((view) -> openAdsDialog(view));
                }
            }

            if (item.iconRes == R.drawable.consent_icon) {
                holder.itemView.setOnClickListener((view) -> openConsentForm(view));
            }

            if(item.iconRes == R.drawable.storage_icon){
                holder.detail.setText(item.detail);
                holder.detail.setVisibility(View.VISIBLE);

                holder.spinner.setVisibility(View.VISIBLE);
                holder.pathButton.setVisibility(View.VISIBLE);

                holder.pathButton.setOnClickListener((view)-> showStoragePath(view));

                // The volume list is cached in a static field and queried only while it is empty.
                if(AppConfig.storageVolumes.size() == 0)
                    AppConfig.storageVolumes = StorageHelper.getStorageVolumes(activity);

                final  int size = AppConfig.storageVolumes.size();
                int selIndex = -1;
                int indx = 0;
                String[] commLabels = new String[size];

                // The current path is compared with each volume's label, not its path, to find the
                // entry to preselect.
                String path = AppConfig.getStoragePath(activity,true);
                for(StorageHelper.StorageVolume volume:AppConfig.storageVolumes){
                    commLabels[indx] = volume.getLabel();
                    if(path!=null && path.contentEquals(commLabels[indx]))
                        selIndex = indx;
                    indx++;
                }
                String[] labels = commLabels;

                // The current path is not one of the volumes: append it and select it
                if(selIndex == -1 && path!=null) {
                    labels = new String[size+1];
                    for(int s=0;s<size;s++)
                        labels[s] = commLabels[s];
                    labels[size] = path;
                    selIndex = size;
                }

                // With no saved path and no match, the first volume is shown.
                if(selIndex<0) selIndex = 0;

                ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.spinner_item, labels);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);
                ((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, com.appodeal.ads.R.id.spinner);

                holder.spinner.setSelection(selIndex, false);
                // Storing the shown index here makes the spinner's first callback for it return at
                // the equality check, so binding does not start a storage change.
                this.selectedIndex = selIndex;

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    private void refreshStats(){
                        host.reloadStats();
                    }

                    // Closes the no-space dialog and reloads the statistics; selectedIndex is left
                    // unchanged.
                    private void dismissAndRefresh(DialogInterface dialog, int which){
                        dialog.dismiss();
                        activity.runOnUiThread(()->refreshStats());
                    }

                    private void showNotEnoughSpaceDialog(){
                        AlertDialog alert = new AlertDialog.Builder(activity).create();
                        alert.setTitle(activity.getString(R.string.msg_transfer_fail));
                        alert.setMessage(activity.getString(R.string.msg_not_enough_sd));
                        alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", (dialog, which) -> dismissAndRefresh(dialog,which));
                        alert.show();
                    }

                    private void showTransferError(Exception e){
                        if (e.getLocalizedMessage() != null)
                            Toast.makeText(activity,  "ERROR: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }

                    // Runs on the UI thread after copying, whether or not the copy failed, and
                    // only then records the new index.
                    private void finishTransfer(ProgressDialog progressDialog, int position) {
                        progressDialog.dismiss();
                        host.reloadStats();
                        selectedIndex = position;
                    }

                    // Runs on the worker thread. Nothing is copied when the old path equals the
                    // new store path, ignoring case, or no longer exists. Otherwise the folder is
                    // copied into storePath and the source is deleted. UI updates are posted back
                    // to the activity thread.
                    private void copyAndFinish(String path, ProgressDialog progressDialog, int position){
                        try {
                            File src = new File(path);
                            //Check if path exist
                            if (!path.equalsIgnoreCase(AppConfig.storePath) && src.exists()) {
                                FileUtils.copyDirectory(src, new File(AppConfig.storePath));
                                FileUtils.delete(src);
                            }
                        } catch (Exception e) {
                            activity.runOnUiThread(() -> showTransferError(e));
                            e.printStackTrace();
                        } finally {
                            activity.runOnUiThread(() -> finishTransfer(progressDialog,position));
                        }
                    }

                    private void applySelection(int position){
                        host.reloadStats();
                        selectedIndex = position;
                    }

                    private void refreshStatsLater(){
                        host.reloadStats();
                    }

                    // Measures the old folder (0 if it is missing) and checks free space before
                    // starting. If there is not enough room, a dialog is shown and nothing is
                    // moved. Otherwise a non-cancelable progress dialog covers the background
                    // copy.
                    private void confirmTransfer(final String path, final int position, DialogInterface dialog, int which){
                        dialog.dismiss();

                        File src = new File(path);
                        long usedSize = src.exists()? FileUtils.getSize(src) : 0;

                        if(!AppConfig.getInstance().hasEnoughSpace(usedSize)) {
                            activity.runOnUiThread(() -> showNotEnoughSpaceDialog());
                            return;
                        }

                        final ProgressDialog progressDialog = ProgressDialog.show(activity, activity.getString(R.string.msg_tranfer), activity.getString(R.string.msg_wait), false, false);

                        new Thread(() -> copyAndFinish(path, progressDialog, position)).start();
                    }

                    // Declining the transfer still accepts the new location; the files stay where
                    // they were.
                    private void keepSelection(int position, DialogInterface dialog, int which){
                        dialog.dismiss();
                        AppConfig.getInstance().getHostActivity(activity).runOnUiThread(() -> applySelection(position));
                    }

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                        if(position == selectedIndex)
                            return;

                        // Captured before storePath is replaced, so a transfer copies from the
                        // previous location.
                        String oldPath = AppConfig.storePath;

                        if(position >= AppConfig.storageVolumes.size() || position < 0){
                            items.get(10).detail = "Not Available!";
                            notifyItemChanged(10);

                            return;
                        }

                        StorageHelper.StorageVolume entry = AppConfig.storageVolumes.get(position);
                        // A read-only volume is refused with a message, and the row is redrawn;
                        // nothing is saved.
                        if (entry.readOnly) {
                            final AlertDialog alert = new AlertDialog.Builder(activity).create();
                            alert.setMessage(activity.getString(R.string.msg_sdcard));
                            alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", (dialog, which) -> dialog.dismiss());

                            alert.show();

                            notifyItemChanged(10);
                            return;
                        }

                        // The volume is saved and storePath is rebuilt from its path, the app name
                        // and a fixed folder before the user answers any prompt.
                        AppConfig.saveStorageVolume(activity, entry);
                        AppConfig.storePath = AppConfig.getInstance().buildPath(entry.path,activity.getString(io.presage.R.string.app_name),"AnimePolish_DL");

                        // Row 9's value is taken as the amount already downloaded. A value
                        // starting with "0" means there is nothing to move, so only the statistics
                        // are reloaded; otherwise the user is asked whether to transfer.
                        if (!items.get(9).value.startsWith("0")) {
                            final AlertDialog alert = new AlertDialog.Builder(activity).create();
                            alert.setMessage(activity.getString(R.string.msg_change_storage));
                            alert.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.msg_yes), (dialog, which) -> confirmTransfer(oldPath, position, dialog, which));
                            alert.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.msg_no), (dialog, which) -> keepSelection(position, dialog, which));
                            alert.show();
                        } else {
                            AppConfig.getInstance().getHostActivity(activity).runOnUiThread(() -> refreshStatsLater());
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

            }

            if (item.iconRes == R.drawable.defaultscreen_icon) {

                holder.spinner.setVisibility(View.VISIBLE);
                // The listener is cleared before the adapter and selection change, so a listener
                // left from an earlier bind does not fire for them.
                holder.spinner.setOnItemSelectedListener(null);

                // The spinner index is stored as the default screen, so the order of these five
                // labels defines what each saved number means.
                final String[] Default_Page_List = new String[]{activity.getString(R.string.menu_home), activity.getString(R.string.menu_favorite), activity.getString(R.string.menu_follow), activity.getString(R.string.menu_download), activity.getString(R.string.menu_recent)};
                ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.spinner_item, Default_Page_List);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                holder.spinner.setAdapter(adapter);
                ((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, com.appodeal.ads.R.id.spinner);

                // Passing false as the second argument selects without animating.
                holder.spinner.setSelection(AppConfig.getInstance().getDefaultScreen(activity), false);

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        AppConfig.getInstance().setDefaultScreen(activity, position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }


            // Same pattern as the default-screen spinner: the old listener is cleared, the adapter
            // is set, and the stored index is selected.
            if (item.iconRes == R.drawable.theme_icon) {
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null);
                String[] themes = AppConfig.getThemeNames(activity);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.spinner_item, themes);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);
                ((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, com.appodeal.ads.R.id.spinner);

                holder.spinner.setSelection(AppConfig.getInstance().getThemeIndex(activity), false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);

                        // Acting only when the index differs stops the initial selection callback
                        // from recreating the activity in a loop.
                        if (AppConfig.getInstance().getThemeIndex(activity) != position) {
                            AppConfig.getInstance().setThemeIndex(activity, position);

                            // The theme is applied and pendingSection is set to 5 before recreate,
                            // so the rebuilt activity can reopen that section.
                            AppConfig.applyTheme(activity, AppConfig.getInstance().getThemeIndex(activity));
                            AppConfig.pendingSection = 5;
                            AppConfig.getInstance().getCurrentActivity().recreate();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }

            if (item.iconRes == R.drawable.adult_icon) {
                ((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.toggle.setVisibility(View.VISIBLE);
                holder.toggle.setChecked(AppConfig.getInstance().isAdultEnabled(activity));
                holder.toggle.setOnCheckedChangeListener((buttonView, isChecked) -> onAdultToggled(buttonView, isChecked));
            }

            if (item.iconRes == R.drawable.autodelete_icon) {
                ((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.toggle.setVisibility(View.VISIBLE);
                holder.toggle.setChecked(AppConfig.getInstance().isAutoCleanEnabled(activity));
                holder.toggle.setOnCheckedChangeListener((buttonView, isChecked) -> onAutoCleanToggled(buttonView, isChecked));
            }

            // The group is checked before its listener is attached, so restoring the saved value
            // does not write it back. Any value other than the two sensor orientations shows as
            // Both.
            if (item.iconRes == R.drawable.orientation_icon) {
                ((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);
                int orientation = AppConfig.getInstance().getOrientation(activity);
                switch (orientation) {
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                        holder.orientationGroup.check(R.id.btnLandscape);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                        holder.orientationGroup.check(R.id.btnPortrait);
                        break;
                    default:
                        holder.orientationGroup.check(R.id.btnBoth);
                        break;
                }

                holder.orientationGroup.setVisibility(View.VISIBLE);
                holder.orientationGroup.setOnCheckedChangeListener((group, checkedId) -> onOrientationChanged(group, checkedId));
            }

            if (item.iconRes == R.drawable.notification_icon) {
                ((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.toggle.setVisibility(View.VISIBLE);
                holder.toggle.setChecked(AppConfig.getInstance().isNotificationEnabled(activity));
                holder.toggle.setOnCheckedChangeListener((buttonView, isChecked) -> onNotificationToggled(buttonView, isChecked));
            }

            // The donate row gets two click targets: the button and the whole row.
            if (item.iconRes == R.drawable.donate_icon) {
                holder.donateButton.setVisibility(View.VISIBLE);
                holder.donateButton.setOnClickListener((view) -> openDonateLink(view));
                holder.itemView.setOnClickListener((view) -> openDonatePage(view));
            }

            if (item.iconRes == R.drawable.mail_icon) {
                holder.itemView.setOnClickListener((view) -> sendFeedbackEmail(view));
            }

            if (item.iconRes == R.drawable.facebook_icon) {
                holder.itemView.setOnClickListener((view) -> openFacebookPage(view));
            }

            if (item.iconRes == R.drawable.privacy_icon) {
                holder.itemView.setOnClickListener((view) -> openPrivacyPolicy(view));
            }

            // For switch rows, a tap anywhere on the row flips the switch, and the switch's own
            // listener then saves the change.
            if (item.iconRes == R.drawable.adult_icon || item.iconRes == R.drawable.notification_icon || item.iconRes == R.drawable.autodelete_icon) {
                holder.itemView.setOnClickListener((view) -> holder.toggle.performClick());
            }

        }catch (Throwable tr){
            tr.printStackTrace();
        }

        // On TV, focus is shown by the background: light gray while focused and white otherwise.
        // This also applies to spacer rows, replacing their transparent background once focus
        // changes.
        if (AppConfig.isTvMode()) {
            holder.itemView.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    view.setBackgroundColor(Color.LTGRAY);
                } else {
                    view.setBackgroundColor(Color.WHITE);
                }
            });
        }
    }
}
