/*
 * Binds a list of settings rows to a RecyclerView. Each row's widgets and click behaviour are
 * chosen from its icon resource, and user actions become writes to AppConfig, system intents or
 * calls into the hosting SettingsFragment2. onBindViewHolder is the hub: it first resets the
 * recycled row's widgets, then runs a chain of independent icon checks that attach switches,
 * spinners, the orientation radio group or click handlers pointing at the private methods below.
 * The storage spinner has the longest flow, from selection through confirmation dialogs to a
 * background folder copy, and it shares the spinnerPosition field with its listener to ignore
 * repeated reports. Several handlers change entries of the shared items list at fixed indexes and
 * then notify the adapter so those rows rebind.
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
import com.calbeno.StorageHelper.StorageVolume;
import com.calbeno.th.activity.SettingsFragment2;
import com.calbeno.th.common.SyncManager;
import com.calbeno.th.notifications.NotificationEventReceiver;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.moddroid.Crunchyroll.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Every row uses the same inflated layout and view type; rows differ only in which child views
 * onBindViewHolder makes visible and what listeners it attaches.
 */
public class SettingsAdapter10 extends RecyclerView.Adapter<SettingsViewHolder> {
    /**
     * Context for dialogs, preferences, intents and toasts; it is also the target of
     * setRequestedOrientation and finish.
     */
    private Activity activity;
    /**
     * Receives reloadInfo after storage changes, plus the consent-form and delete-or-clean dialog
     * requests.
     */
    private SettingsFragment2 host;
    private int itemLayoutId;
    /**
     * The constructor keeps the caller's list itself. Handlers change the entries at index 9, 10
     * and 12 in place, so the order of rows matters to them.
     */
    private List<SettingItem> items;
    /**
     * Last storage spinner index the adapter treats as applied; the storage listener returns early
     * when the spinner reports this same index. It is set when the storage row binds, and again
     * after a transfer finishes or is declined.
     */
    private int spinnerPosition = 0;

    public SettingsAdapter10(SettingsFragment2 host, Activity act, int layoutId, List<SettingItem> items) {
        this.activity = act;
        this.host = host;
        this.itemLayoutId = layoutId;
        this.items = items;
    }

