/*
 * Binds a list of setting rows to one shared row layout, using each row's icon resource as the key
 * that decides which widgets show and which handler runs. onBindViewHolder resets every widget and
 * listener, then attaches a switch, spinner, radio group or click handler that matches the icon.
 * The handlers store choices through AppConfig, start intents, or call back into the host fragment
 * to reload its data. The storage spinner moves downloads between volumes: a selection saves the
 * new volume and path, can offer to copy the old folder on a background thread, and reports back
 * on the UI thread. selectedPosition is shared between binding and the storage listener so that
 * selecting the index already in use does nothing.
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
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.Root;
import com.calbeno.AppConfig;
import com.calbeno.pt.activity.SettingsFragment;
import com.calbeno.pt.common.AnimeRepository;
import com.calbeno.pt.notifications.NotificationEventReceiver;
import com.calbeno.StorageHelper;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.moddroid.Crunchyroll.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class SettingsAdapter4 extends RecyclerView.Adapter<SettingsViewHolder> {
	private Activity activity;
	private SettingsFragment host;
	/**
	 * Rows in display order, kept as the caller's own list rather than a copy. The handlers read
	 * and write entries at fixed indices 9, 10 and 12, so those rows must stay at those positions.
	 */
	private List<SettingItem> items;
	/**
	 * Every row inflates this same layout with a single view type, so each bind must reset every
	 * widget a previous row may have shown.
	 */
	private int layoutId;
	/**
	 * Index of the storage volume the spinner currently shows. It is set when the storage row
	 * binds and again after a transfer finishes or is skipped, and onItemSelected returns early
	 * when the chosen index equals it.
	 */
	private int selectedPosition = 0;

	public SettingsAdapter4(SettingsFragment host, Activity activity, int layoutId, List<SettingItem> items) {
		this.activity = activity;
		this.host = host;
		this.layoutId = layoutId;
		this.items = items;
	}

	/**
	 * The switch already holds the new state, whether the user tapped it or the row forwarded a
	 * click through performClick. This only animates it and stores the flag.
	 */
	private void onAdultToggled(CompoundButton compoundButton, boolean isChecked) {
		YoYo.with(Techniques.Shake).duration(500L).playOn(compoundButton);
		AppConfig.getInstance().setAdultEnabled(activity, isChecked);
	}

	private void onAutoCleanToggled(CompoundButton compoundButton, boolean isChecked) {
		YoYo.with(Techniques.Shake).duration(500L).playOn(compoundButton);
		AppConfig.getInstance().setAutoCleanEnabled(activity, isChecked);
	}

	/**
	 * Maps the checked radio id to a sensor orientation constant, then reads the stored value back
	 * and applies it at once. An id matching none of the three buttons saves nothing but still
	 * re-applies the stored orientation.
	 */
	private void onOrientationChanged(RadioGroup radioGroup, int checkedId) {
		YoYo.with(Techniques.Shake).duration(500L).playOn(radioGroup);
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
	 * On API levels above 25 (N_MR1) the repository schedules or cancels notifications; older
	 * levels use the alarm receiver instead. The flag is stored after scheduling in both
	 * directions.
	 */
	private void onNotificationToggled(CompoundButton compoundButton, boolean isChecked) {
		YoYo.with(Techniques.Shake).duration(500L).playOn(compoundButton);
		if (isChecked) {
			if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1) {
				AnimeRepository.getInstance().scheduleNotifications(activity);
			} else {
				NotificationEventReceiver.startAlarm(activity);
			}
		} else {
			if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1) {
				AnimeRepository.getInstance().cancelNotifications(activity);
			} else {
				NotificationEventReceiver.cancelAlarm(activity);
			}
		}
		AppConfig.getInstance().setNotificationEnabled(activity, isChecked);
	}

	/**
	 * The row and its button open the same donate URL. Catching Throwable means a missing browser
	 * or a malformed URL only logs.
	 */
	private void onDonateClicked(final View view) {
		YoYo.with(Techniques.Shake).duration(500L).playOn(view);
		try {
			activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(AppConfig.donateUrl)));
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void onDonateLinkClicked(final View view) {
		YoYo.with(Techniques.Shake).duration(500L).playOn(view);
		try {
			activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(AppConfig.donateUrl)));
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * ACTION_SENDTO with a mailto URI limits the chooser to mail clients. The subject embeds the
	 * source name from the RootInfo preferences, or an empty bracket pair when that key is unset.
	 */
	private void onMailClicked(final View view) {
		YoYo.with(Techniques.Shake).duration(500L).playOn(view);
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@mail.example", null));
		String source = activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE-NAME", "");
		intent.putExtra(Intent.EXTRA_SUBJECT, "[CalbeNo-Android][" + source + "] v2.10.1");
		activity.startActivity(Intent.createChooser(intent, "Choose an Email client :"));
	}

	private void onFacebookClicked(final View view) {
		YoYo.with(Techniques.Shake).duration(500L).playOn(view);
		try {
			activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(AppConfig.facebookUrl)));
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void onPrivacyClicked(final View view) {
		YoYo.with(Techniques.Shake).duration(500L).playOn(view);
		try {
			activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(AppConfig.privacyUrl)));
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks for confirmation first; only the positive button reaches resetSource, which clears the
	 * chosen source and restarts.
	 */
	private void onChangeSourceClicked(View view) {
		YoYo.with(Techniques.Shake).duration(500L).playOn(view);
		AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
		alertDialog.setMessage(activity.getString(R.string.msg_change_source));
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.msg_yes), (dialog, which) -> resetSource(dialog, which));
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.msg_no), (dialog, which) -> dialog.dismiss());
		alertDialog.show();
	}

	/**
	 * Lists the blocked genres sorted, all checked, and unchecking one unblocks it. Example: a
	 * stored list [B, A] shows as [A, B] with selected [true, true]. If the user unchecks A,
	 * selected becomes [false, true], and OK passes it to applyBlockSelection.
	 */
	private void onBlockClicked(int position, View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.setting_block));
		String[] genres = AppConfig.getInstance().getDatabase(activity).getList("BLOCK").toArray(new String[0]);
		Arrays.sort(genres);
		boolean[] selected = new boolean[genres.length];
		Arrays.fill(selected, true);
		// The listener writes into the captured selected array, which the OK handler reads later.
		// Cancel drops the changes because nothing is stored until OK.
		builder.setMultiChoiceItems(genres, selected, (dialog, which, checked) -> selected[which] = checked);
		builder.setPositiveButton("OK", (dialog, which) -> applyBlockSelection(selected, genres, position, dialog, which));
		builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
		builder.create().show();
	}

	/**
	 * A store-installed package first tries the market: scheme and falls back to the web listing
	 * if no app handles it. Any other package opens a fixed store page, and a failure there is
	 * only logged.
	 */
	private void onRateClicked(final View view) {
		YoYo.with(Techniques.Shake).duration(500L).playOn(view);
		String packageName = activity.getPackageName();
		if (AppConfig.isPlayStorePackage(packageName)) {
			try {
				activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName)));
			} catch (ActivityNotFoundException e) {
				activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
			}
			return;
		}
		try {
			activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://store.example/?store_name=app-store")));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes only the ANIME-SOURCE key and leaves ANIME-SOURCE-NAME in place. It then starts Root
	 * and finishes this activity.
	 */
	private void resetSource(DialogInterface dialog, int which) {
		dialog.dismiss();
		// apply() writes to disk in the background but updates the in-memory preferences at once,
		// so the restarted activity already sees the key as removed.
		activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("ANIME-SOURCE").apply();
		android.content.Intent intent = new android.content.Intent(activity, Root.class).addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * Reloads the list and removes by value, so the sorted order of genres does not have to match
	 * the stored order. Continuing the example, removing A from [B, A] stores [B], and row 12
	 * shows "1".
	 */
	private void applyBlockSelection(boolean[] selected, String[] genres, int position, DialogInterface dialog, int which) {
		ArrayList<String> block = AppConfig.getInstance().getDatabase(activity).getList("BLOCK");
		for (int i = 0; i < selected.length; i++) {
			if (!selected[i]) {
				block.remove(genres[i]);
			}
		}
		AppConfig.getInstance().getDatabase(activity).putList("BLOCK", block);
		items.get(12).value = block.size() + "";
		// position is the row that opened the dialog, captured when it was bound. Only that row is
		// rebound to show the new count.
		notifyItemRangeChanged(position, 1);
	}

	private void onOpenAppClicked(final View view) {
		YoYo.with(Techniques.Shake).duration(500L).playOn(view);
		// The fetch runs off the UI thread.
		new Thread(() -> {
			// The fallback package is used when the fetch returns nothing, or when the JSON fails
			// before "package" is read.
			String packageName = "com.mangaworld.appworld5";
			String json = AppConfig.fetchText(AppConfig.appInfoUrl + packageName);
			if (!AppConfig.isNullOrEmpty(json)) {
				// The fetched JSON can replace the package name. If "package" parses but "weblink" is
				// missing, getString throws after packageName was reassigned, so the launch fallback
				// uses the fetched package. A non-empty weblink is opened with ACTION_VIEW and ends
				// the work.
				try {
					JSONObject jSONObject = new JSONObject(json);
					packageName = jSONObject.getString("package");
					String webUrl = jSONObject.getString("weblink");
					if (!AppConfig.isNullOrEmpty(webUrl)) {
						activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(webUrl)));
						return;
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			// An installed app is launched directly. Otherwise the store listing opens, first
			// through the market: scheme and then through the web page if no app handles that
			// scheme.
			try {
				Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
				if (launchIntent == null) {
					try {
						activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName)));
					} catch (ActivityNotFoundException e) {
						activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
					}
				} else {
					activity.startActivity(launchIntent);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}).start();
	}

	/**
	 * The host fragment owns the dialog; false is passed straight through to showCleanDialog.
	 */
	private void onSyncClicked(final View view) {
		YoYo.with(Techniques.Shake).duration(500L).playOn(view);
		host.showCleanDialog(false);
	}

	/**
	 * Shares the installed APK file at sourceDir as an attachment along with a download link.
	 */
	private void onShareClicked(final View view) {
		YoYo.with(Techniques.Shake).duration(500L).playOn(view);
		try {
			String sourceDir = activity.getApplicationInfo().sourceDir;
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("application/vnd.android.package-archive");
			intent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
			intent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://downloads.example");
			Uri fileUri = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N
					? androidx.core.content.FileProvider.getUriForFile(activity, "com.calbeno.app_pro2.provider", new File(sourceDir))
					: Uri.fromFile(new File(sourceDir));
			intent.putExtra(Intent.EXTRA_STREAM, fileUri);
			// The receiving app needs this grant to read the content URI.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivity(Intent.createChooser(intent, "Share app via"));
		} catch (Throwable e) {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
			intent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://downloads.example");
			activity.startActivity(Intent.createChooser(intent, "Share app via"));
		}
	}

	private void onMoreClicked(final View view) {
		YoYo.with(Techniques.Shake).duration(500L).playOn(view);
		activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(AppConfig.moreAppsUrl)));
	}

	/**
	 * The host fragment handles this; binding attaches this listener only while ads have not been
	 * removed.
	 */
	private void onAdsClicked(final View view) {
		YoYo.with(Techniques.Shake).duration(500L).playOn(view);
		host.openSyncSettings();
	}

	private void onConsentClicked(final View view) {
		YoYo.with(Techniques.Shake).duration(500L).playOn(view);
		AppConfig.getInstance().showConsentForm(activity);
	}

	/**
	 * Shows the storage path from getStoragePath with false as its flag. The storage row binds
	 * with true to select the spinner entry.
	 */
	private void onStorageClicked(final View view) {
		YoYo.with(Techniques.Shake).duration(500L).playOn(view);
		Activity activity = this.activity;
		Toast.makeText(activity, AppConfig.getStoragePath(activity, false), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Picks behaviour by comparing item.iconRes with known drawables; a row whose icon matches
	 * none gets only the default title and subtitle. The whole body sits in a try block, so a
	 * failure leaves the row partly bound and is only logged.
	 */
	@Override // androidx.recyclerview.widget.RecyclerView.Adapter
	public void onBindViewHolder(@NonNull SettingsViewHolder holder, int position) {
		SettingItem item;
		// Out-of-range positions and null entries leave the recycled view exactly as it was.
		if (position >= items.size()) {
			return;
		}
		if ((item = items.get(position)) == null) {
			return;
		}
		try {
			// Listeners are cleared before any setChecked call. Otherwise a recycled switch would
			// fire the previous row's handler and overwrite that row's stored setting.
			holder.itemView.setOnClickListener(null);
			holder.switchView.setOnCheckedChangeListener(null);
			// An icon of 0 marks a spacer row: it gets a transparent background and hides every
			// widget.
			if (item.iconRes == 0) {
				holder.itemView.setBackgroundResource(R.drawable.transparent);
				holder.icon.setVisibility(View.GONE);
				holder.title.setVisibility(View.GONE);
				holder.subtitle.setVisibility(View.GONE);
				holder.valueText.setVisibility(View.GONE);
				holder.actionView.setVisibility(View.GONE);
				holder.orientationGroup.setVisibility(View.GONE);
				holder.switchView.setVisibility(View.GONE);
				holder.donateButton.setVisibility(View.GONE);
				holder.spinner.setVisibility(View.GONE);
			} else {
				// Optional widgets are made INVISIBLE rather than GONE, so they still take layout
				// space. The matching blocks below make the needed ones visible again.
				holder.itemView.setBackgroundColor(-1);
				holder.icon.setVisibility(View.VISIBLE);
				holder.title.setVisibility(View.VISIBLE);
				holder.subtitle.setVisibility(View.VISIBLE);
				holder.icon.setImageResource(item.iconRes);
				holder.title.setText(item.title);
				holder.subtitle.setText(item.value);
				holder.actionView.setVisibility(View.INVISIBLE);
				holder.valueText.setVisibility(View.GONE);
				holder.orientationGroup.setVisibility(View.INVISIBLE);
				holder.switchView.setVisibility(View.INVISIBLE);
				holder.donateButton.setVisibility(View.INVISIBLE);
				holder.spinner.setVisibility(View.INVISIBLE);
			}
			// Each matching block replaces the itemView click listener, so for a given icon the
			// last assignment below wins.
			if (item.iconRes == R.drawable.ic_mangaworld) {
				holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
				holder.itemView.setOnClickListener(view -> onOpenAppClicked(view));
			}
			if (item.iconRes == R.drawable.db_icon) {
				holder.itemView.setOnClickListener(view -> onSyncClicked(view));
			}
			// This row is matched on a launcher drawable taken from another library's R class, not
			// the app's own.
			if (item.iconRes == com.appodeal.ads.R.drawable.ic_launcher) {
				holder.itemView.setOnClickListener(view -> onChangeSourceClicked(view));
			}
			if (item.iconRes == R.drawable.block_icon) {
				holder.itemView.setOnClickListener(view -> onBlockClicked(position, view));
			}
			if (item.iconRes == R.drawable.rating_icon) {
				holder.itemView.setOnClickListener(view -> onRateClicked(view));
			}
			if (item.iconRes == R.drawable.share_icon) {
				holder.itemView.setOnClickListener(view -> onShareClicked(view));
			}
			if (item.iconRes == R.drawable.more_icon) {
				holder.itemView.setOnClickListener(view -> onMoreClicked(view));
			}
			// When ads have been removed, this row keeps the null listener set above and clicks do
			// nothing.
			if (item.iconRes == R.drawable.ads_icon && !AppConfig.adsRemoved) {
				holder.itemView.setOnClickListener(view -> onAdsClicked(view));
			}
			if (item.iconRes == R.drawable.consent_icon) {
				holder.itemView.setOnClickListener(view -> onConsentClicked(view));
			}
			if (item.iconRes == R.drawable.storage_icon) {
				holder.valueText.setText(item.detail);
				holder.valueText.setVisibility(View.VISIBLE);
				holder.spinner.setVisibility(View.VISIBLE);
				holder.actionView.setVisibility(View.VISIBLE);
				holder.actionView.setOnClickListener(view -> onStorageClicked(view));
				// Volumes are loaded once into a static list on AppConfig and reused on later
				// binds while the list is non-empty.
				if (AppConfig.storageVolumes.size() == 0) {
					AppConfig.storageVolumes = StorageHelper.getStorageVolumes(activity);
				}
				String[] storageVolumes = new String[AppConfig.storageVolumes.size()];
				String currentStorage = AppConfig.getStoragePath(activity, true);
				Iterator<StorageHelper.StorageVolume> iterator = AppConfig.storageVolumes.iterator();
				int index = 0;
				int selectedStorageIndex = -1;
				// Finds the index whose label equals the current storage string. If several match,
				// the last one wins.
				while (iterator.hasNext()) {
					storageVolumes[index] = iterator.next().getLabel();
					if (currentStorage != null && currentStorage.contentEquals(storageVolumes[index])) {
						selectedStorageIndex = index;
					}
					index++;
				}
				// A current path not among the known volumes is appended and selected
				if (selectedStorageIndex == -1 && currentStorage != null) {
					// Example: with two volumes and a path matching neither label, the array grows
					// to three entries, the path goes at index 2, and index 2 is selected.
					String[] newStorageVolumes = new String[AppConfig.storageVolumes.size() + 1];
					for (int i = 0; i < AppConfig.storageVolumes.size(); i++) {
						newStorageVolumes[i] = storageVolumes[i];
					}
					newStorageVolumes[AppConfig.storageVolumes.size()] = currentStorage;
					storageVolumes = newStorageVolumes;
					selectedStorageIndex = AppConfig.storageVolumes.size();
				}
				// A null current path with no match falls back to the first volume.
				if (selectedStorageIndex < 0) {
					selectedStorageIndex = 0;
				}
				ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.spinner_item, storageVolumes);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				holder.spinner.setAdapter(adapter);
				((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(0, com.appodeal.ads.R.id.spinner);
				// Passing false selects without animation. Storing the same index in
				// selectedPosition makes the listener ignore the callback for this initial
				// selection.
				holder.spinner.setSelection(selectedStorageIndex, false);
				selectedPosition = selectedStorageIndex;
				holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					private void refreshAfterFailure() {
						SettingsAdapter4.this.host.reloadInfo();
					}

					// Dismisses the failure dialog and reloads the host so it shows the saved
					// state.
					private void onFailureDismissed(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
						SettingsAdapter4.this.activity.runOnUiThread(() -> refreshAfterFailure());
					}

					private void showNotEnoughSpace() {
						AlertDialog alertDialog = new AlertDialog.Builder(SettingsAdapter4.this.activity).create();
						alertDialog.setTitle(SettingsAdapter4.this.activity.getString(R.string.msg_transfer_fail));
						alertDialog.setMessage(SettingsAdapter4.this.activity.getString(R.string.msg_not_enough_sd));
						alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", (dialog, which) -> onFailureDismissed(dialog, which));
						alertDialog.show();
					}

					// Exceptions without a message show no toast; they are only printed by the
					// caller.
					private void showError(Exception e) {
						if (e.getLocalizedMessage() != null) {
							Toast.makeText(SettingsAdapter4.this.activity, "ERROR: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
						}
					}

					// Runs on the UI thread after the copy, whether or not it succeeded. Only then
					// does the new index become selectedPosition.
					private void onTransferFinished(ProgressDialog progressDialog, int position) {
						progressDialog.dismiss();
						SettingsAdapter4.this.host.reloadInfo();
						SettingsAdapter4.this.selectedPosition = position;
					}

					// Runs on a worker thread. The finally block posts onTransferFinished even
					// when the copy throws, so the progress dialog is always dismissed.
					private void transferFiles(String oldDir, ProgressDialog progressDialog, int position) {
						try {
							try {
								File file = new File(oldDir);
								// Skips the copy when the old path equals the new one ignoring
								// case, or when the old folder does not exist. Otherwise it copies
								// everything and deletes the old folder.
								if (!oldDir.equalsIgnoreCase(AppConfig.storePath) && file.exists()) {
									FileUtils.copyDirectory(file, new File(AppConfig.storePath));
									FileUtils.delete(file);
								}
							} catch (Exception e) {
								SettingsAdapter4.this.activity.runOnUiThread(() -> showError(e));
								e.printStackTrace();
							}
						} finally {
							SettingsAdapter4.this.activity.runOnUiThread(() -> onTransferFinished(progressDialog, position));
						}
					}

					private void onTransferSkipped(int position) {
						SettingsAdapter4.this.host.reloadInfo();
						SettingsAdapter4.this.selectedPosition = position;
					}

					private void refreshWithoutTransfer() {
						SettingsAdapter4.this.host.reloadInfo();
					}

					// Called from the dialog button on the UI thread. A missing old folder counts
					// as 0 bytes, so the space check always passes and the copy is later skipped.
					private void onTransferConfirmed(String oldDir, int position, DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
						ProgressDialog progressDialog;
						File file = new File(oldDir);
						long dirSize = file.exists() ? FileUtils.getSize(file) : 0L;
						if (!AppConfig.getInstance().hasEnoughSpace(dirSize)) {
							SettingsAdapter4.this.activity.runOnUiThread(() -> showNotEnoughSpace());
						} else {
							// The dialog cannot be cancelled, so the user waits until the worker
							// reports back.
							progressDialog = ProgressDialog.show(SettingsAdapter4.this.activity, SettingsAdapter4.this.activity.getString(R.string.msg_tranfer), SettingsAdapter4.this.activity.getString(R.string.msg_wait), false, false);
							new Thread(() -> transferFiles(oldDir, progressDialog, position)).start();
						}
					}

					// The downloads stay in the old folder while the new path remains saved.
					// Reloading and recording the index happen through the host activity's UI
					// thread.
					private void onTransferDeclined(int position, DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
						AppConfig.getInstance().getHostActivity(SettingsAdapter4.this.activity).runOnUiThread(() -> onTransferSkipped(position));
					}

					// Called for user picks and for programmatic selections alike. The early
					// return filters out both the initial bind and a repeat of the current volume.
					@Override
					public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
						if (position == selectedPosition) {
							return;
						}
						// The old path is captured before storePath is reassigned, so a later
						// transfer knows where to copy from.
						String oldDir = AppConfig.storePath;
						// Only real volume indices enter here. The extra entry appended for an
						// unknown current path has index size(), so it takes the else branch.
						if (position < AppConfig.storageVolumes.size() && position >= 0) {
							StorageHelper.StorageVolume storageVolume = AppConfig.storageVolumes.get(position);
							if (storageVolume.readOnly) {
								AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
								alertDialog.setMessage(activity.getString(R.string.msg_sdcard));
								alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", (dialog, which) -> dialog.dismiss());
								alertDialog.show();
								// Rebinding row 10 resets its spinner. selectedPosition is not
								// changed, so the earlier volume stays active.
								notifyItemChanged(10);
								return;
							}
							// The volume and the new storePath are saved before the confirmation
							// dialog, so both yes and no leave the new location in effect.
							AppConfig.saveStorageVolume(activity, storageVolume);
							AppConfig.storePath = AppConfig.getInstance().buildPath(storageVolume.path, activity.getString(io.presage.R.string.app_name), "AnimeBrasil_DL");
							// Offer to move existing downloads when the count does not start with "0"
							if (!items.get(9).value.startsWith("0")) {
								AlertDialog confirmDialog = new AlertDialog.Builder(activity).create();
								confirmDialog.setMessage(activity.getString(R.string.msg_change_storage));
								confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.msg_yes), (dialog, which) -> onTransferConfirmed(oldDir, position, dialog, which));
								confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.msg_no), (dialog, which) -> onTransferDeclined(position, dialog, which));
								confirmDialog.show();
							} else {
								AppConfig.getInstance().getHostActivity(activity).runOnUiThread(() -> refreshWithoutTransfer());
							}
						} else {
							// An index outside the volume list marks row 10 as unavailable and
							// rebinds it.
							SettingItem settingItem = items.get(10);
							settingItem.detail = "Not Available!";
							notifyItemChanged(10);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {
					}
				});
			}
			// The spinner shows pages in a fixed order, and its position is stored as is: home 0,
			// favorite 1, follow 2, download 3, recent 4.
			if (item.iconRes == R.drawable.defaultscreen_icon) {
				holder.spinner.setVisibility(View.VISIBLE);
				holder.spinner.setOnItemSelectedListener(null);
				String[] defaultPages = {
						activity.getString(R.string.menu_home),
						activity.getString(R.string.menu_favorite),
						activity.getString(R.string.menu_follow),
						activity.getString(R.string.menu_download),
						activity.getString(R.string.menu_recent)
				};
				ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.spinner_item, defaultPages);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				holder.spinner.setAdapter(adapter);
				((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(0, com.appodeal.ads.R.id.spinner);
				holder.spinner.setSelection(AppConfig.getInstance().getDefaultScreen(activity), false);
				holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// This listener stores every selection it receives, including one that
						// repeats the current index.
						YoYo.with(Techniques.Shake).duration(500L).playOn(view);
						AppConfig.getInstance().setDefaultScreen(activity, position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
			}
			// Theme names come from AppConfig, and their order must match the indices used by
			// getThemeIndex and setThemeIndex.
			if (item.iconRes == R.drawable.theme_icon) {
				holder.spinner.setVisibility(View.VISIBLE);
				holder.spinner.setOnItemSelectedListener(null);
				ArrayAdapter adapter = new ArrayAdapter<String>(activity, R.layout.spinner_item, AppConfig.getThemeNames(activity));
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				holder.spinner.setAdapter(adapter);
				((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(0, com.appodeal.ads.R.id.spinner);
				holder.spinner.setSelection(AppConfig.getInstance().getThemeIndex(activity), false);
				holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
						YoYo.with(Techniques.Shake).duration(500L).playOn(view);
						// Only a real change saves, applies the theme and recreates the activity.
						// Without this check, the callback fired at bind time with the current
						// index would recreate the activity again after each rebuild.
						if (AppConfig.getInstance().getThemeIndex(activity) != position) {
							AppConfig.getInstance().setThemeIndex(activity, position);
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
			// For the three switch rows, rule 0 (RelativeLayout.LEFT_OF) ends the title at the
			// switch. setChecked runs before the listener is attached, so showing the stored value
			// saves nothing.
			if (item.iconRes == R.drawable.adult_icon) {
				((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(0, R.id.switchButton);
				holder.switchView.setVisibility(View.VISIBLE);
				holder.switchView.setChecked(AppConfig.getInstance().isAdultEnabled(activity));
				holder.switchView.setOnCheckedChangeListener((compoundButton, isChecked) -> onAdultToggled(compoundButton, isChecked));
			}
			if (item.iconRes == R.drawable.autodelete_icon) {
				((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(0, R.id.switchButton);
				holder.switchView.setVisibility(View.VISIBLE);
				holder.switchView.setChecked(AppConfig.getInstance().isAutoCleanEnabled(activity));
				holder.switchView.setOnCheckedChangeListener((compoundButton, isChecked) -> onAutoCleanToggled(compoundButton, isChecked));
			}
			// Any stored value other than the two sensor orientations checks the "both" button.
			if (item.iconRes == R.drawable.orientation_icon) {
				((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(0, R.id.segmentControl);
				int orientation = AppConfig.getInstance().getOrientation(activity);
				if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
					holder.orientationGroup.check(R.id.btnLandscape);
				} else if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
					holder.orientationGroup.check(R.id.btnPortrait);
				} else {
					holder.orientationGroup.check(R.id.btnBoth);
				}
				holder.orientationGroup.setVisibility(View.VISIBLE);
				// The listener is attached after check(), so setting the initial button does not
				// pass through this new listener.
				holder.orientationGroup.setOnCheckedChangeListener((group, checkedId) -> onOrientationChanged(group, checkedId));
			}
			if (item.iconRes == R.drawable.notification_icon) {
				((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(0, R.id.switchButton);
				holder.switchView.setVisibility(View.VISIBLE);
				holder.switchView.setChecked(AppConfig.getInstance().isNotificationEnabled(activity));
				holder.switchView.setOnCheckedChangeListener((compoundButton, isChecked) -> onNotificationToggled(compoundButton, isChecked));
			}

			// The donate button and the whole row both open the donate URL through separate
			// handlers.
			if (item.iconRes == R.drawable.donate_icon) {
				holder.donateButton.setVisibility(View.VISIBLE);
				holder.donateButton.setOnClickListener(view -> onDonateClicked(view));
				holder.itemView.setOnClickListener(view -> onDonateLinkClicked(view));
			}
			if (item.iconRes == R.drawable.mail_icon) {
				holder.itemView.setOnClickListener(view -> onMailClicked(view));
			}
			if (item.iconRes == R.drawable.facebook_icon) {
				holder.itemView.setOnClickListener(view -> onFacebookClicked(view));
			}
			if (item.iconRes == R.drawable.privacy_icon) {
				holder.itemView.setOnClickListener(view -> onPrivacyClicked(view));
			}
			// For switch rows, tapping anywhere on the row clicks the switch. That toggles it and
			// fires its change listener, which stores the value.
			int iconRes = item.iconRes;
			if (iconRes == R.drawable.adult_icon || iconRes == R.drawable.notification_icon || iconRes == R.drawable.autodelete_icon) {
				holder.itemView.setOnClickListener(view -> holder.switchView.performClick());
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// In TV mode the row's background changes when it gains or loses focus, so the selection
		// is visible with a remote. This runs outside the try block, so it is attached even if
		// binding failed partway.
		if (AppConfig.isTvMode()) {
			holder.itemView.setOnFocusChangeListener((view, hasFocus) -> {
				if (hasFocus) {
					view.setBackgroundColor(-3355444);
				} else {
					view.setBackgroundColor(-1);
				}
			});
		}
	}

	/**
	 * Every row inflates the same layout with the adapter's activity, whatever the view type.
	 */
	@NonNull // androidx.annotation.NonNull
	@Override // androidx.recyclerview.widget.RecyclerView.Adapter
	public SettingsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
		return new SettingsViewHolder(activity, view);
	}

	/**
	 * Counts every entry, including spacer rows with icon 0 and null entries, which bind as blank
	 * or untouched views.
	 */
	@Override // androidx.recyclerview.widget.RecyclerView.Adapter
	public int getItemCount() {
		return items.size();
	}
}
