/*
 * Binds a fixed list of setting rows into a RecyclerView, choosing each row's widgets and click
 * behaviour from the row's icon resource id. Every bind first resets the recycled holder to a
 * default look, then the matching icon blocks reveal a spinner, switch, segment control or info
 * button and attach handlers. Handlers save choices through the AppConfig singleton, open outside
 * screens with intents, or call back into the SettingsFragment to reload its info rows. Choosing a
 * new storage volume can copy the old download folder on a background thread behind a progress
 * dialog, with results posted back to the UI thread. The handlers edit the item list in place at
 * fixed positions 9, 10 and 12, and they share one remembered storage spinner position.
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

import com.calbeno.Root;
import com.calbeno.AppConfig;
import com.calbeno.StorageHelper;
import com.calbeno.ar.activity.SettingsFragment;
import com.calbeno.ar.common.AnimeFetcher;
import com.calbeno.ar.notifications.NotificationEventReceiver;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.moddroid.Crunchyroll.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Each row is identified by its icon resource, so a new row type needs both an icon check in
 * onBindViewHolder and a handler method here.
 */
public class SettingsAdapter2 extends RecyclerView.Adapter<SettingsViewHolder> {

    /**
     * Host activity, used for dialogs, intents, shared preferences and every AppConfig call.
     */
    private Activity activity;
    /**
     * Rows shown by the adapter; handlers edit value and detail of some entries in place and then
     * notify the matching positions.
     */
    private List<SettingItem> items;
    /**
     * One layout resource is inflated for every row, so every holder carries all of the optional
     * widgets.
     */
    private int layoutRes;
    /**
     * Fragment that owns the list; used to reload its info rows and to open the clean and consent
     * dialogs.
     */
    private SettingsFragment mainActivity;
    /**
     * Storage spinner position last applied; the spinner listener ignores a callback for this
     * position, which skips the call made when the selection is first set during bind.
     */
    private  int selectedIndex = 0;

    /**
     * Stores the collaborators only; the list is not copied, so edits the caller makes later show
     * up after a notify.
     */
    public SettingsAdapter2(SettingsFragment main, Activity activity, int layoutRes, List<SettingItem> items) {
        this.activity = activity;
        this.mainActivity = main;
        this.layoutRes = layoutRes;
        this.items = items;
    }