    @NonNull
    @Override
    public SettingsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; the parent is
        // still passed so the root layout params from itemLayoutId are built for it.
        View rowView = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
        return new SettingsViewHolder(activity, rowView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Persists the adult-content switch. It is attached in onBindViewHolder only after setChecked,
     * so rebinding a row does not write the setting again.
     */
    private void onAdultToggled(CompoundButton buttonView, boolean b) {
        YoYo.with(Techniques.Shake)
            .duration(500)
            .playOn(buttonView);

        AppConfig.getInstance().setAdultEnabled(activity, b);
    }

    /**
     * Same pattern as the adult switch, for the auto-clean setting: shake the switch, then store
     * the new state.
     */
    private void onAutoCleanToggled(CompoundButton buttonView, boolean b) {
        YoYo.with(Techniques.Shake)
            .duration(500)
            .playOn(buttonView);

        AppConfig.getInstance().setAutoCleanEnabled(activity, b);
    }

    /**
     * Maps the checked radio button to one of three sensor orientation constants and saves it. It
     * then applies the stored value to the current activity at once. An id matching none of the
     * three buttons saves nothing, but the stored orientation is still reapplied.
     */
    private void onOrientationChanged(RadioGroup group, int checkedId) {
        YoYo.with(Techniques.Shake)
            .duration(500)
            .playOn(group);

        if (checkedId == R.id.btnLandscape) {
            AppConfig.getInstance().setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (checkedId == R.id.btnPortrait) {
            AppConfig.getInstance().setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (checkedId == R.id.btnBoth) {
            AppConfig.getInstance().setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        // Change Orientation immediately now
        activity.setRequestedOrientation(AppConfig.getInstance().getOrientation(activity));
    }

    private void onNotificationToggled(CompoundButton buttonView, boolean b) {
        YoYo.with(Techniques.Shake)
            .duration(500)
            .playOn(buttonView);

        if (b) {
            // Above API 25 (N_MR1), that is from API 26 on, notifications are scheduled through
            // SyncManager; older versions use an alarm through NotificationEventReceiver.
            // Cancelling uses the same split, and the flag is saved afterwards in either case.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                SyncManager.getInstance().scheduleNotifications(activity);
            } else {
                NotificationEventReceiver.startAlarm(activity);
            }
        } else {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                SyncManager.getInstance().cancelNotifications(activity);
            } else {
                NotificationEventReceiver.cancelAlarm(activity);
            }
        }

        AppConfig.getInstance().setNotificationEnabled(activity, b);
    }

    /**
     * Opens the donation URL with ACTION_VIEW. Any failure, including no app to handle it, is only
     * logged.
     */
    private void openDonationPage(View button) {
        YoYo.with(Techniques.Shake)
            .duration(500)
            .playOn(button);

        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.donateUrl)));
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    /**
     * Row-click handler for the donate row; it opens the same URL as the row's own donate button.
     */
    private void openDonateWebsite(View button) {
        YoYo.with(Techniques.Shake)
                .duration(500)
                .playOn(button);

        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.donateUrl)));
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    private void sendFeedbackEmail(View button) {
        YoYo.with(Techniques.Shake)
                .duration(500)
                .playOn(button);

        // The subject includes the stored source name, or an empty string if none is stored. With
        // a source named X, the subject is "[CalbeNo-Android][X] v2.10.1".
        String subject = "[CalbeNo-Android][" +activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE-NAME","")+"] v"+ "2.10.1";
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email addresses.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", "feedback@example.com", null));

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        activity.startActivity(Intent.createChooser(sendIntent, "Choose an Email client :"));
    }

    /**
     * Opens the configured social page URL; failures are only logged.
     */
    private void openFacebookPage(View button) {
        YoYo.with(Techniques.Shake)
            .duration(500)
            .playOn(button);

        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.facebookUrl)));
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    /**
     * Opens the privacy policy URL; failures are only logged.
     */
    private void openPrivacyPolicy(View button) {
        YoYo.with(Techniques.Shake)
            .duration(500)
            .playOn(button);

        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.privacyUrl)));
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    /**
     * Asks before switching source. Only the positive button calls resetSourceAndRestart, which
     * clears the stored source and restarts from Root; the negative button just closes the dialog.
     */
    private void confirmChangeSource(View button) {
        YoYo.with(Techniques.Shake)
            .duration(500)
            .playOn(button);

        final AlertDialog alert = new AlertDialog.Builder(activity).create();
        alert.setMessage(activity.getString(R.string.msg_change_source));
        alert.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.msg_yes), (dialog, which) -> resetSourceAndRestart(dialog, which));

        alert.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.msg_no), (dialog, which) -> dialog.dismiss());

        alert.show();
    }

    /**
     * Shows every blocked entry as a checked item. Unchecking entries and pressing OK removes them
     * from the stored BLOCK list through applyBlockSelection. position is the adapter row that is
     * refreshed afterwards.
     */
    private void showBlockDialog(int position, View buttonView) {
        // Create Alert helper
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.setting_block));

        // Sorting reorders only this local array, so indexes in selectedList line up with
        // blacklist, not with the stored list; applyBlockSelection therefore removes by value.
        final String[] blacklist = AppConfig.getInstance().getDatabase(activity).getList("BLOCK").toArray(new String[]{});
        // Sort entries alphabetically
        Arrays.sort(blacklist);
        final boolean[] selectedList = new boolean[blacklist.length];
        // Every entry starts checked, meaning kept, so this dialog can only remove entries and
        // never add any.
        Arrays.fill(selectedList, true);
        // Keeps selectedList in step with the dialog's checkboxes, so the OK handler reads their
        // final state.
        builder.setMultiChoiceItems(blacklist, selectedList, (dialog, indexSelected, isChecked) -> selectedList[indexSelected] = isChecked);

        builder.setPositiveButton("OK", (dialog, which) -> applyBlockSelection(selectedList, blacklist, position, dialog, which));

        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void rateApp(View button) {
        YoYo.with(Techniques.Shake)
            .duration(500)
            .playOn(button);

        final String appPackageName = activity.getPackageName(); // getPackageName() from Context or Activity object
        if (AppConfig.isPlayStorePackage(appPackageName)) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        } else {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/?store_name=app-store")));
            } catch (ActivityNotFoundException tr) {
                tr.printStackTrace();
            }
        }
    }

    /**
     * Rebinds a recycled row from scratch. It clears the previous click listener, shows or hides
     * the common widgets, then applies every icon branch that matches, in order. Any exception
     * inside that chain is logged, and the row keeps whatever setup it had reached. The TV focus
     * handling after the try always runs.
     */
    @Override
    public void onBindViewHolder(SettingsViewHolder holder, final int pos) {
        // Out-of-range positions and null entries leave the row untouched.
        if (pos >= items.size()) return;

        SettingItem item = items.get(pos);
        if (item == null) return;

        try {
            // A recycled row may still carry the listener of the setting it showed before, so it
            // is cleared and made non-clickable first. A later setOnClickListener makes the row
            // clickable again.
            holder.itemView.setOnClickListener(null);
            holder.itemView.setClickable(false);
            // A zero icon marks a spacer row: transparent background and every widget gone.
            if (item.iconRes == 0) {
                holder.itemView.setBackgroundResource(R.drawable.transparent);
                holder.icon.setVisibility(View.GONE);
                holder.title.setVisibility(View.GONE);
                holder.subtitle.setVisibility(View.GONE);
                holder.detail.setVisibility(View.GONE);
                holder.infoButton.setVisibility(View.GONE);
                holder.orientationGroup.setVisibility(View.GONE);
                holder.toggle.setVisibility(View.GONE);
                holder.donateButton.setVisibility(View.GONE);
                holder.spinner.setVisibility(View.GONE);
            } else {
                holder.itemView.setBackgroundColor(Color.WHITE);
                holder.icon.setVisibility(View.VISIBLE);
                holder.title.setVisibility(View.VISIBLE);
                holder.subtitle.setVisibility(View.VISIBLE);

                holder.icon.setImageResource(item.iconRes);
                holder.title.setText(item.title);
                holder.subtitle.setText(item.value);

                // Optional widgets start INVISIBLE, which keeps their layout space, while detail
                // starts GONE. Only the storage row shows detail.
                holder.infoButton.setVisibility(View.INVISIBLE);
                holder.detail.setVisibility(View.GONE);
                holder.orientationGroup.setVisibility(View.INVISIBLE);
                holder.toggle.setVisibility(View.INVISIBLE);
                holder.donateButton.setVisibility(View.INVISIBLE);
                holder.spinner.setVisibility(View.INVISIBLE);
            }

            // This row gets a highlight colour on top of the white set above, and opens the other
            // app when clicked.
            if (item.iconRes == R.drawable.ic_mangaworld) {
                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                holder.itemView.setOnClickListener(this::launchOtherApp);
            }

            if (item.iconRes == R.drawable.db_icon) {
                holder.itemView.setOnClickListener(this::disableHostFeature);
            }

            if (item.iconRes == R.drawable.ic_launcher) {
                holder.itemView.setOnClickListener(this::confirmChangeSource);
            }

            if (item.iconRes == R.drawable.block_icon) {
                holder.itemView.setOnClickListener(view -> showBlockDialog(pos, view));
            }

            if (item.iconRes == R.drawable.rating_icon) {
                holder.itemView.setOnClickListener(this::rateApp);
            }

            if (item.iconRes == R.drawable.share_icon) {
                holder.itemView.setOnClickListener(this::shareApp);
            }

            if (item.iconRes == R.drawable.more_icon) {
                holder.itemView.setOnClickListener(this::openMoreLink);
            }

            // The ads row becomes clickable only while ads have not been removed.
            if ((item.iconRes == R.drawable.ads_icon) && (!AppConfig.adsRemoved)) {
                holder.itemView.setOnClickListener(this::showAdsDialog);
            }

            if (item.iconRes == R.drawable.consent_icon) {
                holder.itemView.setOnClickListener(this::showConsentForm);
            }

            // Storage row: shows the storage detail text, an info button, and a spinner of storage
            // volume labels with the current path selected.
            if (item.iconRes == R.drawable.storage_icon) {
                // Set items
                holder.detail.setText(item.detail);

                // Show views
                holder.detail.setVisibility(View.VISIBLE);
                holder.spinner.setVisibility(View.VISIBLE);
                holder.infoButton.setVisibility(View.VISIBLE);

                // Setup button
                holder.infoButton.setOnClickListener(this::showStorageInfo);

                // Volumes are looked up once and cached in AppConfig.storageVolumes; only an empty
                // cache triggers a fresh scan.
                if (AppConfig.storageVolumes.size() == 0)
                    AppConfig.storageVolumes = StorageHelper.getStorageVolumes(activity);

                // Fill items
                String[] paths = new String[AppConfig.storageVolumes.size()];
                // setPos stays -1 unless a volume label equals the current path exactly;
                // contentEquals compares characters, so case matters.
                int setPos = -1, index = 0;
                String currentPath = AppConfig.getStoragePath(activity, true);

                for(StorageVolume sv : AppConfig.storageVolumes) {
                    paths[index] = sv.getLabel();
                    if (currentPath != null && currentPath.contentEquals(paths[index]))
                        setPos = index;
                    index++;
                }

                // When the current path matches no label, it is appended as an extra entry and
                // selected. Example: labels ["A","B"] and current path "C" give ["A","B","C"] with
                // setPos 2. That extra index has no StorageVolume behind it, which the listener
                // checks.
                if (setPos == -1 && currentPath != null) {
                    String[] extendedPaths = new String[paths.length + 1];
                    for(index = 0; index < paths.length; index++)
                        extendedPaths[index] = paths[index];
                    extendedPaths[extendedPaths.length-1] = currentPath;
                    paths = extendedPaths;
                    setPos = extendedPaths.length - 1;
                }

                // With a null path and no match, the first entry is selected.
                if (setPos < 0) setPos = 0;

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,R.layout.spinner_item, paths);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);
                // Places the title left of the spinner by adding a rule to the title's existing
                // layout params.
                RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                rl.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                // Selects without animation. spinnerPosition is set to the same index before the
                // listener exists, so the listener ignores a report of that index.
                holder.spinner.setSelection(setPos, false);
                spinnerPosition = setPos;

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        // pos here is the spinner index, not the adapter position captured by
                        // onBindViewHolder.
                        if (pos == spinnerPosition) return; // Skip when the current selection is reported again

                        // Read before storePath is replaced below; confirmTransfer uses it as the
                        // copy source.
                        String currentPath = AppConfig.storePath;
                        // The appended current-path entry, or any index past the cached volumes,
                        // has no volume. In that case row 10's detail becomes "Not Available!" and
                        // that row rebinds.
                        if (pos >= AppConfig.storageVolumes.size() || pos < 0) {
                            items.get(10).detail = "Not Available!";
                            notifyItemChanged(10);
                            return;
                        }

                        StorageVolume sv = AppConfig.storageVolumes.get(pos);
                        // A read-only volume is refused with a message. Nothing is saved,
                        // spinnerPosition does not move, and row 10 rebinds.
                        if (sv.readOnly) {
                            AlertDialog alert = new AlertDialog.Builder(activity).create();
                            alert.setMessage(activity.getString(R.string.msg_sdcard));

                            alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", (dialog, which) -> dialog.dismiss());
                            alert.show();
                            notifyItemChanged(10);
                            return;
                        }


                        // From here on the new volume is saved and storePath points into it, even
                        // if the user then declines the transfer.
                        AppConfig.saveStorageVolume(activity,sv);
                        AppConfig.storePath = AppConfig.getInstance().buildPath(sv.path, activity.getString(R.string.app_name), "AnimeThai_DL");

                        // When row 9's value starts with "0", no transfer prompt appears; the host
                        // just reloads on the host activity's UI thread.
                        if (items.get(9).value.startsWith("0")) {
                            AppConfig.getInstance().getHostActivity(activity).runOnUiThread(this::refreshHost);
                            return;
                        }

                        // Otherwise the user chooses between moving the data (confirmTransfer) and
                        // leaving it in place (cancelStorageChange); both paths end with a host
                        // reload.
                        final AlertDialog alert = new AlertDialog.Builder(activity).create();
                        alert.setMessage(activity.getString(R.string.msg_change_storage));
                        alert.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.msg_yes), (dialog, which) -> confirmTransfer(currentPath, pos, dialog, which));
                        alert.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.msg_no), (dialog, which) -> cancelStorageChange(pos, dialog, which));
                        alert.show();
                    }

                    // Dismiss handler of the not-enough-space dialog; it reloads the host without
                    // touching spinnerPosition.
                    private void onTransferDeclined(DialogInterface dialog, int which) {
                        dialog.dismiss(); // Refresh data
                        activity.runOnUiThread(this::refreshHost);
                    }

                    private void refreshHost() {
                        host.reloadInfo();
                    }

                    private void showNotEnoughSpaceDialog() {
                        AlertDialog alert = new AlertDialog.Builder(activity).create();
                        alert.setTitle(activity.getString(R.string.msg_transfer_fail));
                        alert.setMessage(activity.getString(R.string.msg_not_enough_sd));
                        alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", (dialog, which) -> onTransferDeclined(dialog, which));
                        alert.show();
                    }

                    // Runs from the dialog click on the UI thread, so the old folder is measured
                    // there before any background work starts. A missing folder counts as size 0,
                    // so only hasEnoughSpace(0) has to pass.
                    private void confirmTransfer(String currentPath, int pos, DialogInterface dialog, int which) {
                        dialog.dismiss();

                        long dataSize = 0;
                        File src = new File(currentPath);
                        if (src.exists()) dataSize = FileUtils.getSize(src);

                        if (!AppConfig.getInstance().hasEnoughSpace(dataSize)) {
                            activity.runOnUiThread(this::showNotEnoughSpaceDialog);
                            return;
                        }

                        // The progress dialog is neither indeterminate nor cancelable, so it stays
                        // up until finishTransfer dismisses it on the UI thread.
                        final ProgressDialog progress = ProgressDialog.show(activity, activity.getString(R.string.msg_tranfer), activity.getString(R.string.msg_wait), false, false);
                        // Copying runs on a plain thread, and every UI update from it goes back
                        // through runOnUiThread.
                        Thread workingThread = new Thread(() -> copyToStorage(currentPath, progress, pos));
                        workingThread.start();
                    }

                    // Keeps the already saved storage choice but moves no data; it only reloads
                    // the host and records pos in spinnerPosition.
                    private void cancelStorageChange(int pos, DialogInterface dialog, int which) {
                        dialog.dismiss(); // Refresh data

                        AppConfig.getInstance().getHostActivity(activity).runOnUiThread(() -> applySpinnerSelection(pos));
                    }

                    private void applySpinnerSelection(int pos) {
                        host.reloadInfo();
                        spinnerPosition = pos;
                    }


                    // Copies and then deletes only when the old path still exists and differs from
                    // the new storePath, ignoring case. The delete follows the copy in the same
                    // try, so a failed copy leaves the old folder in place.
                    private void copyToStorage(String currentPath, final ProgressDialog progress, int pos) {
                        // Move data
                        try {
                            File folder = new File(currentPath);
                            if ((!currentPath.equalsIgnoreCase(AppConfig.storePath)) && folder.exists()) {
                                FileUtils.copyDirectory(folder, new File(AppConfig.storePath));
                                FileUtils.delete(folder);
                            }
                        } catch (Exception e) {
                            // Errors show a toast. The finally block runs in every case, so the
                            // progress dialog is always dismissed.
                            activity.runOnUiThread(() -> showTransferError(e));
                            e.printStackTrace();
                        } finally {
                            activity.runOnUiThread(() -> finishTransfer(progress, pos));
                        }
                    }

                    // Exceptions without a message produce no toast.
                    private void showTransferError(Exception e) {
                        if (e.getLocalizedMessage() != null)
                            Toast.makeText(activity, "ERROR: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }

                    // Records pos as applied, so the spinner reporting that index again is
                    // ignored.
                    private void finishTransfer(ProgressDialog progress, int pos) {
                        progress.dismiss();
                        host.reloadInfo();
                        spinnerPosition = pos;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }

            // Default-screen row: a fixed five-entry spinner. The chosen index is stored directly,
            // so reordering this array changes what the stored values mean.
            if (item.iconRes == R.drawable.defaultscreen_icon) {
                holder.spinner.setVisibility(View.VISIBLE);
                // The listener is removed before setAdapter and setSelection, so a recycled
                // spinner's old listener, such as the storage one, does not react to this row's
                // values.
                holder.spinner.setOnItemSelectedListener(null);

                String[] items = new String[]{activity.getString(R.string.menu_home), activity.getString(R.string.menu_favorite), activity.getString(R.string.menu_follow), activity.getString(R.string.menu_download), activity.getString(R.string.menu_recent)};
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,R.layout.spinner_item, items);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);

                RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                rl.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                // The listener is attached only after the stored index is selected.
                holder.spinner.setSelection(AppConfig.getInstance().getDefaultScreen(activity), false);

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(view);

                        AppConfig.getInstance().setDefaultScreen(activity, pos);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }

            // Theme row: a spinner of theme names, preselected with the stored theme index.
            if (item.iconRes == R.drawable.theme_icon) {
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null);

                String[] items = AppConfig.getThemeNames(activity);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.spinner_item, items);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);

                RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                rl.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                holder.spinner.setSelection(AppConfig.getInstance().getThemeIndex(activity), false);

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(view);

                        // Only a real change saves and recreates; a report of the current index
                        // does nothing.
                        if (AppConfig.getInstance().getThemeIndex(activity) != pos) {
                            AppConfig.getInstance().setThemeIndex(activity,pos);
                            AppConfig.applyTheme(activity, AppConfig.getInstance().getThemeIndex(activity));
                            // Sets AppConfig.pendingSection to 5, then recreates the activity that
                            // AppConfig reports as current.
                            AppConfig.pendingSection = 5;
                            AppConfig.getInstance().getCurrentActivity().recreate();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }

            // Adult Content Option
            if (item.iconRes == R.drawable.adult_icon) {
                // For the switch rows the title is placed left of the switch.
                RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                rl.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);

                holder.toggle.setVisibility(View.VISIBLE);
                // Clearing the listener before setChecked keeps a recycled switch's old handler
                // from writing this row's state into another setting.
                holder.toggle.setOnCheckedChangeListener(null);
                holder.toggle.setChecked(AppConfig.getInstance().isAdultEnabled(activity));
                holder.toggle.setOnCheckedChangeListener(this::onAdultToggled);
            }

            // Delete watched downloads
            if (item.iconRes == R.drawable.autodelete_icon) {
                RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                rl.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);

                holder.toggle.setVisibility(View.VISIBLE);
                holder.toggle.setOnCheckedChangeListener(null);
                holder.toggle.setChecked(AppConfig.getInstance().isAutoCleanEnabled(activity));
                holder.toggle.setOnCheckedChangeListener(this::onAutoCleanToggled);
            }

            // Screen Orientation Options
            if (item.iconRes == R.drawable.orientation_icon) {
                RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                rl.addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);

                // Any stored value other than sensor landscape or sensor portrait shows as the
                // "both" button.
                int curChoice = AppConfig.getInstance().getOrientation(activity);
                if (curChoice == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                    holder.orientationGroup.check(R.id.btnLandscape);
                } else if (curChoice == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                    holder.orientationGroup.check(R.id.btnPortrait);
                } else {
                    holder.orientationGroup.check(R.id.btnBoth);
                }

                holder.orientationGroup.setVisibility(View.VISIBLE);
                holder.orientationGroup.setOnCheckedChangeListener(this::onOrientationChanged);
            }

            // Push notification toggle
            if (item.iconRes == R.drawable.notification_icon) {
                RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                rl.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);

                holder.toggle.setVisibility(View.VISIBLE);
                holder.toggle.setOnCheckedChangeListener(null);
                holder.toggle.setChecked(AppConfig.getInstance().isNotificationEnabled(activity));

                holder.toggle.setOnCheckedChangeListener(this::onNotificationToggled);
            }

            // Donate button
            if (item.iconRes == R.drawable.donate_icon) {
                // The donate row has two entry points, its own button and a row click, and both
                // open the donation URL.
                holder.donateButton.setVisibility(View.VISIBLE);
                holder.donateButton.setOnClickListener(this::openDonationPage);

                holder.itemView.setOnClickListener(this::openDonateWebsite);
            }

            // Email us
            if (item.iconRes == R.drawable.mail_icon) {

                holder.itemView.setOnClickListener(this::sendFeedbackEmail);
            }

            // Facebook
            if (item.iconRes == R.drawable.facebook_icon) {
                holder.itemView.setOnClickListener(this::openFacebookPage);
            }

            // Privacy
            if (item.iconRes == R.drawable.privacy_icon) {
                holder.itemView.setOnClickListener(this::openPrivacyPolicy);
            }

            // For the three switch rows, tapping anywhere on the row clicks the switch, which
            // flips it and fires the checked-change handler set above.
            if (item.iconRes == R.drawable.adult_icon || item.iconRes == R.drawable.notification_icon || item.iconRes == R.drawable.autodelete_icon) {
                holder.itemView.setOnClickListener(view -> holder.toggle.performClick());
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }

        // In TV mode a focused row turns light grey, and losing focus sets it back to white,
        // including highlighted and spacer rows.
        if (AppConfig.isTvMode()) {
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(Color.LTGRAY);
                } else {
                    v.setBackgroundColor(Color.WHITE);
                }
            });
        }
    }

    private void shareApp(View button) {
        YoYo.with(Techniques.Shake)
                .duration(500)
                .playOn(button);
        try {
            String path = activity.getApplicationInfo().sourceDir;
            Intent intentShareFile = new Intent(Intent.ACTION_SEND);
            intentShareFile.setType("application/vnd.android.package-archive");

            intentShareFile.putExtra(Intent.EXTRA_SUBJECT,"Anime World - Best Anime App");
            intentShareFile.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app-download.example");

            Uri apkURI = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                apkURI = FileProvider.getUriForFile(activity, "com.calbeno.app_pro2.provider", new File(path));
            } else {
                apkURI = Uri.fromFile(new File(path));
            }

            intentShareFile.putExtra(Intent.EXTRA_STREAM, apkURI);
            // The read grant lets the receiving app open the content URI.
            intentShareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(intentShareFile, "Share app via"));
        } catch (Throwable tr) {
            Intent intentShareFile = new Intent(Intent.ACTION_SEND);
            intentShareFile.setType("text/plain");
            intentShareFile.putExtra(Intent.EXTRA_SUBJECT,"Anime World - Best Anime App");
            intentShareFile.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app-download.example");
            activity.startActivity(Intent.createChooser(intentShareFile, "Share app via"));
        }
    }

    private void openMoreLink(View button) {
        YoYo.with(Techniques.Shake)
                .duration(500)
                .playOn(button);

        // Opens the more-apps URL with ACTION_VIEW.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.moreAppsUrl)));
    }

    /**
     * The ads row delegates to the host fragment's showConsentForm, while the consent row below
     * goes through AppConfig instead.
     */
    private void showAdsDialog(View button) {
        YoYo.with(Techniques.Shake)
                .duration(500)
                .playOn(button);

        this.host.showConsentForm();
    }

    private void showConsentForm(View button) {
        YoYo.with(Techniques.Shake)
                .duration(500)
                .playOn(button);

        AppConfig.getInstance().showConsentForm(activity);
    }

    /**
     * The database row asks the host for its delete-or-clean dialog, passing false.
     */
    private void disableHostFeature(View view) {
        YoYo.with(Techniques.Shake)
                .duration(500)
                .playOn(view);

        this.host.showDeleteOrCleanDialog(false);
    }

    /**
     * Fetches redirect info on a new thread, then opens either a web link from the response or the
     * target app. Example: a response {"package":"p","weblink":""} launches p if installed,
     * otherwise p's store page; a non-empty weblink is opened instead and nothing else runs.
     */
    private void launchOtherApp(View view) {
        YoYo.with(Techniques.Shake)
                .duration(500)
                .playOn(view);

        // The fetch runs off the UI thread.
        new Thread(() -> {
            String package_name = "com.mangaworld.appworld5";
            String redirectJson = AppConfig.fetchText(AppConfig.appInfoUrl + "com.mangaworld.appworld5");
            // A null or empty response keeps the built-in package name.
            if (!AppConfig.isNullOrEmpty(redirectJson))
            {
                try {
                    JSONObject reader = new JSONObject(redirectJson);
                    // getString throws when a key is missing; the catch logs it and falls through
                    // to launching whatever package_name holds, which may already be the one from
                    // the response.
                    package_name = reader.getString("package");
                    String weblink = reader.getString("weblink");
                    if (!AppConfig.isNullOrEmpty(weblink))
                    {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(weblink)));
                        return;
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }

            try {
                Intent LaunchIntent = activity.getPackageManager()
                        .getLaunchIntentForPackage(package_name);

                if (LaunchIntent == null) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_name)));
                    }catch (android.content.ActivityNotFoundException anfe) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + package_name)));
                    }
                }
                else {
                    activity.startActivity(LaunchIntent);
                }

            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }).start();
    }

    /**
     * Removes only ANIME-SOURCE, leaving the name key read by the feedback subject. It then starts
     * Root and finishes this activity.
     */
    private void resetSourceAndRestart(DialogInterface dialog, int which) {
        dialog.dismiss();

        SharedPreferences.Editor editor = activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit();
        editor.remove("ANIME-SOURCE");
        editor.apply();

        // CLEAR_TASK takes effect only together with NEW_TASK; combined they clear the existing
        // task before Root starts.
        Intent rootIntent = new Intent(activity,Root.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(rootIntent);
        activity.finish();
    }

    /**
     * Rereads the stored list instead of using the dialog array, then removes each unchecked entry
     * by value. Example: stored [b, a] is shown as [a, b]; unchecking b stores [a], and row 12
     * shows "1". ArrayList.remove(Object) drops only the first equal element.
     */
    private void applyBlockSelection(boolean[] selectedList, String[] blacklist, int pos, DialogInterface dialog, int which) {
        ArrayList<String> result = AppConfig.getInstance().getDatabase(activity).getList("BLOCK");

        for(int i = 0; i < selectedList.length; i++)
            if (!selectedList[i])
                result.remove(blacklist[i]);

        AppConfig.getInstance().getDatabase(activity).putList("BLOCK", result);

        items.get(12).value = "" + result.size();
        // Notifies the row at pos, the one that opened the dialog, so it rebinds with the updated
        // list.
        notifyItemRangeChanged(pos, 1);
    }

    /**
     * Shows getStoragePath with false, while the storage spinner compares labels against
     * getStoragePath with true.
     */
    private void showStorageInfo(View button) {
        YoYo.with(Techniques.Shake)
                .duration(500)
                .playOn(button);

        Toast.makeText(activity, AppConfig.getStoragePath(activity, false), Toast.LENGTH_SHORT).show();
    }
}
