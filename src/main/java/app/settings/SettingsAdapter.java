/*
 * Drives a RecyclerView settings screen in which every SettingItem is bound into the same row
 * layout. Each row's drawable resource id (iconRes) decides which widgets show and which handler
 * is attached. Handlers either store a choice through the AppConfig singleton, open an outside
 * intent, or call back into the SettingsFragment controller for billing, cleanup and reloading.
 * Several handlers write into the items list at fixed positions (9, 10 and 12) and then notify the
 * adapter, so the caller's list order must keep those rows there. The storage spinner's bind code
 * and its async callbacks share selectedSpinnerPosition, so that a selection already applied is
 * not handled twice.
 */
package app.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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

import com.calbeno.AppConfig;
import com.calbeno.Root;
import com.calbeno.StorageHelper;
import com.calbeno.fr.activity.SettingsFragment;
import com.calbeno.fr.common.BackgroundTasks;
import com.calbeno.fr.notifications.NotificationEventReceiver;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.moddroid.Crunchyroll.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Serves one view type only. Rows are told apart at bind time by iconRes, not by getItemViewType.
 */
public class SettingsAdapter extends RecyclerView.Adapter<SettingsViewHolder> {

    private Activity activity;
    /**
     * Receives the calls this adapter cannot make itself: opening billing, the cleanup dialog, and
     * reloadInfo after storage changes.
     */
    private SettingsFragment controller;
    /**
     * Held by reference and changed in place by the block-list and storage handlers, so the caller
     * sees those writes.
     */
    private List<SettingItem> items;
    private int itemLayout;
    /**
     * Spinner index of the storage volume last applied or shown. onItemSelected returns early when
     * the new index equals it, so the selection set during bind does not start a storage move.
     */
    private int selectedSpinnerPosition = 0;

    /**
     * Only stores references; nothing is inflated or bound until the RecyclerView asks.
     */
    public SettingsAdapter(SettingsFragment controller, Activity _activity, int _itemLayout, List<SettingItem> items) {
        this.activity = _activity;
        this.controller = controller;
        itemLayout = _itemLayout;
        this.items = items;

    }

    //FOR BUTTON ADAPTER ==================================================
    private void showConsentDialog(View v) {

        YoYo.with(Techniques.Shake)
                .duration(500)
                .playOn(v);

        // Showing the form is left to AppConfig; this adapter only supplies the activity.
        AppConfig.getInstance().showConsentForm(activity);

    }

