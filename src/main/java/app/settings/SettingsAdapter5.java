/*
 * Renders a settings list in a RecyclerView where each row's behaviour is chosen by its icon
 * resource: a bound row gets a click action, a switch, a radio group or a spinner wired to a
 * handler in this adapter. Handlers persist choices through the AppConfig singleton and shared
 * preferences, launch external activities and dialogs, or call back into the hosting
 * SettingsFragment2 to reload data or show its own dialogs. Holders are reused, so
 * onBindViewHolder first resets every child view and detaches old listeners before wiring the ones
 * the current item needs. The storage spinner takes the longest path: picking a volume saves it,
 * rebuilds the download path, and may copy the old folder on a worker thread behind a progress
 * dialog before the host reloads. Some handlers write into SettingItem objects in the shared list
 * and then notify the adapter so the affected rows rebind.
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
import com.calbeno.es.activity.SettingsFragment2;
import com.calbeno.es.common.ChannelManager;
import com.calbeno.es.notifications.NotificationEventReceiver;
import com.calbeno.AppConfig;
import com.calbeno.StorageHelper;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.moddroid.Crunchyroll.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class SettingsAdapter5 extends RecyclerView.Adapter<SettingsViewHolder> {

    /**
     * Context for preferences, dialogs, toasts and every startActivity call; orientation changes
     * are applied to it directly.
     */
    private Activity activity;
    /**
     * Fragment that owns the list; handlers call it to reload the settings data, show its clean
     * dialog or open ad consent.
     */
    private SettingsFragment2 host;

    /**
     * Rows shared with the host; handlers read or write value and detail on entries at fixed
     * indices (9, 10 and 12) and then notify, so those rows must stay at those indices.
     */
    private List<SettingItem> items;
    /**
     * Layout resource inflated for every row, whatever its kind.
     */
    private int layoutId;

    /**
     * Index of the storage volume currently applied in the storage spinner. It is set on each bind
     * of that row and after a move finishes or is declined, and onItemSelected compares against it
     * so that re-selecting the same entry does nothing. This includes the callback a Spinner can
     * fire once its adapter and selection are set.
     */
    private int selectedIndex = 0;

    /**
     * Keeps the given list itself rather than a copy, so entries the host changes show up after a
     * notify call.
     */
    public SettingsAdapter5(SettingsFragment2 host, Activity activity, int layoutId, List<SettingItem> items) {
        this.activity = activity;
        this.host = host;
        this.layoutId = layoutId;

        this.items = items;
    }


    /**
     * Switch handler for the adult-content row: shakes the switch and stores the new checked
     * state; no other row is refreshed.
     */
    private void onSettingToggled(CompoundButton compoundButton, boolean isChecked) {
        YoYo.with(Techniques.Shake).duration(500).playOn(compoundButton);
        com.calbeno.AppConfig.getInstance().setAdultEnabled(activity, isChecked);
    }

    /**
     * Same pattern for the auto-clean row, storing the flag through AppConfig.
     */
    private void onAutoCleanToggled(CompoundButton compoundButton, boolean isChecked) {
        YoYo.with(Techniques.Shake).duration(500).playOn(compoundButton);
        com.calbeno.AppConfig.getInstance().setAutoCleanEnabled(activity, isChecked);
    }

    /**
     * pos is the id of the checked radio button. Each of the three button ids maps to a
     * sensor-based ActivityInfo orientation, and an unknown id leaves the stored value unchanged.
     */
    private void onOrientationChanged(RadioGroup radioGroup, int pos) {
        YoYo.with(Techniques.Shake).duration(500).playOn(radioGroup);

        if (pos == R.id.btnLandscape) {
            com.calbeno.AppConfig.getInstance().setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (pos == R.id.btnPortrait) {
            com.calbeno.AppConfig.getInstance().setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (pos == R.id.btnBoth) {
            com.calbeno.AppConfig.getInstance().setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        // Reads the stored orientation back instead of reusing the mapped constant, so the
        // activity gets whatever AppConfig now holds even when no branch matched.
        activity.setRequestedOrientation(com.calbeno.AppConfig.getInstance().getOrientation(activity));
    }

    /**
     * Above API 25 (N_MR1), notifications use channels, so enabling creates them and disabling
     * deletes them. On API 25 and below, the periodic alarm is set or cancelled instead. The flag
     * is saved after the platform work in both cases.
     */
    private void onNotificationToggled(CompoundButton compoundButton, boolean isChecked) {
        YoYo.with(Techniques.Shake).duration(500).playOn(compoundButton);
        if (isChecked) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                // Start the class that setup the notifications...
                ChannelManager.getInstance().createChannels(activity);
            } else {
                // Register the periodic alarm
                NotificationEventReceiver.setupAlarm(activity);
            }
        } else {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                // Remove the channels for the notifications...
                ChannelManager.getInstance().deleteChannels(activity);
            } else {
                NotificationEventReceiver.cancelAlarm(activity);
            }
        }
        com.calbeno.AppConfig.getInstance().setNotificationEnabled(activity, isChecked);
    }

    /**
     * Opens AppConfig.donateUrl with ACTION_VIEW. Any failure, such as no app handling the URI, is
     * printed and swallowed.
     */
    private void openDonateLink(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.donateUrl)));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Bound to the whole donate row, while openDonateLink is bound to its button; both open the
     * same URL the same way.
     */
    private void openDonateWebsite(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.donateUrl)));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * ACTION_SENDTO with a mailto URI limits the chooser to email apps. The subject embeds the
     * source name saved under ANIME-SOURCE-NAME in the RootInfo preferences, and the brackets stay
     * in place when that key is missing.
     */
    private void sendFeedbackEmail(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", "support@mail.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[CalbeNo-Android][" +
                activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE-NAME",
                        "") + "] v2.10.1");
        activity.startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
    }

    /**
     * Opens the social page URL from AppConfig, with the same catch-and-print handling as the
     * other link rows.
     */
    private void openFacebookPage(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.facebookUrl)));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the privacy policy URL from AppConfig; a missing handler is printed rather than
     * thrown.
     */
    private void openPrivacyPolicy(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.privacyUrl)));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks before resetting the source. Yes runs restartAfterSourceReset; no only closes the
     * dialog and leaves preferences untouched.
     */
    private void confirmSourceChange(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        // Clean all the source selection...
        android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(activity).create();
        alertDialog.setMessage(activity.getString(R.string.msg_change_source));
        alertDialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.msg_yes), (dialog, which) -> restartAfterSourceReset(dialog, which));

        alertDialog.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.msg_no), (dialog, which) -> dialog.dismiss());
        alertDialog.show();
    }


    /**
     * Lists the stored BLOCK titles sorted alphabetically, all pre-checked; unchecking a title
     * marks it for removal when OK is pressed. position is the adapter position of the tapped row,
     * carried through so that row can be rebound afterwards.
     */
    private void showBlockedTitlesDialog(int position, View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.setting_block));
        String[] titles = AppConfig.getInstance()
                .getDatabase(activity)
                .getList("BLOCK")
                .toArray(new String[0]);
        Arrays.sort(titles);
        // One flag per sorted title, shared by the checkbox listener and the OK handler, so
        // filter[i] always refers to titles[i].
        final boolean[] filter = new boolean[titles.length];
        Arrays.fill(filter, true);

        builder.setMultiChoiceItems(titles, filter, (dialog, which, isChecked) -> {
            filter[which] = isChecked;
        });

        // Cancel discards the flags, so nothing is removed unless OK is pressed.
        builder.setPositiveButton("OK", (dialog, which) -> applyBlockSelection(filter, titles, position, dialog, which));

        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    /**
     * A store package opens the market: URI, falling back to the web details page when no app
     * handles market: links. Other packages open a fixed download URL, where a missing handler is
     * only printed.
     */
    private void rateApp(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        final String packName = activity.getPackageName();
        if (AppConfig.isPlayStorePackage(packName)) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + packName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packName)));
            }
        } else {
            // Open the alternative store
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://downloads.example/?store_name=catalog")));
            } catch (android.content.ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removing ANIME-SOURCE before starting Root with the task cleared means Root starts with no
     * saved source. finish() ends this activity as well.
     */
    private void restartAfterSourceReset(DialogInterface dialog, int which) {
        dialog.dismiss();

        SharedPreferences settings = activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        settings.edit().remove("ANIME-SOURCE").apply();

        // No more source info, let's go back to the Root class...
        Intent restartIntent = new Intent(activity, Root.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(restartIntent);
        activity.finish();
    }

    /**
     * Re-reads the BLOCK list, removes every title whose flag was cleared, and saves the result.
     * Example: stored [C, A, B] is shown as A, B, C; unchecking B removes "B", saves [C, A] and
     * sets item 12's summary to "2". ArrayList.remove drops only the first match, so a duplicated
     * title appears twice in the dialog and each unchecked copy removes one.
     */
    private void applyBlockSelection(boolean[] filter, String[] titles, int position, DialogInterface dialog, int which) {
        ArrayList<String> blocked = AppConfig.getInstance().getDatabase(activity).getList("BLOCK");

        for (int include = 0; include < filter.length; include++) {
            if (!filter[include]) {
                // We are not including this value...
                blocked.remove(titles[include]);
            }
        }

        AppConfig.getInstance().getDatabase(activity).putList("BLOCK", blocked);
        // The remaining count becomes item 12's summary text, and the row at position is rebound.
        SettingItem item = items.get(12);
        item.value = blocked.size() + "";
        notifyItemRangeChanged(position, 1);
    }

    /**
     * Order of choice: a non-empty weblink from the fetched JSON wins. Otherwise the package name
     * is launched if installed, or opened in the store. That name comes from the JSON, or from the
     * built-in key when the fetch is empty or parsing fails before "package" is read.
     */
    private void openMangaWorldApp(View view) {
        View v = view;
        YoYo.with(Techniques.Shake).duration(500).playOn(v);

        // The fetch runs off the UI thread.
        new Thread(() -> {
            String siteName = AppConfig.appInfoUrl;
            String appKey = "com.mangaworld.appworld5";

            // appInfoUrl and appKey are joined directly, so the key is the tail of the requested
            // URL.
            String appInfo = AppConfig.fetchText(siteName + appKey);
            String packagePath = appKey;

            if (!AppConfig.isNullOrEmpty(appInfo)) {
                try {
                    JSONObject json = new JSONObject(appInfo);
                    // JSONObject.getString throws when a key is absent. If "package" is read but
                    // "weblink" is missing, packagePath keeps the JSON value and flow continues to
                    // the launch step.
                    packagePath = json.getString("package");
                    String webLink = json.getString("weblink");

                    if (AppConfig.isNullOrEmpty(webLink) == false) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webLink)));
                        return;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            try {
                // getLaunchIntentForPackage returns null when the package is not installed or has
                // no launcher activity, which selects the store branch.
                Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packagePath);
                if (intent == null) {
                    // Open the app on playstore...
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packagePath)));
                    } catch (android.content.ActivityNotFoundException e) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + packagePath)));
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
     * Shakes the row and asks the host to show its clean dialog, passing false.
     */
    private void hideOption(View view) {
        View v = view;
        YoYo.with(Techniques.Shake).duration(500).playOn(v);
        host.showCleanDialog(false);
    }


    /**
     * Shares the installed package file itself: sourceDir is the path of the base APK, attached as
     * EXTRA_STREAM with the package-archive MIME type.
     */
    private void shareApp(View view) {
        View v = view;
        YoYo.with(Techniques.Shake).duration(500).playOn(v);
        try {
            ApplicationInfo app = activity.getApplicationInfo();
            String filePath = app.sourceDir;

            Intent intent = new Intent(Intent.ACTION_SEND);

            intent.setType("application/vnd.android.package-archive");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
            intent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://download.example");

            // Append file and send Intent
            File originalApk = new File(filePath);

            Uri apkURI;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                apkURI = Uri.fromFile(originalApk);
            } else {
                apkURI = FileProvider.getUriForFile(activity, "com.calbeno.app_pro2.provider", originalApk);
            }

            intent.putExtra(Intent.EXTRA_STREAM, apkURI);
            // The read grant lets the receiving app open the content URI without holding its own
            // storage permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(intent, "Share app via"));
        } catch (Throwable e) {
            // Any failure while building or launching the file share falls back to a text-only
            // share with the same subject and link.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
            intent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://download.example");
            activity.startActivity(Intent.createChooser(intent, "Share app via"));
        }
    }

    /**
     * Opens the more-apps URL from AppConfig in a viewer.
     */
    private void openMoreApps(View view) {
        View v = view;
        YoYo.with(Techniques.Shake).duration(500).playOn(v);

        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.moreAppsUrl)));
    }

    /**
     * Opens the host's consent screen for ad options; the ads row gets this listener only while
     * ads are not removed.
     */
    private void openAdOptions(View view) {
        View v = view;
        YoYo.with(Techniques.Shake).duration(500).playOn(v);

        host.openConsent();
    }

    /**
     * Shows the consent form through AppConfig instead of through the host, unlike openAdOptions.
     */
    private void openConsentDialog(View view) {
        View v = view;
        YoYo.with(Techniques.Shake).duration(500).playOn(v);

        com.calbeno.AppConfig.getInstance().showConsentForm(activity);
    }

    /**
     * Info button on the storage row: toasts the storage path that getStoragePath returns for
     * false.
     */
    private void showStorageInfo(View view) {
        View v = view;
        YoYo.with(Techniques.Shake).duration(500).playOn(v);

        Toast.makeText(activity, com.calbeno.AppConfig.getStoragePath(activity, false), Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Binding runs in three stages. First, all child views are reset by whether the item has an
     * icon. Next, listeners left from a previous item are cleared. Finally, one block per matching
     * icon resource reveals controls and attaches handlers. Positions past the end and null items
     * leave the holder untouched. An exception inside the try is printed, and the row stays partly
     * bound.
     */
    @Override
    public void onBindViewHolder(@NonNull SettingsViewHolder holder, int position) {
        if (position >= items.size()) return;

        SettingItem item = items.get(position);
        if (item == null) return;

        try {
            // iconRes 0 marks a spacer row: every child is hidden and the background made
            // transparent. No icon block below matches 0, so the row gets no handlers.
            if (item.iconRes == 0) {
                // <-- Any non available icon here...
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
                // Regular rows default to white with icon, title and summary shown. Controls are
                // INVISIBLE rather than GONE, so they keep their layout space, while detail stays
                // GONE until the storage block shows it.
                holder.itemView.setBackgroundColor(0xFFFFFFFF);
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

            // Holders are reused, so clearing the click listener and the switch's checked listener
            // stops the previous item's handlers from firing, in particular when setChecked runs
            // for the new item below.
            holder.itemView.setOnClickListener(null);
            holder.switchButton.setOnCheckedChangeListener(null);

            // Perform the item clicked action...
            if (item.iconRes == R.drawable.ic_mangaworld) {
                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                holder.itemView.setOnClickListener(view -> openMangaWorldApp(view));
            }

            if (item.iconRes == R.drawable.db_icon) {
                holder.itemView.setOnClickListener(view -> hideOption(view));
            }

            if (item.iconRes == com.appodeal.ads.R.drawable.ic_launcher) {
                // Change the anime source
                holder.itemView.setOnClickListener(view -> confirmSourceChange(view));
            }

            if (item.iconRes == R.drawable.block_icon) {
                // Block titles...
                holder.itemView.setOnClickListener(view -> showBlockedTitlesDialog(position, view));
            }

            if (item.iconRes == R.drawable.rating_icon) {
                // Rate the app...
                holder.itemView.setOnClickListener(view -> rateApp(view));
            }

            if (item.iconRes == R.drawable.share_icon) {
                holder.itemView.setOnClickListener(view -> shareApp(view));
            }

            if (item.iconRes == R.drawable.more_icon) {
                holder.itemView.setOnClickListener(view -> openMoreApps(view));
            }

            if (item.iconRes == R.drawable.ads_icon) {
                // With ads removed, the row keeps no click action.
                if (!AppConfig.adsRemoved) {
                    holder.itemView.setOnClickListener(view -> openAdOptions(view));
                }
            }

            if (item.iconRes == R.drawable.consent_icon) {
                holder.itemView.setOnClickListener(view -> openConsentDialog(view));
            }

            // Storage row: shows detail, spinner and info button, and fills the spinner with one
            // label per known storage volume, selecting the one whose label equals the active
            // folder.
            if (item.iconRes == R.drawable.storage_icon) {
                holder.detail.setText(item.detail);
                holder.detail.setVisibility(View.VISIBLE);
                holder.spinner.setVisibility(View.VISIBLE);
                holder.infoButton.setVisibility(View.VISIBLE);
                holder.infoButton.setOnClickListener(view -> showStorageInfo(view));

                // Get all mounts if the list is not populated
                if (AppConfig.storageVolumes.size() == 0) {
                    AppConfig.storageVolumes = StorageHelper.getStorageVolumes(activity);
                }

                // Now prepare the spinner
                int selection = -1;
                int startIndex = 0;
                String[] spinnerItems = new String[AppConfig.storageVolumes.size()];
                String activeFolder = AppConfig.getStoragePath(activity, true);

                // Example: volumes labelled "Internal" and "SD" with active folder "SD" give
                // selection 1. With active folder "/other", nothing matches, so the block below
                // appends it as a third entry and selects index 2. A null active folder leaves -1,
                // which becomes 0 further down.
                for (StorageHelper.StorageVolume storageVolume : AppConfig.storageVolumes) {
                    spinnerItems[startIndex] = storageVolume.getLabel();
                    if (activeFolder != null && activeFolder.contentEquals(spinnerItems[startIndex]))
                        selection = startIndex;
                    startIndex++;
                }

                if (selection == -1 && activeFolder != null) {
                    // Current selection not detected in the list of mounts...
                    // Let's add a new item, unknown to the returned list
                    String[] newSpinnerItems = new String[startIndex + 1];
                    for (int i = 0; i < newSpinnerItems.length; i++) {
                        if (i < startIndex) {
                            newSpinnerItems[i] = spinnerItems[i];
                        } else {
                            newSpinnerItems[i] = activeFolder;
                        }
                    }
                    spinnerItems = newSpinnerItems;
                    selection = startIndex;
                }

                if (selection < 0) {
                    // Just select the first one instead...
                    selection = 0;
                }

                // Adapter over plain labels. An appended active-folder entry has no StorageVolume
                // behind it, so choosing it falls into the listener's out-of-range branch.
                ArrayAdapter spinnerAdapter = new ArrayAdapter(activity, R.layout.spinner_item, spinnerItems);
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(spinnerAdapter);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                layoutParams.addRule(RelativeLayout.LEFT_OF, com.appodeal.ads.R.id.spinner);
                // false turns off the selection animation; the selection is set before the
                // listener below is attached.
                holder.spinner.setSelection(selection, false);

                // Remember the index...
                selectedIndex = selection;

                // Ignores the index already applied. For a writable volume in range, it saves the
                // volume and the new download path at once, then reloads directly or offers to
                // move the existing folder. The previous storePath is captured first, so later
                // steps still know where the files are.
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        if( position == selectedIndex) {
                            // Just return, since it was the same option as the one already selected...
                            return;
                        }

                        // Remember the current download folder...
                        String animeSource = AppConfig.storePath;

                        // Indices outside the volume list, including an appended active-folder
                        // entry, set item 10's detail to "Not Available!" and rebind that row
                        // without saving anything.
                        if (position < AppConfig.storageVolumes.size() && position >= 0) {
                            StorageHelper.StorageVolume newStorage = AppConfig.storageVolumes.get(position);
                            // A read-only volume is refused before anything is saved. Rebinding
                            // row 10 rebuilds its spinner from the saved path, which has not
                            // changed.
                            if (newStorage.readOnly) {
                                // Can't use the app save mount point for now...
                                android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(activity).create();
                                alertDialog.setMessage(activity.getString(R.string.msg_sdcard));
                                alertDialog.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, "Ok", (dialog, which) -> dialog.dismiss());
                                alertDialog.show();
                                notifyItemChanged(10); // Refresh the list
                                return;
                            }

                            com.calbeno.AppConfig.saveStorageVolume(activity, newStorage);
                            // The new path nests the app name and a fixed folder under the volume
                            // path. It is assigned before the move dialog is answered, so
                            // declining still leaves the new volume in effect.
                            AppConfig.storePath = com.calbeno.AppConfig.getInstance().buildPath(newStorage.path, activity.getString(io.presage.R.string.app_name), "AnimeSpanish_DL");

                            // Item 9's summary decides whether there is anything to move. Any
                            // value not starting with "0", such as "3" or "10", shows the move
                            // dialog, while "0" reloads directly.
                            SettingItem item = items.get(9);
                            // Add dialog confirmation to move to the new mount point
                            if (!(item).value.startsWith("0")) {
                                // Exists files to move...
                                // Ask permission to the user to move folder...
                                android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(activity).create();
                                alertDialog.setMessage(activity.getString(R.string.msg_change_storage));
                                alertDialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.msg_yes),
                                        (dialog, which) -> startStorageMove(animeSource, position, dialog, which));
                                alertDialog.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.msg_no),
                                        (dialog, which) -> cancelStorageChange(position, dialog, which));
                                alertDialog.show();
                            } else {
                                // Just reload the interface...
                                AppConfig.getInstance()
                                        .getHostActivity(activity)
                                        .runOnUiThread(() -> refreshAfterCancel());
                            }
                        } else {
                            (items.get(10)).detail = "Not Available!";
                            notifyItemChanged(10);
                        }
                    }

                    // Runs on the UI thread from the dialog button. The required space is the
                    // recursive size of the old folder, or 0 when that folder no longer exists.
                    private void startStorageMove(String animeSource, int position, DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Perform the actual change...
                        File originalFile = new File(animeSource);
                        long requiredSpace = originalFile.exists()
                                ? FileUtils.getSize(originalFile)
                                : 0;
                        if (!com.calbeno.AppConfig.getInstance()
                                .hasEnoughSpace(requiredSpace)) {
                            // Cancel the change, the user do not have enough storage to allow the change...
                            activity.runOnUiThread(() -> showTransferFailed());
                            return;
                        }

                        // Arguments are indeterminate false and cancelable false, so the user
                        // cannot dismiss it; it stays until finishTransfer closes it.
                        final ProgressDialog progressDialog = ProgressDialog.show(activity, activity.getString(R.string.msg_tranfer),
                                activity.getString(R.string.msg_wait), false, false);

                        // Create a new thread to move things...
                        Thread moveThread = new Thread(() -> moveStorageFiles(animeSource, progressDialog, position));
                        // The copy runs on its own thread, so the UI thread stays free to show the
                        // dialog.
                        moveThread.start();
                    }

                    // Declining keeps the already saved volume and path and skips only the copy.
                    // The host then reloads, and selectedIndex adopts the new position.
                    private void cancelStorageChange(int position, DialogInterface dialog, int which) {
                        dialog.dismiss();
                        com.calbeno.AppConfig.getInstance()
                                .getHostActivity(activity)
                                .runOnUiThread(() -> applyStorageSelection(position));
                    }

                    // Used when there is nothing to move. The host reloads, and selectedIndex is
                    // reset by the next bind of the storage row.
                    private void refreshAfterCancel() {
                        host.reloadInfo();
                    }

                    private void applyStorageSelection(int position) {
                        host.reloadInfo();
                        selectedIndex = position;
                    }

                    // Copies and then deletes, only when the old and new paths differ ignoring
                    // case and the old folder exists. If the copy throws, the delete is skipped
                    // and the old folder stays. Any exception becomes a toast, and the finally
                    // block posts finishTransfer on every path, so the progress dialog is always
                    // dismissed.
                    private void moveStorageFiles(String animeSource, ProgressDialog progressDialog, int position) {
                        try {
                            File originalFile = new File(animeSource);

                            if (!animeSource.equalsIgnoreCase(AppConfig.storePath) && originalFile.exists()) {
                                // Move folder to the new selected location
                                FileUtils.copyDirectory(originalFile, new File(AppConfig.storePath));

                                // Delete the previous folder...
                                FileUtils.delete(originalFile);
                            }
                        } catch (Exception e) {
                            activity.runOnUiThread(() -> showTransferError(e));
                            e.printStackTrace();
                        } finally { // Refresh the activity/fragment
                            activity.runOnUiThread(() -> finishTransfer(progressDialog, position));
                        }
                    }

                    // Runs on the UI thread after the move attempt, whether it succeeded or
                    // failed; selectedIndex takes the chosen position.
                    private void finishTransfer(ProgressDialog progressDialog, int position) {
                        progressDialog.dismiss();
                        host.reloadInfo();
                        selectedIndex = position;
                    }

                    // An exception without a localized message shows no toast; the caller still
                    // prints its stack trace.
                    private void showTransferError(Exception e) {
                        if (e.getLocalizedMessage() != null) {
                            Toast.makeText(activity, "ERROR: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    }

                    // Posted to the UI thread when hasEnoughSpace refuses. The volume and path
                    // saved earlier stay in place; only the copy is skipped.
                    private void showTransferFailed() {
                        android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(activity).create();
                        alertDialog.setTitle(activity.getString(R.string.msg_transfer_fail));
                        alertDialog.setMessage(activity.getString(R.string.msg_not_enough_sd));
                        alertDialog.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, "Ok", (dialog, which) -> onMoveDismissed(dialog, which));
                        alertDialog.show();
                    }

                    // runOnUiThread runs the action at once here, because dialog button callbacks
                    // already run on the UI thread.
                    private void onMoveDismissed(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        activity.runOnUiThread(() -> refreshSourceList());
                    }

                    private void refreshSourceList() {
                        host.reloadInfo();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                        // Do nothing here...
                    }

                });
            }

            // Default-screen row: five fixed menu names in spinner order, so the stored value is a
            // position from 0 to 4 in this array. The old listener is removed first so setAdapter
            // and setSelection do not reach the previous item's handler.
            if (item.iconRes == R.drawable.defaultscreen_icon) {
                // Default screen preferences
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null);

                // Loads the names from strings.xml...
                String[] itemsSC = {activity.getString(R.string.menu_home),
                        activity.getString(R.string.menu_favorite), activity.getString(R.string.menu_follow),
                        activity.getString(R.string.menu_download), activity.getString(R.string.menu_recent)};

                ArrayAdapter screenAdapter = new ArrayAdapter(activity, R.layout.spinner_item, itemsSC);
                screenAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(screenAdapter);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                layoutParams.addRule(RelativeLayout.LEFT_OF, com.appodeal.ads.R.id.spinner);
                holder.spinner.setSelection(com.calbeno.AppConfig.getInstance().getDefaultScreen(activity), false);

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(selectedItemView);

                        // Save the new default screen...
                        com.calbeno.AppConfig.getInstance().setDefaultScreen(activity, position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                        // Do nothing here...
                    }

                });
            }

            // Theme row: names come from AppConfig, and the spinner position is the stored theme
            // index.
            if (item.iconRes == R.drawable.theme_icon) {
                // Theme preferences
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null);

                String[] itemsSC = AppConfig.getThemeNames(activity);
                ArrayAdapter themeAdapter = new ArrayAdapter(activity, R.layout.spinner_item, itemsSC);
                themeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(themeAdapter);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                layoutParams.addRule(RelativeLayout.LEFT_OF, com.appodeal.ads.R.id.spinner);
                holder.spinner.setSelection(com.calbeno.AppConfig.getInstance().getThemeIndex(activity), false);

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(selectedItemView);

                        // Save the new id before restarting...
                        if (com.calbeno.AppConfig.getInstance().getThemeIndex(activity) != position) {
                            com.calbeno.AppConfig.getInstance().setThemeIndex(activity, position);
                            com.calbeno.AppConfig.applyTheme(activity, com.calbeno.AppConfig.getInstance().getThemeIndex(activity));
                            com.calbeno.AppConfig.pendingSection = 5;
                            // Restart the app...
                            com.calbeno.AppConfig.getInstance().getCurrentActivity()
                                    .recreate();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                        // Do nothing here...
                    }

                });

            }

            // Switch rows: the title is placed left of the switch, and the stored value is set
            // while no checked listener is attached. The handler is attached only afterwards, so
            // binding does not write the setting.
            if (item.iconRes == R.drawable.adult_icon) {
                // Show switching for the adult icon...
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                boolean isChecked = com.calbeno.AppConfig.getInstance().isAdultEnabled(activity);
                holder.switchButton.setChecked(isChecked);

                // Add switch press event
                holder.switchButton.setOnCheckedChangeListener((view, cb) -> onSettingToggled(view, cb));
            }

            if (item.iconRes == R.drawable.autodelete_icon) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(com.calbeno.AppConfig.getInstance().isAutoCleanEnabled(activity));
                holder.switchButton.setOnCheckedChangeListener((view, cb) -> onAutoCleanToggled(view, cb));
            }

            // Maps the stored orientation back to a button. The sensor landscape and sensor
            // portrait constants check their own buttons, and any other value checks btnBoth. The
            // listener is attached after check().
            if (item.iconRes == R.drawable.orientation_icon) {
                // Show the orientation segment control...
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);
                int orientation = com.calbeno.AppConfig.getInstance().getOrientation(activity);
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

                holder.segmentControl.setOnCheckedChangeListener((group, pos) -> onOrientationChanged(group, pos));
            }

            if (item.iconRes == R.drawable.notification_icon) {
                // Notification  on/off
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                boolean isChecked = com.calbeno.AppConfig.getInstance().isNotificationEnabled(activity);
                holder.switchButton.setChecked(isChecked);

                // Add switch press event
                holder.switchButton.setOnCheckedChangeListener((view, cb) -> onNotificationToggled(view, cb));
            }

            // The donate button and the whole row get separate handlers that open the same URL.
            if (item.iconRes == R.drawable.donate_icon) {
                // Donate...
                holder.donateButton.setVisibility(View.VISIBLE);
                holder.donateButton.setOnClickListener(view -> openDonateLink(view));
                holder.itemView.setOnClickListener(view -> openDonateWebsite(view));
            }

            if (item.iconRes == R.drawable.mail_icon) {
                holder.itemView.setOnClickListener(view -> sendFeedbackEmail(view));
            }

            if (item.iconRes == R.drawable.facebook_icon) {
                holder.itemView.setOnClickListener(view -> openFacebookPage(view));
            }

            if (item.iconRes == R.drawable.privacy_icon) {
                holder.itemView.setOnClickListener(view -> openPrivacyPolicy(view));
            }

            // Placed after the switch blocks so a tap anywhere on these rows goes through
            // performClick, which toggles the switch and fires the checked listener set above.
            if (item.iconRes == R.drawable.adult_icon || item.iconRes == R.drawable.notification_icon || item.iconRes == R.drawable.autodelete_icon) {
                holder.itemView.setOnClickListener(view -> holder.switchButton.performClick());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Outside the try, so TV focus highlighting is attached even when binding failed. Gaining
        // focus paints the row light grey and losing it paints white, replacing any background set
        // above, including the pale yellow one.
        if (com.calbeno.AppConfig.isTvMode()) {
            holder.itemView.setOnFocusChangeListener((view, b) -> {
                if (b) {
                    view.setBackgroundColor(Color.LTGRAY);
                } else {
                    view.setBackgroundColor(Color.WHITE);
                }
            });
        }
    }

    @NonNull
    @Override
    public SettingsViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int position) {
        View rootView = LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false);
        return new SettingsViewHolder(activity, rootView);
    }

    /**
     * The count is the backing list size, including spacer rows and null entries, which
     * onBindViewHolder skips.
     */
    @Override
    public int getItemCount() {
        return items.size();
    }
}
