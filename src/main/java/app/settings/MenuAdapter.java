/*
 * Builds the rows of a settings screen and wires each row to its action, such as toggling stored
 * preferences, opening outside pages, sharing the app or moving the download folder to another
 * storage volume. Each row is a SettingItem, and onBindViewHolder chooses what to show and which
 * listener to attach by comparing the item's iconRes with known drawables. Preferences are read
 * and written through the AppConfig singleton, and some actions call back into the hosting
 * SettingsFragment2. The adapter reads several rows by fixed list index (9, 10 and 12), so the
 * item list's order must stay in step with those indices. The storage spinner and its listener
 * share the selectedStorage field to tell a real user choice apart from the selection set during
 * binding.
 */
package app.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.calbeno.ru.activity.SettingsFragment2;
import com.calbeno.ru.common.AnimeRepository;
import com.calbeno.ru.notifications.NotificationEventReceiver;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.moddroid.Crunchyroll.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * RecyclerView adapter whose views come from one itemLayout; a row's iconRes, not its view type,
 * decides its controls, so every holder carries every control and binding hides the unused ones.
 */
public class MenuAdapter extends RecyclerView.Adapter<SettingsViewHolder> {
    /**
     * Rows in display order. Row objects are changed in place (value, detail) and then redrawn
     * with notify calls, so the list must stay the same instance that is shown.
     */
    private List<SettingItem> items;
    /**
     * Layout resource inflated for every row by onCreateViewHolder.
     */
    private int itemLayout;
    private Activity activity;
    /**
     * Index of the storage spinner entry currently in effect. Binding sets it to the active
     * volume, and it changes only after a switch finishes, is declined or needs no move, so a
     * callback for the same index is ignored.
     */
    private int selectedStorage = 0;
    /**
     * Host fragment that shows the ads and clean dialogs and reloads the storage info row.
     */
    private SettingsFragment2 mainActivity;

    /**
     * Keeps references to its arguments; the adapter reads and mutates the items list in place.
     */
    public MenuAdapter(SettingsFragment2 mainActivity, Activity activity, int itemLayout, List<SettingItem> items) {
        this.activity = activity;
        this.mainActivity = mainActivity;
        this.itemLayout = itemLayout;
        this.items = items;
    }

    /**
     * Each toggle handler plays a short shake on the control that fired, then stores the new
     * state; the stored flag is what binding reads back through setChecked.
     */
    private void toggleAdultContent(CompoundButton compoundButton, boolean isChecked) {
        YoYo.with(Techniques.Shake).duration(500).playOn(compoundButton);
        AppConfig.getInstance().setAdultEnabled(activity, isChecked);
    }

    /**
     * Stores the auto-clean flag; nothing is deleted here.
     */
    private void toggleAutoClean(CompoundButton compoundButton, boolean isChecked) {
        YoYo.with(Techniques.Shake).duration(500).playOn(compoundButton);
        AppConfig.getInstance().setAutoCleanEnabled(activity, isChecked);
    }

