/*
 * Binds a list of settings rows into a RecyclerView and decides each row's widgets and behaviour
 * from the row's icon resource. onBindViewHolder first clears the recycled row's listeners and
 * sets default visibility, then runs a chain of separate icon checks that show controls and attach
 * handlers. The handlers store preferences through the AppConfig singleton, open links or
 * choosers, or call back into the hosting SettingsFragment. The storage row is the most involved:
 * it lists storage volumes in a spinner and, after a new pick, can copy the old download folder to
 * the new place on a worker thread behind a progress dialog. selectedIndex is shared between
 * binding and that spinner's listener so that the programmatic selection made while binding does
 * not count as a user change.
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

import com.calbeno.AppConfig;
import com.calbeno.Root;
import com.calbeno.StorageHelper;
import com.calbeno.de.activity.SettingsFragment;
import com.calbeno.de.common.AnimeInfoFetcher;
import com.calbeno.de.notifications.NotificationEventReceiver;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.moddroid.Crunchyroll.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class SettingsAdapter12 extends RecyclerView.Adapter<SettingsViewHolder>
{
    /**
     * Context for preferences, dialogs, intents and posts back to the UI thread.
     */
    private Activity activity;

    /**
     * Owning fragment; handlers call it to reload displayed info, show the clean dialog or open
     * system settings.
     */
    private SettingsFragment host;

    /**
     * Rows in display order. The block-list and storage handlers read or edit entries at the fixed
     * positions 9, 10 and 12 in place.
     */
    private List<SettingItem> items;

    /**
     * Layout inflated for every row; all rows share a single view type.
     */
    private int itemLayoutRes;

    /**
     * Storage spinner position last accepted. onItemSelected returns early when a pick equals it,
     * so the selection made during binding and re-picking the current volume do nothing.
     */
    private int selectedIndex = 0;

    public SettingsAdapter12(SettingsFragment host, Activity activity, int itemLayoutRes, List<SettingItem> items)
    {
        // The caller's list is stored by reference, so later edits to it show up here and need a
        // notify call to be redrawn.
        this.activity = activity;
        this.host = host;
        this.itemLayoutRes = itemLayoutRes;
        this.items = items;
    }

    private void onSwitchToggled(CompoundButton buttonView, boolean isChecked) {
        // The switch has already flipped when this runs, so only the stored flag needs updating;
        // no rebind is required.
        YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
        AppConfig.getInstance().setAdultEnabled(activity, isChecked);
    }

    private void onAutoCleanToggled(CompoundButton buttonView, boolean isChecked) {
        YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
        AppConfig.getInstance().setAutoCleanEnabled(activity, isChecked);
    }

    /**
     * segmentIdx is the checked RadioButton's view id, not a position. The three known ids map to
     * sensor-driven orientation constants; any other id leaves the stored value unchanged.
     */
    private void onOrientationChanged(RadioGroup view, int segmentIdx) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        if (segmentIdx == R.id.btnLandscape) {
            AppConfig.getInstance().setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (segmentIdx == R.id.btnPortrait) {
            AppConfig.getInstance().setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (segmentIdx == R.id.btnBoth) {
            AppConfig.getInstance().setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        // Applies the value read back from the config rather than a local choice, so an unknown id
        // re-applies the previous setting.
        activity.setRequestedOrientation(AppConfig.getInstance().getOrientation(activity));
    }

    private void onNotificationToggled(CompoundButton buttonView, boolean isChecked) {
        YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
        // Above API 25 (N_MR1) updates are scheduled through AnimeInfoFetcher; on older versions
        // an alarm through NotificationEventReceiver is used. Enabling and disabling use the same
        // version split, so a cancel reaches the mechanism that did the scheduling. The flag is
        // stored only after scheduling or cancelling has returned.
        if(isChecked)
        {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                AnimeInfoFetcher.getInstance().scheduleUpdates(activity);
            }
            else {
                NotificationEventReceiver.setupAlarm(activity);
            }
        }
        else
        {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                AnimeInfoFetcher.getInstance().cancelUpdates(activity);
            }
            else {
                NotificationEventReceiver.cancelAlarm(activity);
            }
        }
        AppConfig.getInstance().setNotificationEnabled(activity, isChecked);
    }

    private void onDonateClicked(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        // A launch failure, for example when no app handles the link, is printed and the tap does
        // nothing.
        try
        {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.donateUrl)));
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
    }

    private void onHomepageClicked(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        // Same launch pattern as the donate handler, opening the URL held in AppConfig.donateUrl
        // for a tap on the row itself.
        try
        {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.donateUrl)));
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
    }

    private void onMailClicked(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        // Mail chooser addressed through a mailto URI. The subject embeds the source name stored
        // under "RootInfo", which is an empty string when nothing was saved.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@feedback.example", null));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "[CalbeNo-Android]["+activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE-NAME", "")+"] v2.10.1");
        activity.startActivity(Intent.createChooser(sendIntent, "Choose an Email client :"));
    }

    private void onFacebookClicked(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        // Launch errors are printed and swallowed.
        try
        {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.facebookUrl)));
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
    }

    private void onPrivacyClicked(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        // Launch errors are printed and swallowed.
        try
        {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.privacyUrl)));
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Asks for confirmation first. On yes, the stored source key is removed before Root starts, so
     * the next screen reads preferences with no source set. NEW_TASK with CLEAR_TASK starts Root
     * on an empty back stack, and finish() closes this activity as well.
     */
    private void onChangeSourceClicked(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setMessage(activity.getString(R.string.msg_change_source));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.msg_yes), (di, w) -> {
            di.dismiss();
            activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("ANIME-SOURCE").apply();
            Intent intent = new Intent(activity, Root.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.msg_no), (di, w) -> {
            di.dismiss();
        });
        dialog.show();
    }

    /**
     * Lists every blocked entry, sorted and pre-checked, so the user unchecks the entries to
     * unblock. selected is indexed in the same order as the sorted array, not the stored one.
     */
    private void onBlockListClicked(int position, View view) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.setting_block));

        ArrayList<String> blockedList = AppConfig.getInstance().getDatabase(activity).getList("BLOCK");
        String [] blocked = blockedList.toArray(new String[0]);
        Arrays.sort(blocked);

        final boolean [] selected = new boolean[blocked.length];
        Arrays.fill(selected, true);

        // The callback records each toggle into selected, which the OK handler reads later.
        builder.setMultiChoiceItems(blocked, selected, (di, i, b) -> selected[i] = b);
        builder.setPositiveButton("OK", (di, w) -> {
            // Re-reads the stored list and removes entries by value, so the sort applied for
            // display does not affect which entries go. Example: stored [C, A, B] is shown as [A,
            // B, C]; unchecking B sets selected[1] to false, "B" is removed and [C, A] is saved.
            ArrayList<String> newBlockedList = AppConfig.getInstance().getDatabase(activity).getList("BLOCK");
            // unchecked entries are removed from the block list
            for(int j=0;j<selected.length;j++)
                if(!selected[j]) newBlockedList.remove(blocked[j]);
            AppConfig.getInstance().getDatabase(activity).putList("BLOCK", newBlockedList);
            // Row 12's summary becomes the remaining count, "2" in the example above, and only the
            // tapped position is redrawn.
            items.get(12).value=newBlockedList.size()+"";
            this.notifyItemRangeChanged(position, 1);
        });
        builder.setNegativeButton("Cancel", (di, w) -> {
            di.dismiss();
        });
        builder.create().show();
    }

    private void onRateClicked(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        String appPackageName = activity.getPackageName();
        // For a store-installed package, tries the market: scheme first and falls back to the web
        // store page when no app handles it. Otherwise a fixed web page opens, and failures are
        // printed.
        if(AppConfig.isPlayStorePackage(appPackageName)) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
        else {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/?store_name=demo-store")));
            } catch (android.content.ActivityNotFoundException anfe) {
                anfe.printStackTrace();
            }
        }
    }

    /**
     * Looks up another app, opening its web link or launching it, and falls back to its store page
     * when it is not installed.
     */
    private void onOpenAppClicked(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        // The fetch runs off the UI thread.
        new Thread(() -> {
            String appPackageName = "com.mangaworld.appworld5";
            // Network fetch on the worker thread, keyed by a default package name.
            String jsonInfo = AppConfig.fetchText(AppConfig.appInfoUrl+appPackageName);
            if(!AppConfig.isNullOrEmpty(jsonInfo)) {
                try {
                    JSONObject info=new JSONObject(jsonInfo);
                    // The package is overwritten before the weblink is read. A response that has
                    // "package" but no usable "weblink" therefore still redirects the launch to
                    // that package, since the JSON error is caught and the code falls through.
                    appPackageName = info.getString("package");
                    String weblink = info.getString("weblink");
                    if(!AppConfig.isNullOrEmpty(weblink)) {
                        // A non-empty weblink wins over launching the app, and return skips the
                        // package-based fallback.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(weblink)));
                        return;
                    }
                }
                catch (Throwable ex) {ex.printStackTrace();}
            }
            try
            {
                // A null launch intent means the package is not installed, so the store page opens
                // instead, trying market: first and then the web page.
                Intent intent = activity.getPackageManager().getLaunchIntentForPackage(appPackageName);
                if( intent == null ) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                }
                else {
                    activity.startActivity(intent);
                }
            }
            catch (Throwable ex)
            {
                ex.printStackTrace();
            }
        }).start();
    }

    private void onHostOptionClicked(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        // Shows the host's clean dialog, passing false.
        host.showCleanDialog(false);
    }

    private void onShareClicked(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        try {
            // Shares the installed APK itself, taken from the app's sourceDir.
            String srcPath = activity.getApplicationInfo().sourceDir;
            Intent shareIntent = new Intent(Intent.ACTION_SEND); 
            shareIntent.setType("application/vnd.android.package-archive"); 
            shareIntent.putExtra( Intent.EXTRA_SUBJECT, "Anime World - Best Anime App" ); 
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app-download.example");
            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(activity, "com.calbeno.app_pro2.provider", new File(srcPath)) : Uri.fromFile(new File(srcPath));
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(shareIntent, "Share app via")); 
        }
        catch(Throwable ex) {
            // Any failure above, such as the provider not covering that path, falls back to a
            // text-only share with the same subject and link.
            Intent shareIntent = new Intent(Intent.ACTION_SEND); 
            shareIntent.setType("text/plain");
            shareIntent.putExtra( Intent.EXTRA_SUBJECT, "Anime World - Best Anime App" ); 
            shareIntent.putExtra( Intent.EXTRA_TEXT, "Download latest version at link: https://app-download.example" ); 
            activity.startActivity(Intent.createChooser(shareIntent, "Share app via"));
        }
    }

    private void onMoreClicked(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.moreAppsUrl)));
    }

    private void onAdsClicked(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        // Delegates to the host to open system settings.
        host.openSystemSettings();
    }

    private void onConsentClicked(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        AppConfig.getInstance().showConsentForm(activity);
    }

    private void onStorageInfoClicked(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        // Toast showing the current storage path as returned for false.
        Toast.makeText(activity, AppConfig.getStoragePath(activity, false), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBindViewHolder(@NonNull SettingsViewHolder holder, int pos)
    {
        // Positions past the end and null entries return without touching the view, so such a row
        // keeps whatever the recycled view last showed.
        if(pos>=items.size())return;
        SettingItem item = items.get(pos);
        if(item==null) return;
        try
        {
            // Recycled holders still carry listeners from the row they last showed. Clearing them
            // first stops a row inheriting another row's tap. Clearing the switch listener also
            // keeps setChecked further down from firing the previous row's handler.
            holder.itemView.setOnClickListener(null);
            holder.switchButton.setOnCheckedChangeListener(null);
            // An icon of 0 marks a spacer row: every child is hidden and the background is
            // transparent.
            if(item.iconRes == 0) {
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
            }
            else {
                // Normal rows show icon, title and summary. Optional controls are set INVISIBLE,
                // so they still take space, until a matching branch below shows them.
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
                holder.donateButton.setVisibility(View.INVISIBLE);
                holder.spinner.setVisibility(View.INVISIBLE);
            }
            // The icon checks are separate ifs rather than else-ifs. A row runs every branch whose
            // icon it matches, and a later setOnClickListener replaces an earlier one, as the
            // switch-row branch at the end does.
            if (item.iconRes == R.drawable.ic_mangaworld)
            {
                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                holder.itemView.setOnClickListener(view -> onOpenAppClicked(view));
            }
            if (item.iconRes == R.drawable.db_icon)
            {
                holder.itemView.setOnClickListener(view -> onHostOptionClicked(view));
            }
            if (item.iconRes == com.appodeal.ads.R.drawable.ic_launcher)
            {
                holder.itemView.setOnClickListener(view -> onChangeSourceClicked(view));
            }
            if (item.iconRes == R.drawable.block_icon) {
                holder.itemView.setOnClickListener(view -> onBlockListClicked(pos, view));
            }
            if (item.iconRes == R.drawable.rating_icon)
            {
                holder.itemView.setOnClickListener(view -> onRateClicked(view));
            }
            if (item.iconRes == R.drawable.share_icon)
            {
                holder.itemView.setOnClickListener(view -> onShareClicked(view));
            }
            if (item.iconRes == R.drawable.more_icon)
            {
                holder.itemView.setOnClickListener(view -> onMoreClicked(view));
            }
            if (item.iconRes == R.drawable.ads_icon) {
                // Once ads are removed no listener is attached, and since listeners were cleared
                // above, the row ignores taps.
                if (!AppConfig.adsRemoved) {
                    holder.itemView.setOnClickListener(view -> onAdsClicked(view));
                }
            }
            if (item.iconRes == R.drawable.consent_icon) {
                holder.itemView.setOnClickListener(view -> onConsentClicked(view));
            }
            if (item.iconRes == R.drawable.storage_icon)
            {
                // Storage row: a detail line, an info button and a spinner of volume labels.
                holder.detail.setText(item.detail);
                holder.detail.setVisibility(View.VISIBLE);
                holder.spinner.setVisibility(View.VISIBLE);
                holder.infoButton.setVisibility(View.VISIBLE);
                holder.infoButton.setOnClickListener(view -> onStorageInfoClicked(view));
                // The volume list is cached in AppConfig and only loaded while it is empty.
                if(AppConfig.storageVolumes.size() == 0) {AppConfig.storageVolumes = StorageHelper.getStorageVolumes(activity);}
                int selectedItemId = -1;
                String []vols=new String[AppConfig.storageVolumes.size()];
                String loc= AppConfig.getStoragePath(activity, true);
                int i=0;
                for(StorageHelper.StorageVolume vol: AppConfig.storageVolumes)
                {
                    vols[i]=vol.getLabel();
                    // Compares the current location with each volume label; when several match,
                    // the last one wins.
                    if(loc!=null && loc.contentEquals(vols[i])) selectedItemId=i;
                    i++;
                }
                // the current location is not a known volume: append it as the last entry
                if(selectedItemId==-1 && loc!=null)
                {
                    // The current location is appended as an extra entry and selected. Example:
                    // volumes labelled A and B with a current location of X give [A, B, X] with
                    // selection 2. That entry has no volume behind it, which is why picking it
                    // later reports "Not Available!".
                    String []extendedVols=new String[vols.length+1];
                    for(int j=0;j<vols.length;j++) extendedVols[j]=vols[j];
                    extendedVols[vols.length]=loc;
                    vols=extendedVols;
                    selectedItemId=i;
                }
                // A null location with no match leaves -1, which is clamped to the first entry.
                if(selectedItemId<0) selectedItemId=0;
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,R.layout.spinner_item,vols);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);
                ((RelativeLayout.LayoutParams)(holder.title.getLayoutParams())).addRule(RelativeLayout.LEFT_OF,com.appodeal.ads.R.id.spinner);
                // The spinner may report this programmatic selection to the listener once it lays
                // out. Setting selectedIndex to the same value turns that report into a no-op.
                holder.spinner.setSelection(selectedItemId, false);
                selectedIndex=selectedItemId;
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v, int pos, long id)
                    {
                        if(pos==selectedIndex) return;
                        // Captured before storePath is reassigned so that a transfer still knows
                        // the source folder.
                        final String oldPath=AppConfig.storePath;
                        // A pick outside the volume list, meaning the appended entry, marks row 10
                        // as not available and redraws it; selectedIndex stays unchanged.
                        if(pos>=AppConfig.storageVolumes.size()||pos<0) {items.get(10).detail="Not Available!"; notifyItemChanged(10); return;}
                        StorageHelper.StorageVolume vol = AppConfig.storageVolumes.get(pos);
                        // A read-only volume is refused. Rebinding row 10 recomputes the selection
                        // from the stored path, which has not changed.
                        if(vol.readOnly)
                        {
                            AlertDialog dialog = new AlertDialog.Builder(activity).create();
                            dialog.setMessage(activity.getString(R.string.msg_sdcard));
                            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", (di, w) -> {
                                di.dismiss();
                            });
                            dialog.show();
                            notifyItemChanged(10);
                            return;
                        }
                        // The volume and the new storePath are saved before the move is offered,
                        // so the new location takes effect whether or not the user agrees to move
                        // files.
                        AppConfig.saveStorageVolume(activity, vol);
                        AppConfig.storePath = AppConfig.getInstance().buildPath(vol.path, activity.getString(io.presage.R.string.app_name), "AnimeGerman_DL");
                        // The move is only offered when row 9's summary does not start with "0";
                        // otherwise the host info is just reloaded.
                        if(!items.get(9).value.startsWith("0"))
                        {
                            AlertDialog dialog = new AlertDialog.Builder(activity).create();
                            dialog.setMessage(activity.getString(R.string.msg_change_storage));
                            dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.msg_yes), (di, w) -> {
                                di.dismiss();
                                File file = new File(oldPath);
                                // Size of the old folder, or 0 when it does not exist. When
                                // hasEnoughSpace rejects it, a failure dialog shows and nothing is
                                // copied, while storePath stays at the new location.
                                long memsize=file.exists()?FileUtils.getSize(file):0;
                                if(!AppConfig.getInstance().hasEnoughSpace(memsize))
                                {
                                    activity.runOnUiThread(() -> showNotEnoughSpaceDialog());
                                    return;
                                }
                                // The progress dialog is not cancelable (the last argument is
                                // false), and the copy runs on its own thread so the UI keeps
                                // drawing.
                                final ProgressDialog prDialog = ProgressDialog.show(activity, activity.getString(R.string.msg_tranfer), activity.getString(R.string.msg_wait), false, false);
                                new Thread(() -> transferFile(oldPath, prDialog, pos)).start();
                            });
                            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.msg_no), (di, w) -> {
                                di.dismiss();
                                // Declining keeps the new location and records pos as the accepted
                                // selection.
                                AppConfig.getInstance().getHostActivity(activity).runOnUiThread(() -> setSelectionAndRefresh(pos));
                            });
                            dialog.show();
                        }
                        else
                        {
                            // Nothing to move: only the host info is reloaded.
                            AppConfig.getInstance().getHostActivity(activity).runOnUiThread(() -> refreshAfterSelect());
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent)
                    {
                    }

                    private void setSelectionAndRefresh(int pos) {
                        host.reloadInfo();
                        selectedIndex = pos;
                    }

                    private void refreshAfterSelect() {
                        host.reloadInfo();
                    }

                    // Runs on the UI thread after every transfer, whether it succeeded or failed,
                    // because it is posted from the finally block.
                    private void finishTransfer(ProgressDialog prDialog, int pos) {
                        prDialog.dismiss();
                        host.reloadInfo();
                        selectedIndex = pos;
                    }

                    private void showNotEnoughSpaceDialog() {
                        AlertDialog dialog = new AlertDialog.Builder(activity).create();
                        dialog.setTitle(activity.getString(R.string.msg_transfer_fail));
                        dialog.setMessage(activity.getString(R.string.msg_not_enough_sd));
                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", (di, w) -> {
                            di.dismiss();
                            // Reloads host info after the failure dialog is closed.
                            activity.runOnUiThread(() -> refreshList());
                        });
                        dialog.show();
                    }

                    private void refreshList() {
                        host.reloadInfo();
                    }

                    private void transferFile(String oldPath, ProgressDialog prDialog, int pos) {
                        try {
                            File file = new File(oldPath);
                            // Skips the copy when the two paths are equal ignoring case or when
                            // the old folder is gone. The source is deleted only after the copy
                            // returns, so a copy exception leaves the original files in place.
                            if (!oldPath.equalsIgnoreCase(AppConfig.storePath) && file.exists()) {
                                FileUtils.copyDirectory(file, new File(AppConfig.storePath));
                                FileUtils.delete(file);
                            }
                        } catch (Exception ex) {
                            // The error toast is posted before the finally block posts the
                            // dismissal, so both reach the UI thread in that order.
                            activity.runOnUiThread(() -> showTransferError(ex));
                            ex.printStackTrace();
                        } finally {
                            activity.runOnUiThread(() -> finishTransfer(prDialog, pos));
                        }
                    }

                    private void showTransferError(Exception ex) {
                        // The toast only appears when the exception carries a message.
                        if (ex.getLocalizedMessage() != null) {
                            Toast.makeText(activity, "ERROR: " + ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
            if (item.iconRes == R.drawable.defaultscreen_icon)
            {
                // Default-screen row. The listener is cleared before the adapter and selection are
                // set, so no earlier listener reacts to them.
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null);
                // The stored default screen is a position in this array: home 0, favorite 1,
                // follow 2, download 3, recent 4. Reordering the array changes what the stored
                // values mean.
                String []vols={activity.getString(R.string.menu_home), activity.getString(R.string.menu_favorite), activity.getString(R.string.menu_follow), activity.getString(R.string.menu_download), activity.getString(R.string.menu_recent)};
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,R.layout.spinner_item,vols);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);
                ((RelativeLayout.LayoutParams)(holder.title.getLayoutParams())).addRule(RelativeLayout.LEFT_OF,com.appodeal.ads.R.id.spinner);
                // Sets the selection without animation before the new listener is attached.
                holder.spinner.setSelection(AppConfig.getInstance().getDefaultScreen(activity), false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v, int pos, long id)
                    {
                        YoYo.with(Techniques.Shake).duration(500).playOn(v);
                        AppConfig.getInstance().setDefaultScreen(activity, pos);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent)
                    {
                    }

                });
            }
            if (item.iconRes == R.drawable.theme_icon)
            {
                // Theme row; the spinner is rebuilt the same way, from the theme names in
                // AppConfig.
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null);
                String []themes= AppConfig.getThemeNames(activity);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.spinner_item, themes);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);
                ((RelativeLayout.LayoutParams)(holder.title.getLayoutParams())).addRule(RelativeLayout.LEFT_OF,com.appodeal.ads.R.id.spinner);
                holder.spinner.setSelection(AppConfig.getInstance().getThemeIndex(activity), false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v, int pos, long id)
                    {
                        YoYo.with(Techniques.Shake).duration(500).playOn(v);
                        // Ignores any report of the theme that is already current. Without this
                        // check, a selection callback after binding would store, apply and
                        // recreate the activity even though nothing changed.
                        if(AppConfig.getInstance().getThemeIndex(activity)==pos) return;
                        AppConfig.getInstance().setThemeIndex(activity, pos);
                        // Applies the index read back from storage, then recreates the current
                        // activity so the theme takes effect. pendingSection is set before
                        // recreate so that it is already in place when the activity rebuilds.
                        AppConfig.applyTheme(activity, AppConfig.getInstance().getThemeIndex(activity));
                        AppConfig.pendingSection = 5;
                        AppConfig.getInstance().getCurrentActivity().recreate();
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent)
                    {
                    }

                });
            }
            if (item.iconRes == R.drawable.adult_icon)
            {
                (((RelativeLayout.LayoutParams)(holder.title.getLayoutParams()))).addRule(RelativeLayout.LEFT_OF,R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                // setChecked runs while the switch listener is still null, so showing the stored
                // state does not fire onSwitchToggled.
                holder.switchButton.setChecked(AppConfig.getInstance().isAdultEnabled(activity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> onSwitchToggled(buttonView, isChecked));
            }
            if (item.iconRes == R.drawable.orientation_icon)
            {
                (((RelativeLayout.LayoutParams)(holder.title.getLayoutParams()))).addRule(RelativeLayout.LEFT_OF,R.id.segmentControl);
                // Maps the stored orientation constant back to a button id; any value other than
                // the two sensor constants checks the Both button.
                int selIdx=AppConfig.getInstance().getOrientation(activity);
                switch(selIdx)
                {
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
                holder.segmentControl.setOnCheckedChangeListener((group, checkedId) -> onOrientationChanged(group, checkedId));
            }
            if (item.iconRes == R.drawable.notification_icon)
            {
                (((RelativeLayout.LayoutParams)(holder.title.getLayoutParams()))).addRule(RelativeLayout.LEFT_OF,R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                // Reflects the stored flag before the toggle listener is attached.
                holder.switchButton.setChecked(AppConfig.getInstance().isNotificationEnabled(activity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> onNotificationToggled(buttonView, isChecked));
            }
            if (item.iconRes == R.drawable.autodelete_icon)
            {
                (((RelativeLayout.LayoutParams)(holder.title.getLayoutParams()))).addRule(RelativeLayout.LEFT_OF,R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                // Reflects the stored flag before the toggle listener is attached.
                holder.switchButton.setChecked(AppConfig.getInstance().isAutoCleanEnabled(activity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> onAutoCleanToggled(buttonView, isChecked));
            }
            if (item.iconRes == R.drawable.donate_icon)
            {
                // Donate row: the button and the row body get separate handlers.
                holder.donateButton.setVisibility(View.VISIBLE);
                holder.donateButton.setOnClickListener(view -> onDonateClicked(view));
                holder.itemView.setOnClickListener(view -> onHomepageClicked(view));
            }
            if (item.iconRes == R.drawable.mail_icon)
            {
                holder.itemView.setOnClickListener(view -> onMailClicked(view));
            }
            if (item.iconRes == R.drawable.facebook_icon)
            {
                holder.itemView.setOnClickListener(view -> onFacebookClicked(view));
            }
            if (item.iconRes == R.drawable.privacy_icon)
            {
                holder.itemView.setOnClickListener(view -> onPrivacyClicked(view));
            }
            if(item.iconRes == R.drawable.adult_icon || item.iconRes == R.drawable.notification_icon || item.iconRes == R.drawable.autodelete_icon) {
                // For switch rows, a tap anywhere on the row clicks the switch, which flips it and
                // runs its change listener. This replaces any row listener set earlier.
                holder.itemView.setOnClickListener(view -> holder.switchButton.performClick());
            }
        } catch (Throwable e) {e.printStackTrace();}
        // Sits outside the try, so TV focus highlighting is set up even when binding threw. Focus
        // sets light grey and losing focus sets white, whatever background the row had before.
        if(AppConfig.isTvMode()) {
            holder.itemView.setOnFocusChangeListener((v, f) -> {
                if (f) v.setBackgroundColor(Color.LTGRAY);
                else v.setBackgroundColor(Color.WHITE);
            });
        }
    }
@Override
    public SettingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflated with attachToRoot false because RecyclerView attaches the view itself.
        View view = inflater.inflate(itemLayoutRes, parent, false);
        return new SettingsViewHolder(activity, view);
    }

    @Override
    public int getItemCount()
    {
        // Includes spacer rows, so positions match list indices one to one.
        return items.size();
    }
}
