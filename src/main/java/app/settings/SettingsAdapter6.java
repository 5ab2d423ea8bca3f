/*
 * Binds a list of SettingItem rows into a RecyclerView settings screen, where each row's iconRes
 * decides which controls are shown and which handler its clicks, switches, radio group or spinner
 * call. onCreateViewHolder inflates one shared layout, and onBindViewHolder first resets the
 * recycled row, then configures it for its icon. The handlers save choices through AppConfig, open
 * external intents and dialogs, or call back into the host SettingsFragment to reload stats, clean
 * data or open billing. The storage spinner can move existing downloads to a new volume on a
 * worker thread, and the selectedIndex field stops repeated callbacks for the volume already
 * chosen. Some handlers reach rows by fixed index (9, 10 and 12) in the shared items list, so its
 * order matters.
 */
package app.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import com.calbeno.AppConfig;
import com.calbeno.StorageHelper;
import com.calbeno.tr.activity.SettingsFragment;
import com.calbeno.tr.common.AnimeSources;
import com.calbeno.tr.notifications.NotificationEventReceiver;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.moddroid.Crunchyroll.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Every row uses the same view type and layout; rows differ only in which child views
 * onBindViewHolder makes visible and wires up.
 */
public class SettingsAdapter6 extends RecyclerView.Adapter<SettingsViewHolder> {
    /**
     * Spinner position of the storage volume last accepted; the storage spinner's onItemSelected
     * returns at once when it reports this same position, so re-selecting the shown entry starts
     * no change.
     */
    private int selectedIndex=0;
    /**
     * Held by reference, not copied, so handlers that edit entries here (index 12 value, index 10
     * detail) change the list the caller passed in; getItemCount reports its size.
     */
    private List<SettingItem> items;
    /**
     * Layout resource inflated for every row in onCreateViewHolder.
     */
    private int itemLayoutId;
    /**
     * Context for dialogs, toasts, intents, preferences and AppConfig calls; every handler runs
     * against this one activity.
     */
    private Activity activity;
    /**
     * Fragment that owns the list; handlers call it to reload stats, show the clean dialog or open
     * the billing screen.
     */
    private SettingsFragment host;
    /**
     * Only stores references; nothing is bound until the RecyclerView asks for views.
     */
    public SettingsAdapter6(SettingsFragment host, Activity activity, int itemLayoutId, List<SettingItem> items) {
        this.activity=activity;
        this.host=host;
        this.itemLayoutId = itemLayoutId;
        this.items = items;
    }