    /**
     * Shows the stored BLOCK entries alphabetically, all ticked; unticking an entry and pressing
     * OK removes it. index is the clicked row's adapter position, used to refresh that row
     * afterwards.
     */
    private void showBlockListDialog(int index, View v) {

        android.app.AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.setting_block));
        // toArray gives a new array, so the sort on the next line reorders only what the dialog
        // shows and not the stored list.
        final String[] bl = AppConfig.getInstance().getDatabase(activity).getList("BLOCK").toArray(new String[0]);
        Arrays.sort(bl);
        boolean[] checkedBl = new boolean[bl.length];
        // Every entry starts ticked, so only the entries the user unticks are removed.
        Arrays.fill(checkedBl,true);
        // The lambda writes into the shared checkedBl array, which applyBlockSelection reads when
        // OK is pressed.
        builder.setMultiChoiceItems(bl, checkedBl, (dialog, which, isChecked) -> checkedBl[which]=isChecked);
        builder.setPositiveButton("OK", (dialog, which) -> applyBlockSelection(checkedBl,bl,index,dialog,which));

        // Cancel dismisses without writing, so the stored list stays unchanged.
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());

        AlertDialog blockDialog = builder.create();
        blockDialog.show();

    }

    private void openDonationLink(View v) {
        YoYo.with(Techniques.Shake)
                .duration(500)
                .playOn(v);
        // Catching Throwable means a missing browser or a bad URL is only logged and never reaches
        // the click handler.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.donateUrl)));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    private void showStorageInfo(View v) {
        YoYo.with(Techniques.Shake)
                .duration(500)
                .playOn(v);
        // Calls the path getter with false; the storage spinner's bind code calls the same getter
        // with true.
        Toast.makeText(activity, AppConfig.getStoragePath(activity, false), Toast.LENGTH_SHORT).show();
    }

    private void confirmSourceChange(View v) {
        YoYo.with(Techniques.Shake)
                .duration(500)
                .playOn(v);
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setMessage(activity.getString(R.string.msg_change_source));
        // Only the positive button reaches resetSourceAndRestart; the negative button just closes
        // the dialog.
        alertDialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.msg_yes), (dialog, which) -> resetSourceAndRestart(dialog,which));
        alertDialog.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.msg_no), (dialog, which) -> dialog.dismiss());

        alertDialog.show();
    }

    private void openMoreLink(View v) {
        YoYo.with(Techniques.Shake)
                .duration(500)
                .playOn(v);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.moreAppsUrl)));
    }

    /**
     * Bound to the donate row's own click, while the row's button uses openDonationLink; both open
     * the same URL.
     */
    private void openSupportLink(View v) {
        YoYo.with(Techniques.Shake)
                .duration(500)
                .playOn(v);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.donateUrl)));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    private void rateApp(View v) {
        YoYo.with(Techniques.Shake)
                .duration(500)
                .playOn(v);
        final String appPackageName = activity.getPackageName(); // getPackageName() from Context or Activity object
        // Store-installed builds try the store app's market: scheme first and fall back to the web
        // page when no app handles it. Other builds open one fixed page and only log the failure
        // if nothing handles it.
        if(AppConfig.isPlayStorePackage(appPackageName)) {

            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
        else
        {

            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://appstore.example/?store_name=example-store")));
            } catch (ActivityNotFoundException anfe) {
                anfe.printStackTrace();
            }
        }
    }

    private void openPrivacyPolicy(View v) {

        YoYo.with(Techniques.Shake)
                .duration(500)
                .playOn(v);

        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.privacyUrl)));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

    }

    private void shareApp(View v) {
        YoYo.with(Techniques.Shake)
                .duration(500)
                .playOn(v);
        try {
            // The installed APK file itself is offered as the shared attachment.
            String appPath = activity.getApplicationInfo().sourceDir;
            Intent shareIntent =
                    new Intent(Intent.ACTION_SEND);
            shareIntent.setType("application/vnd.android.package-archive");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://download.example");

            shareIntent.putExtra(Intent.EXTRA_STREAM,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                            FileProvider.getUriForFile(activity, "com.calbeno.app_pro2.provider", new File(appPath))
                            : Uri.fromFile(new File(appPath)));

            // Grants the receiving app read access to the content URI; without it the APK could
            // not be opened.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(shareIntent, "Share app via"));
        }
        catch (Throwable ex)
        {
            // Any failure above, such as the provider not covering the APK path, falls back to
            // sharing the text and link only.
            Intent shareIntent =
                    new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://download.example");
            activity.startActivity(Intent.createChooser(shareIntent, "Share app via"));
        }

    }

    private void openFacebookPage(View v) {
        YoYo.with(Techniques.Shake)
                .duration(500)
                .playOn(v);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.facebookUrl)));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    private void openBillingScreen(View v) {
        YoYo.with(Techniques.Shake)
                .duration(500)
                .playOn(v);
        controller.openBillingScreen();
    }

    private void sendFeedbackEmail(View v) {
        YoYo.with(Techniques.Shake)
                .duration(500)
                .playOn(v);


        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", "feedback@mail.example", null));

        String labelAppVersion = "v2.10.1";

        // The subject is built from the source name stored in "RootInfo", which is empty if unset.
        // For example, source X gives "[CalbeNo-Android][X] v2.10.1".
        intent.putExtra(Intent.EXTRA_SUBJECT, "[CalbeNo-Android]["+
                activity.getSharedPreferences("RootInfo",0).getString("ANIME-SOURCE-NAME","")+"] " + labelAppVersion);

        activity.startActivity(Intent.createChooser(intent, "Choose an Email client :"));
    }
    //FOR BUTTON ADAPTER ================================================

    //FOR PRIVATE METHOD
    private void toggleNotifications(CompoundButton buttonView, boolean isChecked) {
        YoYo.with(Techniques.Shake)
                .duration(500)
                .playOn(buttonView);
        // From API 26 (above N_MR1) scheduling goes through BackgroundTasks; older versions use
        // the alarm-based receiver. Enabling and cancelling follow the same split, so a flag is
        // always undone by the mechanism that set it.
        if(isChecked)
        {
            //start Notification
            if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1) {
                BackgroundTasks.getInstance().scheduleNotifications(activity);
            }
            else {
                NotificationEventReceiver.setupAlarm(activity);
            }
        }
        else
        {
            //Cancel Notification
            if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1) {
                BackgroundTasks.getInstance().cancelNotifications(activity);
            }
            else {
                NotificationEventReceiver.cancelAlarm(activity);
            }
        }

        // The flag is saved after scheduling or cancelling, whichever was chosen.
        AppConfig.getInstance().setNotificationEnabled(activity,isChecked);

    }

    private void toggleAdult(CompoundButton buttonView, boolean isChecked) {
        YoYo.with(Techniques.Shake)
                .duration(500)
                .playOn(buttonView);
        AppConfig.getInstance().setAdultEnabled(activity,isChecked);
    }

    private void toggleAutoClean(CompoundButton buttonView, boolean isChecked) {
        YoYo.with(Techniques.Shake)
                .duration(500)
                .playOn(buttonView);
        AppConfig.getInstance().setAutoCleanEnabled(activity,isChecked);
    }

    private void setOrientationMode(RadioGroup group, int checkedId) {
        YoYo.with(Techniques.Shake)
                .duration(500)
                .playOn(group);
        // Maps the checked radio button to an ActivityInfo orientation constant. An id that
        // matches none of the three buttons leaves the stored value unchanged.
        if(checkedId == R.id.btnLandscape)
        {
            AppConfig.getInstance().setOrientation(activity,ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else if(checkedId == R.id.btnPortrait)
        {
            AppConfig.getInstance().setOrientation(activity,ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        else if(checkedId == R.id.btnBoth)
        {
            AppConfig.getInstance().setOrientation(activity,ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        // Applies the stored value rather than the one just chosen, so the activity always matches
        // what AppConfig returns.
        activity.setRequestedOrientation(AppConfig.getInstance().getOrientation(activity));
    }

    private void showCleanupDialog(View v) {
        YoYo.with(Techniques.Shake)
                .duration(500)
                .playOn(v);
        // Passes false to the controller's cleanup dialog; the flag's meaning is defined there.
        controller.showCleanupDialog(false);
    }

    private void openMangaWorldApp(View v) {
        YoYo.with(Techniques.Shake)
                .duration(500)
                .playOn(v);

        // The fetch runs off the UI thread.
        new Thread(() -> {
            // Starts with a fixed package and an empty link; the fetched JSON may replace both.
            String mangaPackage = "com.mangaworld.appworld5",mangaWebLink = "";

            String config = AppConfig.fetchText(AppConfig.appInfoUrl + mangaPackage);
            if(!AppConfig.isNullOrEmpty(config)){
                try{
                    JSONObject json = new JSONObject(config);
                    // getString throws when a key is missing. If "package" exists but "weblink"
                    // does not, the package has already been replaced and the catch falls through
                    // to launching it.
                    mangaPackage = json.getString("package");
                    mangaWebLink = json.getString("weblink");
                    // A non-empty weblink wins: it is opened, and launching the package is
                    // skipped.
                    if(!AppConfig.isNullOrEmpty(mangaWebLink))
                    {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mangaWebLink)));
                        return;
                    }
                }
                catch (Throwable ex) {

                        ex.printStackTrace();

                }
            }

            try {
                Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(mangaPackage);
                // A null launch intent means the package is not installed, so its store page is
                // opened, first through the market: scheme and then through the web URL.
                if (launchIntent == null) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mangaPackage)));
                    } catch (ActivityNotFoundException anfe) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + mangaPackage)));
                    }
                } else {
                    activity.startActivity(launchIntent);
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }).start();

    }

    private void resetSourceAndRestart(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Removes only the stored source key from the "RootInfo" preferences; the source name used
        // in the feedback subject is kept.
        activity.getSharedPreferences("RootInfo",0).edit().remove("ANIME-SOURCE").apply();
        // Restarts at Root with CLEAR_TOP and CLEAR_TASK, and finishing this activity takes it off
        // the back stack.
        Intent intent = new Intent(activity, Root.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Rereads the list from the database instead of using the dialog's sorted copy, and removes
     * each unticked name by value. For example, stored [b, a, c] is shown as [a, b, c]; unticking
     * b saves [a, c] and sets the row value to "2".
     */
    private void applyBlockSelection(boolean[] checkedBl, String[] bl, int index, DialogInterface dialog, int which) {
            ArrayList<String> bll = AppConfig.getInstance().getDatabase(activity).getList("BLOCK");
            for(int i=0; i < checkedBl.length; i++){
                if(!checkedBl[i]){
                    bll.remove(bl[i]);
                }
            }
            AppConfig.getInstance().getDatabase(activity).putList("BLOCK", bll);
            // Position 12 is where the block row is expected to be. Its value becomes the new
            // count, and only the clicked row at index is refreshed.
            items.get(12).value = ""+bll.size();
            notifyItemRangeChanged(index,1);
    }

    @Override
    public @NonNull SettingsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row inflates the same itemLayout; viewType is ignored.
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
        return new SettingsViewHolder(activity,view);
    }

    /**
     * Resets the recycled row, applies the base visibility, then runs independent iconRes checks
     * that each add widgets and listeners. A later check can override an earlier one. Any
     * exception in between is only logged and leaves the row partly bound.
     */
    @Override
    public void onBindViewHolder(@NonNull final SettingsViewHolder holder, final int position) {

        // Guards against a stale position after the list has shrunk; a null item leaves the row
        // exactly as it was recycled.
        if (position >= items.size()) return;
        final SettingItem item = items.get(position);
        if (item == null) return;

        try {

            // A recycled holder still carries the previous row's listeners. Clearing the switch
            // listener before the setChecked calls below stops a programmatic check from firing
            // the previous row's toggle.
            holder.itemView.setOnClickListener(null);
            holder.switchView.setOnCheckedChangeListener(null);

            // An iconRes of 0 marks a separator: transparent background with every widget GONE.
            if(item.iconRes==0)
            {
                holder.itemView.setBackgroundResource(R.drawable.transparent);
                holder.iconView.setVisibility(View.GONE);
                holder.titleView.setVisibility(View.GONE);
                holder.valueView.setVisibility(View.GONE);
                holder.detailView.setVisibility(View.GONE);
                holder.infoButton.setVisibility(View.GONE);
                holder.orientationGroup.setVisibility(View.GONE);
                holder.switchView.setVisibility(View.GONE);
                holder.donateButton.setVisibility(View.GONE);
                holder.spinner.setVisibility(View.GONE);
            }
            else
            {
                holder.itemView.setBackgroundColor(Color.WHITE);
                holder.iconView.setVisibility(View.VISIBLE);
                holder.titleView.setVisibility(View.VISIBLE);
                holder.valueView.setVisibility(View.VISIBLE);
                holder.iconView.setImageResource(item.iconRes);
                holder.titleView.setText(item.title);

                holder.valueView.setText(item.value);

                // The optional widgets are set to INVISIBLE rather than GONE, so they still take
                // layout space, and the title's LEFT_OF rules below keep a real anchor. Only the
                // detail text collapses.
                holder.infoButton.setVisibility(View.INVISIBLE);
                holder.detailView.setVisibility(View.GONE);
                holder.orientationGroup.setVisibility(View.INVISIBLE);
                holder.switchView.setVisibility(View.INVISIBLE);
                holder.donateButton.setVisibility(View.INVISIBLE);
                holder.spinner.setVisibility(View.INVISIBLE);
            }

            // This row gets a tinted background on top of the white set above.
            if (item.iconRes == R.drawable.ic_mangaworld) {
                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                holder.itemView.setOnClickListener(v -> openMangaWorldApp(v));
            }

            if (item.iconRes == R.drawable.db_icon) {
                holder.itemView.setOnClickListener(v -> showCleanupDialog(v));
            }

            if (item.iconRes == com.appodeal.ads.R.drawable.ic_launcher) {

                    holder.itemView.setOnClickListener(v -> confirmSourceChange(v));
            }

            if (item.iconRes == R.drawable.consent_icon) {
                    holder.itemView.setOnClickListener(v -> showConsentDialog(v));
            }

            if (item.iconRes == R.drawable.block_icon) {
                holder.itemView.setOnClickListener(v -> showBlockListDialog(position,v));
            }

            if (item.iconRes == R.drawable.rating_icon) {
                holder.itemView.setOnClickListener(v -> rateApp(v));
            }

            if (item.iconRes == R.drawable.share_icon) {
                holder.itemView.setOnClickListener(v -> shareApp(v));
            }

            if (item.iconRes == R.drawable.more_icon) {
                holder.itemView.setOnClickListener(v -> openMoreLink(v));
            }

            if (item.iconRes == R.drawable.ads_icon) {
                // Once ads are removed this row has no click listener, because the reset above
                // cleared it.
                if (!AppConfig.adsRemoved) {
                    holder.itemView.setOnClickListener(v -> openBillingScreen(v));
                }
            }

            if (item.iconRes == R.drawable.storage_icon) {
                holder.detailView.setText(item.detail);
                holder.detailView.setVisibility(View.VISIBLE);
                holder.spinner.setVisibility(View.VISIBLE);
                holder.infoButton.setVisibility(View.VISIBLE);
                holder.infoButton.setOnClickListener(v -> showStorageInfo(v));

                //init the volumn control if any
                if (AppConfig.storageVolumes.size() == 0) {
                    AppConfig.storageVolumes = StorageHelper.getStorageVolumes(activity);
                }

                String selectedDir = AppConfig.getStoragePath(activity, true);

                int total = AppConfig.storageVolumes.size();
                String[] volumnNames = new String[total];
                // Matches the stored path against each volume label. If nothing matches, the
                // stored path is appended as an extra entry and selected. For example, labels [A,
                // B] with stored path "/x" give entries [A, B, /x] and index 2. With a null path
                // and no match, index 0 is used.
                int selectedIndex = -1, index = 0;
                for (StorageHelper.StorageVolume sv : AppConfig.storageVolumes) {
                    volumnNames[index] = sv.getLabel();
                    if (selectedDir != null && selectedDir.contentEquals(volumnNames[index])) {
                        selectedIndex = index;
                    }
                    index++;
                }
                if (selectedIndex == -1 && selectedDir != null) {
                    String[] extendedNames = new String[total + 1];
                    for (int i = 0; i < total; i++) {
                        extendedNames[i] = volumnNames[i];
                    }
                    extendedNames[total] = selectedDir;
                    volumnNames = extendedNames;
                    selectedIndex = total;
                }
                if (selectedIndex < 0)
                    selectedIndex = 0;

                ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.spinner_item, volumnNames);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);
                ((RelativeLayout.LayoutParams) holder.titleView.getLayoutParams())
                        .addRule(RelativeLayout.LEFT_OF, com.appodeal.ads.R.id.spinner);
                // Passing false selects without animation. The value is recorded on the next line,
                // so the listener's equality check ignores the callback this selection may cause.
                holder.spinner.setSelection(selectedIndex, false);
                selectedSpinnerPosition = selectedIndex;

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int currentItem, long id) {

                        if (currentItem == selectedSpinnerPosition) return;
                        // Keeps the current download path before the volume switch below replaces
                        // it; the transfer copies from here.
                        String oldDest = AppConfig.storePath;

                        // Only real volumes are handled here. The extra path entry sits at index
                        // size, which falls through to "Not Available!" on row 10.
                        if (currentItem < AppConfig.storageVolumes.size() && currentItem >= 0) {
                            StorageHelper.StorageVolume s = AppConfig.storageVolumes.get(currentItem);
                            // A read-only volume is refused before anything is saved. Rebinding
                            // row 10 rebuilds the spinner from the unchanged stored path.
                            if (s.readOnly) {
                                AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                                alertDialog.setMessage(activity.getString(R.string.msg_sdcard));
                                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", (dialog, which) -> dialog.dismiss());
                                alertDialog.show();
                                notifyItemChanged(10); //position of the storage item

                                return;
                            }

                            // The chosen volume and the new path are saved before the user is
                            // asked about moving files, so even the "no" and failure branches
                            // leave storage pointing at the new volume.
                            AppConfig.saveStorageVolume(activity, s);
                            AppConfig.storePath = AppConfig.getInstance().buildPath(s.path,
                                    activity.getString(io.presage.R.string.app_name), "AnimeFrench_DL");

                            // Item 9's value is expected to start with "0" when there is nothing
                            // to move. In that case no transfer is offered and the info is just
                            // reloaded.
                            if (!items.get(9).value.startsWith("0")) //ensures there are some files there
                            {
                                AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                                alertDialog.setMessage(activity.getString(R.string.msg_change_storage));
                                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.msg_yes),
                                        (dialog, which) -> {
                                            dialog.dismiss();

                                            // The space needed is the size of the old folder, or 0
                                            // when it no longer exists.
                                            long requiredBytes = 0;
                                            File src = new File(oldDest);
                                            if (src.exists()) {
                                                requiredBytes = FileUtils.getSize(src);
                                            }

                                            if (!AppConfig.getInstance().hasEnoughSpace(requiredBytes)) {
                                                // Display error message, if there wasn't enough space.
                                                activity.runOnUiThread(() -> {
                                                    android.app.AlertDialog failDialog = new android.app.AlertDialog.Builder(activity).create();
                                                    failDialog.setTitle(activity.getString(R.string.msg_transfer_fail));
                                                    failDialog.setMessage(activity.getString(R.string.msg_not_enough_sd));
                                                    failDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", (dialog1, which1) -> {
                                                        dialog1.dismiss();
                                                        activity.runOnUiThread(() -> {
                                                            controller.reloadInfo();
                                                        });
                                                    });
                                                    failDialog.show();
                                                });
                                                return;
                                            }

                                            // A non-cancelable progress dialog is shown on the UI
                                            // thread before the copy thread starts, and it stays
                                            // until the finally block dismisses it.
                                            final ProgressDialog progressDialog = ProgressDialog.show(activity,
                                                    activity.getString(R.string.msg_tranfer),
                                                    activity.getString(R.string.msg_wait),
                                                    false,
                                                    false);

                                            new Thread(() -> {
                                                try {
                                                    File oldDestination = new File(oldDest);
                                                    // The copy is skipped when the paths match ignoring
                                                    // case or when the old folder is missing. The old
                                                    // folder is deleted only after copyDirectory returns
                                                    // without an exception.
                                                    if (!oldDest.equalsIgnoreCase(AppConfig.storePath)
                                                            && oldDestination.exists()) {
                                                        FileUtils.copyDirectory(oldDestination, new File(AppConfig.storePath));
                                                        FileUtils.delete(oldDestination);
                                                    }
                                                }
                                                catch (Exception ex) {
                                                    activity.runOnUiThread(() -> {
                                                        // A toast is shown only when the exception carries a
                                                        // message; the stack trace is printed either way.
                                                        if (ex.getLocalizedMessage() != null) {
                                                            Toast.makeText(activity,
                                                                    "ERROR: " + ex.getLocalizedMessage(),
                                                                    Toast.LENGTH_LONG).show();
                                                        }
                                                    });
                                                    ex.printStackTrace();
                                                }
                                                finally {
                                                    // Runs whether the copy succeeded or not, so the
                                                    // dialog always closes and the index is recorded as
                                                    // applied.
                                                    activity.runOnUiThread(() -> {
                                                        progressDialog.dismiss();
                                                        controller.reloadInfo();
                                                        selectedSpinnerPosition = currentItem;
                                                    });
                                                }
                                            }).start();

                                        });
                                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.msg_no),
                                        (dialog, which) -> {
                                            dialog.dismiss();
                                            // Choosing "no" keeps the new path without moving any
                                            // files, and records the index so the same selection
                                            // is not handled again.
                                            AppConfig.getInstance().getHostActivity(activity).runOnUiThread(() -> {
                                                controller.reloadInfo();
                                                selectedSpinnerPosition = currentItem;
                                            });
                                        });
                                alertDialog.show();
                            } else {
                                // In this branch selectedSpinnerPosition is left unchanged.
                                AppConfig.getInstance().getHostActivity(activity).runOnUiThread(() -> {
                                    controller.reloadInfo();
                                });
                            }

                        } else {
                            // Row 10 is expected to be the storage row; its detail text is
                            // replaced and the row rebound.
                            items.get(10).detail = "Not Available!";
                            notifyItemChanged(10);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }


            if (item.iconRes == R.drawable.defaultscreen_icon) {
                holder.spinner.setVisibility(View.VISIBLE);
                // The listener is cleared before the adapter and selection change, so the previous
                // row's handler cannot receive them.
                holder.spinner.setOnItemSelectedListener(null);

                //init default screen option list
                String[] favorites = {activity.getString(R.string.menu_home), activity.getString(R.string.menu_favorite),
                        activity.getString(R.string.menu_follow),
                        activity.getString(R.string.menu_download),
                        activity.getString(R.string.menu_recent)};
                ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.spinner_item, favorites);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);
                ((RelativeLayout.LayoutParams) holder.titleView.getLayoutParams())
                        .addRule(RelativeLayout.LEFT_OF, com.appodeal.ads.R.id.spinner);
                // The stored default screen is used as an index into the five entries above, so
                // their order must match the stored values.
                holder.spinner.setSelection(AppConfig.getInstance().getDefaultScreen(activity), false);

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int _currentItem, long id) {

                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(view);
                        // Any later selection callback, including one for the initial selection,
                        // stores the chosen index again.
                        AppConfig.getInstance().setDefaultScreen(activity, _currentItem);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }

            if (item.iconRes == R.drawable.theme_icon) {
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null);

                //init theme option list
                String[] themes =  AppConfig.getThemeNames(activity);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.spinner_item, themes);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);
                ((RelativeLayout.LayoutParams) holder.titleView.getLayoutParams())
                        .addRule(RelativeLayout.LEFT_OF, com.appodeal.ads.R.id.spinner);
                holder.spinner.setSelection(AppConfig.getInstance().getThemeIndex(activity), false);

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int _currentItem, long id) {

                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(view);

                        // Saving, applying the theme and recreating happen only when the index
                        // actually changes. Without this check, the selection callback after
                        // recreation would recreate the activity again in a loop.
                        if(AppConfig.getInstance().getThemeIndex(activity) != _currentItem) {
                            AppConfig.getInstance().setThemeIndex(activity, _currentItem);
                            AppConfig.applyTheme(activity,AppConfig.getInstance().getThemeIndex(activity));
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
                ((RelativeLayout.LayoutParams) holder.titleView.getLayoutParams())
                        .addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchView.setVisibility(View.VISIBLE);
                // The switch state is set before its listener is attached, so loading the stored
                // value does not call toggleAdult.
                holder.switchView.setChecked(AppConfig.getInstance().isAdultEnabled(activity));
                holder.switchView.setOnCheckedChangeListener((compoundButton, isChecked) -> toggleAdult(compoundButton, isChecked));
            }

            if (item.iconRes == R.drawable.autodelete_icon) {
                ((RelativeLayout.LayoutParams) holder.titleView.getLayoutParams())
                        .addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchView.setVisibility(View.VISIBLE);
                // Same order as the row above: state first, then listener.
                holder.switchView.setChecked(AppConfig.getInstance().isAutoCleanEnabled(activity));
                holder.switchView.setOnCheckedChangeListener((compoundButton, isChecked) -> toggleAutoClean(compoundButton, isChecked));
            }

            if (item.iconRes == R.drawable.orientation_icon) {
                ((RelativeLayout.LayoutParams) holder.titleView.getLayoutParams())
                        .addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);
                // Any stored orientation other than the two sensor-locked ones shows as "Both".
                switch (AppConfig.getInstance().getOrientation(activity)) {
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                        holder.orientationGroup.check(R.id.btnLandscape);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                        holder.orientationGroup.check(R.id.btnPortrait);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR:
                        holder.orientationGroup.check(R.id.btnBoth);
                        break;
                    default:
                        holder.orientationGroup.check(R.id.btnBoth);
                }

                holder.orientationGroup.setVisibility(View.VISIBLE);
                // Attached after check(), so showing the stored orientation does not call
                // setOrientationMode.
                holder.orientationGroup.setOnCheckedChangeListener((radioGroup, i) -> setOrientationMode(radioGroup, i));
            }


            if (item.iconRes == R.drawable.notification_icon) {
                ((RelativeLayout.LayoutParams) holder.titleView.getLayoutParams())
                        .addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchView.setVisibility(View.VISIBLE);
                holder.switchView.setChecked(AppConfig.getInstance().isNotificationEnabled(activity));
                holder.switchView.setOnCheckedChangeListener((compoundButton, isChecked) -> toggleNotifications(compoundButton, isChecked));
            }

            if (item.iconRes == R.drawable.donate_icon) {
                // The button and the rest of the row get separate handlers here.
                holder.donateButton.setVisibility(View.VISIBLE);
                holder.donateButton.setOnClickListener(v -> openDonationLink(v));
                holder.itemView.setOnClickListener(v -> openSupportLink(v));
            }

            if (item.iconRes == R.drawable.mail_icon) {
                holder.itemView.setOnClickListener(v -> sendFeedbackEmail(v));
            }

            if (item.iconRes == R.drawable.facebook_icon) {
                holder.itemView.setOnClickListener(v -> openFacebookPage(v));
            }

            if (item.iconRes == R.drawable.privacy_icon) {
                holder.itemView.setOnClickListener(v -> openPrivacyPolicy(v));
            }

            //allow to trigger just a click anywhere to make certain options on the menu active
            if (item.iconRes == R.drawable.adult_icon || item.iconRes == R.drawable.notification_icon || item.iconRes == R.drawable.autodelete_icon) {
                // Placed after the other checks so it takes over the row click. performClick
                // toggles the switch, and its listener then runs, so a row click and a switch tap
                // follow the same path.
                holder.itemView.setOnClickListener(v -> holder.switchView.performClick());
            }

        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }

        // In TV mode a focused row turns light grey and goes back to white when focus leaves, so
        // the focused row can be seen during D-pad navigation.
        if(AppConfig.isTvMode())
        {
            holder.itemView.setOnFocusChangeListener((view, b) -> {
                if(b)
                {
                    view.setBackgroundColor(Color.LTGRAY);
                }
                else
                {
                    view.setBackgroundColor(Color.WHITE);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Counts every entry, including null ones, which onBindViewHolder leaves unbound.
        return items.size();
    }
}