    /**
     * Builds a holder around a new row view; the view is inflated without attaching it, as
     * RecyclerView attaches it itself.
     */
    @NonNull
    @Override
    public SettingsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        return new SettingsViewHolder(activity, view);
    }

    /**
     * Resets the holder, then applies every icon block that matches the row's icon; rows with icon
     * 0 collapse to empty transparent rows. Any error during setup is printed and the row is left
     * as far as it got, and TV focus highlighting is added afterwards whatever happened.
     */
    @Override
    public void onBindViewHolder(@NonNull SettingsViewHolder holder, int position) {

        // Guards against a position past the end, which returns without binding, as does a null
        // item.
        if (position >= items.size()) return;

        SettingItem item = items.get(position);
        if (item == null) return;

        try {

            // Holders are recycled, so listeners, visibility and background from the row they
            // showed before must be cleared before this row's blocks run.
            holder.itemView.setOnClickListener(null);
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
                // Optional widgets are INVISIBLE rather than GONE here so they keep their space in
                // the row; the detail line is GONE until the storage block shows it.
                holder.itemView.setBackgroundColor(Color.WHITE);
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
                // Clearing the switch listener first means the setChecked calls below cannot fire
                // a handler left over from an earlier row.
                holder.switchButton.setOnCheckedChangeListener(null);
                holder.donateButton.setVisibility(View.INVISIBLE);
                holder.spinner.setVisibility(View.INVISIBLE);
            }

            // Events click
            if (item.iconRes == R.drawable.ic_mangaworld)
            {
                // This row gets a tinted background and opens another app or link when tapped.
                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));

                holder.itemView.setOnClickListener(v-> onMangaWorldClicked(v));
            }

            if (item.iconRes == R.drawable.db_icon) {

                holder.itemView.setOnClickListener(v-> onAdsOffClicked(v));
            }

            // Change Source
            if (item.iconRes == com.appodeal.ads.R.drawable.ic_launcher) {

                holder.itemView.setOnClickListener(v-> onChangeSourceClicked(v));
            }

            // Block
            if (item.iconRes == R.drawable.block_icon) {

                holder.itemView.setOnClickListener(v-> onBlockClicked(position, v));
            }

            // Rate
            if (item.iconRes == R.drawable.rating_icon) {

                holder.itemView.setOnClickListener(v-> onRateClicked(v));
            }


            // Share
            if (item.iconRes == R.drawable.share_icon) {

                holder.itemView.setOnClickListener(v-> onShareClicked(v));
            }

            // More Apps
            if (item.iconRes == R.drawable.more_icon) {

                holder.itemView.setOnClickListener(v-> onMoreClicked(v));
            }

            // Ads
            if (item.iconRes == R.drawable.ads_icon && !AppConfig.adsRemoved) {

                // When ads are removed the row keeps no click listener, since it was cleared
                // above.
                holder.itemView.setOnClickListener(v-> onAdsClicked(v));
            }

            // Consent
            if (item.iconRes == R.drawable.consent_icon) {

                holder.itemView.setOnClickListener(v-> onConsentClicked(v));
            }

            // Storage
            if (item.iconRes == R.drawable.storage_icon) {

                // The storage row shows its detail text, the volume spinner and an info button
                // that toasts the full path.
                holder.detail.setText(item.detail);
                holder.detail.setVisibility(View.VISIBLE);
                holder.spinner.setVisibility(View.VISIBLE);
                holder.infoButton.setVisibility(View.VISIBLE);

                holder.infoButton.setOnClickListener(v -> onStorageClicked(v));

                // The volume list is loaded once and cached in AppConfig; later binds reuse it.
                if (AppConfig.storageVolumes.size() == 0) {
                    AppConfig.storageVolumes = StorageHelper.getStorageVolumes(activity);
                }

                // Finds the spinner index whose volume label equals the current storage label;
                // selected stays -1 when none matches.
                int selected = -1;
                int index = 0;
                String[] storageNames = new String[AppConfig.storageVolumes.size()];
                String current = AppConfig.getStoragePath(activity, true);
                for (StorageHelper.StorageVolume s : AppConfig.storageVolumes) {
                    storageNames[index] = s.getLabel();
                    if (current != null && current.contentEquals(storageNames[index]))
                        selected = index;
                    index++;
                }

                // An unknown current location is appended as an extra entry so it can still be
                // shown. Example: volumes labelled Internal and SD with current X give names
                // Internal, SD, X and selection 2.
                if (selected == -1 && current != null) {
                    String[] temp = new String[storageNames.length + 1];
                    for (int i = 0; i < storageNames.length; i++) temp[i] = storageNames[i];
                    selected = storageNames.length;
                    temp[selected] = current;
                    storageNames = temp;
                }
                // With no current location at all the first volume is selected.
                if (selected < 0) selected = 0;

                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(activity, R.layout.spinner_item, storageNames);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(spinnerArrayAdapter);

                // layout parameters
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                // Lays the title out to the left of the spinner so a long title cannot run under
                // it.
                lp.addRule(RelativeLayout.LEFT_OF, com.appodeal.ads.R.id.spinner);

                // The selection is set without animation and recorded in selectedIndex before the
                // listener goes on, so the callback for this initial position is ignored.
                holder.spinner.setSelection(selected, false);
                selectedIndex = selected;

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    // Any other position changes the storage; the old path is kept in prev for a
                    // possible folder transfer.
                    @Override
                    public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {

                        // Do nothing on current selection
                        if (position == selectedIndex) return;

                        String prev = AppConfig.storePath;
                        // An appended extra entry has no volume behind it. In the example above,
                        // position 2 is not below the 2 volumes, so position 10 of the list gets
                        // the detail text and is rebound.
                        if (position >= AppConfig.storageVolumes.size() || position < 0) {

                            items.get(10).detail = "Not Available!";
                            SettingsAdapter2.this.notifyItemChanged(10);
                            return;
                        }

                        final StorageHelper.StorageVolume sv = AppConfig.storageVolumes.get(position);

                        // Show warning for microSD
                        if (sv.readOnly) {
                            // A read-only volume is refused with a message, and position 10 is
                            // rebound instead of saving anything.
                            AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                            alertDialog.setMessage(activity.getString(R.string.msg_sdcard));
                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", (dialog, which) -> dialog.dismiss());
                            alertDialog.show();
                            SettingsAdapter2.this.notifyItemChanged(10);
                            return;
                        }

                        // The volume is saved and the store path rebuilt under it before the user
                        // answers, so both answers below start from the new path.
                        AppConfig.saveStorageVolume(activity, sv);

                        String storage = sv.path;
                        AppConfig.storePath = AppConfig.getInstance().buildPath(storage, activity.getString(io.presage.R.string.app_name), "AnimeArabic_DL");

                        // The transfer question is asked only when the value at list position 9
                        // does not start with 0; otherwise the fragment just reloads its info.
                        String spaceInfo = items.get(9).value;

                        if (!spaceInfo.startsWith("0")) {

                            //Question to confirm for transferring to other Storage
                            AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                            alertDialog.setMessage(activity.getString(R.string.msg_change_storage));
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.msg_yes), (dialog, which) -> {

                                dialog.dismiss();

                                // Measures the old folder so the new location can be checked for
                                // room before anything is copied; a missing folder counts as size
                                // 0.
                                final File from = new File(prev);
                                long space = 0L;
                                if (from.exists())
                                    space = FileUtils.getSize(from);
                                // When there is not enough room nothing is copied and a failure
                                // dialog is shown.
                                if (!AppConfig.getInstance().hasEnoughSpace(space)) {
                                    // Impossible to transfer to the new location
                                    activity.runOnUiThread(() -> showTransferFailDialog());
                                    return;
                                }

                                // The progress dialog cannot be cancelled by the user; only
                                // finishTransfer dismisses it.
                                final ProgressDialog dlg = ProgressDialog.show(activity, activity.getString(R.string.msg_tranfer),
                                        activity.getString(R.string.msg_wait), false, false);

                                // Copying runs off the UI thread; all UI work from it is posted
                                // back with runOnUiThread.
                                Thread th = new Thread(() -> {

                                    try {
                                        // Copies only when the path really changed and the old
                                        // folder exists, then deletes the old folder once the copy
                                        // returns.
                                        if (!prev.equalsIgnoreCase(AppConfig.storePath) && from.exists()) {

                                            // Copy files from "from" folder to AppConfig.downloadPath
                                            FileUtils.copyDirectory(from, new File(AppConfig.storePath));
                                            // Delete "from" folder
                                            FileUtils.delete(from);
                                        }
                                    } catch (Exception ex) {
                                        // A failed copy or delete shows the error, and the finally
                                        // block still closes the dialog and records the new
                                        // position.
                                        activity.runOnUiThread(() -> showTransferError(ex));
                                        ex.printStackTrace();
                                    } finally {
                                        activity.runOnUiThread(() -> finishTransfer(dlg, position));
                                    }
                                });

                                th.start();

                            });
                            // Declining keeps the new path without moving files, then reloads the
                            // info and records the position.
                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.msg_no), (dialog, which) -> {

                                dialog.dismiss();

                                AppConfig.getInstance().getHostActivity(activity).runOnUiThread(() -> applySelection(position));

                            });
                            alertDialog.show();

                        } else {
                            AppConfig.getInstance().getHostActivity(activity).runOnUiThread(SettingsAdapter2.this.mainActivity::reloadInfo);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapter) {
                    }
                });
            }

            // Default Screen
            if (item.iconRes == R.drawable.defaultscreen_icon) {

                // The default screen row uses a fixed list of five screen labels; its old listener
                // is cleared so setting the adapter and selection cannot fire it.
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null);

                String homeLabel = activity.getString(R.string.menu_home);
                String favoriteLabel = activity.getString(R.string.menu_favorite);
                String followLabel = activity.getString(R.string.menu_follow);
                String downloadLabel = activity.getString(R.string.menu_download);
                String recentLabel = activity.getString(R.string.menu_recent);

                // This local array shadows the items field inside this block. Its order fixes the
                // stored index: home 0, favorite 1, follow 2, download 3, recent 4.
                String[] items = new String[]{homeLabel, favoriteLabel, followLabel, downloadLabel, recentLabel};

                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(activity, R.layout.spinner_item, items);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(spinnerArrayAdapter);

                // layout parameters
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                lp.addRule(RelativeLayout.LEFT_OF, com.appodeal.ads.R.id.spinner);

                // The saved index picks the spinner entry; changes are saved straight away with no
                // confirmation.
                int selected = AppConfig.getInstance().getDefaultScreen(activity);

                holder.spinner.setSelection(selected, false);

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {

                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        AppConfig.getInstance().setDefaultScreen(activity, position);

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapter) {
                    }
                });
            }

            // Theme
            if (item.iconRes == R.drawable.theme_icon) {

                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null);

                // Theme names come from AppConfig, and the spinner position is used directly as
                // the theme index.
                String[] themeArray = AppConfig.getThemeNames(activity);

                ArrayAdapter<String> themeAdapter = new ArrayAdapter<String>(activity, R.layout.spinner_item, themeArray);
                themeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(themeAdapter);

                // layout parameters
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                lp.addRule(RelativeLayout.LEFT_OF, com.appodeal.ads.R.id.spinner);

                int themeSelected = AppConfig.getInstance().getThemeIndex(activity);
                holder.spinner.setSelection(themeSelected, false);

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {

                        YoYo.with(Techniques.Shake).duration(500).playOn(view);

                        // Only a real change is applied: the index is saved, the theme applied, a
                        // pending section set, and the current activity recreated so the new theme
                        // takes effect.
                        if (AppConfig.getInstance().getThemeIndex(activity) != position) {
                            AppConfig.getInstance().setThemeIndex(activity, position);
                            AppConfig.applyTheme(activity, AppConfig.getInstance().getThemeIndex(activity));

                            AppConfig.pendingSection = 5;
                            AppConfig.getInstance().getCurrentActivity().recreate();
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapter) {
                    }
                });
            }

            // Adult Content
            if (item.iconRes == R.drawable.adult_icon) {

                // Adult content switch: it is checked from the saved flag before its listener is
                // attached, so binding does not save anything.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                lp.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);

                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppConfig.getInstance().isAdultEnabled(activity));
                holder.switchButton.setOnCheckedChangeListener((button, on) -> onAdultToggled(button, on));
            }

            // Orientation
            if (item.iconRes == R.drawable.orientation_icon) {

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                lp.addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);

                // Maps the saved orientation to a segment button; any value other than sensor
                // landscape or sensor portrait shows the both option.
                int orientation = AppConfig.getInstance().getOrientation(activity);
                switch (orientation) {

                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                        holder.segmentControl.check(R.id.btnLandscape);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                        holder.segmentControl.check(R.id.btnPortrait);
                        break;
                    default:
                        holder.segmentControl.check((R.id.btnBoth));
                        break;
                }

                holder.segmentControl.setVisibility(View.VISIBLE);
                // The listener is attached after the initial check, so the check above does not go
                // through this row's handler.
                holder.segmentControl.setOnCheckedChangeListener((group, checkedId) -> onOrientationChanged(group, checkedId));
            }

            // Notification
            if (item.iconRes == R.drawable.notification_icon) {

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                lp.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);

                // Notification switch: it reflects the saved flag, and toggling schedules or
                // cancels the notification job before saving it.
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppConfig.getInstance().isNotificationEnabled(activity));
                holder.switchButton.setOnCheckedChangeListener((button, on) -> onNotificationToggled(button, on));
            }

            // Auto Delete
            if (item.iconRes == R.drawable.autodelete_icon) {

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                lp.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);

                // Auto delete switch, set from the saved flag and saved again on each toggle.
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppConfig.getInstance().isAutoCleanEnabled(activity));
                holder.switchButton.setOnCheckedChangeListener((button, on) -> onAutoCleanToggled(button, on));
            }


            // Donate
            if (item.iconRes == R.drawable.donate_icon) {

                // Both the donate button and the whole row open the donate link.
                holder.donateButton.setVisibility(View.VISIBLE);
                holder.donateButton.setOnClickListener(v -> onDonateClicked(v));
                holder.itemView.setOnClickListener(v -> onDonateRowClicked(v));
            }

            // Mail
            if (item.iconRes == R.drawable.mail_icon) {

                holder.itemView.setOnClickListener(v -> onMailClicked(v));
            }

            // Facebook
            if (item.iconRes == R.drawable.facebook_icon) {

                holder.itemView.setOnClickListener(v -> onFacebookClicked(v));
            }

            // Privacy
            if (item.iconRes == R.drawable.privacy_icon) {

                holder.itemView.setOnClickListener(v -> onPrivacyClicked(v));
            }

            // Generic
            if (item.iconRes == R.drawable.adult_icon || item.iconRes == R.drawable.notification_icon || item.iconRes == R.drawable.autodelete_icon) {

                // For the three switch rows a tap anywhere on the row clicks the switch, which
                // toggles it and runs its listener.
                holder.itemView.setOnClickListener(v -> holder.switchButton.performClick());
            }

        } catch (Throwable ex) {
            // Errors are printed and swallowed so one bad row cannot stop the list from binding.
            ex.printStackTrace();
        }

        // Highlight focused rows
        if (AppConfig.isTvMode()) {

            // On TV the focused row turns light gray and goes white again when focus leaves, so
            // remote navigation is visible.
            holder.itemView.setOnFocusChangeListener((v, b) -> {

                if (b) {
                    v.setBackgroundColor(Color.LTGRAY);
                } else {
                    v.setBackgroundColor(Color.WHITE);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Fetches app info off the UI thread, opens its web link if it has one, and otherwise launches
     * the app or its store page.
     */
    private void onMangaWorldClicked(final View v) {
        YoYo.with(Techniques.Shake).duration(500).playOn(v);

        // The fetch runs off the UI thread.
        new Thread(() -> {
            // A fixed package name is the default and is also appended to the info URL; the
            // fetched JSON may replace the package.
            String info = AppConfig.appInfoUrl + "com.mangaworld.appworld5";
            String package_ = "com.mangaworld.appworld5";
            String content = AppConfig.fetchText(info);
            if (!AppConfig.isNullOrEmpty(content))
                try {
                    JSONObject p = new JSONObject(content);
                    package_ = p.getString("package");
                    String link = p.getString("weblink");
                    // A non-empty weblink wins and ends the method; a missing key or bad JSON is
                    // printed and falls through to the package path.
                    if (!AppConfig.isNullOrEmpty(link)) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                        return;
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }

            try {
                // A null launch intent means the package is not installed, so the store app is
                // tried, then the store's web page when no activity handles the market link.
                Intent intent = activity.getPackageManager().getLaunchIntentForPackage(package_);
                if (intent == null) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_)));
                    } catch (ActivityNotFoundException e) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + package_)));
                    }
                } else {
                    activity.startActivity(intent);
                }

            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }).start();
    }

    /**
     * Saves the adult content flag each time the switch changes.
     */
    private void onAdultToggled(final CompoundButton buttonView, boolean isChecked) {
        YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
        AppConfig.getInstance().setAdultEnabled(activity, isChecked);
    }

    /**
     * Saves the auto delete flag each time the switch changes.
     */
    private void onAutoCleanToggled(final CompoundButton buttonView, boolean isChecked) {
        YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
        AppConfig.getInstance().setAutoCleanEnabled(activity, isChecked);
    }

    /**
     * Saves the orientation for the checked button and applies it to the activity at once; an
     * unknown id saves nothing but still reapplies the saved value.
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
     * Above API 25 the notification job is scheduled through the fetcher; on older versions an
     * alarm is set instead. The flag is saved after scheduling or cancelling.
     */
    private void onNotificationToggled(final CompoundButton buttonView, final boolean isChecked) {
        YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
        if (isChecked) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
                AnimeFetcher.getInstance().scheduleNotifications(activity);
            else
                NotificationEventReceiver.setupAlarm(activity);
        } else {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
                AnimeFetcher.getInstance().cancelNotifications(activity);
            else
                NotificationEventReceiver.cancelAlarm(activity);
        }
        AppConfig.getInstance().setNotificationEnabled(activity, isChecked);
    }

    /**
     * Opens the donate link; a missing handler is printed rather than thrown.
     */
    private void onDonateClicked(final View v) {
        YoYo.with(Techniques.Shake).duration(500).playOn(v);

        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.donateUrl)));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same as the donate button, bound to the whole row.
     */
    private void onDonateRowClicked(final View v) {
        YoYo.with(Techniques.Shake).duration(500).playOn(v);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.donateUrl)));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens an email chooser addressed to support, with a subject built from a fixed tag, the
     * saved source name and the app version.
     */
    private void onMailClicked(final View v) {
        YoYo.with(Techniques.Shake).duration(500).playOn(v);

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null));
        // The source name is read from the RootInfo preferences and is empty when none is saved.
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[CalbeNo-Android][" + activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE-NAME", "") + "] v2.10.1");
        activity.startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
    }

    /**
     * Opens the Facebook link; errors are printed.
     */
    private void onFacebookClicked(final View v) {
        YoYo.with(Techniques.Shake).duration(500).playOn(v);

        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.facebookUrl)));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the privacy link; errors are printed.
     */
    private void onPrivacyClicked(final View v) {
        YoYo.with(Techniques.Shake).duration(500).playOn(v);

        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.privacyUrl)));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks for confirmation before resetting the source; only Yes goes on to
     * resetSourceAndRestart.
     */
    private void onChangeSourceClicked(final View v) {

        YoYo.with(Techniques.Shake).duration(500).playOn(v);

        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setMessage(activity.getString(R.string.msg_change_source));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.msg_yes), (dialog, which) -> resetSourceAndRestart(dialog, which));
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.msg_no), (dialog, which) -> dialog.dismiss());
        alertDialog.show();
    }

    /**
     * Lists the blocked entries sorted, all checked; unchecking an entry marks it for removal when
     * OK is pressed.
     */
    private void onBlockClicked(final int position, final View v) {

        final android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(activity.getString(R.string.setting_block));
        // Sorting means the check array follows display order, not database order, which is why
        // removal later goes by value.
        String[] listarr = AppConfig.getInstance().getDatabase(activity).getList("BLOCK").toArray(new String[0]);
        Arrays.sort(listarr);

        final boolean[] bools = new boolean[listarr.length];
        Arrays.fill(bools, true);

        // Each toggle writes into bools, which the OK handler reads.
        alertDialogBuilder.setMultiChoiceItems(listarr, bools,
                (dialog, indexSelected, isChecked) -> {
                    bools[indexSelected] = isChecked;
                });

        alertDialogBuilder.setPositiveButton("OK", (dialog, argument) -> applyBlockList(bools, listarr, position, dialog, argument));

        alertDialogBuilder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());

        alertDialogBuilder.create().show();

    }

    /**
     * Store builds open the store app, then the store's web page if no app handles it; other
     * builds open a fixed web page.
     */
    private void onRateClicked(final View v) {

        YoYo.with(Techniques.Shake).duration(500).playOn(v);

        final String package_ = activity.getPackageName();
        if (AppConfig.isPlayStorePackage(package_)) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_)));
            } catch (android.content.ActivityNotFoundException anfe) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + package_)));
            }
        } else {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/?store_name=app-store")));
            } catch (android.content.ActivityNotFoundException anfe) {
                anfe.printStackTrace();
            }
        }

    }

    /**
     * Shares the installed package file; if anything fails a plain text share with the same link
     * is sent instead.
     */
    private void onShareClicked(final View v) {

        YoYo.with(Techniques.Shake).duration(500).playOn(v);

        try {
            // Share app via package file
            String sourceApk = activity.getApplicationInfo().sourceDir;
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("application/vnd.android.package-archive");
            share.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
            share.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: " + "https://app.example");
            // From API 24 on, file URIs passed to other apps throw, so a FileProvider content URI
            // is used; its authority must match a provider declared by the app.
            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    FileProvider.getUriForFile(activity, "com.calbeno.app_pro2.provider", new File(sourceApk))
                    : Uri.fromFile(new File(sourceApk));
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(share, "Share app via"));
        } catch (Throwable ex) {

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
            share.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: " + "https://app.example");
            activity.startActivity(Intent.createChooser(share, "Share app via"));
        }
    }

    /**
     * Opens the more apps link with no error handling.
     */
    private void onMoreClicked(final View v) {

        YoYo.with(Techniques.Shake).duration(500).playOn(v);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.moreAppsUrl)));
    }

    /**
     * Asks the fragment to show its clean dialog with false.
     */
    private void onAdsOffClicked(final View v) {
        YoYo.with(Techniques.Shake).duration(500).playOn(v);
        mainActivity.showCleanDialog(false);
    }

    /**
     * Asks the fragment to show its consent form.
     */
    private void onAdsClicked(final View v) {
        YoYo.with(Techniques.Shake).duration(500).playOn(v);
        mainActivity.showConsentForm();
    }

    /**
     * Shows the consent form through AppConfig for the host activity.
     */
    private void onConsentClicked(final View v) {

        YoYo.with(Techniques.Shake).duration(500).playOn(v);
        AppConfig.getInstance().showConsentForm(activity);
    }

    /**
     * Toasts the full storage path, fetched with false where the spinner uses true.
     */
    private void onStorageClicked(final View v) {

        YoYo.with(Techniques.Shake).duration(500).playOn(v);
        Toast.makeText(activity, AppConfig.getStoragePath(activity, false), Toast.LENGTH_SHORT).show();
    }

    /**
     * Removes the saved source and restarts at Root, clearing the task so the app starts again
     * with no source chosen.
     */
    private void resetSourceAndRestart(DialogInterface dialog, int which) {
        dialog.dismiss();

        activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("ANIME-SOURCE").apply();
        Intent intent = new Intent(activity, Root.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();

    }

    /**
     * Removes each unchecked entry by value from a fresh copy of the block list, saves it, and
     * shows the new count. Example: sorted a, b, c with b unchecked leaves 2 entries and the row
     * value becomes 2.
     */
    private void applyBlockList(final boolean[] bools, final String[] listarr, int position, DialogInterface dialog, int which) {

        ArrayList<String> ls = (ArrayList<String>) AppConfig.getInstance().getDatabase(activity).getList("BLOCK");
        for (int i = 0; i < bools.length; i++) {

            if (!bools[i]) ls.remove(listarr[i]);
        }
        AppConfig.getInstance().getDatabase(activity).putList("BLOCK", ls);
        // List position 12 holds the count text; the clicked row position is refreshed.
        items.get(12).value = "" + ls.size();
        SettingsAdapter2.this.notifyItemRangeChanged(position, 1);
    }

    /**
     * Runs on the UI thread after the copy thread ends, whether or not it failed: closes the
     * dialog, reloads info and records the new spinner position.
     */
    private void finishTransfer(final ProgressDialog dlg, int position) {
        dlg.dismiss();
        mainActivity.reloadInfo();
        selectedIndex = position;
    }

    /**
     * Shown when the new location lacks room; dismissing it reloads the fragment info.
     */
    private void showTransferFailDialog()
    {
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setTitle(activity.getString(R.string.msg_transfer_fail));
        alertDialog.setMessage(activity.getString(R.string.msg_not_enough_sd));
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", (dialog1, which1) -> {dialog1.dismiss(); activity.runOnUiThread(SettingsAdapter2.this.mainActivity::reloadInfo);});
        alertDialog.show();
    }

    /**
     * Toasts the error only when it carries a message; otherwise nothing is shown.
     */
    private void showTransferError(Exception ex)
    {
        if (ex.getLocalizedMessage() != null)
            Toast.makeText(activity, "ERROR: " + ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Reloads info and records the position after the user declines the transfer, so the spinner
     * callback for it is ignored later.
     */
    private void applySelection(int position)
    {
        SettingsAdapter2.this.mainActivity.reloadInfo();
        selectedIndex = position;
    }
}
