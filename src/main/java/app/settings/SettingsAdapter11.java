/*
 * Binds a list of setting rows to a RecyclerView and wires each row to an action. The action
 * either stores a preference through the AppConfig singleton or opens a dialog, another screen or
 * an external app. onBindViewHolder picks the action by comparing the row's iconRes with drawable
 * ids, so the icon also fixes the row's kind; a row with iconRes 0 is drawn as an empty
 * transparent spacer. The storage row moves files on a worker thread and reports back through
 * runOnUiThread. Several handlers then ask the host to reloadInfo, and selectedPosition is shared
 * between binding and the storage spinner's listener.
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
import com.calbeno.StorageHelper.StorageVolume;
import com.calbeno.id.activity.SettingsFragment2;
import com.calbeno.id.common.ApiClient;
import com.calbeno.id.notifications.NotificationEventReceiver;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.moddroid.Crunchyroll.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class SettingsAdapter11 extends RecyclerView.Adapter<SettingsViewHolder> {

    /**
     * Handlers write into fixed indices of this list (12 for the block count, 9 and 10 for
     * storage), so those handlers depend on the order of the list passed in.
     */
    private List<SettingItem> items;
    private int layoutRes;
    private Activity activity;
    /**
     * Receives the callbacks showCleanDialog, showConsent and reloadInfo; the storage listener
     * reaches it as SettingsAdapter11.this.host.
     */
    private SettingsFragment2 host;
    /**
     * Index of the storage spinner entry currently in use. The storage listener returns early when
     * the selected index equals it. It is set at bind time and changed again only after a transfer
     * finishes or is declined.
     */
    private int selectedPosition = 0;

    /**
     * The list is stored by reference, so later writes to items[i].value or .detail are seen by
     * whoever passed it in.
     */
    public SettingsAdapter11(SettingsFragment2 host, Activity activity, int layoutRes, List<SettingItem> items) {
        this.activity = activity;
        this.host = host;
        this.layoutRes = layoutRes;
        this.items = items;
    }

    //Misc//

    //toggleSetting function//
    private void toggleSetting(CompoundButton compoundButton, boolean isChecked) {
        // A 500 ms shake on the touched view gives feedback before the preference is written;
        // every click and toggle handler here starts the same way.
        YoYo.with(Techniques.Shake).duration(500).playOn(compoundButton);
        // Writes the new switch state straight to AppConfig; nothing is rebound, so the row keeps
        // the switch as the user left it.
        AppConfig.getInstance().setAdultEnabled(activity, isChecked);
    }
    //toggleSetting function//

    private void toggleAutoClean(CompoundButton compoundButton, boolean isChecked) {
        YoYo.with(Techniques.Shake).duration(500).playOn(compoundButton);
        AppConfig.getInstance().setAutoCleanEnabled(activity, isChecked);
    }

    //onOrientationChanged function//
    private void onOrientationChanged(RadioGroup radioGroup, int id) {
        YoYo.with(Techniques.Shake).duration(500).playOn(radioGroup);

        // Maps the checked radio id to a sensor-based orientation constant. An id matching none of
        // the three buttons leaves the stored value unchanged.
        if (id == R.id.btnLandscape)
            AppConfig.getInstance().setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        else if (id == R.id.btnPortrait)
            AppConfig.getInstance().setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        else if (id == R.id.btnBoth)
            AppConfig.getInstance().setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        // Reads the orientation back from AppConfig instead of reusing the constant just chosen,
        // so the activity always follows the persisted value, even when no branch matched.
        activity.setRequestedOrientation(AppConfig.getInstance().getOrientation(activity));
    }
    //onOrientationChanged function//

    private void onNotificationToggled(CompoundButton compoundButton, boolean checked) {
        YoYo.with(Techniques.Shake).duration(500).playOn(compoundButton);
        if (checked ) {
            if (Build.VERSION.SDK_INT>25)
                ApiClient.getInstance().scheduleNotifications(activity);
            else
                NotificationEventReceiver.setupAlarm(activity);
        } else {
            if (Build.VERSION.SDK_INT>25)
                ApiClient.getInstance().cancelNotifications(activity);
            else
                NotificationEventReceiver.cancelAlarm(activity);
        }

        // The flag is saved after either branch runs, so the stored state matches the switch
        // whichever scheduling path was taken.
        AppConfig.getInstance().setNotificationEnabled(activity, checked);

    }

    //openDonateLink function//
    private void openDonateLink(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        try {
            // Any failure to open the URL, including having no app to handle it, is caught and
            // only logged, so the tap simply does nothing visible.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.donateUrl));
            activity.startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    //openDonateLink function//

    //openDonateLinkAlt function//
    private void openDonateLinkAlt(View view) {
        // Opens the same donate URL as openDonateLink; this one serves a tap on the whole row, the
        // other serves the separate donate button.
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.donateUrl));
            activity.startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    //openDonateLinkAlt function//

    //sendFeedbackEmail function//
    private void sendFeedbackEmail(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        String email = "feedback@mail.example";

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
        // The subject joins a fixed tag with the source name stored under "ANIME-SOURCE-NAME" in
        // the "RootInfo" preferences. If nothing is stored, an empty string stands in for the
        // name.
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[CalbeNo-Android][" +
                activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE-NAME", "") + "] v2.10.1");
        // Wrapping the SENDTO intent in a chooser lets the user pick among installed mail clients;
        // the mailto: scheme limits the list to apps that handle email.
        activity.startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
    }
    //sendFeedbackEmail function//

    //openFacebookPage function//
    private void openFacebookPage(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.facebookUrl));
            activity.startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    //openFacebookPage function//

    //openPrivacyPolicy function//
    private void openPrivacyPolicy(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.privacyUrl));
            activity.startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    //openPrivacyPolicy function//

    //confirmSourceChange function//
    private void confirmSourceChange(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        // Yes runs resetSourceAndRestart and No only dismisses, so the saved source is cleared
        // only after confirmation.
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setMessage(activity.getString(R.string.msg_change_source));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.msg_yes),
                this::resetSourceAndRestart);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.msg_no),
                (dialogInterface, which) -> dialogInterface.dismiss());
        alertDialog.show();
    }

    private void resetSourceAndRestart(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        // Removes only the "ANIME-SOURCE" key. The "ANIME-SOURCE-NAME" entry read by
        // sendFeedbackEmail stays in the same preferences file.
        activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("ANIME-SOURCE").apply();
        // CLEAR_TASK together with NEW_TASK removes the current task's activities and starts Root
        // in a fresh task; finish() at 187 also ends this activity at once.
        Intent intent = new Intent(activity, Root.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
    //confirmSourceChange function//

    //showBlockDialog function//
    private void showBlockDialog(int position, View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.setting_block));

        // Copies the stored BLOCK list into an array and sorts it for display. Because the shown
        // order can differ from the stored order, applyBlockSelection removes entries by value
        // rather than by index.
        String[] blackList = AppConfig.getInstance().getDatabase(activity).getList("BLOCK").toArray(new String[0]);
        Arrays.sort(blackList);
        boolean[] checkedValues = new boolean[blackList.length];
        // Every entry starts checked, so the dialog can only remove names: unchecking marks a name
        // for removal, and nothing can be added from here.
        Arrays.fill(checkedValues, true);

        // checkedValues is captured by both lambdas. The multi-choice callback writes each toggle
        // into it and the OK handler reads the final state, so the array must not be replaced
        // between the two.
        builder.setMultiChoiceItems(blackList, checkedValues,
                (dialog, which, isChecked) -> {
                    // The user checked or unchecked a box
                    checkedValues[which] = isChecked;
                });
        builder.setPositiveButton("OK", (dialog, which) ->
                applyBlockSelection(checkedValues, blackList, position, dialog, which));

        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        builder.create().show(); // Get the AlertDialog from create() and then show the AlertDialog
    }

    private void applyBlockSelection(boolean[] checkedValues, String[] blackList, int position, DialogInterface dialog, int which) {
        // Re-reads the list from the database, then removes each unchecked name. For example,
        // stored [b, a, c] is shown as [a, b, c]; unchecking index 1 removes "b", leaving [a, c].
        ArrayList<String> list = AppConfig.getInstance().getDatabase(activity).getList("BLOCK");
        for (int i = 0; i < checkedValues.length; i++) {
            if (!checkedValues[i]) list.remove(blackList[i]);
        }
        // The whole list is written back under "BLOCK"; when nothing was unchecked, the same
        // contents are saved again.
        AppConfig.getInstance().getDatabase(activity).putList("BLOCK", list);
        // Sets item 12's summary to the remaining count (for [a, c] that is "2") and redraws one
        // row starting at the position that opened the dialog.
        items.get(12).value = "" + list.size() ;
        notifyItemRangeChanged(position, 1);
    }
    //showBlockDialog function//

    //rateApp function//
    private void rateApp(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        String appId = activity.getPackageName();

        // For a package the store recognises, the market: URI opens the store app. If no app
        // handles it, the ActivityNotFoundException fallback opens the same listing over https.
        // Other packages get a fixed store page, and a failure there is only logged.
        if (AppConfig.isPlayStorePackage(appId)) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse
                        ("market://details?id=" + appId)));
            } catch (ActivityNotFoundException e) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse
                        ("https://play.google.com/store/apps/details?id=" + appId)));
            }
        } else {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse
                        ("https://store.example/?store_name=app-store")));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
    //rateApp function//

    ///ads ons///

    //launchOtherApp function//
    private void launchOtherApp(View view) {
        // Everything below runs on a new thread, including the startActivity calls, because
        // fetchText performs the network request.
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        // The fetch runs off the UI thread.
        new Thread(() -> {
            // Default package id, used when the fetch returns nothing or the JSON cannot be read.
            String appId = "com.mangaworld.appworld5";
            String info = AppConfig.fetchText(AppConfig.appInfoUrl + appId);
            // When the reply is non-empty and parses, "package" replaces appId first. A non-empty
            // "weblink" is then opened and the method returns. If getString throws for a missing
            // "weblink", the catch falls through with the already updated appId.
            if (!AppConfig.isNullOrEmpty(info)) {
                try {
                    JSONObject jsonObject = new JSONObject(info);
                    appId = jsonObject.getString("package");
                    String webLink = jsonObject.getString("weblink");
                    if (!AppConfig.isNullOrEmpty(webLink)) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webLink)));
                        return;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            try {
                // A launch intent exists only when the package is installed and has a launchable
                // activity. A null result sends the user to the store listing, trying market:
                // first and https on ActivityNotFoundException.
                Intent intent = activity.getPackageManager().getLaunchIntentForPackage(appId);
                if (intent == null) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse
                                ("market://details?id=" + appId)));
                    } catch (ActivityNotFoundException e) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse
                                ("https://play.google.com/store/apps/details?id=" + appId)));
                    }
                } else {
                    activity.startActivity(intent);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }).start();
    }
    //launchOtherApp function//

    //disableAds function//
    private void disableAds(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        // Hands the action to the host's showCleanDialog with false; this adapter keeps no state
        // about it.
        host.showCleanDialog(false);
    }
    //disableAds function//

    //shareApp function//
    private void shareApp(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        try {
            // sourceDir is the installed package file itself, so the share sends the app's own
            // package file with the package-archive MIME type.
            String appPath = activity.getApplicationInfo().sourceDir;
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/vnd.android.package-archive");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
            intent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app.example");
            Uri uriToFile = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    FileProvider.getUriForFile(activity, "com.calbeno.app_pro2.provider", new File(appPath)) :
                    Uri.fromFile(new File(appPath));
            intent.putExtra(Intent.EXTRA_STREAM, uriToFile);
            // Grants the receiving app read access to the content URI; without it the recipient
            // could not open the FileProvider stream.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            activity.startActivity(Intent.createChooser(intent, "Share app via"));
        } catch (Throwable e) {
            // Any failure while building or sending the file share falls back to a text-only share
            // with the same subject and download text.
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
            intent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app.example");
            activity.startActivity(Intent.createChooser(intent, "Share app via"));
        }
    }
    //shareApp function//

    //openMoreLink function//
    private void openMoreLink(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        // Opens AppConfig.moreAppsUrl with a plain VIEW intent; unlike the link handlers above,
        // there is no try around it.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.moreAppsUrl)));
    }
    //openMoreLink function//

    //openAdsSettings function//
    private void openAdsSettings(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        // Delegates to the host's showConsent; openAdsSettings is wired only while ads are not
        // removed, as checked at bind time.
        host.showConsent();
    }
    //openAdsSettings function//

    //onConsentClick function//
    private void onConsentClick(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        // Shows the consent form through AppConfig with the activity as context.
        AppConfig.getInstance().showConsentForm(activity);
    }
    //onConsentClick function//

    //showStorageInfo function//
    private void showStorageInfo(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        // Shows a toast with the path AppConfig.getStoragePath returns for false; the storage
        // row's spinner uses the true variant.
        Toast.makeText(activity, AppConfig.getStoragePath(activity, false), Toast.LENGTH_SHORT).show();
    }
    //showStorageInfo function//

    @Override
    public void onBindViewHolder(@NonNull SettingsViewHolder holder, int position) {
        // Skips positions past the end of the list, which can happen when a bind arrives after the
        // list has shrunk.
        if(position >= items.size()) return;
        final SettingItem item = items.get(position);
        // A null entry leaves the recycled holder as it was last bound.
        if(item==null) return;
        try {
            // Listeners are cleared before any setChecked or other state change below. A recycled
            // holder keeps the previous row's handlers, and those would otherwise fire with the
            // new row's values.
            holder.itemView.setOnClickListener(null);
            holder.switchButton.setOnCheckedChangeListener(null);
            // iconRes 0 marks a spacer: every child view is hidden with GONE and the background is
            // made transparent.
            if (item.iconRes == 0) {
                holder.itemView.setBackgroundResource(R.drawable.transparent);
                holder.icon.setVisibility(View.GONE);
                holder.title.setVisibility(View.GONE);
                holder.summary.setVisibility(View.GONE);
                holder.detail.setVisibility(View.GONE);
                holder.infoButton.setVisibility(View.GONE);
                holder.segmentControl.setVisibility(View.GONE);
                holder.switchButton.setVisibility(View.GONE);
                holder.donateButton.setVisibility(View.GONE);
                holder.spinner.setVisibility(View.GONE);
            } else {
                // Rows with an icon start white; the row types below may override this, as the
                // highlighted row does at 390.
                holder.itemView.setBackgroundColor(Color.WHITE);
                holder.icon.setVisibility(View.VISIBLE);
                holder.title.setVisibility(View.VISIBLE);
                holder.summary.setVisibility(View.VISIBLE);

                holder.icon.setImageResource(item.iconRes);
                holder.title.setText(item.title);
                holder.summary.setText(item.value);

                // The extra controls are INVISIBLE rather than GONE, so they keep their layout
                // space and the title's LEFT_OF rules still have anchors. Each row type then shows
                // only the control it needs.
                holder.infoButton.setVisibility(View.INVISIBLE);
                holder.detail.setVisibility(View.GONE);
                holder.segmentControl.setVisibility(View.INVISIBLE);
                holder.switchButton.setVisibility(View.INVISIBLE);
                holder.donateButton.setVisibility(View.INVISIBLE);
                holder.spinner.setVisibility(View.INVISIBLE);
            }

            //Ads ons//
            if (item.iconRes == (R.drawable.ic_mangaworld)) {
                // The highlight colour set here is reapplied in the TV focus listener at 756 when
                // the row loses focus.
                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                holder.itemView.setOnClickListener(view -> launchOtherApp(view));
            }

            if (item.iconRes == (R.drawable.db_icon)) {
                holder.itemView.setOnClickListener(view -> disableAds(view));
            }
            //Ads ons//

            //Source change //
            if (item.iconRes == (com.appodeal.ads.R.drawable.ic_launcher)) {
                holder.itemView.setOnClickListener(view -> confirmSourceChange(view));
            }
            //Source change //

            //Block//
            if (item.iconRes == (R.drawable.block_icon)) {
                // The bind-time position is captured here and passed to applyBlockSelection, which
                // redraws that row once the list changes.
                holder.itemView.setOnClickListener(view -> showBlockDialog(position, view));
            }
            //Block//

            //Rating//
            if (item.iconRes == (R.drawable.rating_icon)) {
                holder.itemView.setOnClickListener(view -> rateApp(view));
            }
            //Rating//

            //Share//
            if (item.iconRes == (R.drawable.share_icon)) {
                holder.itemView.setOnClickListener(view -> shareApp(view));
            }
            //Share//

            //More//
            if (item.iconRes == (R.drawable.more_icon)) {
                holder.itemView.setOnClickListener(this::openMoreLink);
            }
            //More//

            //Ads settings//
            if (item.iconRes == (R.drawable.ads_icon) && !AppConfig.adsRemoved) {
                holder.itemView.setOnClickListener(this::openAdsSettings);
            }
            //Ads settings//

            //Consent//
            if (item.iconRes == (R.drawable.consent_icon)) {
                holder.itemView.setOnClickListener(this::onConsentClick);
            }
            //Consent//

            //Memory Transfer//
            if (item.iconRes == (R.drawable.storage_icon)) {
                // The storage row shows a detail line, a spinner of volumes and an info button
                // that opens showStorageInfo.
                holder.detail.setText(item.detail);
                holder.detail.setVisibility(View.VISIBLE);
                holder.spinner.setVisibility(View.VISIBLE);
                holder.infoButton.setVisibility(View.VISIBLE);
                holder.infoButton.setOnClickListener(this::showStorageInfo);

                // Volumes are detected once and cached in the static AppConfig.storageVolumes.
                // Detection runs again on a bind only while that list is still empty.
                if (AppConfig.storageVolumes.size() == 0)
                    AppConfig.storageVolumes = StorageHelper.getStorageVolumes(activity);

                int storageSize = AppConfig.storageVolumes.size();
                String[] stor = new String[storageSize];
                int i = 0;
                int in = -1;
                // The saved storage is compared by label (the getStoragePath variant called with
                // true), not by path.
                String infoStore = AppConfig.getStoragePath(activity, true);

                // Fills the spinner labels and finds the saved one. For example, volumes
                // [Internal, SD] with "SD" saved give in = 1.
                for (StorageVolume sv : AppConfig.storageVolumes) {
                    stor[i] = sv.getLabel();
                    if (infoStore != null && infoStore.contentEquals(stor[i])) {
                        in = i;
                    }
                    i++;
                }
                // the saved storage is not among the detected volumes: append it so it can be selected
                if (in == -1 && infoStore != null) {
                    // Example: volumes [Internal] with "USB" saved gives [Internal, USB] and in =
                    // 1. The appended label has no StorageVolume behind it, so choosing it later
                    // reaches the "Not Available!" branch at 519.
                    String[] tmp = new String[storageSize + 1];
                    i = 0;
                    while (i < storageSize) {
                        tmp[i] = stor[i];
                        i++;
                    }
                    tmp[i] = infoStore;
                    stor = tmp;
                    in = storageSize;
                }
                // With no saved label and no match, in is still -1, so the first volume is
                // selected to keep setSelection in range.
                if(in<0) in = 0; //prevent error
                ArrayAdapter<String> storageAdapter = new ArrayAdapter<>(activity, R.layout.spinner_item, stor);
                storageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(storageAdapter);
                // The title is laid out to the left of the spinner. addRule changes the holder's
                // own layout params, so the rule stays when the holder is recycled.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                lp.addRule(RelativeLayout.LEFT_OF, com.appodeal.ads.R.id.spinner);
                // animate=false, and selectedPosition is set to the same index. An onItemSelected
                // callback for the preselected entry then returns at 488 without prompting.
                holder.spinner.setSelection(in, false);
                selectedPosition = in;
                // The listener's private helpers below carry each outcome: confirm, decline,
                // reload, transfer and error. Those that touch views are posted to the UI thread.
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        // Selecting the entry already in use changes nothing.
                        if (pos == selectedPosition)
                            return;

                        // Captures the current store path before it is replaced at 504, so a
                        // transfer knows where the old files live.
                        String storageInfo = AppConfig.storePath;
                        if (pos < AppConfig.storageVolumes.size() && pos >= 0) {
                            StorageVolume sv = AppConfig.storageVolumes.get(pos);
                            // A read-only volume is refused. Rebinding item 10 re-runs this bind,
                            // which re-selects the saved entry; selectedPosition stays unchanged.
                            if (sv.readOnly) {
                                final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                                alertDialog.setMessage(activity.getString(R.string.msg_sdcard));
                                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok",
                                        (dialogInterface, i1) -> dialogInterface.dismiss());
                                alertDialog.show();
                                notifyItemChanged(10);
                                return;
                            } else {
                                // The new volume and the new store path are saved immediately,
                                // before the user answers the move prompt, so declining still
                                // switches the storage location.
                                AppConfig.saveStorageVolume(activity, sv);
                                AppConfig.storePath = AppConfig.getInstance().buildPath(sv.path, activity.getString(io.presage.R.string.app_name), "AnimeIndo_DL");
                                // When item 9's summary starts with "0", there is no prompt and
                                // only a reload is posted. Any other summary asks whether to move
                                // the existing files.
                                if (!items.get(9).value.startsWith("0")) {
                                    final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                                    alertDialog.setMessage(activity.getString(R.string.msg_change_storage));
                                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.msg_yes),
                                            (dialog, which) -> confirmTransfer(storageInfo, pos, dialog, which));
                                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.msg_no),
                                            (dialog, which) -> declineTransfer(pos, dialog, which));
                                    alertDialog.show();
                                } else {
                                    // reloadOnly runs on the UI thread of the host activity that
                                    // AppConfig returns.
                                    AppConfig.getInstance().getHostActivity(activity)
                                            .runOnUiThread(this::reloadOnly);
                                }
                            }
                        } else {
                            // Covers positions with no detected volume, such as the label appended
                            // at 467. Item 10's detail is marked unavailable and redrawn, and the
                            // saved storage is left as it was.
                            items.get(10).detail = "Not Available!";
                            notifyItemChanged(10);
                        }
                    }

                    // Measures the old directory (0 if it does not exist) and checks free space
                    // before copying anything. On a shortage it shows a dialog and returns,
                    // leaving the new path saved at 503 in place.
                    private void confirmTransfer(String storageInfo, int pos, DialogInterface dialog, int which) {
                        dialog.dismiss();
                        File directory = new File(storageInfo);
                        long size = 0;
                        if (directory.exists()) {
                            size = FileUtils.getSize(directory);
                        }
                        if (!AppConfig.getInstance().hasEnoughSpace(size)) {
                            activity.runOnUiThread(this::showNotEnoughSpaceDialog);
                            return;
                        }

                        // Arguments false, false make the progress dialog determinate and not
                        // cancelable, so the user cannot dismiss it mid-copy. It is shown on the
                        // UI thread before the worker starts and closed in finishTransfer.
                        final ProgressDialog mProgressDialog = ProgressDialog.show(activity, activity.getString(R.string.msg_tranfer),
                                activity.getString(R.string.msg_wait), false, false);
                        //start task - moving old storage to new
                        new Thread(() -> transferFiles(storageInfo, mProgressDialog, pos)).start();
                    }

                    private void reloadOnly() {
                        // Only asks the host to reload; selectedPosition keeps its old value here.
                        SettingsAdapter11.this.host.reloadInfo();
                    }

                    // Declining keeps the new path but leaves the old files where they are. The
                    // reload and the new selectedPosition are applied on the UI thread.
                    private void declineTransfer(int pos, DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AppConfig.getInstance().getHostActivity(activity)
                                .runOnUiThread(() -> applySelection(pos));
                    }

                    private void applySelection(int pos) {
                        // selectedPosition takes pos after the reload request, so a later
                        // selection of this same entry is ignored at 488.
                        SettingsAdapter11.this.host.reloadInfo();
                        selectedPosition = pos;
                    }

                    // Runs on the worker thread. Copying is skipped when old and new paths match,
                    // ignoring case, or when the old directory is missing. The old directory is
                    // deleted only after copyDirectory returns without throwing.
                    private void transferFiles(String storageInfo, ProgressDialog mProgressDialog, int pos) {
                        try {
                            File directory = new File(storageInfo);
                            if (!storageInfo.equalsIgnoreCase(AppConfig.storePath) && directory.exists()) {
                                FileUtils.copyDirectory(directory, new File(AppConfig.storePath));
                                FileUtils.delete(directory);
                            }
                        } catch (Exception e) {
                            // An error toast is posted first. The finally block then posts
                            // finishTransfer, so the progress dialog closes on success and on
                            // failure alike.
                            activity.runOnUiThread(() -> showError(e));
                            e.printStackTrace();
                        } finally {
                            activity.runOnUiThread(() -> finishTransfer(mProgressDialog, pos));
                        }
                    }

                    private void showError(Exception e) {
                        // Exceptions without a message produce no toast; the stack trace is still
                        // printed by the caller.
                        if (e.getLocalizedMessage() != null)
                            Toast.makeText(activity, "ERROR: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }

                    private void showNotEnoughSpaceDialog() {
                        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                        alertDialog.setTitle(activity.getString(R.string.msg_transfer_fail));
                        alertDialog.setMessage(activity.getString(R.string.msg_not_enough_sd));
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok",
                                (dialog, which) -> dismissAndReload(dialog, which));
                        alertDialog.show();
                    }

                    // Reloads after the not-enough-space dialog closes, so the list reflects the
                    // path already saved at 503.
                    private void dismissAndReload(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        activity.runOnUiThread(this::reloadList);
                    }

                    private void reloadList() {
                        SettingsAdapter11.this.host.reloadInfo();
                    }

                    // Closes the progress dialog, reloads and records pos as the entry in use.
                    // This runs through runOnUiThread because dialogs and the host must be touched
                    // on the main thread.
                    private void finishTransfer(ProgressDialog mProgressDialog, int pos) {
                        mProgressDialog.dismiss();
                        SettingsAdapter11.this.host.reloadInfo();
                        selectedPosition = pos;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
            //Memory Transfer//

            //Default Screen//
            if (item.iconRes == R.drawable.defaultscreen_icon) {
                // The old listener is removed before setAdapter and setSelection, so setting up
                // the spinner cannot write the previous row's setting.
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null);
                // Index order fixes the stored value: 0 home, 1 favourite, 2 follow, 3 download, 4
                // recent. setDefaultScreen stores the spinner position unchanged.
                String[] data = new String[]{activity.getString(R.string.menu_home), activity.getString(R.string.menu_favorite),
                        activity.getString(R.string.menu_follow), activity.getString(R.string.menu_download), activity.getString(R.string.menu_recent)};
                ArrayAdapter<String> screenAdapter = new ArrayAdapter<>(activity, R.layout.spinner_item, data);
                screenAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(screenAdapter);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                lp.addRule(RelativeLayout.LEFT_OF, com.appodeal.ads.R.id.spinner);
                // Preselects the saved index; the listener is attached only after this call.
                holder.spinner.setSelection(AppConfig.getInstance().getDefaultScreen(activity), false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                        // change setting without reloading UI
                        YoYo.with(Techniques.Shake).duration(500).playOn(v);
                        AppConfig.getInstance().setDefaultScreen(activity, position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
            //Default Screen//

            //Theme//
            if (item.iconRes == R.drawable.theme_icon) {
                holder.spinner.setVisibility(View.VISIBLE);
                // Cleared for the same reason as at 611, before the theme adapter replaces the
                // spinner's contents.
                holder.spinner.setOnItemSelectedListener(null);
                String[] data = AppConfig.getThemeNames(activity);
                ArrayAdapter<String> themeAdapter = new ArrayAdapter<>(activity, R.layout.spinner_item, data);
                themeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(themeAdapter);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                lp.addRule(RelativeLayout.LEFT_OF, com.appodeal.ads.R.id.spinner);
                holder.spinner.setSelection(AppConfig.getInstance().getThemeIndex(activity), false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(v);
                        // Without this check, a callback for the already saved index, such as one
                        // fired after recreate() rebinds this row, would save and recreate again.
                        if (AppConfig.getInstance().getThemeIndex(activity) != position) {
                            AppConfig.getInstance().setThemeIndex(activity, position);
                            // Applies the saved theme right away, then sets the static
                            // pendingSection before recreate() so the value outlives the activity
                            // instance.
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
            //Theme//

            //Adult//
            if (item.iconRes == R.drawable.adult_icon) {
                // The title sits left of the switch. setChecked at 670 runs while no listener is
                // attached, so binding does not write the preference back.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                lp.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppConfig.getInstance().isAdultEnabled(activity));
                holder.switchButton.setOnCheckedChangeListener(this::toggleSetting);
            } //Adult//

            //Auto delete//
            if (item.iconRes == R.drawable.autodelete_icon) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                lp.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                // Same pattern as the adult row: the stored state is shown first, then
                // toggleAutoClean is attached for user changes only.
                holder.switchButton.setChecked(AppConfig.getInstance().isAutoCleanEnabled(activity));
                holder.switchButton.setOnCheckedChangeListener(this::toggleAutoClean);
            }
            //Auto delete//

            //Orientation//
            if (item.iconRes == R.drawable.orientation_icon) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                lp.addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);
                // Any stored value other than sensor landscape or sensor portrait is shown as
                // "both".
                int orientation = AppConfig.getInstance().getOrientation(activity);
                switch (orientation) {
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                        holder.segmentControl.check(R.id.btnLandscape);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                        holder.segmentControl.check(R.id.btnPortrait);
                        break;
                    default:
                        holder.segmentControl.check(R.id.btnBoth);
                        break;
                }
                holder.segmentControl.setVisibility(View.VISIBLE);
                // Attached after check(), so setting the initial radio button does not call
                // onOrientationChanged.
                holder.segmentControl.setOnCheckedChangeListener(this::onOrientationChanged);
            }
            //Orientation//

            //Notification//
            if (item.iconRes == R.drawable.notification_icon) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                lp.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                // Shows the stored flag before the listener is attached, so binding does not
                // reschedule or cancel notifications.
                holder.switchButton.setChecked(AppConfig.getInstance().isNotificationEnabled(activity));
                holder.switchButton.setOnCheckedChangeListener(this::onNotificationToggled);
            }
            //Notification//

            //Donate//
            if (item.iconRes == (R.drawable.donate_icon)) {
                // The donate button and a tap on the rest of the row both open the donate URL,
                // through separate handlers.
                holder.donateButton.setVisibility(View.VISIBLE);
                holder.donateButton.setOnClickListener(v -> openDonateLink(v));
                holder.itemView.setOnClickListener(v -> openDonateLinkAlt(v));
            }
            //Donate//

            //Mail//
            if (item.iconRes == (R.drawable.mail_icon)) {
                // The row opens a mail chooser addressed to the fixed feedback address.
                holder.itemView.setOnClickListener(v -> sendFeedbackEmail(v));
            }
            //Mail//

            //Facebook//
            if (item.iconRes == (R.drawable.facebook_icon)) {
                // Opens AppConfig.facebookUrl; failures are caught and logged inside the handler.
                holder.itemView.setOnClickListener(v -> openFacebookPage(v));
            }
            //Facebook//

            //Privacy//
            if (item.iconRes == (R.drawable.privacy_icon)) {
                // Opens AppConfig.privacyUrl the same way.
                holder.itemView.setOnClickListener(v -> openPrivacyPolicy(v));
            }
            //Privacy//

            if( item.iconRes == R.drawable.adult_icon || item.iconRes == R.drawable.notification_icon || item.iconRes == R.drawable.autodelete_icon ) {
                // For the three switch rows, tapping anywhere on the row calls performClick on the
                // switch, which toggles it and fires the checked listener attached above.
                holder.itemView.setOnClickListener(v -> holder.switchButton.performClick());
            }

        } catch (Throwable e) {
            // Any exception while binding is only logged and the row stays partly bound. The TV
            // focus handling below still runs because it sits outside the try.
            e.printStackTrace();
        }

        // In TV mode a focused row turns light grey. On losing focus it gets back the background
        // chosen at bind time: transparent for spacers, the highlight for the iconRes set at 390,
        // white otherwise.
        if (AppConfig.isTvMode()) {
            holder.itemView.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    view.setBackgroundColor(Color.LTGRAY);
                } else if (item.iconRes == 0) {
                    view.setBackgroundResource(R.drawable.transparent);
                } else if (item.iconRes == R.drawable.ic_mangaworld) {
                    view.setBackgroundColor(Color.parseColor("#FFFFCC"));
                } else {
                    view.setBackgroundColor(Color.WHITE);
                }
            });
        }
    }

    @Override
    public SettingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row is inflated from the single layoutRes; there is one view type and the row kind
        // is decided only at bind time.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        // The holder gets the activity along with the inflated view.
        return new SettingsViewHolder(activity, view);
    }

    @Override
    public int getItemCount() {
        // The count follows the current list size; onBindViewHolder still checks the position
        // against it at 353.
        return items.size();
    }

}
