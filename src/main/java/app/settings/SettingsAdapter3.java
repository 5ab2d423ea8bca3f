/*
 * Binds a list of setting rows into a RecyclerView, and picks each row's visible controls and
 * click behaviour from the row item's icon resource id rather than from its position. Each bind
 * first resets the recycled row to a base look. A chain of separate icon checks then adds a
 * spinner, switch, segmented control or click handler, so a new kind of row needs both a layout
 * branch and a handler. Handlers read and write preferences through the AppConfig singleton, call
 * back into the hosting fragment to reload or show dialogs, and open outside activities through
 * intents. The storage spinner is the most involved path: it switches the download folder, can
 * move existing files on a worker thread, and records the accepted index in a field shared across
 * binds.
 */
package app.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import com.calbeno.vi.activity.SettingsFragment;
import com.calbeno.vi.common.CommonData;
import com.calbeno.vi.notifications.NotificationEventReceiver;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.moddroid.Crunchyroll.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * All rows use one inflated layout, and behaviour is keyed on SettingItem.iconRes, so two items
 * with the same icon get the same controls and handlers.
 */
public class SettingsAdapter3 extends RecyclerView.Adapter<SettingsViewHolder> {

    /**
     * Used as the Context for dialogs, spinner adapters, preferences and intents, and as the
     * activity that gets reoriented or finished.
     */
    private Activity activity;
    /**
     * Layout resource inflated for every row; it must contain every view the holder exposes, since
     * the branches below touch all of them.
     */
    private int layoutId;
    /**
     * Some handlers write into fixed entries of this list (indices 9, 10 and 12) and then notify
     * those positions, so reordering the list changes which rows they read and update.
     */
    private List<SettingItem> items;

    /**
     * Fragment that owns this adapter; handlers call reloadSettings, showBillingUi and
     * showCleanDialog on it.
     */
    private SettingsFragment host;
    /**
     * Storage spinner index last accepted, set at bind time and after a storage change finishes;
     * the spinner listener ignores a selection equal to it.
     */
    private int selectedStorageIndex = 0;


    public SettingsAdapter3(SettingsFragment host, Activity activity, int layoutId, List<SettingItem> items) {
        this.activity = activity;
        this.host = host;
        this.layoutId = layoutId;
        this.items = items;
    }

    @Override