    /**
     * Each handler in this class starts the same 500 ms shake animation on the touched view as
     * feedback, then does its work. This one saves the switch state as the adult setting.
     */
    private void onAdultToggled(CompoundButton compoundButton, boolean b){
        YoYo.with(Techniques.Shake).duration(500).playOn(compoundButton);
        AppConfig.getInstance().setAdultEnabled(activity,b);
    }
    /**
     * Saves the switch state as the auto-clean setting right away; there is no confirmation step.
     */
    private void onAutoCleanToggled(CompoundButton compoundButton, boolean b){
        YoYo.with(Techniques.Shake).duration(500).playOn(compoundButton);
        AppConfig.getInstance().setAutoCleanEnabled(activity,b);
    }
    /**
     * Maps the checked radio button id to an ActivityInfo sensor orientation and saves it; an id
     * matching none of the three buttons saves nothing.
     */
    private void onOrientationChanged(RadioGroup radioGroup, int i){
        YoYo.with(Techniques.Shake).duration(500).playOn(radioGroup);
        if(i==R.id.btnLandscape ){
            AppConfig.getInstance().setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else if(i==R.id.btnPortrait){
            AppConfig.getInstance().setOrientation(activity,ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        else if(i==R.id.btnBoth){
            AppConfig.getInstance().setOrientation(activity,ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        // Applies the stored value read back from AppConfig, not the constant chosen above, so
        // even an unknown id still leaves the activity on whatever orientation is stored.
        activity.setRequestedOrientation(AppConfig.getInstance().getOrientation(activity));
    }
    /**
     * Starts or stops notification delivery, then saves the flag. Above N_MR1 (API 26 and up)
     * scheduling goes through AnimeSources; on older versions it goes through
     * NotificationEventReceiver.
     */
    private void onNotificationToggled(CompoundButton compoundButton, boolean b){
        YoYo.with(Techniques.Shake).duration(500).playOn(compoundButton);
        // The braceless nesting pairs the inner else with the SDK check and the outer else with b,
        // giving four paths: on/new API, on/old API, off/new API, off/old API.
        if(b)
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
                AnimeSources.getInstance().scheduleNotifications(activity);
            else
                NotificationEventReceiver.startNotifications(activity);
        else
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
            AnimeSources.getInstance().cancelNotifications(activity);
        else
            NotificationEventReceiver.stopNotifications(activity);
        // Saved after scheduling, so the flag is written even when the calls above return without
        // scheduling anything.
        AppConfig.getInstance().setNotificationEnabled(activity,b);
    }
    /**
     * Opens AppConfig.donateUrl in a viewing app; any Throwable, such as no app able to handle the
     * URL, is only logged, so the tap does nothing visible.
     */
    private void onDonateClicked(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.donateUrl)));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Row-level click for the donate row, set alongside the button handler; it opens
     * AppConfig.donateUrl the same way and logs failures.
     */
    private void onSupportClicked(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.donateUrl)));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Builds a mailto intent whose subject carries the source name stored in the RootInfo
     * preferences; with no stored name the second bracket pair is empty, e.g. a stored name X
     * yields a subject with [X] as its second tag.
     */
    private void onMailClicked(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto","support@mail.example", null));
        // Same preferences file that onSourceChangeConfirmed edits.
        SharedPreferences sp = activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        String source=sp.getString("ANIME-SOURCE-NAME","");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,"[CalbeNo-Android]["+source+"] v2.10.1");
        // Wrapping in a chooser lets the user pick among mail apps each time instead of using a
        // saved default.
        activity.startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
    }
    /**
     * Opens AppConfig.facebookUrl; a failure to start the viewer is caught and logged.
     */
    private void onFacebookClicked(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.facebookUrl)));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Opens AppConfig.privacyUrl; a failure to start the viewer is caught and logged.
     */
    private void onPrivacyClicked(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.privacyUrl)));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks for confirmation first; only the positive button reaches onSourceChangeConfirmed, and
     * the negative one just closes the dialog.
     */
    private void onChangeSourceClicked(View v) {
        YoYo.with(Techniques.Shake).duration(500).playOn(v);
        AlertDialog ad = new AlertDialog.Builder(this.activity).create();
        ad.setMessage(this.activity.getString(R.string.msg_change_source));
        ad.setButton(AlertDialog.BUTTON_POSITIVE, this.activity.getString(R.string.msg_yes), (dialog, which) -> onSourceChangeConfirmed(dialog, which));
        ad.setButton(AlertDialog.BUTTON_NEGATIVE, this.activity.getString(R.string.msg_no), (dialog, which) -> {
            dialog.dismiss();
        });
        ad.show();
    }

    /**
     * Shows every stored BLOCK entry as a checked item; unchecking an entry marks it for removal
     * when OK is pressed, and Cancel changes nothing.
     */
    private void onBlockListClicked(int position, View view) {
        AlertDialog.Builder builder=new AlertDialog.Builder(this.activity);
        builder.setTitle(this.activity.getString(R.string.setting_block));
        String[] dlc= AppConfig.getInstance().getDatabase(this.activity).getList("BLOCK").toArray(new String[0]);
        // The array is sorted for display, so delItems indexes follow this sorted order, not the
        // stored order; onBlockSelectionSaved removes by value, which keeps the two in step.
        Arrays.sort(dlc);
        boolean[] delItems = new boolean[dlc.length];
        // Boolean.TRUE is unboxed into the primitive array, so every entry starts checked and
        // nothing is removed unless the user unchecks it.
        Arrays.fill(delItems, Boolean.TRUE);
        // The listener writes into the same array later read on OK, so the dialog's check state is
        // the only place the choices live until then.
        builder.setMultiChoiceItems(dlc, delItems, (dialog, which, isChecked) -> delItems[which] = isChecked);
        // The adapter position captured at bind time is passed on so only that row is refreshed
        // afterward.
        builder.setPositiveButton("OK", (dialog, which) -> onBlockSelectionSaved(delItems,dlc,position,dialog, which));
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    /**
     * For a package AppConfig counts as a store build, opens the store's market: link and falls
     * back to the https details page when no app handles market:; otherwise opens a fixed store
     * page and only logs if nothing can show it.
     */
    private void onRateAppClicked(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        final String appPackageName = this.activity.getPackageName();
        if(AppConfig.isPlayStorePackage(appPackageName)) {
            try {
                this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        } else {
            try {
                this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/?store_name=demo-store")));
            } catch (android.content.ActivityNotFoundException anfe) {
                anfe.printStackTrace();
            }
        }
    }

    /**
     * Removes the stored ANIME-SOURCE key before restarting, so the Root activity starts with no
     * source selected; SharedPreferences.apply updates the in-memory values at once even though
     * the disk write is deferred.
     */
    private void onSourceChangeConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        SharedPreferences sp = activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        sp.edit().remove("ANIME-SOURCE").apply();
        // NEW_TASK with CLEAR_TASK clears the whole back stack, and the finish call below also
        // closes this activity, so the user cannot navigate back into the old source.
        Intent intent = new Intent(activity, Root.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Re-reads the stored list rather than using dlc and removes each unchecked name by value.
     * Example: stored [b, a] shows as [a, b]; unchecking index 0 removes "a", saves [b] and sets
     * the item at index 12 to "1".
     */
    private void onBlockSelectionSaved(boolean[] delItems, String[] dlc, int position, DialogInterface dialog, int which) {
        ArrayList<String> originalList=AppConfig.getInstance().getDatabase(this.activity).getList("BLOCK");
        for (int i = 0; i < delItems.length; i++) {
            if (!delItems[i]) {
                // ArrayList.remove(Object) drops only the first equal entry, so a duplicated name
                // loses one copy per unchecked checkbox.
                originalList.remove(dlc[i]);
            }
        }
        AppConfig.getInstance().getDatabase(this.activity).putList("BLOCK", originalList);
        // The count is stored as text because the row's value field is shown directly in a text
        // view.
        items.get(12).value = originalList.size() + "";
        // Refreshes only the tapped row so its displayed count updates without rebinding the whole
        // list.
        notifyItemRangeChanged(position, 1);
    }

    /**
     * Fetches app info JSON for a default package name. A non-empty weblink in the reply is opened
     * and ends the work; otherwise the package is launched if installed, or its store page is
     * opened.
     */
    private void onMangaWorldClicked(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        // The fetch runs off the UI thread.
        new Thread(() -> {
            String p="com.mangaworld.appworld5";
            String weblink="";
            // An empty or null reply skips JSON parsing, leaving p at its default and weblink
            // empty.
            String r=AppConfig.fetchText(AppConfig.appInfoUrl+p);
            if(!AppConfig.isNullOrEmpty(r)){
                try{
                    JSONObject js = new JSONObject(r);
                    // getString throws when a key is missing; if "package" parses but "weblink"
                    // does not, p keeps the new name and the launch path below uses it.
                    p=js.getString("package");
                    weblink=js.getString("weblink");
                    if(!AppConfig.isNullOrEmpty(weblink)) {
                        this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(weblink)));
                        return;
                    }
                }
                catch (Throwable ex){
                    ex.printStackTrace();
                }
            }
            try {
                // The package manager returns null when the package has no launchable activity,
                // for example when it is not installed, which sends the user to the store instead.
                Intent i = this.activity.getPackageManager().getLaunchIntentForPackage(p);
                if (i == null) {
                    try {
                        // Tries the market: scheme first; with no app to handle it, the https page
                        // below is opened instead.
                        this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + p)));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + p)));
                    }
                } else
                    this.activity.startActivity(i);
            }
            catch (Throwable ex){
                ex.printStackTrace();
            }
        }).start();
    }

    /**
     * Delegates to the host; the false argument is passed through as is.
     */
    private void onDbClicked(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        host.showCleanDialog(false);
    }

    /**
     * Tries to share the installed APK file with the share text; any failure along the way,
     * including URI creation, falls back to a text-only share in the catch block.
     */
    private void onShareClicked(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        try {
            final String SHARE_TEXT = "Download latest version at link: https://download.example";
            final String SHARE_SUBJECT = "Anime World - Best Anime App";
            final ApplicationInfo appInfo = activity.getApplicationInfo();
            // sourceDir is the path of the installed base APK, which is the file attached below.
            final File appFile = new File(appInfo.sourceDir);
            final Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("application/vnd.android.package-archive");
            intent.putExtra(Intent.EXTRA_SUBJECT, SHARE_SUBJECT);
            intent.putExtra(Intent.EXTRA_TEXT, SHARE_TEXT);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(activity, "com.calbeno.app_pro2.provider", appFile);
            } else uri = Uri.fromFile(appFile);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets the receiving app read the content URI without holding storage permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(intent, "Share app via"));

        } catch (Throwable ex) {
            // Share only the text when the APK cannot be attached
            final String SHARE_TEXT = "Download latest version at link: https://download.example";
            // The fallback sends the same subject and link as plain text, with nothing attached.
            final String SHARE_SUBJECT = "Anime World - Best Anime App";
            final Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, SHARE_SUBJECT);
            intent.putExtra(Intent.EXTRA_TEXT, SHARE_TEXT);
            activity.startActivity(Intent.createChooser(intent, "Share app via"));

        }
    }
    /**
     * Opens AppConfig.moreAppsUrl in a viewing app.
     */
    private void onMoreClicked(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.moreAppsUrl)));
    }

    /**
     * Wired only while AppConfig.adsRemoved is false; otherwise the ads row keeps the null
     * listener set at the start of binding.
     */
    private void onAdsClicked(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        host.openBillingScreen();
    }

    /**
     * Hands consent form display to AppConfig with this activity as context.
     */
    private void onConsentClicked(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        AppConfig.getInstance().showConsentForm(activity);
    }

    /**
     * Shows the current storage path from AppConfig.getStoragePath (second argument false) as a
     * short toast.
     */
    private void onStorageClicked(View view) {
        YoYo.with(Techniques.Shake).duration(500).playOn(view);
        Toast.makeText(activity, AppConfig.getStoragePath(this.activity,false),Toast.LENGTH_SHORT).show();
    }

    /**
     * Resets the recycled row, then applies each matching icon block in turn; an out-of-range
     * position or null item returns early, leaving whatever the view last showed.
     */
    @Override
    public void onBindViewHolder(@NonNull SettingsViewHolder holder, int position) {
        if (position >= this.items.size()) return;
        SettingItem item = this.items.get(position);
        if (item == null) return;
        try {
            // Holders are recycled, so the old row's click listener is removed first; otherwise a
            // row without its own handler would still run the previous row's action.
            holder.itemView.setOnClickListener(null);
            // An iconRes of 0 marks a spacer row: transparent background and every child hidden
            // with GONE so it takes no space.
            if(item.iconRes == 0) {
                holder.itemView.setBackgroundResource(R.drawable.transparent);
                holder.icon.setVisibility(View.GONE);
                holder.title.setVisibility(View.GONE);
                holder.value.setVisibility(View.GONE);
                holder.detail.setVisibility(View.GONE);
                holder.storageButton.setVisibility(View.GONE);
                holder.orientationGroup.setVisibility(View.GONE);
                holder.toggle.setVisibility(View.GONE);
                holder.donateButton.setVisibility(View.GONE);
                holder.spinner.setVisibility(View.GONE);
            }
            else{
                // -1 is 0xFFFFFFFF, opaque white. The optional controls below use INVISIBLE, which
                // keeps their layout space, until a matching block makes one visible.
                holder.itemView.setBackgroundColor(-1);
                holder.icon.setVisibility(View.VISIBLE);
                holder.title.setVisibility(View.VISIBLE);
                holder.value.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(item.iconRes);
                holder.title.setText(item.title);
                holder.value.setText(item.value);
                holder.storageButton.setVisibility(View.INVISIBLE);
                holder.detail.setVisibility(View.GONE);
                holder.orientationGroup.setVisibility(View.INVISIBLE);
                holder.toggle.setVisibility(View.INVISIBLE);
                holder.donateButton.setVisibility(View.INVISIBLE);
                holder.spinner.setVisibility(View.INVISIBLE);
            }
            // These are separate ifs, not an else-if chain, so a row whose icon matches more than
            // one block gets the last listener set; the toggle-row block at the end relies on
            // this.
            if (item.iconRes == R.drawable.ic_mangaworld) {
                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                holder.itemView.setOnClickListener(this::onMangaWorldClicked);
            }
            if (item.iconRes == R.drawable.db_icon) {
                holder.itemView.setOnClickListener(this::onDbClicked);
            }
            if (item.iconRes == R.drawable.ic_launcher) {
                holder.itemView.setOnClickListener(this::onChangeSourceClicked);
            }
            if(item.iconRes==R.drawable.block_icon){
                // The lambda captures position from this bind, which onBlockListClicked later uses
                // to refresh the row.
                holder.itemView.setOnClickListener(v -> this.onBlockListClicked(position, v));
            }
            if(item.iconRes==R.drawable.rating_icon){
                holder.itemView.setOnClickListener(this::onRateAppClicked);
            }
            if(item.iconRes==R.drawable.share_icon){
                holder.itemView.setOnClickListener(this::onShareClicked);
            }
            if(item.iconRes==R.drawable.more_icon){
                holder.itemView.setOnClickListener(this::onMoreClicked);
            }
            if(item.iconRes==R.drawable.ads_icon && !AppConfig.adsRemoved){
                holder.itemView.setOnClickListener(this::onAdsClicked);
            }
            if(item.iconRes==R.drawable.consent_icon){
                holder.itemView.setOnClickListener(this::onConsentClicked);
            }
            // Builds the storage spinner from the known volumes; the volume list in AppConfig is
            // filled once from StorageHelper when empty and reused afterward.
            if(item.iconRes==R.drawable.storage_icon){
                holder.detail.setText(item.detail);
                holder.detail.setVisibility(View.VISIBLE);
                holder.spinner.setVisibility(View.VISIBLE);
                holder.storageButton.setVisibility(View.VISIBLE);
                holder.storageButton.setOnClickListener(this::onStorageClicked);
                if(AppConfig.storageVolumes.size()==0){
                    AppConfig.storageVolumes= StorageHelper.getStorageVolumes(this.activity);
                }
                int count=AppConfig.storageVolumes.size();
                int index=0;
                int sindex=-1;
                String[] volumeLabels=new String[count];
                // The current path is matched against each volume's label text; the matching index
                // becomes the initial selection.
                String path=AppConfig.getStoragePath(this.activity,true);
                for(StorageHelper.StorageVolume volume:AppConfig.storageVolumes){
                    volumeLabels[index]=volume.getLabel();
                    if(path!=null){
                        if(path.contentEquals(volumeLabels[index]))
                            sindex=index;
                    }
                    index++;
                }
                // A current path that matches no volume is appended as an extra entry
                if(sindex==-1 && path!=null){
                    // Example: two volumes and no match gives three labels, with the path at index
                    // 2 and sindex 2, so the spinner shows the current path even though it is not
                    // a volume.
                    String[] extendedLabels = new String[count+1];
                    for (int i=0;i < count; i++)
                        extendedLabels[i] = volumeLabels[i];
                    extendedLabels[count] =path;
                    volumeLabels=extendedLabels;
                    sindex=count;
                }
                // Only reached as negative when path is null and nothing matched; the first volume
                // is then shown.
                if(sindex<0)
                    sindex=0;
                ArrayAdapter<String> tag_spinner = new ArrayAdapter<>(activity, R.layout.spinner_item,volumeLabels);
                tag_spinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(tag_spinner);
                // Places the title to the left of the spinner so the two don't overlap.
                RelativeLayout.LayoutParams nameParams=(RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                nameParams.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                // The false argument skips the selection animation; selectedIndex is set to the
                // same value so a callback for this position returns at once.
                holder.spinner.setSelection(sindex,false);
                selectedIndex =sindex;
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View selectedItemView, int pos, long id) {
                        if(pos==selectedIndex)
                            return;
                        // Captured before storePath is replaced, so the move dialog still knows
                        // where the existing downloads are.
                        String oldPath=AppConfig.storePath;
                        if(pos<AppConfig.storageVolumes.size() && pos>=0) {
                            StorageHelper.StorageVolume v = AppConfig.storageVolumes.get(pos);
                            // A read-only volume is refused with a message; nothing is saved,
                            // selectedIndex stays unchanged and item 10 is rebound.
                            if(v.readOnly) {
                                AlertDialog ad = new AlertDialog.Builder(activity).create();
                                ad.setMessage(activity.getString(R.string.msg_sdcard));
                                ad.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", (dialog, which) -> {
                                    dialog.dismiss();
                                });
                                ad.show();
                                notifyItemChanged(10);
                                return;
                            }
                            // The new volume and path are saved before the move prompt, so both
                            // the Yes and No answers leave the new location in effect.
                            AppConfig.saveStorageVolume(activity,v);
                            AppConfig.storePath=AppConfig.getInstance().buildPath(v.path,activity.getString(R.string.app_name),"AnimeTurkish_DL");
                            // When the value text of item 9 does not start with "0", the user is
                            // asked whether to move existing downloads; otherwise only stats are
                            // reloaded.
                            if(!items.get(9).value.startsWith("0")){
                                AlertDialog ad = new AlertDialog.Builder(activity).create();
                                ad.setMessage(activity.getString(R.string.msg_change_storage));
                                ad.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.msg_yes), (dialog, which) -> {
                                    dialog.dismiss();
                                    // A missing old folder counts as size 0, so the space check
                                    // below is done with 0 bytes.
                                    File old=new File(oldPath);
                                    long size=0l;
                                    if(old.exists())
                                        size=FileUtils.getSize(old);
                                    // Without enough space the transfer is abandoned and an error
                                    // shown; storePath stays on the new volume and selectedIndex
                                    // is not updated.
                                    if(!AppConfig.getInstance().hasEnoughSpace(size)){
                                        activity.runOnUiThread(()->{
                                            AlertDialog nad = new AlertDialog.Builder(activity).create();
                                            nad.setTitle(activity.getString(R.string.msg_transfer_fail));
                                            nad.setMessage(activity.getString(R.string.msg_not_enough_sd));
                                            nad.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", (dialog2, which2) -> {
                                                dialog2.dismiss();
                                                activity.runOnUiThread(()->{
                                                    host.reloadStats();
                                                });

                                            });
                                            nad.show();
                                        });
                                        return;
                                    }
                                    // The dialog cannot be cancelled (last argument false), so the
                                    // user waits until the worker thread's finally block dismisses
                                    // it.
                                    ProgressDialog progress=ProgressDialog.show(activity,
                                            activity.getString(R.string.msg_tranfer),
                                            activity.getString(R.string.msg_wait),false,false);
                                    // Move the existing downloads to the new location off the UI thread
                                    new Thread(()->{
                                        try{
                                            File source=new File(oldPath);
                                            // Skipped when both paths are equal ignoring case or
                                            // the source is gone; copy comes before delete, so a
                                            // copy failure throws before the source is deleted.
                                            if(!oldPath.equalsIgnoreCase(AppConfig.storePath) && source.exists()){
                                                FileUtils.copyDirectory(source,new File(AppConfig.storePath));
                                                FileUtils.delete(source);
                                            }
                                        }
                                        catch (Exception ex){
                                            // The toast is shown only when the exception has a
                                            // message; the stack trace is logged either way.
                                            activity.runOnUiThread(()->{
                                                if(ex.getLocalizedMessage()!=null)
                                                    Toast.makeText(activity, "ERROR: "+ex.getLocalizedMessage(),Toast.LENGTH_LONG).show();
                                            });
                                            ex.printStackTrace();
                                        }
                                        finally {
                                            // Runs after success or failure: closes the progress
                                            // dialog, reloads stats and records pos as the
                                            // accepted selection, all on the UI thread.
                                            activity.runOnUiThread(()->{
                                                progress.dismiss();
                                                host.reloadStats();
                                                selectedIndex=pos;
                                            });
                                        }
                                    }).start();
                                });
                                ad.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.msg_no), (dialog, which) -> {
                                    dialog.dismiss();
                                    // Declining the move keeps the new path without copying, then
                                    // reloads stats and records pos.
                                    AppConfig.getInstance().getHostActivity(activity).runOnUiThread(()->{
                                        host.reloadStats();
                                        selectedIndex=pos;
                                    });
                                });
                                ad.show();
                            }
                            else
                                AppConfig.getInstance().getHostActivity(activity).runOnUiThread(()->{
                                    // With no move prompt, stats are reloaded through the host
                                    // activity's UI thread.
                                    host.reloadStats();
                                });
                        }
                        else {
                            // Detail text on item 10 is replaced and the row rebound so the
                            // message appears.
                            items.get(10).detail="Not Available!";
                            notifyItemChanged(10);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }
            // Default-screen spinner with five fixed entries; the saved value is the chosen
            // position, 0 through 4.
            if(item.iconRes==R.drawable.defaultscreen_icon){
                holder.spinner.setVisibility(View.VISIBLE);
                // Clears any listener left from a recycled row before the adapter and selection
                // change, so those changes cannot call an old handler.
                holder.spinner.setOnItemSelectedListener(null);
                String[] states = new String[]{
                        activity.getString(R.string.menu_home),
                        activity.getString(R.string.menu_favorite),
                        activity.getString(R.string.menu_follow),
                        activity.getString(R.string.menu_download),
                        activity.getString(R.string.menu_recent)};
                ArrayAdapter<String> tag_spinner = new ArrayAdapter<>(activity, R.layout.spinner_item,states);
                tag_spinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(tag_spinner);
                RelativeLayout.LayoutParams nameParams=(RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                nameParams.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                // Restores the saved index without animation before the listener is attached, so
                // binding itself writes nothing.
                holder.spinner.setSelection(AppConfig.getInstance().getDefaultScreen(activity),false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View selectedItemView, int pos, long id) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(selectedItemView);
                        // Saves the position directly as the default screen index with no
                        // confirmation.
                        AppConfig.getInstance().setDefaultScreen(activity, pos);
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
            // Theme spinner filled from AppConfig.getThemeNames; picking a different theme saves
            // it, applies it and recreates the current activity.
            if(item.iconRes==R.drawable.theme_icon){
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null);
                String[] states = AppConfig.getThemeNames(activity);
                ArrayAdapter<String> tag_spinner = new ArrayAdapter<>(activity, R.layout.spinner_item,states);
                tag_spinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(tag_spinner);
                RelativeLayout.LayoutParams nameParams=(RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                nameParams.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                holder.spinner.setSelection(AppConfig.getInstance().getThemeIndex(activity),false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View selectedItemView, int pos, long id) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(selectedItemView);
                        // Only a position that differs from the stored index acts, so a callback
                        // after recreation, which restores the same index, does not start another
                        // recreate.
                        if(AppConfig.getInstance().getThemeIndex(activity)!=pos) {
                            AppConfig.getInstance().setThemeIndex(activity, pos);
                            AppConfig.applyTheme(activity, AppConfig.getInstance().getThemeIndex(activity));
                            // Set before recreate so the value is already in place when the
                            // activity rebuilds.
                            AppConfig.pendingSection = 5;
                            AppConfig.getInstance().getCurrentActivity().recreate();
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
            // Switch rows clear the listener before setChecked because setChecked calls an
            // attached listener, which would shake the view and write the setting during binding.
            if(item.iconRes==R.drawable.adult_icon ){
                RelativeLayout.LayoutParams nameParams=(RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                nameParams.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.toggle.setVisibility(View.VISIBLE);
                holder.toggle.setOnCheckedChangeListener(null);
                holder.toggle.setChecked(AppConfig.getInstance().isAdultEnabled(activity));
                holder.toggle.setOnCheckedChangeListener((compoundButton, b) -> {
                    this.onAdultToggled(compoundButton, b);
                });
            }
            // Same pattern as the adult switch, for the auto-clean setting.
            if(item.iconRes==R.drawable.autodelete_icon ){
                RelativeLayout.LayoutParams nameParams=(RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                nameParams.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.toggle.setVisibility(View.VISIBLE);
                holder.toggle.setOnCheckedChangeListener(null);
                holder.toggle.setChecked(AppConfig.getInstance().isAutoCleanEnabled(activity));
                holder.toggle.setOnCheckedChangeListener((compoundButton, b) -> {
                    this.onAutoCleanToggled(compoundButton, b);
                });
            }
            // Any stored orientation other than sensor landscape or sensor portrait shows as the
            // both button.
            if (item.iconRes == R.drawable.orientation_icon) {
                RelativeLayout.LayoutParams nameParams=(RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                nameParams.addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);
                int ori=AppConfig.getInstance().getOrientation(activity);
                if(ori==ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                    holder.orientationGroup.check(R.id.btnLandscape);
                else if(ori==ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                    holder.orientationGroup.check(R.id.btnPortrait);
                else
                    holder.orientationGroup.check(R.id.btnBoth);
                holder.orientationGroup.setVisibility(View.VISIBLE);
                // Each change goes to onOrientationChanged, which saves the choice and applies it
                // to the activity at once.
                holder.orientationGroup.setOnCheckedChangeListener((radioGroup, id) -> {
                    this.onOrientationChanged(radioGroup,id);
                });
            }
            // Same pattern as the other switches: listener cleared, state restored, then listener
            // attached.
            if (item.iconRes == R.drawable.notification_icon) {
                RelativeLayout.LayoutParams nameParams=(RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                nameParams.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.toggle.setVisibility(View.VISIBLE);
                holder.toggle.setOnCheckedChangeListener(null);
                holder.toggle.setChecked(AppConfig.getInstance().isNotificationEnabled(activity));
                holder.toggle.setOnCheckedChangeListener((compoundButton, b) -> {
                    this.onNotificationToggled(compoundButton, b);
                });
            }
            // Both the donate button and the whole row open a URL, through separate handlers.
            if (item.iconRes == R.drawable.donate_icon) {
                holder.donateButton.setVisibility(View.VISIBLE);
                holder.donateButton.setOnClickListener(this::onDonateClicked);
                holder.itemView.setOnClickListener(this::onSupportClicked);
            }
            if (item.iconRes ==R.drawable.mail_icon) {
                holder.itemView.setOnClickListener(this::onMailClicked);
            }
            if (item.iconRes ==R.drawable.facebook_icon) {
                holder.itemView.setOnClickListener(this::onFacebookClicked);
            }
            if (item.iconRes ==R.drawable.privacy_icon) {
                holder.itemView.setOnClickListener(this::onPrivacyClicked);
            }
            // Runs after the switch blocks, so tapping anywhere on a switch row calls performClick
            // on the switch, which flips it and runs its change listener.
            if (item.iconRes == R.drawable.adult_icon || item.iconRes == R.drawable.notification_icon || item.iconRes == R.drawable.autodelete_icon) {
                holder.itemView.setOnClickListener(v -> holder.toggle.performClick());
            }

        }
        catch (Throwable ex){
            // Any failure while binding is logged; the row keeps whatever was set before the
            // failure.
            ex.printStackTrace();
        }
        // Set outside the try, so in TV mode every row gets focus colors, light gray when focused
        // and white otherwise, even if binding failed.
        if(AppConfig.isTvMode()) {
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus)
                    v.setBackgroundColor(Color.LTGRAY);
                else
                    v.setBackgroundColor(Color.WHITE);
            });
        }
    }

    /**
     * attachToRoot is false because the RecyclerView adds the view itself; viewType is ignored
     * since every row shares one layout.
     */
    @Override
    public SettingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
        return new SettingsViewHolder(this.activity,view);
    }

    @Override
    public int getItemCount() {
        // Counts every entry, including spacer rows and any null entries that onBindViewHolder
        // skips.
        return items.size();
    }
}
