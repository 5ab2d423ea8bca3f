/*
 * Binds the rows of a settings screen into a RecyclerView, choosing each row's widgets and
 * behaviour from its icon resource alone. onBindViewHolder first resets the recycled row to a
 * common state, then runs a chain of separate if-checks on iconRes that attach click handlers,
 * switches, spinners or a segment control. The handlers save choices through the AppConfig
 * singleton and SharedPreferences, open outside links with intents, or call the owning
 * SettingsFragment to show dialogs and refresh its info. The storage row and its spinner listener
 * share selectedStorageIndex, and several handlers read or change entries at fixed indexes 9, 10
 * and 12 of the shared item list.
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
import com.calbeno.en.activity.SettingsFragment;
import com.calbeno.en.common.AppServices;
import com.calbeno.en.notifications.NotificationEventReceiver;
import com.calbeno.AppConfig;
import com.calbeno.StorageHelper;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.moddroid.Crunchyroll.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import app.settings.FileUtils;

import org.json.JSONObject;

/**
 * One adapter serves every row type. All rows are inflated from the same layout, so every control
 * exists in each row and binding only shows, hides and wires them.
 */
public class SettingsAdapter9 extends RecyclerView.Adapter<SettingsViewHolder> {
    /**
     * Spinner position of the storage volume last accepted. Binding sets it to the position shown,
     * and the listener ignores a selection equal to it. A storage change updates it only after the
     * move flow ends.
     */
    private int selectedStorageIndex = 0;
    /**
     * Used as the Context for dialogs, adapters, preferences and intents, and as the thread target
     * for runOnUiThread posts from worker threads.
     */
    private Activity activity;
    /**
     * The owning fragment. Handlers call it to open the clean dialog and the data manager, and to
     * refresh its info after a storage change.
     */
    private SettingsFragment homeActivity;
    /**
     * Kept as passed in, so the caller and this adapter share the same entries. Handlers change
     * entries 9, 10 and 12 in place and then notify the adapter.
     */
    private List<SettingItem> items;
    /**
     * Inflated for every row; it must contain all the controls the view holder looks up.
     */
    private int layoutResId;

    /**
     * Nothing is bound or fetched here. Rows are built lazily as the RecyclerView asks for them.
     */
    public SettingsAdapter9(SettingsFragment fragment, Activity activity, int layoutResId, List<SettingItem> list) {
        this.activity = activity;
        this.homeActivity = fragment;
        this.layoutResId = layoutResId;
        this.items = list;
    }