    /**
     * Maps the checked segment to a sensor orientation constant and saves it. An id that matches
     * none of the three buttons leaves the stored value unchanged.
     */
    private void setOrientation(RadioGroup _radioGroup, int checkedId) {
        YoYo.with(Techniques.Shake).duration(500).playOn(_radioGroup);
        if (checkedId == R.id.btnLandscape) {
            AppConfig.getInstance().setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (checkedId == R.id.btnPortrait) {
            AppConfig.getInstance().setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (checkedId == R.id.btnBoth) {
            AppConfig.getInstance().setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        // Applies the setting at once by reading it back from AppConfig, so the screen follows
        // what was actually stored rather than checkedId.
        activity.setRequestedOrientation(AppConfig.getInstance().getOrientation(activity));
    }

    /**
     * Starts or stops periodic notifications, then saves the flag. Both branches must use the same
     * mechanism for a given OS level, or a cancel would miss the schedule that was made.
     */
    private void toggleNotifications(CompoundButton compoundButton, boolean isChecked) {
        YoYo.with(Techniques.Shake).duration(500).playOn(compoundButton);
        // Notification Service
        if (isChecked) {
            // Above N_MR1 (API 25) scheduling goes through AnimeRepository; older versions use the
            // alarm set up by NotificationEventReceiver.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                AnimeRepository.getInstance().scheduleNotifications(activity);
            } else {
                NotificationEventReceiver.setupAlarm(activity);
            }
        } else {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                AnimeRepository.getInstance().cancelNotifications(activity);
            } else {
                NotificationEventReceiver.cancelAlarm(activity);
            }
        }
        // The flag is saved after scheduling, so a throw from the scheduler leaves the stored
        // state unchanged.
        AppConfig.getInstance().setNotificationEnabled(activity, isChecked);
    }

    /**
     * Opens the donate URL in whatever app handles ACTION_VIEW; any failure, such as no handler,
     * is only logged.
     */
    private void openDonatePage(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse(AppConfig.donateUrl)));
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Bound to the whole donate row, while openDonatePage is bound to its button; both open the
     * same URL.
     */
    private void openDonateWebsite(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse(AppConfig.donateUrl)));
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * ACTION_SENDTO with a mailto URI limits the chooser to mail apps. The subject carries the
     * stored source name, or an empty pair of brackets when none is saved.
     */
    private void sendFeedbackEmail(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        Intent i = new Intent(Intent.ACTION_SENDTO);
        i.setData(Uri.fromParts("mailto", "feedback@mail.example", null));
        SharedPreferences preferences = activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        String sourceName = preferences.getString("ANIME-SOURCE-NAME", "");
        i.putExtra(Intent.EXTRA_SUBJECT, "[CalbeNo-Android][" + sourceName + "] v2.10.1");
        activity.startActivity(Intent.createChooser(i, "Choose an Email client :"));
    }

    private void openFacebookPage(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse(AppConfig.facebookUrl)));
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    private void openPrivacyPolicy(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse(AppConfig.privacyUrl)));
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Asks before resetting the content source; only the positive button goes on to
     * resetSourceAndRestart.
     */
    private void confirmSourceChange(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        android.app.AlertDialog subAlertDialog = new AlertDialog.Builder(activity).create();
        subAlertDialog.setMessage(activity.getString(R.string.msg_change_source));
        subAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.msg_yes), (dialog, which) -> resetSourceAndRestart(dialog, which));
        subAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.msg_no), (dialog, which) -> {
            dialog.dismiss();
        });
        subAlertDialog.show();
    }

    /**
     * Shows the stored block list as a multi-choice dialog with every entry checked. Unchecking an
     * entry and pressing OK removes it; nothing can be added here.
     */
    private void showBlockList(final int position, View view) {
        AlertDialog.Builder build = new AlertDialog.Builder(activity);
        build.setTitle(activity.getString(R.string.setting_block));
        // The array is sorted for display, so dialog indices refer to this sorted copy and not to
        // the stored order.
        String[] genresArray = AppConfig.getInstance().getDatabase(activity).getList("BLOCK").toArray(new String[0]);
        Arrays.sort(genresArray);
        boolean[] isEnabled = new boolean[genresArray.length];
        // All entries start checked; isEnabled is captured by both lambdas and gathers the choices
        // until OK is pressed.
        Arrays.fill(isEnabled, true);
        build.setMultiChoiceItems(genresArray, isEnabled, (dialog, whichButton, isChecked) -> isEnabled[whichButton] = isChecked);
        // Passing the same array and the bound row position lets applyBlockSelection map each
        // index back to its entry and redraw the right row.
        build.setPositiveButton("OK", (dialog, which) -> applyBlockSelection(isEnabled, genresArray, position, dialog, which));
        build.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        build.create().show();
    }

    /**
     * Opens the store listing only when AppConfig reports a store package; otherwise it opens a
     * fixed web page and logs a missing handler.
     */
    private void rateApp(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        String packageName = activity.getPackageName();
        if (AppConfig.isPlayStorePackage(packageName)) {
            try {
                // The market scheme needs a store app; with none installed it throws
                // ActivityNotFoundException and the https listing is opened instead.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException anfe) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
                        + packageName)));
            }
        } else {
            try {
                Intent rateIntent = new Intent(Intent.ACTION_VIEW);
                rateIntent.setData(Uri.parse("https://apps.example/?store_name=app-store"));
                activity.startActivity(rateIntent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the saved source key, then starts Root with CLEAR_TOP and CLEAR_TASK and finishes
     * this activity, so the app restarts from Root without that key.
     */
    private void resetSourceAndRestart(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("ANIME-SOURCE").apply();
        Intent intent = new Intent(activity, Root.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Reloads the list from the database rather than using the sorted dialog array, removes every
     * unchecked name and saves the result. Example: stored [Horror, Comedy] shows as [Comedy,
     * Horror]; unchecking Horror saves [Comedy] and the summary becomes "1".
     */
    private void applyBlockSelection(boolean[] isEnabled, String[] genresArray, int position, DialogInterface dialog, int which) {
        ArrayList<String> blockList = AppConfig.getInstance().getDatabase(activity).getList("BLOCK");
        for (int i = 0; i < isEnabled.length; i++) {
            if (!isEnabled[i]) {
                blockList.remove(genresArray[i]);
            }
        }
        AppConfig.getInstance().getDatabase(activity).putList("BLOCK", blockList);
        // Writes the new count into item 12 but redraws the row at position, so the block row is
        // expected to sit at index 12.
        items.get(12).value = "" + blockList.size();
        notifyItemRangeChanged(position, 1);
    }

    /**
     * Resolves which partner app to open on a background thread, because fetchText does a network
     * read that must not block the UI.
     */
    private void openPartnerApp(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        // The fetch runs off the UI thread.
        new Thread(() -> {
            String partnerPackage = "com.mangaworld.appworld5";
            // A null or empty reply skips the lookup and keeps the built-in package name.
            String ApiResult = AppConfig.fetchText(AppConfig.appInfoUrl + partnerPackage);
            // if ApiResult not found proceed without web link
            if (!AppConfig.isNullOrEmpty(ApiResult)) {
                try {
                    JSONObject json = new JSONObject(ApiResult);
                    // Change package name and proceed
                    partnerPackage = json.getString("package");
                    String weblink = json.getString("weblink");
                    if (!AppConfig.isNullOrEmpty(weblink)) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(weblink)));
                        // A non-empty web link wins; returning here skips the launch or store
                        // step.
                        return;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            try {
                // A null launch intent means the package is not installed or has no launcher
                // activity, so its store page is opened instead.
                Intent LaunchIntent = activity.getPackageManager().getLaunchIntentForPackage(partnerPackage);
                if (LaunchIntent == null) {
                    // Not installed: open its store page
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + partnerPackage)));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
                                + partnerPackage)));
                    }
                } else {
                    activity.startActivity(LaunchIntent);
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }).start();
    }

    /**
     * Asks the host fragment for its clean dialog, passing false.
     */
    private void hideAds(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        mainActivity.showCleanDialog(false);
    }

    /**
     * Tries to share the installed APK file itself, with a text link as fallback when that fails.
     */
    private void shareApp(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        try {
            String sourceDir = activity.getApplicationInfo().sourceDir;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/vnd.android.package-archive"); // MIME type
            intent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
            intent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app.example");
            intent.putExtra(Intent.EXTRA_STREAM, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? FileProvider.getUriForFile(activity, "com.calbeno.app_pro2.provider", new File(sourceDir))
                    : Uri.fromFile(new File(sourceDir)));
            // Lets the receiving app read the content URI granted through the intent.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(intent, "Share app via"));
        } catch (Throwable th) {
            // Any failure in the APK share, including a provider error, falls back to a plain-text
            // share with the same subject and link.
            Intent textIntent = new Intent(Intent.ACTION_SEND);
            textIntent.setType("text/plain");
            textIntent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
            textIntent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app.example");
            activity.startActivity(Intent.createChooser(textIntent, "Share app via"));
        }
    }

    /**
     * Unlike the other link handlers there is no try here, so a missing ACTION_VIEW handler throws
     * out of the click.
     */
    private void openMoreApps(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.moreAppsUrl)));
    }

    /**
     * Opens the host's ads settings; binding attaches this only while ads are not removed.
     */
    private void openAdsSettings(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        mainActivity.showAdsSettings();
    }

    /**
     * Consent handling is done by AppConfig on this activity.
     */
    private void openConsentForm(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        AppConfig.getInstance().showConsentForm(activity);
    }

    /**
     * Shows the storage path that AppConfig returns for false.
     */
    private void showStorageInfo(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        Toast.makeText(activity, AppConfig.getStoragePath(activity, false), Toast.LENGTH_SHORT).show();
    }

    /**
     * Rebinds a recycled holder for one row: resets shared controls, shows the layout for a header
     * or a normal row, then attaches the controls and listeners that match the row's iconRes.
     * Positions outside the list and null items are skipped.
     */
    @Override
    public void onBindViewHolder(@NonNull SettingsViewHolder holder, final int position) {
        // Mostrar menu dinámicamente
        if (position >= items.size())
            return;
        // A null entry leaves the holder exactly as it was last bound.
        SettingItem item = items.get(position);
        if (item == null)
            return;
        try {
            // Categoría o Items
            holder.itemView.setOnClickListener(null);
            // Listeners are cleared before any setChecked call below; otherwise restoring the
            // switch state on a recycled holder would fire the previous row's handler and change
            // its setting.
            holder.switchButton.setOnCheckedChangeListener(null);
            // An iconRes of 0 marks a section header: every control is hidden and the background
            // made transparent.
            if (item.iconRes == 0) {
                //load section header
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
                //load basic attr
                holder.itemView.setBackgroundColor(Color.WHITE);
                // Normal rows show icon, title and value, and make the optional controls INVISIBLE
                // rather than GONE, so rows keep the same layout whether or not a control is used.
                holder.icon.setVisibility(View.VISIBLE);
                holder.title.setVisibility(View.VISIBLE);
                holder.summary.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(item.iconRes);
                holder.title.setText(item.title);
                holder.summary.setText(item.value);
                holder.infoButton.setVisibility(View.INVISIBLE);
                holder.detail.setVisibility(View.GONE);
                holder.segmentControl.setVisibility(View.INVISIBLE);
                holder.switchButton.setVisibility(View.INVISIBLE);
                holder.donateButton.setVisibility(View.INVISIBLE);
                holder.spinner.setVisibility(View.INVISIBLE);
            }
            // Partner app
            if (item.iconRes == R.drawable.ic_mangaworld) {
                // highlight row in yellow
                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                // Each branch below matches one icon and sets the row's click action; rows that
                // match none keep the null listener set above.
                holder.itemView.setOnClickListener(v -> openPartnerApp(v));
            }
            // Database
            if (item.iconRes == R.drawable.db_icon) {
                holder.itemView.setOnClickListener(v -> hideAds(v));
            }
            // Change source
            if (item.iconRes == com.appodeal.ads.R.drawable.ic_launcher) {
                holder.itemView.setOnClickListener(v -> confirmSourceChange(v));
            }
            // Block list
            if (item.iconRes == R.drawable.block_icon) {
                holder.itemView.setOnClickListener(v -> showBlockList(position, v));
            }
            // Rating
            if (item.iconRes == R.drawable.rating_icon) {
                holder.itemView.setOnClickListener(v -> rateApp(v));
            }
            // Share
            if (item.iconRes == R.drawable.share_icon) {
                holder.itemView.setOnClickListener(v -> shareApp(v));
            }
            // More Apps
            if (item.iconRes == R.drawable.more_icon) {
                holder.itemView.setOnClickListener(v -> openMoreApps(v));
            }
            // Ads Setting
            if (item.iconRes == R.drawable.ads_icon && !AppConfig.adsRemoved) {
                // When ads are removed the ads row stays without a click action.
                holder.itemView.setOnClickListener(v -> openAdsSettings(v));
            }
            // Consent Form
            if (item.iconRes == R.drawable.consent_icon) {
                holder.itemView.setOnClickListener(v -> openConsentForm(v));
            }
            // Storage selection spinner
            if (item.iconRes == R.drawable.storage_icon) {
                // The storage row shows its detail text, the volume spinner and an info button.
                holder.detail.setText(item.detail);
                holder.detail.setVisibility(View.VISIBLE);
                holder.spinner.setVisibility(View.VISIBLE);
                holder.infoButton.setVisibility(View.VISIBLE);
                holder.infoButton.setOnClickListener(v -> showStorageInfo(v));
                // Volumes are looked up once and cached in AppConfig; an empty cache triggers a
                // new lookup on the next bind.
                if (AppConfig.storageVolumes.size() == 0) { // find storages
                    AppConfig.storageVolumes = StorageHelper.getStorageVolumes(activity);
                }

                // Spinner entries are volume labels, and the active path is matched against the
                // labels. Example: volumes labeled A and B with active storage C give [A, B, C]
                // and index 2; A gives [A, B] and index 0.
                int storageCount = AppConfig.storageVolumes.size();
                String[] storagePaths = new String[storageCount];
                int indexActiveStorage = -1;
                String activeStorage = AppConfig.getStoragePath(activity, true);

                int k = 0;
                for (StorageHelper.StorageVolume vol : AppConfig.storageVolumes) {
                    storagePaths[k] = vol.getLabel();
                    // contentEquals is an exact, case-sensitive match against the label.
                    if (activeStorage != null && activeStorage.contentEquals(storagePaths[k])) {
                        indexActiveStorage = k;
                    }
                    k += 1;
                }

                // Active storage is not among the found volumes: append it
                if (indexActiveStorage == -1 && activeStorage != null) {
                    // The active storage is appended so the spinner can show it even when no
                    // volume label matches; picking that appended entry later reaches the
                    // out-of-range branch in onItemSelected.
                    String[] extendedPaths = new String[storageCount + 1];
                    for (int i = 0; i < storageCount; i++) {
                        extendedPaths[i] = storagePaths[i];
                    }
                    extendedPaths[storageCount] = activeStorage;
                    storagePaths = extendedPaths;
                    indexActiveStorage = storageCount;
                }

                // With no active storage and no match the first entry is shown.
                if (indexActiveStorage < 0) {
                    indexActiveStorage = 0;
                }

                // The spinner adapter is rebuilt on each bind, so a changed volume list shows on
                // the next redraw.
                ArrayAdapter<String> storageAdapter = new ArrayAdapter<>(activity, R.layout.spinner_item, storagePaths);
                storageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(storageAdapter);
                ((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, com.appodeal.ads.R.id.spinner);

                // Passing false selects without animation.
                holder.spinner.setSelection(indexActiveStorage, false);
                // Matches selectedStorage to the shown index so the selection callback fired for
                // this initial value returns early and starts no transfer.
                selectedStorage = indexActiveStorage; // Initialize spinner
                // Handles a storage choice: saves the new volume and path, then either refreshes,
                // or asks whether to move the existing download folder and copies it on a worker
                // thread.
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    // Reload storage info View
                    private void reloadInfo() {
                        mainActivity.reloadStorageInfo();
                    }

                    // Dismisses the error dialog and reloads the storage info on the UI thread.
                    private void dismissAndRefresh(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        activity.runOnUiThread(() -> reloadInfo());
                    }

                    // Shown when the target volume cannot hold the folder. By this point storePath
                    // already points to the new volume, and selectedStorage is not changed.
                    private void showSdCardError() {
                        android.app.AlertDialog subAlertDialog = new AlertDialog.Builder(activity).create();
                        subAlertDialog.setTitle(activity.getString(R.string.msg_transfer_fail));
                        subAlertDialog.setMessage(activity.getString(R.string.msg_not_enough_sd));
                        subAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", (dialog, which) -> dismissAndRefresh(dialog, which));
                        subAlertDialog.show();
                    }

                    // Only errors that carry a message are shown.
                    private void showTransferError(Exception e) {
                        if (e.getLocalizedMessage() != null) {
                            Toast.makeText(activity, "ERROR: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    }

                    // Runs on the UI thread after a transfer, successful or not, so the progress
                    // dialog always closes and the new index is recorded.
                    private void finishTransfer(ProgressDialog progress, int newStorageIndex) {
                        progress.dismiss();
                        mainActivity.reloadStorageInfo();
                        selectedStorage = newStorageIndex;
                    }

                    // Runs off the UI thread. It copies the old folder into the new storePath and
                    // deletes the old one, skipping both when the paths are equal ignoring case or
                    // when the old folder is missing.
                    private void transferFile(String oldLocation, ProgressDialog progress, int newStorageIndex) {
                        try {
                            File oldDirectory = new File(oldLocation);
                            // The delete runs only after copyDirectory returns without throwing; a
                            // failed copy keeps the old folder.
                            if (!oldLocation.equalsIgnoreCase(AppConfig.storePath) && oldDirectory.exists()) {
                                FileUtils.copyDirectory(oldDirectory, new File(AppConfig.storePath)); //Copy
                                FileUtils.delete(oldDirectory); // Delete
                            }
                        } catch (Exception e) {
                            activity.runOnUiThread(() -> showTransferError(e));
                            e.printStackTrace();
                        } finally {
                            // The finally block closes the progress dialog even when the copy
                            // throws, so the screen never stays blocked.
                            activity.runOnUiThread(() -> finishTransfer(progress, newStorageIndex));
                        }
                    }

                    // Used when no move is done: reloads the info row and accepts the new index.
                    private void selectStorageAndReload(final int newStorageIndex) {
                        mainActivity.reloadStorageInfo();
                        selectedStorage = newStorageIndex;
                    }

                    private void refreshInfo() {
                        mainActivity.reloadStorageInfo();
                    }

                    // Checks free space for the whole old folder before starting a copy that could
                    // fail halfway.
                    private void onTransferConfirmed(final String oldLocation, final int newStorageIndex, DialogInterface dialog, int which) {
                        dialog.dismiss();
                        File oldDirectory = new File(oldLocation);

                        // Check available memory
                        long dirSize = 0;
                        // A missing old folder counts as size 0, so the space check passes and
                        // transferFile then skips the copy.
                        if (oldDirectory.exists()) {
                            dirSize = FileUtils.getSize(oldDirectory);
                        }
                        // On failure the error dialog is shown and no transfer starts.
                        if (!AppConfig.getInstance().hasEnoughSpace(dirSize)) {
                            activity.runOnUiThread(() -> showSdCardError());
                            return;
                        }

                        // Move the old download folder to the new storage
                        ProgressDialog progress = ProgressDialog.show(
                                activity, activity.getString(R.string.msg_tranfer),
                                activity.getString(R.string.msg_wait), false, false);
                        // The progress dialog is not cancelable, so the user waits until
                        // finishTransfer dismisses it.
                        new Thread(() -> transferFile(oldLocation, progress, newStorageIndex)).start();
                    }

                    // Declining keeps the old folder where it is; downloads now go to the new
                    // path, and the info row is reloaded.
                    private void onTransferDeclined(final int newStorageIndex, DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AppConfig.getInstance().getHostActivity(activity).runOnUiThread(() -> selectStorageAndReload(newStorageIndex));
                    }

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                        // Also filters the callback fired by the selection set during binding.
                        if (position == selectedStorage)
                            return; // Same selection

                        // The old path is captured before storePath is replaced below, so the move
                        // still knows its source.
                        final String fromLocation = AppConfig.storePath;
                        // Selected index is not a known storage
                        if (position >= AppConfig.storageVolumes.size() || position < 0) {
                            // Item 10 is the storage row; its detail is set to the notice and the
                            // row is redrawn.
                            items.get(10).detail = "Not Available!";
                            notifyItemChanged(10);
                            return;
                        }
                        // Get selected folder to change
                        StorageHelper.StorageVolume sdcard = AppConfig.storageVolumes.get(position);
                        // For a read-only volume nothing is saved. Redrawing row 10 rebinds the
                        // spinner to the still-active storage, which undoes the user's pick.
                        if (sdcard.readOnly) {
                            android.app.AlertDialog subAlertDialog = new AlertDialog.Builder(activity).create();
                            subAlertDialog.setMessage(activity.getString(R.string.msg_sdcard));
                            subAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", (dialog, which) -> dialog.dismiss());
                            subAlertDialog.show();
                            // Restore selection
                            notifyItemChanged(10);
                            return;
                        }
                        // From here the new volume and the path under it are saved before any
                        // question or copy, so later failures or a decline still leave the new
                        // path in effect.
                        AppConfig.saveStorageVolume(activity, sdcard);
                        AppConfig.storePath = AppConfig.getInstance().buildPath(sdcard.path, activity.getString(io.presage.R.string.app_name), "AnimeRussian_DL");

                        // Move previous directory to the new storage
                        if (items.get(9).value.startsWith("0")) {
                            // Nothing to move
                            AppConfig.getInstance().getHostActivity(activity).runOnUiThread(() -> refreshInfo());
                            // Item 9's value starting with "0" is read as nothing to move; only
                            // its first character is checked.
                            return;
                        }

                        // Ask whether to move the existing folder to the new storage
                        android.app.AlertDialog subAlertDialog = new AlertDialog.Builder(activity).create();
                        // Yes goes to the space check and copy, No only switches the stored
                        // selection.
                        subAlertDialog.setMessage(activity.getString(R.string.msg_change_storage));
                        subAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.msg_yes), (dialog, which) -> onTransferConfirmed(fromLocation, position, dialog, which));
                        subAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.msg_no), (dialog, which) -> onTransferDeclined(position, dialog, which));
                        subAlertDialog.show();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                    }
                });
            }
            // Select Default screen
            if (item.iconRes == R.drawable.defaultscreen_icon) {
                // The default-screen spinner offers five fixed screens; the chosen index is stored
                // as the default screen.
                holder.spinner.setVisibility(View.VISIBLE);
                // Prevent-perform
                holder.spinner.setOnItemSelectedListener(null);
                // The index saved by setDefaultScreen follows this array order, so reordering it
                // changes what stored values mean.
                String[] vals = new String[]{activity.getString(R.string.menu_home),
                        activity.getString(R.string.menu_favorite),
                        activity.getString(R.string.menu_follow),
                        activity.getString(R.string.menu_download),
                        activity.getString(R.string.menu_recent)};
                // Set UI
                ArrayAdapter<String> screenAdapter = new ArrayAdapter<>(activity, R.layout.spinner_item, vals);
                screenAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(screenAdapter);
                ((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, com.appodeal.ads.R.id.spinner);
                // Select current position and set onChange
                holder.spinner.setSelection(AppConfig.getInstance().getDefaultScreen(activity), false);
                // Set after setSelection so the initial selection does not store a value again; a
                // later selection callback still stores the same value and plays the shake.
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        // Cambio de posicion
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        AppConfig.getInstance().setDefaultScreen(activity, position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                    }
                });
            }
            // Theme
            if (item.iconRes == R.drawable.theme_icon) {
                holder.spinner.setVisibility(View.VISIBLE);
                // Prevent-perform
                holder.spinner.setOnItemSelectedListener(null);
                // Get list of themes
                String[] vals = AppConfig.getThemeNames(activity);
                // Set UI
                ArrayAdapter<String> themeAdapter = new ArrayAdapter<>(activity, R.layout.spinner_item, vals);
                // Theme names come from AppConfig and the spinner index is used as the theme
                // index.
                themeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(themeAdapter);
                ((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, com.appodeal.ads.R.id.spinner);
                // Select current position and set onChange
                holder.spinner.setSelection(AppConfig.getInstance().getThemeIndex(activity), false);
                // A theme change is applied only when it differs from the stored index, which
                // keeps the selection callback after recreate from restarting again.
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        // Cambio de posicion
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        if (AppConfig.getInstance().getThemeIndex(activity) != position) {
                            AppConfig.getInstance().setThemeIndex(activity, position);
                            AppConfig.applyTheme(activity, AppConfig.getInstance().getThemeIndex(activity));
                            // pendingSection is set before recreate so it can be read again after
                            // the activity is rebuilt.
                            AppConfig.pendingSection = 5;
                            AppConfig.getInstance().getCurrentActivity().recreate();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                    }
                });
            }
            // Adult
            if (item.iconRes == R.drawable.adult_icon) {
                ((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                // The switch rows set their checked state while no listener is attached, so
                // binding itself never toggles a setting.
                holder.switchButton.setVisibility(View.VISIBLE);
                // The switch shows the stored flag, not the row's value text.
                holder.switchButton.setChecked(AppConfig.getInstance().isAdultEnabled(activity));
                holder.switchButton.setOnCheckedChangeListener((compoundButton, isChecked) -> toggleAdultContent(compoundButton, isChecked));
            }
            // AutoClean
            if (item.iconRes == R.drawable.autodelete_icon) {
                ((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                // Same pattern as the adult row, for the auto-clean flag.
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppConfig.getInstance().isAutoCleanEnabled(activity));
                holder.switchButton.setOnCheckedChangeListener((compoundButton, isChecked) -> toggleAutoClean(compoundButton, isChecked));
            }
            // ScreenMode
            if (this.items.get(position).iconRes == R.drawable.orientation_icon) {
                ((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);
                // Landscape and portrait map to their buttons; any other stored value, including
                // the default, checks the "both" button.
                int orientation = AppConfig.getInstance().getOrientation(activity);
                if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                    holder.segmentControl.check(R.id.btnLandscape);
                } else if (orientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                    holder.segmentControl.check(R.id.btnBoth);
                } else {
                    holder.segmentControl.check(R.id.btnPortrait);
                }
                holder.segmentControl.setVisibility(View.VISIBLE);
                // Attached after check() so showing the stored value does not write it back or
                // shake the control.
                holder.segmentControl.setOnCheckedChangeListener((_radioGroup, checkedId) -> setOrientation(_radioGroup, checkedId));
            }
            // Notification
            if (this.items.get(position).iconRes == R.drawable.notification_icon) {
                ((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                // The notification switch starts or cancels the schedule only when the user flips
                // it, not on bind.
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppConfig.getInstance().isNotificationEnabled(activity));
                holder.switchButton.setOnCheckedChangeListener((compoundButton, isChecked) -> toggleNotifications(compoundButton, isChecked));
            }
            // Donation
            if (this.items.get(position).iconRes == R.drawable.donate_icon) {
                // The button and the row both open the donate link through separate handlers.
                holder.donateButton.setVisibility(View.VISIBLE);
                holder.donateButton.setOnClickListener(v -> openDonatePage(v));
                holder.itemView.setOnClickListener(v -> openDonateWebsite(v));
            }
            // Feedback
            if (this.items.get(position).iconRes == R.drawable.mail_icon) {
                // Feedback, Facebook and privacy rows each open one external target on click.
                holder.itemView.setOnClickListener(v -> sendFeedbackEmail(v));
            }
            // Facebook
            if (this.items.get(position).iconRes == R.drawable.facebook_icon) {
                holder.itemView.setOnClickListener(v -> openFacebookPage(v));
            }
            // PrivacyPolicy
            if (this.items.get(position).iconRes == R.drawable.privacy_icon) {
                holder.itemView.setOnClickListener(v -> openPrivacyPolicy(v));
            }
            // COnfigure default events for UI controls
            if (this.items.get(position).iconRes == R.drawable.adult_icon || this.items.get(position).iconRes == R.drawable.notification_icon || this.items.get(position).iconRes == R.drawable.autodelete_icon) {
                // Tapping anywhere on a switch row forwards to performClick, which flips the
                // switch and runs its checked-change handler.
                holder.itemView.setOnClickListener(v -> holder.switchButton.performClick());
            }
        } catch (Throwable th) {
            // Any error while binding is logged and leaves the row partly bound, not crashing the
            // list.
            th.printStackTrace();
        }

        // Format selections For TV
        if (AppConfig.isTvMode()) {
            // In TV mode focus is shown by a light gray background that turns back to white when
            // focus leaves.
            holder.itemView.setOnFocusChangeListener((view, value) -> {
                // Cambiar atributos cuando no halla foco
                if (value) {
                    view.setBackgroundColor(Color.LTGRAY);
                } else {
                    view.setBackgroundColor(Color.WHITE);
                }
            });
        }
    }

    @Override
    public SettingsViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        // The view is inflated with attachToRoot false, as RecyclerView attaches it; the holder
        // also receives the activity.
        return new SettingsViewHolder(activity, LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false));
    }

    @Override
    public int getItemCount() {
        // The count follows the live list, so adding or removing items needs a matching notify
        // call.
        return this.items.size();
    }
}