    public SettingsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the returned view to the list itself.
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false);

        return new SettingsViewHolder(activity, itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull SettingsViewHolder holder, final int position) {
        // Guards against a position past the end, such as a bind issued after the list shrank; the
        // row is then left as it was.
        if (!(position < items.size())) return;

        final SettingItem item = items.get(position);

        if (item == null) return;

        try {
            // Holders are recycled, so the click handler from the row's previous item is cleared
            // before the icon checks below decide whether to set a new one.
            holder.itemView.setOnClickListener(null);
            //common setup
            if (item.iconRes == 0) { //change background to transparent
                // An iconRes of 0 marks a bare spacer row; GONE takes each child out of layout, so
                // none of them reserves space.
                holder.itemView.setBackgroundResource(R.drawable.transparent);
                holder.icon.setVisibility(View.GONE);   //hide icon
                holder.title.setVisibility(View.GONE);   //hide title
                holder.subtitle.setVisibility(View.GONE);     //hide subtitle
                holder.detail.setVisibility(View.GONE);     //hide special text
                holder.infoButton.setVisibility(View.GONE); // hide info button
                holder.segmentControl.setVisibility(View.GONE); // hide control 1
                holder.switchButton.setVisibility(View.GONE); // hide control 2
                holder.donateButton.setVisibility(View.GONE); // hide control 3
                holder.spinner.setVisibility(View.GONE); // hide control 4

            } else {
                // For real rows the controls are set INVISIBLE rather than GONE, so they keep
                // their space until a branch below makes one VISIBLE; the detail text stays GONE
                // unless the storage branch shows it.
                holder.itemView.setBackgroundColor(Color.WHITE);
                holder.icon.setVisibility(View.VISIBLE);   //show icon
                holder.title.setVisibility(View.VISIBLE);   //show title
                holder.subtitle.setVisibility(View.VISIBLE);     //show subtitle
                holder.icon.setImageResource(item.iconRes);
                holder.title.setText(item.title);
                holder.subtitle.setText(item.value);
                holder.infoButton.setVisibility(View.INVISIBLE); // hide info button
                holder.detail.setVisibility(View.GONE);     //hide special text
                holder.segmentControl.setVisibility(View.INVISIBLE); // hide control 1
                holder.switchButton.setVisibility(View.INVISIBLE); // hide control 2
                holder.donateButton.setVisibility(View.INVISIBLE); // hide control 3
                holder.spinner.setVisibility(View.INVISIBLE); // hide control 4
            }

            // Each check below is its own if, not else-if, so an item runs every branch that names
            // its icon, and a later branch can replace an earlier click handler, as the final
            // switch-row check does.
            if (item.iconRes == R.drawable.ic_mangaworld) {
                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                holder.itemView.setOnClickListener(v -> openMangaWorldApp(v));
            }

            if (item.iconRes == R.drawable.db_icon) {
                holder.itemView.setOnClickListener(v -> onRefreshClicked(v));
            }

            // This row's icon id comes from a library's R class rather than the app's own; tapping
            // it asks before resetting the content source.
            if (item.iconRes == com.appodeal.ads.R.drawable.ic_launcher) {
                holder.itemView.setOnClickListener(v -> confirmSourceChange(v));
            }

            if (item.iconRes == R.drawable.block_icon) {
                holder.itemView.setOnClickListener(v -> showBlockListDialog(position, v));
            }

            if (item.iconRes == R.drawable.rating_icon) {
                holder.itemView.setOnClickListener(v -> openRatingPage(v));
            }

            if (item.iconRes == R.drawable.share_icon) {
                holder.itemView.setOnClickListener(v -> shareApp(v));
            }

            if (item.iconRes == R.drawable.more_icon) {
                holder.itemView.setOnClickListener(v -> openMoreApps(v));
            }

            // Once ads are removed the ads row gets no click handler, so tapping it does nothing.
            if (item.iconRes == R.drawable.ads_icon && !AppConfig.adsRemoved) {
                holder.itemView.setOnClickListener(v -> openAdsSettings(v));
            }

            if (item.iconRes == R.drawable.consent_icon) {
                holder.itemView.setOnClickListener(v -> openConsentSettings(v));
            }

            if (item.iconRes == R.drawable.storage_icon) {
                // Only the storage row shows the detail text and the info button; the info button
                // toasts the storage path.
                holder.detail.setText(item.detail);
                holder.detail.setVisibility(View.VISIBLE);
                holder.spinner.setVisibility(View.VISIBLE); // show spinner
                holder.infoButton.setVisibility(View.VISIBLE);

                holder.infoButton.setOnClickListener(v -> showStorageInfo(v));

                // The volume list is cached in AppConfig and is only queried from StorageHelper
                // while the cache is empty.
                if (AppConfig.storageVolumes.size() == 0) {
                    AppConfig.storageVolumes = StorageHelper.getStorageVolumes(activity);
                }
                final int listSize = AppConfig.storageVolumes.size();
                String[] itemsArray = new String[listSize];

                // Each volume contributes one label; selectedItem becomes the index whose label
                // equals the saved storage path, or stays -1 when none does.
                int selectedItem = -1;
                int counter = 0;
                String sPath = AppConfig.getStoragePath(activity, true);


                Iterator iter = AppConfig.storageVolumes.iterator();
                while (iter.hasNext()) {
                    itemsArray[counter] = ((StorageHelper.StorageVolume) iter.next()).getLabel();
                    if (sPath != null && sPath.contentEquals(itemsArray[counter])) {
                        selectedItem = counter;
                    }
                    counter++;
                }
                // When a saved path matches no label, the path itself is appended as an extra
                // choice and selected. With two volumes and an unmatched path, for example, the
                // array has three entries and the selection is 2. Since 2 is not below
                // storageVolumes.size(), picking that entry later takes the out-of-range branch in
                // the listener.
                if (selectedItem == -1 && sPath != null) {
                    String[] newArray = new String[listSize + 1];
                    for (int i=0; i<listSize; i++) {
                        newArray[i] = itemsArray[i];
                    }
                    itemsArray = newArray;
                    itemsArray[listSize] = sPath;
                    selectedItem = listSize;
                }
                // With no saved path and no match, the first volume is shown as selected.
                if (selectedItem < 0) {
                    selectedItem = 0;
                }

                ArrayAdapter adapter = new ArrayAdapter(activity, R.layout.spinner_item, itemsArray);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                // Keeps the title to the left of the spinner so a long title does not run under
                // it.
                params.addRule(RelativeLayout.LEFT_OF, com.appodeal.ads.R.id.spinner);

                // The selection is set without animation and recorded right after, so a selection
                // callback the spinner fires for this programmatic choice hits the early return
                // below.
                holder.spinner.setSelection(selectedItem, false);
                selectedStorageIndex = selectedItem;
                // switches the download location and optionally moves existing downloads
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Choosing the current entry again, or the callback caused by the bind's
                        // own setSelection, changes nothing.
                        if (position == selectedStorageIndex) return;

                        // Captured before storePath is reassigned below, so the move step still
                        // knows where the existing downloads are.
                        String oldPath = AppConfig.storePath;

                        // Positions past the real volumes, such as the appended saved-path entry,
                        // mark the item at index 10 as not available and rebind it instead of
                        // switching.
                        if (position >= AppConfig.storageVolumes.size() || position < 0) {
                            items.get(10).detail = "Not Available!";
                            notifyItemChanged(10);
                            return;
                        }

                        StorageHelper.StorageVolume storageVolume = AppConfig.storageVolumes.get(position);

                        // A read-only volume is refused with a message, and rebinding index 10
                        // runs the selection logic above again from the unchanged saved path.
                        if (storageVolume.readOnly) {
                            final AlertDialog alertDialog_ = new AlertDialog.Builder(activity).create();
                            alertDialog_.setMessage(activity.getString(R.string.msg_sdcard));
                            alertDialog_.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", (dialog, which) -> dialog.dismiss());
                            alertDialog_.show();
                            notifyItemChanged(10);
                            return;
                        } else {
                            // The chosen volume is saved before the path is rebuilt, so it stays
                            // saved even if the user later declines to move files.
                            AppConfig.saveStorageVolume(activity, storageVolume);
                        }

                        // The new download folder is built from the volume root, the app name
                        // string and a fixed folder name; storePath points there from now on,
                        // whatever the user answers next.
                        AppConfig.storePath = AppConfig.getInstance().buildPath(storageVolume.path, activity.getString(io.presage.R.string.app_name), "AnimeViet_DL");

                        // When the value of the item at index 9 begins with "0" the settings just
                        // reload; any other value asks whether to move existing downloads to the
                        // new location.
                        if (!items.get(9).value.startsWith("0")) {
                            final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                            alertDialog.setMessage(activity.getString(R.string.msg_change_storage));
                            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.msg_yes), (dialog, which) -> {
                                        dialog.dismiss();
                                        File oldDir = new File(oldPath);
                                        // A missing old folder is measured as 0 bytes.
                                        long oldSize = oldDir.exists() ? FileUtils.getSize(oldDir) : 0L;
                                        // When space is short, the new path and the saved volume
                                        // stay in place, and the settings reload only after the
                                        // user dismisses the failure message.
                                        if (!AppConfig.getInstance().hasEnoughSpace(oldSize)) {
                                            activity.runOnUiThread(() -> {
                                                AlertDialog failDialog = new AlertDialog.Builder(activity).create();
                                                failDialog.setTitle(activity.getString(R.string.msg_transfer_fail));
                                                failDialog.setMessage(activity.getString(R.string.msg_not_enough_sd));
                                                failDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", (failInterface, failWhich) -> {
                                                    failInterface.dismiss();
                                                    activity.runOnUiThread(() -> host.reloadSettings());
                                                });
                                                failDialog.show();
                                            });
                                            return;
                                        }
                                        // The progress dialog is not cancelable, so the user
                                        // cannot leave it while files are being copied.
                                        final ProgressDialog progressDialog = ProgressDialog.show(activity, activity.getString(R.string.msg_tranfer), activity.getString(R.string.msg_wait), false, false);
                                        // Copying runs on a new thread so the UI thread is not
                                        // blocked; every view update from it is posted back with
                                        // runOnUiThread.
                                        new Thread(() -> {
                                            try {
                                                // move data first
                                                File olDir = new File(oldPath);
                                                // Files are copied only when the two paths differ,
                                                // ignoring case, and the old folder exists; the old
                                                // folder is deleted only after copyDirectory returns
                                                // without throwing.
                                                if (!oldPath.equalsIgnoreCase(AppConfig.storePath) && olDir.exists()) {
                                                    FileUtils.copyDirectory(olDir, new File(AppConfig.storePath));
                                                    //now delete old DIR
                                                    FileUtils.delete(olDir);
                                                }
                                            } catch (Exception e) {
                                                // An exception with no localized message shows no
                                                // toast and is only logged.
                                                activity.runOnUiThread(() -> {
                                                    if (e.getLocalizedMessage() != null) {
                                                        Toast.makeText(activity, "ERROR: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                                e.printStackTrace();
                                            } finally {
                                                // The finally block runs on success and failure
                                                // alike, so the progress dialog closes, the settings
                                                // reload and the new index is recorded either way.
                                                activity.runOnUiThread(() -> {
                                                    progressDialog.dismiss();
                                                    host.reloadSettings();
                                                    selectedStorageIndex = position;
                                                });
                                            }
                                        }).start();
                                    }
                            );
                            // Declining keeps the new location without moving anything, then
                            // reloads and records the index.
                            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.msg_no), (dialog, which) -> {
                                        dialog.dismiss();
                                        AppConfig.getInstance().getHostActivity(activity).runOnUiThread(() -> {
                                            host.reloadSettings();
                                            selectedStorageIndex = position;
                                        });
                                    }
                            );
                            alertDialog.show();
                        } else {
                            // With nothing to move, the settings just reload so the rows show the
                            // new location.
                            AppConfig.getInstance().getHostActivity(activity).runOnUiThread(() -> host.reloadSettings());
                        }
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }

            if (item.iconRes == R.drawable.defaultscreen_icon) {
                holder.spinner.setVisibility(View.VISIBLE); // show spinner
                // The old listener is removed before the adapter and selection change, so setting
                // them up does not fire a handler left from an earlier bind.
                holder.spinner.setOnItemSelectedListener(null);

                // The selected position is stored as it is, so the order of these five labels
                // defines what each stored value means.
                String[] items_ = {activity.getString(R.string.menu_home),
                        activity.getString(R.string.menu_favorite),
                        activity.getString(R.string.menu_follow),
                        activity.getString(R.string.menu_download),
                        activity.getString(R.string.menu_recent)};

                ArrayAdapter adapter = new ArrayAdapter(activity, R.layout.spinner_item, items_);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, com.appodeal.ads.R.id.spinner);

                holder.spinner.setSelection(AppConfig.getInstance().getDefaultScreen(activity), false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        // The position is written on every callback, including one that repeats
                        // the stored value.
                        AppConfig.getInstance().setDefaultScreen(activity, pos);
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }

            if (item.iconRes == R.drawable.theme_icon) {
                holder.spinner.setVisibility(View.VISIBLE); // show spinner
                holder.spinner.setOnItemSelectedListener(null);

                // Theme labels come from AppConfig, and the spinner position is used directly as
                // the theme index.
                String[] items_ = AppConfig.getThemeNames(activity);

                ArrayAdapter adapter = new ArrayAdapter(activity, R.layout.spinner_item, items_);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, com.appodeal.ads.R.id.spinner);

                holder.spinner.setSelection(AppConfig.getInstance().getThemeIndex(activity), false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        // Only a real change is applied. Recreating the activity binds this row
                        // again, and without this check the bind-time callback would recreate it
                        // once more.
                        if (AppConfig.getInstance().getThemeIndex(activity) != pos) {
                            AppConfig.getInstance().setThemeIndex(activity, pos);
                            AppConfig.applyTheme(activity, AppConfig.getInstance().getThemeIndex(activity));
                            // pendingSection is set to 5 before the recreate; the value is read
                            // outside this adapter.
                            AppConfig.pendingSection = 5;
                            AppConfig.getInstance().getCurrentActivity().recreate();
                        }
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }

            if (item.iconRes == R.drawable.adult_icon) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);

                holder.switchButton.setVisibility(View.VISIBLE);
                // The listener is cleared before setChecked, so restoring the saved state does not
                // run a handler that writes the preference again.
                holder.switchButton.setOnCheckedChangeListener(null);
                holder.switchButton.setChecked(AppConfig.getInstance().isAdultEnabled(activity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> onAdultChanged(buttonView, isChecked));
            }

            if (item.iconRes == R.drawable.autodelete_icon) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);

                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setOnCheckedChangeListener(null);
                holder.switchButton.setChecked(AppConfig.getInstance().isAutoCleanEnabled(activity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> onAutoCleanChanged(buttonView, isChecked));
            }

            if (item.iconRes == R.drawable.orientation_icon) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);

                // Stored orientation constants map to the three buttons; any other value,
                // SCREEN_ORIENTATION_SENSOR included, selects the Both button.
                int configType = AppConfig.getInstance().getOrientation(activity);
                switch (configType) {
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
                // The listener is attached after check, so the check in this bind does not reach
                // onOrientationChanged.
                holder.segmentControl.setOnCheckedChangeListener((group, checkedId) -> onOrientationChanged(group, checkedId));
            }

            if (item.iconRes == R.drawable.notification_icon) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);

                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setOnCheckedChangeListener(null);
                holder.switchButton.setChecked(AppConfig.getInstance().isNotificationEnabled(activity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> onNotificationChanged(buttonView, isChecked));
            }

            if (item.iconRes == R.drawable.donate_icon) {
                // The button and the whole row both open the same donation URL.
                holder.donateButton.setVisibility(View.VISIBLE);
                holder.donateButton.setOnClickListener(v -> openDonateLink(v));
                holder.itemView.setOnClickListener(v -> openDonationPage(v));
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

            // Tapping anywhere on the adult, notification or auto-delete rows clicks the switch. That toggles
            // it and runs its checked-change listener.
            if (item.iconRes == R.drawable.adult_icon || item.iconRes == R.drawable.notification_icon || item.iconRes == R.drawable.autodelete_icon) {
                holder.itemView.setOnClickListener(v -> holder.switchButton.performClick());
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

        // In TV mode rows are reached by focus rather than touch, so a focused row is shaded grey
        // and turned back to white when focus leaves.
        if (AppConfig.isTvMode()) {
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(0xFFCCCCCC);
                } else {
                    v.setBackgroundColor(0xFFFFFFFF);
                }
            });
        }
    }

    /**
     * Opens the privacy URL in any activity that handles ACTION_VIEW; a missing handler or a bad
     * URL is caught and logged.
     */
    private void openPrivacyPolicy(View v) {
        YoYo.with(Techniques.Shake).duration(500).playOn(v);

        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.privacyUrl)));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the openPrivacyPolicy pattern for the social page URL.
     */
    private void openFacebookPage(View v) {
        YoYo.with(Techniques.Shake).duration(500).playOn(v);

        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.facebookUrl)));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a mailto chooser; the subject holds the stored source name, empty if none is saved,
     * and a fixed version tag.
     */
    private void sendFeedbackEmail(View v) {
        YoYo.with(Techniques.Shake).duration(500).playOn(v);

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@mail.example", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, "[CalbeNo-Android][" + activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE-NAME", "") + "] v2.10.1");
        activity.startActivity(Intent.createChooser(intent, "Choose an Email client :"));
    }

    /**
     * Opens donateUrl when the row itself is tapped, following the same pattern as openDonateLink.
     */
    private void openDonationPage(View v) {
        YoYo.with(Techniques.Shake).duration(500).playOn(v);

        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.donateUrl)));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Opens donateUrl from the row's button; failures are logged.
     */
    private void openDonateLink(View v) {
        YoYo.with(Techniques.Shake).duration(500).playOn(v);

        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.donateUrl)));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Above API 25, notifications are scheduled and cancelled through CommonData, and older
     * releases use the alarm path in NotificationEventReceiver. The preference is written after
     * either path runs.
     */
    private void onNotificationChanged(CompoundButton buttonView, boolean isChecked) {
        YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);

        if (isChecked) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                CommonData.getInstance().scheduleNotifications(activity);
            } else {
                NotificationEventReceiver.scheduleAlarm(activity);
            }
        } else {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                CommonData.getInstance().cancelNotifications(activity);
            } else {
                NotificationEventReceiver.cancelAlarm(activity);
            }
        }

        AppConfig.getInstance().setNotificationEnabled(activity, isChecked);
    }

    /**
     * An unrecognised id leaves the preference unchanged, but the stored value is still applied to
     * the activity at the end.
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
        // Reading the preference back applies the chosen orientation to the current activity at
        // once, without waiting for a restart.
        activity.setRequestedOrientation(AppConfig.getInstance().getOrientation(activity));
    }

    /**
     * Saves the adult-content flag; the row's switch calls this through its checked-change
     * listener.
     */
    private void onAdultChanged(CompoundButton buttonView, boolean isChecked) {
        YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);

        AppConfig.getInstance().setAdultEnabled(activity, isChecked);
    }

    /**
     * Saves the auto-clean flag; the row's switch calls this through its checked-change listener.
     */
    private void onAutoCleanChanged(CompoundButton buttonView, boolean isChecked) {
        YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);

        AppConfig.getInstance().setAutoCleanEnabled(activity, isChecked);
    }


    /**
     * Toasts the path from AppConfig.getStoragePath with its flag set to false, while the spinner
     * binding uses true.
     */
    private void showStorageInfo(View v) {
        YoYo.with(Techniques.Shake).duration(500).playOn(v);

        String s = AppConfig.getStoragePath(activity, false);

        Toast.makeText(activity, s, Toast.LENGTH_SHORT).show();
    }

    private void openConsentSettings(View v) {
        YoYo.with(Techniques.Shake).duration(500).playOn(v);

        AppConfig.getInstance().showConsentForm(activity);
    }

    /**
     * Shows the host's billing UI; it can only be reached while ads are not removed, because the
     * bind attaches it only then.
     */
    private void openAdsSettings(View v) {
        YoYo.with(Techniques.Shake).duration(500).playOn(v);

        host.showBillingUi();
    }

    private void openMoreApps(View v) {
        YoYo.with(Techniques.Shake).duration(500).playOn(v);

        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.moreAppsUrl)));
    }

    private void shareApp(View v) {
        YoYo.with(Techniques.Shake).duration(500).playOn(v);

        try {
            String apkURI = activity.getApplicationInfo().sourceDir;
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("application/vnd.android.package-archive");
            share.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
            share.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app.example");
            Uri URI = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(activity, "com.calbeno.app_pro2.provider", new File(apkURI)) : Uri.fromFile(new File(apkURI));
            share.putExtra(Intent.EXTRA_STREAM, URI);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(share, "Share app via"));
        } catch (Throwable e) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
            share.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app.example");
            activity.startActivity(Intent.createChooser(share, "Share app via"));
        }
    }


    private void openRatingPage(View v) {
        YoYo.with(Techniques.Shake).duration(500).playOn(v);

        final String appPackageName = activity.getPackageName(); // getPackageName() from Context or Activity object

        if (AppConfig.isPlayStorePackage(appPackageName)) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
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
     * All entries start checked, and pressing OK unblocks every entry that was unchecked. For
     * example, a stored list [b, a, c] is shown as a, b, c; unchecking b and pressing OK stores
     * [a, c].
     */
    private void showBlockListDialog(int position, View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.setting_block));
        // The display array is sorted, and the indices of checkedItems line up with this array,
        // not with the stored list.
        String[] blklist = AppConfig.getInstance().getDatabase(activity).getList("BLOCK").toArray(new String[0]);
        Arrays.sort(blklist);

        final boolean[] checkedItems = new boolean[blklist.length];
        Arrays.fill(checkedItems, true);

        builder.setMultiChoiceItems(blklist, checkedItems, (dialog, which, isChecked) -> checkedItems[which] = isChecked);

        builder.setPositiveButton("OK", (dialog, which) -> {
            // The list is read again on OK and entries are removed by value, so it does not matter
            // that its order differs from the sorted display; remove drops only the first equal
            // entry.
            ArrayList blkList = AppConfig.getInstance().getDatabase(activity).getList("BLOCK");
            // Unblock
            for (int i = 0; i < checkedItems.length; i++) {
                if (!checkedItems[i]) {
                    blkList.remove(blklist[i]);
                }

            }
            AppConfig.getInstance().getDatabase(activity).putList("BLOCK", blkList);
            // The item at index 12 shows the remaining count, so three blocked entries with one
            // unchecked give "2"; only the tapped position is rebound.
            items.get(12).value = blkList.size() + "";
            notifyItemRangeChanged(position, 1);
        });

        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    /**
     * Asks for confirmation first; only the Yes button resets the content source.
     */
    private void confirmSourceChange(View v) {
        YoYo.with(Techniques.Shake).duration(500).playOn(v);

        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setMessage(activity.getString(R.string.msg_change_source));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.msg_yes), (dialog, which) -> {
                    dialog.dismiss();
                    resetAnimeSource(dialog, which);
                }
        );
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.msg_no), (dialog, which) -> dialog.dismiss());
        alertDialog.show();
    }

    /**
     * Opens the host's clean dialog, passing false.
     */
    private void onRefreshClicked(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);

        host.showCleanDialog(false);
    }

    /**
     * Looks up app info over the network on a worker thread and then opens a web link, the
     * installed app or its store page, in that order of preference.
     */
    private void openMangaWorldApp(View v) {
        YoYo.with(Techniques.Shake).duration(500).playOn(v);

        // The fetch runs off the UI thread.
        new Thread(() -> {
            // This default package id is used when the fetch returns nothing or the JSON cannot be
            // read.
            String packageId = "com.mangaworld.appworld5"; //default
            String url = AppConfig.fetchText(AppConfig.appInfoUrl + "com.mangaworld.appworld5");

            if (!AppConfig.isNullOrEmpty(url)) {
                try {
                    JSONObject json = new JSONObject(url);
                    // If "package" is read but "weblink" is missing, getString throws after
                    // packageId is already updated, so the launch below uses the fetched id.
                    packageId = json.getString("package"); //reset package id
                    String link = json.getString("weblink");
                    if (!AppConfig.isNullOrEmpty(link)) {
                        // A non-empty web link takes priority: it is opened and the installed-app
                        // check is skipped.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                        return;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            try {
                Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageId);

                if (intent == null) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageId)));//Play Store
                    } catch (android.content.ActivityNotFoundException anfe) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageId)));
                    }
                } else {
                    activity.startActivity(intent);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }).start();
    }

    @Override
    public int getItemCount() {
        // Spacer rows are counted too, since they are entries in items.
        return items.size();
    }

    /**
     * Removes the saved source key, restarts Root as the only activity in a fresh task through the
     * clear-task flags, and finishes this activity.
     */
    private void resetAnimeSource(DialogInterface dialog, int which) {
        activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("ANIME-SOURCE").apply();
        Intent intent = new Intent(activity, Root.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

}