    @Override
    public SettingsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because the RecyclerView attaches the row itself. The holder also
        // receives the activity.
        return new SettingsViewHolder(this.activity, LayoutInflater.from(viewGroup.getContext()).inflate(this.layoutResId, viewGroup, false));
    }

    /**
     * Holders are recycled, so each branch below must set or clear every listener and visibility
     * it relies on. Otherwise a row keeps handlers or controls left over from a row bound earlier.
     */
    @Override
    public void onBindViewHolder(@NonNull SettingsViewHolder settingsViewHolder, final int position) {
        // A position past the end, or a null entry, returns without touching the holder, so the
        // row keeps what it showed before.
        if (position >= this.items.size()) {
            return;
        }
        final SettingItem settingItem = this.items.get(position);
        if (settingItem == null) {
            return;
        }
        // A single catch-all wraps all the per-row work. A throw midway leaves the row partly
        // configured and is only logged. The TV focus setup after the block still runs.
        try {
            // Cleared first because most branches set a row click listener only for their own
            // icon. Without this, a plain row would keep the handler of whatever row last used the
            // holder.
            settingsViewHolder.itemView.setOnClickListener(null);
            // An iconRes of 0 marks a spacer row: transparent background and every child hidden.
            // None of the later icon checks can match it, so it gets no click handling.
            if (settingItem.iconRes == 0) {
                settingsViewHolder.itemView.setBackgroundResource(R.drawable.transparent);
                settingsViewHolder.icon.setVisibility(View.GONE);
                settingsViewHolder.title.setVisibility(View.GONE);
                settingsViewHolder.summary.setVisibility(View.GONE);
                settingsViewHolder.detail.setVisibility(View.GONE);
                settingsViewHolder.infoButton.setVisibility(View.GONE);
                settingsViewHolder.segmentControl.setVisibility(View.GONE);
                settingsViewHolder.switchButton.setVisibility(View.GONE);
                settingsViewHolder.donateButton.setVisibility(View.GONE);
                settingsViewHolder.spinner.setVisibility(View.GONE);
            } else {
                // Undoes the transparent drawable a spacer bind may have left. The TV focus
                // handler at the end restores this same color int when focus leaves.
                settingsViewHolder.itemView.setBackgroundColor(-1);
                settingsViewHolder.icon.setVisibility(View.VISIBLE);
                settingsViewHolder.title.setVisibility(View.VISIBLE);
                settingsViewHolder.summary.setVisibility(View.VISIBLE);
                settingsViewHolder.icon.setImageResource(settingItem.iconRes);
                settingsViewHolder.title.setText(settingItem.title);
                settingsViewHolder.summary.setText(settingItem.value);
                // Extra controls are made INVISIBLE rather than GONE, so they keep their place in
                // the layout. Titles of rows that show one control are placed beside it with a
                // layout rule. Each icon branch below then turns on only the control it needs.
                settingsViewHolder.infoButton.setVisibility(View.INVISIBLE);
                settingsViewHolder.detail.setVisibility(View.GONE);
                settingsViewHolder.segmentControl.setVisibility(View.INVISIBLE);
                settingsViewHolder.switchButton.setVisibility(View.INVISIBLE);
                settingsViewHolder.donateButton.setVisibility(View.INVISIBLE);
                settingsViewHolder.spinner.setVisibility(View.INVISIBLE);
            }
            // This row gets a highlighted background. On click it looks up where to send the user,
            // then either opens a web link or opens or installs another app.
            if (settingItem.iconRes == R.drawable.ic_mangaworld) {
                settingsViewHolder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                settingsViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        // The fetch runs off the UI thread.
                        new Thread(() -> {
                            // The remote config is keyed by the default package id. That id is
                            // also the fallback target when the fetch returns nothing or the JSON
                            // cannot be read.
                            String configUrl = AppConfig.appInfoUrl + "com.mangaworld.appworld5";
                            String targetPackage = "com.mangaworld.appworld5";
                            // Blocking network fetch, which is why this whole handler body runs on
                            // a new Thread.
                            String config = AppConfig.fetchText(configUrl);
                            if (!AppConfig.isNullOrEmpty(config)) {
                                try {
                                    JSONObject json = new JSONObject(config);
                                    // The package from the config is applied before "weblink" is
                                    // read. If "package" is present but "weblink" is missing,
                                    // getString throws, the catch logs it, and the launch below
                                    // uses the new package.
                                    targetPackage = json.getString("package");
                                    String webLink = json.getString("weblink");
                                    if (!AppConfig.isNullOrEmpty(webLink)) {
                                        // A non-empty web link wins: it opens in a viewer, and the
                                        // return skips the install-or-launch step.
                                        SettingsAdapter9.this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(webLink)));
                                        return;
                                    }
                                } catch (Throwable th) {
                                    th.printStackTrace();
                                }
                            }
                            try {
                                // A launch intent exists only when the target app is installed, so
                                // its presence decides launching versus sending the user to the
                                // store.
                                Intent launchIntentForPackage = SettingsAdapter9.this.activity.getPackageManager().getLaunchIntentForPackage(targetPackage);
                                if (launchIntentForPackage == null) {
                                    try {
                                        // The market: scheme needs a store app. When none handles
                                        // it, ActivityNotFoundException falls through to the same
                                        // listing on the store's web page.
                                        SettingsAdapter9.this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + targetPackage)));
                                    } catch (ActivityNotFoundException e) {
                                        SettingsAdapter9.this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + targetPackage)));
                                    }
                                } else {
                                    SettingsAdapter9.this.activity.startActivity(launchIntentForPackage);
                                }
                            } catch (Throwable th) {
                                th.printStackTrace();
                            }
                        }).start();
                    }
                });
            }
            if (settingItem.iconRes == R.drawable.db_icon) {
                settingsViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        // Passes false to the fragment's clean dialog; what the flag selects is
                        // decided there.
                        SettingsAdapter9.this.homeActivity.showCleanDialog(false);
                    }
                });
            }
            // Changing the source means wiping the saved choice and restarting at the Root entry
            // point, after the user confirms in a yes/no dialog.
            if (settingItem.iconRes == com.appodeal.ads.R.drawable.ic_launcher) {
                settingsViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        AlertDialog dialog = new AlertDialog.Builder(SettingsAdapter9.this.activity).create();
                        dialog.setMessage(SettingsAdapter9.this.activity.getString(R.string.msg_change_source));
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, SettingsAdapter9.this.activity.getString(R.string.msg_yes), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();
                                // Only the ANIME-SOURCE key is removed from the RootInfo
                                // preferences. Other keys, such as ANIME-SOURCE-NAME used by the
                                // mail row, stay.
                                SettingsAdapter9.this.activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("ANIME-SOURCE").apply();
                                Intent intent = new Intent(SettingsAdapter9.this.activity, Root.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                SettingsAdapter9.this.activity.startActivity(intent);
                                // The current activity is finished after the restart intent is
                                // sent, so Back does not lead back to this settings screen.
                                SettingsAdapter9.this.activity.finish();
                            }
                        });
                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, SettingsAdapter9.this.activity.getString(R.string.msg_no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();
                            }
                        });
                        dialog.show();
                    }
                });
            }
            // Shows the blocked names as a multi-choice list with every item ticked. Unticking an
            // entry and pressing OK removes it from the BLOCK list.
            if (settingItem.iconRes == R.drawable.block_icon) {
                settingsViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsAdapter9.this.activity);
                        builder.setTitle(SettingsAdapter9.this.activity.getString(R.string.setting_block));
                        ArrayList<String> blocked = AppConfig.getInstance().getDatabase(SettingsAdapter9.this.activity).getList("BLOCK");
                        // The names are sorted for display. The checked array is indexed the same
                        // way, so checked[k] always refers to names[k].
                        final String[] names = blocked.toArray(new String[0]);
                        Arrays.sort(names);
                        final boolean[] checked = new boolean[names.length];
                        // Every entry starts ticked, so pressing OK with no changes removes
                        // nothing.
                        Arrays.fill(checked, true);
                        builder.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                                // Records each toggle by its position in the sorted array. The
                                // array is final and captured, so the OK handler reads the final
                                // state.
                                checked[which] = isChecked;
                            }
                        });
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Reloads the list instead of reusing the copy shown.
                                // remove(Object) drops one matching entry per call. Example:
                                // stored [c, a, b] is shown as a, b, c; unticking b removes "b"
                                // and saves [c, a].
                                ArrayList<String> list = AppConfig.getInstance().getDatabase(SettingsAdapter9.this.activity).getList("BLOCK");
                                for (int index = 0; index < checked.length; index++) {
                                    if (!checked[index]) {
                                        list.remove(names[index]);
                                    }
                                }
                                AppConfig.getInstance().getDatabase(SettingsAdapter9.this.activity).putList("BLOCK", list);
                                // The count of remaining entries is written as text into the
                                // summary of the entry at index 12. With the example above it
                                // becomes "2". Then the row at this handler's position is rebound.
                                SettingsAdapter9.this.items.get(12).value = list.size() + "";
                                SettingsAdapter9.this.notifyItemRangeChanged(position, 1);
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();
                            }
                        });
                        builder.create().show();
                    }
                });
            }
            // The link depends on whether AppConfig treats this package as a store package. If so,
            // it opens this app's own listing, with a web fallback; otherwise it opens a fixed
            // store page.
            if (settingItem.iconRes == R.drawable.rating_icon) {
                settingsViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        String packageName = SettingsAdapter9.this.activity.getPackageName();
                        if (AppConfig.isPlayStorePackage(packageName)) {
                            try {
                                SettingsAdapter9.this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName)));
                                return;
                            } catch (ActivityNotFoundException e) {
                                SettingsAdapter9.this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                                return;
                            }
                        } else {
                            try {
                                // Only ActivityNotFoundException is caught here, and it is just
                                // logged, so with no handler for the link the click does nothing
                                // visible.
                                SettingsAdapter9.this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://store.example/apps")));
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
            // Tries to share the installed APK itself, with subject and download text attached.
            // Any failure, including a missing provider, falls back to sharing the text alone.
            if (settingItem.iconRes == R.drawable.share_icon) {
                settingsViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        try {
                            // sourceDir is the path of the installed APK, which is the file
                            // shared.
                            String sourceDir = SettingsAdapter9.this.activity.getApplicationInfo().sourceDir;
                            Intent intent = new Intent("android.intent.action.SEND");
                            intent.setType("application/vnd.android.package-archive");
                            intent.putExtra("android.intent.extra.SUBJECT", "Anime World - Best Anime App");
                            intent.putExtra("android.intent.extra.TEXT", "Download latest version at link: https://download.example");
                            intent.putExtra("android.intent.extra.STREAM", Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(SettingsAdapter9.this.activity, "com.calbeno.app_pro2.provider", new File(sourceDir)) : Uri.fromFile(new File(sourceDir)));
                            // Lets the receiving app read the content URI without holding storage
                            // permission.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            SettingsAdapter9.this.activity.startActivity(Intent.createChooser(intent, "Share app via"));
                        } catch (Throwable e) {
                            // Same text as above without the stream. Any error in this fallback
                            // propagates to the click dispatcher instead of being caught.
                            Intent textIntent = new Intent("android.intent.action.SEND");
                            textIntent.setType("text/plain");
                            textIntent.putExtra("android.intent.extra.SUBJECT", "Anime World - Best Anime App");
                            textIntent.putExtra("android.intent.extra.TEXT", "Download latest version at link: https://download.example");
                            SettingsAdapter9.this.activity.startActivity(Intent.createChooser(textIntent, "Share app via"));
                        }
                    }
                });
            }
            // Opens AppConfig.moreAppsUrl with no catch. A null URL or missing handler throws out
            // of the click.
            if (settingItem.iconRes == R.drawable.more_icon) {
                settingsViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        SettingsAdapter9.this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(AppConfig.moreAppsUrl)));
                    }
                });
            }
            // When AppConfig.adsRemoved is true no listener is set, and because of the reset at
            // the top the row is not clickable.
            if (settingItem.iconRes == R.drawable.ads_icon && !AppConfig.adsRemoved) {
                settingsViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        SettingsAdapter9.this.homeActivity.openDataManager();
                    }
                });
            }
            // Delegates to AppConfig.showConsentForm with the activity.
            if (settingItem.iconRes == R.drawable.consent_icon) {
                settingsViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        AppConfig.getInstance().showConsentForm(SettingsAdapter9.this.activity);
                    }
                });
            }
            // The storage row shows its detail text, a spinner of storage volumes and an info
            // button that toasts the full storage path.
            if (settingItem.iconRes == R.drawable.storage_icon) {
                settingsViewHolder.detail.setText(settingItem.detail);
                settingsViewHolder.detail.setVisibility(View.VISIBLE);
                settingsViewHolder.spinner.setVisibility(View.VISIBLE);
                settingsViewHolder.infoButton.setVisibility(View.VISIBLE);
                settingsViewHolder.infoButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        Activity activity = SettingsAdapter9.this.activity;
                        // Passes false to getStoragePath, while the spinner below compares against
                        // getStoragePath(..., true).
                        Toast.makeText(activity, AppConfig.getStoragePath(activity, false), Toast.LENGTH_SHORT).show();
                    }
                });
                // The volume list is cached in the static AppConfig.storageVolumes and filled on
                // the first bind that finds it empty. Later binds reuse it until it is replaced
                // elsewhere.
                if (AppConfig.storageVolumes.size() == 0) {
                    AppConfig.storageVolumes = StorageHelper.getStorageVolumes(this.activity);
                }
                int size = AppConfig.storageVolumes.size();
                String[] labels = new String[size];
                int selected = -1;
                int index = 0;
                // The saved storage location is matched against each volume's label to find which
                // spinner entry to pre-select.
                String current = AppConfig.getStoragePath(this.activity, true);
                Iterator<StorageHelper.StorageVolume> it = AppConfig.storageVolumes.iterator();
                while (it.hasNext()) {
                    labels[index] = it.next().getLabel();
                    // When several labels match, the last one wins because the loop keeps
                    // overwriting selected.
                    if (current != null && current.contentEquals(labels[index])) {
                        selected = index;
                    }
                    index++;
                }
                // The current location is not one of the known volumes: list it as an extra entry
                if (selected == -1 && current != null) {
                    // Example: volumes labeled A and B with a saved location C give labels [A, B,
                    // C] and select index 2. That index has no volume behind it, which the
                    // listener handles as "Not Available!".
                    String[] extended = new String[(size + 1)];
                    for (int k = 0; k < size; k++) {
                        extended[k] = labels[k];
                    }
                    extended[size] = current;
                    labels = extended;
                    selected = size;
                }
                // With no match and no saved location, the first entry is selected. With an empty
                // volume list the spinner is empty and 0 is still used.
                if (selected < 0) {
                    selected = 0;
                }
                ArrayAdapter storageAdapter = new ArrayAdapter(this.activity, R.layout.spinner_item, labels);
                storageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // The title is then anchored beside the spinner by a layout rule on its shared
                // LayoutParams.
                settingsViewHolder.spinner.setAdapter(storageAdapter);
                ((RelativeLayout.LayoutParams) settingsViewHolder.title.getLayoutParams()).addRule(0, com.appodeal.ads.R.id.spinner);
                // Passing false selects without animation. The listener is attached after this,
                // and selectedStorageIndex is set to the same value.
                settingsViewHolder.spinner.setSelection(selected, false);
                // Makes the listener ignore the callback a Spinner may deliver for the position
                // just set during binding.
                this.selectedStorageIndex = selected;
                settingsViewHolder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }

                    public void onItemSelected(AdapterView<?> adapterView, View view, final int i, long j) {
                        // Only a real change starts anything, so selecting the current entry again
                        // does nothing.
                        if (i != SettingsAdapter9.this.selectedStorageIndex) {
                            // The old store path is captured before storePath is reassigned below,
                            // so the move step still knows where the existing files are.
                            final String oldPath = AppConfig.storePath;
                            // Positions outside the cached volume list can only be the extra entry
                            // added for an unmatched saved path.
                            if (i < AppConfig.storageVolumes.size() && i >= 0) {
                                StorageHelper.StorageVolume storageVolume = AppConfig.storageVolumes.get(i);
                                // A read-only volume is refused with a message. Rebinding row 10
                                // rebuilds the spinner from the saved path, so its display goes
                                // back to the stored choice.
                                if (storageVolume.readOnly) {
                                    AlertDialog dialog = new AlertDialog.Builder(SettingsAdapter9.this.activity).create();
                                    dialog.setMessage(SettingsAdapter9.this.activity.getString(R.string.msg_sdcard));
                                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            dialogInterface.dismiss();
                                        }
                                    });
                                    dialog.show();
                                    SettingsAdapter9.this.notifyItemChanged(10);
                                    return;
                                }
                                // The new volume is saved and storePath is switched before the
                                // user is asked anything. Declining the move below keeps the new
                                // location and only skips moving old files.
                                AppConfig.saveStorageVolume(SettingsAdapter9.this.activity, storageVolume);
                                // New store path = the volume path plus the app name plus a fixed
                                // downloads folder name, joined by buildPath.
                                AppConfig.storePath = AppConfig.getInstance().buildPath(storageVolume.path, SettingsAdapter9.this.activity.getString(io.presage.R.string.app_name), "AnimeOnline_DL");
                                // A summary at index 9 that starts with "0" skips the move prompt
                                // and only refreshes the fragment. Any other summary asks whether
                                // to move the existing files.
                                if (!SettingsAdapter9.this.items.get(9).value.startsWith("0")) {
                                    AlertDialog confirmDialog = new AlertDialog.Builder(SettingsAdapter9.this.activity).create();
                                    confirmDialog.setMessage(SettingsAdapter9.this.activity.getString(R.string.msg_change_storage));
                                    confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, SettingsAdapter9.this.activity.getString(R.string.msg_yes), new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialogInterface, int which) {
                                            dialogInterface.dismiss();
                                            // Runs in the dialog callback on the UI thread. A
                                            // missing old folder counts as 0 bytes for the space
                                            // check.
                                            final File file = new File(oldPath);
                                            long folderSize = 0;
                                            if (file.exists()) {
                                                folderSize = FileUtils.getSize(file);
                                            }
                                            // When the space check fails, a failure dialog is
                                            // shown and the method returns without moving
                                            // anything. The storage setting saved above stays, and
                                            // dismissing the dialog refreshes the fragment's info.
                                            if (!AppConfig.getInstance().hasEnoughSpace(folderSize)) {
                                                SettingsAdapter9.this.activity.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        AlertDialog failDialog = new AlertDialog.Builder(SettingsAdapter9.this.activity).create();
                                                        failDialog.setTitle(SettingsAdapter9.this.activity.getString(R.string.msg_transfer_fail));
                                                        failDialog.setMessage(SettingsAdapter9.this.activity.getString(R.string.msg_not_enough_sd));
                                                        failDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialogInterface, int which) {
                                                                dialogInterface.dismiss();
                                                                SettingsAdapter9.this.activity.runOnUiThread(new Runnable() {
                                                                    public void run() {
                                                                        SettingsAdapter9.this.homeActivity.refreshInfo();
                                                                    }
                                                                });
                                                            }
                                                        });
                                                        failDialog.show();
                                                    }
                                                });
                                                return;
                                            }
                                            // Progress dialog with indeterminate and cancelable
                                            // both false. It stays up until the worker posts a
                                            // dismissal on either exit path below.
                                            final ProgressDialog progress = ProgressDialog.show(SettingsAdapter9.this.activity, SettingsAdapter9.this.activity.getString(R.string.msg_tranfer), SettingsAdapter9.this.activity.getString(R.string.msg_wait), false, false);
                                            // Move the existing downloads to the new folder off the UI thread
                                            new Thread(new Runnable() {
                                                // Copies then deletes on a background thread. Every
                                                // way out posts the same UI cleanup: dismiss
                                                // progress, refresh info, and accept the new spinner
                                                // position.
                                                public void run() {
                                                    try {
                                                        try {
                                                            File file = new File(oldPath);
                                                            // Skipped when the two paths are equal ignoring
                                                            // case, or when the old folder no longer exists. The
                                                            // delete runs only if copyDirectory returned
                                                            // normally.
                                                            if (!oldPath.equalsIgnoreCase(AppConfig.storePath) && file.exists()) {
                                                                FileUtils.copyDirectory(file, new File(AppConfig.storePath));
                                                                FileUtils.delete(file);
                                                            }
                                                        } catch (Exception e) {
                                                            // Exceptions are reported as a toast, only when they
                                                            // carry a message, and are then swallowed. The
                                                            // thread continues to the normal cleanup after the
                                                            // try.
                                                            SettingsAdapter9.this.activity.runOnUiThread(new Runnable() {
                                                                public void run() {
                                                                    if (e.getLocalizedMessage() != null) {
                                                                        Toast.makeText(SettingsAdapter9.this.activity, "ERROR: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                                                    }
                                                                }
                                                            });
                                                            e.printStackTrace();
                                                        }
                                                    } catch (Throwable th) {
                                                        // Throwables that are not Exceptions reach this
                                                        // outer catch. It posts the same cleanup, so the
                                                        // progress dialog still closes, then rethrows on the
                                                        // worker thread.
                                                        SettingsAdapter9.this.activity.runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                progress.dismiss();
                                                                SettingsAdapter9.this.homeActivity.refreshInfo();
                                                                SettingsAdapter9.this.selectedStorageIndex = i;
                                                            }
                                                        });
                                                        throw th;
                                                    }
                                                    // Normal end of the move. selectedStorageIndex
                                                    // becomes the new position only here, after copying
                                                    // has finished.
                                                    SettingsAdapter9.this.activity.runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            progress.dismiss();
                                                            SettingsAdapter9.this.homeActivity.refreshInfo();
                                                            SettingsAdapter9.this.selectedStorageIndex = i;
                                                        }
                                                    });
                                                }
                                            }).start();
                                        }
                                    });
                                    confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, SettingsAdapter9.this.activity.getString(R.string.msg_no), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            dialogInterface.dismiss();
                                            // Declining still counts as a change: the new volume
                                            // was saved earlier, so the position is accepted and
                                            // the fragment is refreshed without moving files.
                                            AppConfig.getInstance().getHostActivity(SettingsAdapter9.this.activity).runOnUiThread(new Runnable() {
                                                public void run() {
                                                    SettingsAdapter9.this.homeActivity.refreshInfo();
                                                    SettingsAdapter9.this.selectedStorageIndex = i;
                                                }
                                            });
                                        }
                                    });
                                    confirmDialog.show();
                                } else {
                                    // Path for a summary starting with "0": the volume and path
                                    // were already switched, so only the fragment's info is
                                    // refreshed.
                                    AppConfig.getInstance().getHostActivity(SettingsAdapter9.this.activity).runOnUiThread(new Runnable() {
                                        public void run() {
                                            SettingsAdapter9.this.homeActivity.refreshInfo();
                                        }
                                    });
                                }
                            } else {
                                // The extra entry for an unmatched saved path has no volume behind
                                // it. Its detail text on entry 10 is replaced and that row is
                                // rebound.
                                SettingsAdapter9.this.items.get(10).detail = "Not Available!";
                                SettingsAdapter9.this.notifyItemChanged(10);
                            }
                        }
                    }
                });
            }
            // The default-screen spinner lists five fixed menu labels. The selected position is
            // stored directly, so the label order must match the values getDefaultScreen and
            // setDefaultScreen use; picking the fourth label stores 3.
            if (settingItem.iconRes == R.drawable.defaultscreen_icon) {
                settingsViewHolder.spinner.setVisibility(View.VISIBLE);
                // Cleared before setAdapter and setSelection, so a listener left on a recycled
                // spinner, such as the storage one, cannot fire for this row's values.
                settingsViewHolder.spinner.setOnItemSelectedListener(null);
                ArrayAdapter screenAdapter = new ArrayAdapter(this.activity, R.layout.spinner_item, new String[]{this.activity.getString(R.string.menu_home), this.activity.getString(R.string.menu_favorite), this.activity.getString(R.string.menu_follow), this.activity.getString(R.string.menu_download), this.activity.getString(R.string.menu_recent)});
                screenAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                settingsViewHolder.spinner.setAdapter(screenAdapter);
                ((RelativeLayout.LayoutParams) settingsViewHolder.title.getLayoutParams()).addRule(0, com.appodeal.ads.R.id.spinner);
                settingsViewHolder.spinner.setSelection(AppConfig.getInstance().getDefaultScreen(this.activity), false);
                settingsViewHolder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }

                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        AppConfig.getInstance().setDefaultScreen(SettingsAdapter9.this.activity, i);
                    }
                });
            }
            // The theme spinner shows AppConfig's theme names and pre-selects the stored theme
            // index.
            if (settingItem.iconRes == R.drawable.theme_icon) {
                settingsViewHolder.spinner.setVisibility(View.VISIBLE);
                // Same reason as the default-screen row: no earlier listener may react to this
                // row's adapter and selection.
                settingsViewHolder.spinner.setOnItemSelectedListener(null);
                String[] themes = AppConfig.getThemeNames(this.activity);
                ArrayAdapter themeAdapter = new ArrayAdapter(this.activity, R.layout.spinner_item, themes);
                themeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                settingsViewHolder.spinner.setAdapter(themeAdapter);
                ((RelativeLayout.LayoutParams) settingsViewHolder.title.getLayoutParams()).addRule(0, com.appodeal.ads.R.id.spinner);
                settingsViewHolder.spinner.setSelection(AppConfig.getInstance().getThemeIndex(this.activity), false);
                settingsViewHolder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }

                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        // After recreate() the row is bound again and the stored index is
                        // selected. This check keeps a callback for that same index from
                        // recreating the activity again.
                        if (AppConfig.getInstance().getThemeIndex(SettingsAdapter9.this.activity) != i) {
                            AppConfig.getInstance().setThemeIndex(SettingsAdapter9.this.activity, i);
                            AppConfig.applyTheme(SettingsAdapter9.this.activity, AppConfig.getInstance().getThemeIndex(SettingsAdapter9.this.activity));
                            // Set before recreate() so the static value is already in place when
                            // the rebuilt activity starts.
                            AppConfig.pendingSection = 5;
                            AppConfig.getInstance().getCurrentActivity().recreate();
                        }
                    }
                });
            }
            // Switch rows follow one pattern: detach the old listener, show the stored state, then
            // attach the listener that saves changes.
            if (settingItem.iconRes == R.drawable.adult_icon) {
                ((RelativeLayout.LayoutParams) settingsViewHolder.title.getLayoutParams()).addRule(0, R.id.switchButton);
                settingsViewHolder.switchButton.setVisibility(View.VISIBLE);
                // Without detaching first, setChecked on a recycled switch would fire the previous
                // row's listener and write the wrong preference.
                settingsViewHolder.switchButton.setOnCheckedChangeListener(null);
                settingsViewHolder.switchButton.setChecked(AppConfig.getInstance().isAdultEnabled(this.activity));
                settingsViewHolder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(compoundButton);
                        AppConfig.getInstance().setAdultEnabled(SettingsAdapter9.this.activity, isChecked);
                    }
                });
            }
            // The segment control shows the stored orientation with three buttons, and a change is
            // applied to the activity at once.
            if (settingItem.iconRes == R.drawable.orientation_icon) {
                ((RelativeLayout.LayoutParams) settingsViewHolder.title.getLayoutParams()).addRule(0, R.id.segmentControl);
                int orientation = AppConfig.getInstance().getOrientation(this.activity);
                // Only the two exact constants pick the landscape or portrait button. Any other
                // stored value shows the "both" button.
                if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                    settingsViewHolder.segmentControl.check(R.id.btnLandscape);
                } else if (orientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                    settingsViewHolder.segmentControl.check(R.id.btnBoth);
                } else {
                    settingsViewHolder.segmentControl.check(R.id.btnPortrait);
                }
                settingsViewHolder.segmentControl.setVisibility(View.VISIBLE);
                settingsViewHolder.segmentControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(radioGroup);
                        // Each button id stores its own fixed value. An id matching none of the
                        // three stores nothing, and the stored value is still re-applied below.
                        if (i == R.id.btnLandscape) {
                            AppConfig.getInstance().setOrientation(SettingsAdapter9.this.activity, 6);
                        } else if (i == R.id.btnPortrait) {
                            AppConfig.getInstance().setOrientation(SettingsAdapter9.this.activity, 7);
                        } else if (i == R.id.btnBoth) {
                            AppConfig.getInstance().setOrientation(SettingsAdapter9.this.activity, 4);
                        }
                        // Reads the value back from AppConfig instead of reusing a local, so the
                        // activity follows exactly what was saved.
                        SettingsAdapter9.this.activity.setRequestedOrientation(AppConfig.getInstance().getOrientation(SettingsAdapter9.this.activity));
                    }
                });
            }
            // On API 26 and later notifications are scheduled or cancelled through AppServices; on
            // older releases an alarm is set or cancelled through NotificationEventReceiver.
            if (settingItem.iconRes == R.drawable.notification_icon) {
                ((RelativeLayout.LayoutParams) settingsViewHolder.title.getLayoutParams()).addRule(0, R.id.switchButton);
                settingsViewHolder.switchButton.setVisibility(View.VISIBLE);
                settingsViewHolder.switchButton.setOnCheckedChangeListener(null);
                settingsViewHolder.switchButton.setChecked(AppConfig.getInstance().isNotificationEnabled(this.activity));
                settingsViewHolder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(compoundButton);
                        if (isChecked) {
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                                AppServices.getInstance().scheduleNotifications(SettingsAdapter9.this.activity);
                            } else {
                                NotificationEventReceiver.setupAlarm(SettingsAdapter9.this.activity);
                            }
                        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            AppServices.getInstance().cancelNotifications(SettingsAdapter9.this.activity);
                        } else {
                            NotificationEventReceiver.cancelAlarm(SettingsAdapter9.this.activity);
                        }
                        // The flag is saved after scheduling or cancelling, whichever way the
                        // switch moved.
                        AppConfig.getInstance().setNotificationEnabled(SettingsAdapter9.this.activity, isChecked);
                    }
                });
            }
            // Same detach, set and attach sequence as the other switches, bound to the auto-clean
            // preference.
            if (settingItem.iconRes == R.drawable.autodelete_icon) {
                ((RelativeLayout.LayoutParams) settingsViewHolder.title.getLayoutParams()).addRule(0, R.id.switchButton);
                settingsViewHolder.switchButton.setVisibility(View.VISIBLE);
                settingsViewHolder.switchButton.setOnCheckedChangeListener(null);
                settingsViewHolder.switchButton.setChecked(AppConfig.getInstance().isAutoCleanEnabled(this.activity));
                settingsViewHolder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(compoundButton);
                        AppConfig.getInstance().setAutoCleanEnabled(SettingsAdapter9.this.activity, isChecked);
                    }
                });
            }
            // Both the donate button and the whole row open AppConfig.donateUrl. Any failure is
            // only logged.
            if (settingItem.iconRes == R.drawable.donate_icon) {
                settingsViewHolder.donateButton.setVisibility(View.VISIBLE);
                settingsViewHolder.donateButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        try {
                            SettingsAdapter9.this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(AppConfig.donateUrl)));
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                    }
                });
                settingsViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        try {
                            SettingsAdapter9.this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(AppConfig.donateUrl)));
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                    }
                });
            }
            // Opens a mail chooser for a mailto address with a subject built from fixed tags.
            if (settingItem.iconRes == R.drawable.mail_icon) {
                settingsViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        Intent intent = new Intent("android.intent.action.SENDTO", Uri.fromParts("mailto", "support@mail.example", (String) null));
                        // The source name comes from the RootInfo preferences and is empty when
                        // none is saved. The version tag is fixed text.
                        intent.putExtra("android.intent.extra.SUBJECT", "[CalbeNo-Android][" + SettingsAdapter9.this.activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE-NAME", "") + "] v2.10.1");
                        SettingsAdapter9.this.activity.startActivity(Intent.createChooser(intent, "Choose an Email client :"));
                    }
                });
            }
            // Opens AppConfig.facebookUrl. Any failure, such as having no handler for the link, is
            // only logged.
            if (settingItem.iconRes == R.drawable.facebook_icon) {
                settingsViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        try {
                            SettingsAdapter9.this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(AppConfig.facebookUrl)));
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                    }
                });
            }
            // Opens AppConfig.privacyUrl with the same log-only failure handling.
            if (settingItem.iconRes == R.drawable.privacy_icon) {
                settingsViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        try {
                            SettingsAdapter9.this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(AppConfig.privacyUrl)));
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                    }
                });
            }
            // Checked after the single-icon branches. The three switch rows get no other row
            // listener, so a tap anywhere on the row flips the switch.
            if (settingItem.iconRes == R.drawable.adult_icon || settingItem.iconRes == R.drawable.notification_icon || settingItem.iconRes == R.drawable.autodelete_icon) {
                settingsViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // performClick toggles the switch and fires its checked-change listener,
                        // so the preference is saved exactly as if the switch itself were tapped.
                        settingsViewHolder.switchButton.performClick();
                    }
                });
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        // In TV mode the focused row changes background so remote navigation stays visible. This
        // runs outside the try, so it is set even when binding threw.
        if (AppConfig.isTvMode()) {
            settingsViewHolder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        // A focused row gets its own color int; losing focus restores the int the
                        // normal bind sets.
                        view.setBackgroundColor(-3355444);
                    } else {
                        view.setBackgroundColor(-1);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Counts every entry, including spacer rows and null entries, which bind as nothing.
        return this.items.size();
    }
}
