/*
 * Binds a fixed list of setting rows into a RecyclerView, choosing each row's widgets and actions
 * from the row's icon resource. onBindViewHolder first resets a row to either a visible normal
 * layout or a fully hidden one. A chain of independent icon checks then attaches listeners that
 * call the private handlers. Most handlers play a short shake animation, then store a preference
 * through the AppConfig singleton, launch an intent, or call back into the host fragment. The
 * storage row rebuilds its spinner from cached storage volumes and can move downloaded files to a
 * new folder on a worker thread. Some handlers read or rewrite rows at fixed positions 9, 10 and
 * 12 of the shared list, so the list's order must match those positions.
 */
package app.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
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
import com.calbeno.it.activity.SettingsFragment;
import com.calbeno.it.common.BackgroundServiceHelper;
import com.calbeno.it.notifications.NotificationEventReceiver;
import com.calbeno.StorageHelper;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.moddroid.Crunchyroll.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Uses the activity as the context for every preference, dialog and intent, and uses the host
 * fragment for ad, consent and stats callbacks.
 */
public class SettingsAdapter7 extends RecyclerView.Adapter<SettingsViewHolder> {

	/**
	 * Every preference read or write, dialog, toast and startActivity call goes through this
	 * activity.
	 */
	private Activity activity;
	private SettingsFragment host;

	/**
	 * The constructor stores the caller's list as given, so handlers that edit rows 9, 10 or 12
	 * change the same list the caller holds.
	 */
	private List<SettingItem> items;
	/**
	 * Inflated for every row in onCreateViewHolder, whatever the view type.
	 */
	private int itemLayout;
	/**
	 * Spinner index the storage row treats as active. Selections equal to it are ignored. It is
	 * updated only after a transfer ends or the user declines one, so choosing the active entry
	 * again does nothing.
	 */
	private int selectedStorageIndex = 0;

	public SettingsAdapter7(SettingsFragment host, Activity activity, int rowLayout, List<SettingItem> items) {
		this.activity = activity;
		this.host = host;
		this.itemLayout = rowLayout;
		this.items = items;
	}

	/**
	 * Saves the switch's new state as the adult-content setting.
	 */
	private void setAdultContent(CompoundButton v, boolean isChecked) {
		YoYo.with(Techniques.Shake).duration(500).playOn(v);
		AppConfig.getInstance().setAdultEnabled(activity, isChecked);
	}

	private void setAutoClean(CompoundButton v, boolean isChecked) {
		YoYo.with(Techniques.Shake).duration(500).playOn(v);
		AppConfig.getInstance().setAutoCleanEnabled(activity, isChecked);
	}

	/**
	 * Maps the checked segment to a sensor orientation constant, saves it, then applies the saved
	 * value to the activity. An unknown id saves nothing, so the previous orientation is simply
	 * applied again.
	 */
	private void applyOrientation(RadioGroup group, int checkedId) {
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
	 * Picks the scheduler by platform level, then saves the flag whichever branch ran, so the
	 * stored setting always matches the switch.
	 */
	private void setNotifications(CompoundButton v, boolean isChecked) {
		YoYo.with(Techniques.Shake).duration(500).playOn(v);
		if (isChecked) {
			// SDK_INT above N_MR1 means API 26 or later, which uses the background service helper;
			// older versions use the alarm receiver.
			if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1)
				BackgroundServiceHelper.getInstance().schedule(activity);
			else
				NotificationEventReceiver.setupAlarm(activity);
		} else {
			if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1)
				BackgroundServiceHelper.getInstance().cancel(activity);
			else
				NotificationEventReceiver.cancelAlarm(activity);
		}
		AppConfig.getInstance().setNotificationEnabled(activity, isChecked);
	}

	/**
	 * Bound to the donate button; opens the same URL as the row click. A failed launch is logged
	 * and otherwise ignored.
	 */
	private void openDonationLink(View v) {
		YoYo.with(Techniques.Shake).duration(500).playOn(v);
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.donateUrl)));
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Bound to the whole donate row; same URL and error handling as the button.
	 */
	private void openDonationSite(View v) {
		YoYo.with(Techniques.Shake).duration(500).playOn(v);
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.donateUrl)));
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Builds a mailto SENDTO intent whose subject embeds the saved source name, which is empty
	 * when none is stored, and shows a chooser of mail clients.
	 */
	private void emailDeveloper(View v) {
		YoYo.with(Techniques.Shake).duration(500).playOn(v);
		final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[CalbeNo-Android][" + activity.getSharedPreferences("RootInfo", Activity.MODE_PRIVATE).getString("ANIME-SOURCE-NAME", "") + "] v2.10.1");
		activity.startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
	}

	/**
	 * Opens the configured social page URL; launch failures are only logged.
	 */
	private void openFacebook(View v) {
		YoYo.with(Techniques.Shake).duration(500).playOn(v);
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.facebookUrl)));
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Opens the configured privacy URL; launch failures are only logged.
	 */
	private void openPrivacyPolicy(View v) {
		YoYo.with(Techniques.Shake).duration(500).playOn(v);
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.privacyUrl)));
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Only the positive button resets the source; the negative button just closes the dialog.
	 */
	private void confirmSourceChange(View v) {
		YoYo.with(Techniques.Shake).duration(500).playOn(v);
		final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
		alertDialog.setMessage(activity.getString(R.string.msg_change_source));
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,activity.getString(R.string.msg_yes),
				(di, i) -> resetAnimeSource(di,i)
		);
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,activity.getString(R.string.msg_no),
				(di, i) -> di.dismiss()
		);
		alertDialog.show();
	}

	/**
	 * Shows the stored BLOCK entries sorted, each one checked at first. The checkedItems array is
	 * shared by the multi-choice callback, which writes it, and the OK handler, which reads it.
	 */
	private void showBlockDialog(final int currentPosition, View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.setting_block));
		final String[] items = AppConfig.getInstance().getDatabase(activity).getList("BLOCK").toArray(new String[0]);
		Arrays.sort(items);
		final boolean[] checkedItems = new boolean[items.length];
		// Because every entry starts checked, pressing OK without changes removes nothing.
		Arrays.fill(checkedItems, true);
		builder.setMultiChoiceItems(items, checkedItems,
				(di, ix, b) -> checkedItems[ix] = b
		);
		builder.setPositiveButton("OK",
				(dialogInterface, i) -> applyBlockSelection(checkedItems, items, currentPosition, dialogInterface, i)
		);
		builder.setNegativeButton("Cancel",
				(di, i) -> di.dismiss()
		);
		builder.create().show();
	}

	private void rateApp(View v) {
		YoYo.with(Techniques.Shake).duration(500).playOn(v);
		final String appPackageName = activity.getPackageName();
		if (AppConfig.isPlayStorePackage(appPackageName)) {
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
			} catch (ActivityNotFoundException anfe) {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
			}
		} else {
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-store.example/?store_name=sample-store")));
			} catch (ActivityNotFoundException anfe) {
				anfe.printStackTrace();
			}
		}
	}

	/**
	 * Removes the saved source key before restarting, so the next Root start sees no source. The
	 * clear-task flags plus finish() leave only the new Root activity.
	 */
	private void resetAnimeSource(DialogInterface dialogInterface, int i) {
		dialogInterface.dismiss();
		//Reset selected anime source
		activity.getSharedPreferences("RootInfo", Activity.MODE_PRIVATE)
				.edit()
				.remove("ANIME-SOURCE")
				.apply();
		//Restart app
		Intent mStartActivity = new Intent(activity, Root.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(mStartActivity);
		activity.finish();
	}

	/**
	 * Reloads BLOCK from the database instead of reusing the sorted array, then removes each
	 * unchecked name by value. Example: stored [b, a, c] shows as [a, b, c]; unchecking b removes
	 * "b", so [a, c] is saved.
	 */
	private void applyBlockSelection(boolean[] checkedItems, String[] items, int currentPosition,
									 DialogInterface dialogInterface, int i) {
		//Remove not blocked items from list
		ArrayList<String> stringArrayList = AppConfig.getInstance().getDatabase(activity).getList("BLOCK");
		for (int l = 0; l < checkedItems.length; l++) {
			if (!checkedItems[l]) {
				stringArrayList.remove(items[l]);
			}
		}
		AppConfig.getInstance().getDatabase(activity).putList("BLOCK", stringArrayList);
		// Row 12 shows the block count as text; in the example above its value becomes "2".
		this.items.get(12).value = "" + stringArrayList.size();
		// Rebinds only the tapped row, whose position was captured when its click listener was
		// set.
		notifyItemRangeChanged(currentPosition, 1);
	}

	private void openPartnerApp(View v) {
		YoYo.with(Techniques.Shake).duration(500).playOn(v);
		// The fetch runs off the UI thread.
		new Thread(() -> {
			//Look up the partner app's package and web link
			final String pkg = "com.mangaworld.appworld5";
			String wp = AppConfig.fetchText(AppConfig.appInfoUrl +  pkg);
			String p = pkg;
			if (!AppConfig.isNullOrEmpty(wp)) {
				try {
					JSONObject jsonObject = new JSONObject(wp);
					// The package is assigned before the weblink is read. If "weblink" is missing,
					// getString throws, and p keeps the parsed package for the launch path below;
					// if fetching or parsing fails earlier, p stays the constant.
					p = jsonObject.getString("package");
					wp = jsonObject.getString("weblink");
					if (!AppConfig.isNullOrEmpty(wp)) {
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(wp)));
						return;
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			try {
				PackageManager packageManager = activity.getPackageManager();
				Intent mIntent = packageManager.getLaunchIntentForPackage(p);
				if (mIntent != null) {
					activity.startActivity(mIntent);
				} else {
					try {
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + p)));
					} catch (ActivityNotFoundException anfe) {
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + p)));
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}).start();
	}

	/**
	 * Delegates to the host, passing false.
	 */
	private void turnOffAds(View v) {
		YoYo.with(Techniques.Shake).duration(500).playOn(v);
		host.showCleanOptions(false);
	}

	/**
	 * Shares the installed APK from sourceDir. From API 24 the file goes through FileProvider with
	 * the given authority; earlier versions use a file URI. Any exception falls back to a
	 * plain-text share with the same subject and link.
	 */
	private void shareApp(View v) {
		YoYo.with(Techniques.Shake).duration(500).playOn(v);
		try {
			final String path = this.activity.getApplicationInfo().sourceDir;
			Intent i = new Intent(android.content.Intent.ACTION_SEND);
			i.setType("application/vnd.android.package-archive");
			i.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
			i.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://download.example");
			i.putExtra(Intent.EXTRA_STREAM, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(this.activity, "com.calbeno.app_pro2.provider", new File(path)) : Uri.fromFile(new File(path)) );
			// Lets the receiving app read the content URI from the stream extra.
			i.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
			this.activity.startActivity(Intent.createChooser(i, "Share app via"));
		} catch (Throwable t) {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
			intent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://download.example");
			this.activity.startActivity(Intent.createChooser(intent, "Share app via"));
		}
	}

	private void openMoreApps(View v) {
		YoYo.with(Techniques.Shake).duration(500).playOn(v);
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.moreAppsUrl)));
	}

	/**
	 * Ad settings are handled by the host's consent flow.
	 */
	private void openAdsSettings(View v) {
		YoYo.with(Techniques.Shake).duration(500).playOn(v);
		host.showConsent();
	}

	/**
	 * The consent form is shown through AppConfig, not through the host.
	 */
	private void openConsentForm(View v) {
		YoYo.with(Techniques.Shake).duration(500).playOn(v);
		AppConfig.getInstance().showConsentForm(activity);
	}

	/**
	 * Shows the path returned by getStoragePath with false; the spinner binding reads it with
	 * true.
	 */
	private void showStoragePath(View v) {
		YoYo.with(Techniques.Shake).duration(500).playOn(v);
		Toast.makeText(activity, AppConfig.getStoragePath(activity, false), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Out-of-range positions and null items return at once, leaving the recycled view as it was.
	 * Everything else sits inside a catch-all, so a failing row is logged instead of breaking the
	 * bind.
	 */
	@Override
	public void onBindViewHolder(@NonNull SettingsViewHolder holder, final int i) {
		if (i >= items.size()) {
			return;
		}
		final SettingItem item = items.get(i);
		if (item == null) {
			return;
		}
		try {
			// Cleared first so a recycled holder never keeps the previous row's click action; rows
			// below that set none stay unclickable.
			holder.itemView.setOnClickListener(null);
			// A non-zero icon marks a normal row with icon, title and summary. Rows without an
			// icon hide every widget and get a transparent background.
			if (item.iconRes != 0) {
				//Normal item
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
			} else {
				//Item without icon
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
			// The icon checks below are independent. If several match one row, the last click
			// listener set wins, as with the switch rows at the end.
			if (item.iconRes == R.drawable.ic_mangaworld) {
				holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC")); //light yellow
				holder.itemView.setOnClickListener(this::openPartnerApp);
			}
			if (item.iconRes == R.drawable.db_icon) {
				holder.itemView.setOnClickListener(this::turnOffAds);
			}
			// The source-change row is recognised by a launcher drawable from another R class.
			if (item.iconRes == com.appodeal.ads.R.drawable.ic_launcher) {
				holder.itemView.setOnClickListener(this::confirmSourceChange);
			}
			if (item.iconRes == R.drawable.block_icon
			) {
				// Captures the bind position so applyBlockSelection can refresh this row.
				holder.itemView.setOnClickListener((v) -> showBlockDialog(i, v));
			}
			if (item.iconRes == R.drawable.rating_icon) {
				holder.itemView.setOnClickListener(this::rateApp);
			}
			if (item.iconRes == R.drawable.share_icon) {
				holder.itemView.setOnClickListener(this::shareApp);
			}
			if (item.iconRes == R.drawable.more_icon) {
				holder.itemView.setOnClickListener(this::openMoreApps);
			}
			if (item.iconRes == R.drawable.ads_icon) {
				// When ads are removed, the row keeps the null listener from above and does
				// nothing on tap.
				if (!AppConfig.adsRemoved) {
					holder.itemView.setOnClickListener(this::openAdsSettings);
				}
			}
			if (item.iconRes == R.drawable.consent_icon) {
				holder.itemView.setOnClickListener(this::openConsentForm);
			}
			if (item.iconRes == R.drawable.storage_icon) {
				//Show storage path widget
				holder.detail.setText(item.detail);
				holder.detail.setVisibility(View.VISIBLE);
				holder.spinner.setVisibility(View.VISIBLE);
				holder.infoButton.setVisibility(View.VISIBLE);
				holder.infoButton.setOnClickListener(this::showStoragePath);
				// Volumes are listed once and cached in AppConfig.storageVolumes; later binds
				// reuse the cache.
				if (AppConfig.storageVolumes.size() == 0)
					AppConfig.storageVolumes = StorageHelper.getStorageVolumes(activity);
				final int len = AppConfig.storageVolumes.size();
				int k = 0;
				String[] array = new String[len];
				String current_storage = AppConfig.getStoragePath(activity, true);
				int idx = -1;
				// k and l both start at 0 and rise together, so idx becomes the index of the
				// volume whose label equals the current storage string. If several labels match,
				// the last one wins.
				for (int l = 0; k < len; k++) {
					StorageHelper.StorageVolume idxValue = AppConfig.storageVolumes.get(k);
					array[k] = idxValue.getLabel();
					if (current_storage != null && current_storage.contentEquals(array[k])) {
						idx = l;
					}
					l++;
				}
				// A current storage that matches no label is appended and selected. Example:
				// labels [Internal, SD] with current "/x/y" give [Internal, SD, /x/y] and idx 2.
				if (idx < 0 && current_storage != null) {
					String[] tmp_array = new String[array.length + 1];
					for (int l = 0; l < array.length; l++)
						tmp_array[l] = array[l];
					tmp_array[array.length] = current_storage;
					idx = tmp_array.length - 1;
					array = tmp_array;
				}
				// If there is no current storage and nothing matched, the first entry is selected.
				if (idx < 0) {
					idx = 0;
				}
				ArrayAdapter adapter = new ArrayAdapter(activity, R.layout.spinner_item, array);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				holder.spinner.setAdapter(adapter);
				((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, com.appodeal.ads.R.id.spinner);
				// The field gets the same index as the initial selection, so the listener ignores
				// the report of that selection.
				holder.spinner.setSelection(idx, false);
				selectedStorageIndex = idx;
				holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapterView, View view, final int pos, long l) {
						if (pos == selectedStorageIndex) {
							return;
						}
						//Change storage path
						final String old_storage_path = AppConfig.storePath;
						// Only real volumes fall in this range. The appended current-path entry
						// has pos equal to the size and goes to the branch that marks row 10 as
						// not available.
						if (pos < AppConfig.storageVolumes.size() && pos >= 0) {
							StorageHelper.StorageVolume sv = AppConfig.storageVolumes.get(pos);
							// For a read-only volume nothing is saved, and row 10 is rebound so
							// its spinner is rebuilt from the unchanged setting.
							if (sv.readOnly) {//Storage cannot be used
								final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
								alertDialog.setMessage(activity.getString(R.string.msg_sdcard));
								alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,"Ok",
										(di, i) -> {
											di.dismiss();
										});
								alertDialog.show();
								notifyItemChanged(10);
								return;
							}
							// The volume and the new download path are saved before asking about a
							// transfer, so declining keeps the new location and leaves the old
							// files in place.
							AppConfig.saveStorageVolume(activity, sv);
							AppConfig.storePath = AppConfig.getInstance().buildPath(sv.path,
									activity.getString(io.presage.R.string.app_name),
									"AnimeItalian_DL");
							//Confirm transfer data from previous to new storage
							if (!items.get(9).value.startsWith("0")) {
								final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
								alertDialog.setMessage(activity.getString(R.string.msg_change_storage));
								alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,activity.getString(R.string.msg_yes),
										(di, i) -> {
											di.dismiss();
											File from = new File(old_storage_path);
											// Stays 0 when the old folder does not exist, so the
											// space check is asked about zero bytes.
											long needed_space = 0;
											if (from.exists()) {
												needed_space = FileUtils.getSize(from);
											}
											if (AppConfig.getInstance().hasEnoughSpace(needed_space)) {
												// A progress dialog the user cannot cancel; it stays
												// until the worker's finally block dismisses it.
												final ProgressDialog progress = ProgressDialog.show(activity,
														activity.getString(R.string.msg_tranfer),
														activity.getString(R.string.msg_wait),
														false, false);
												new Thread(() -> {
													try {
														File old_storage = new File(old_storage_path);
														// Copies only when the paths differ, ignoring case,
														// and the old folder exists. The old folder is
														// deleted only after copyDirectory returns without
														// throwing.
														if (!old_storage_path.equalsIgnoreCase(AppConfig.storePath)
																&& old_storage.exists()) {
															FileUtils.copyDirectory(old_storage, new File(AppConfig.storePath));
															//Delete old storage
															FileUtils.delete(old_storage);
														}
													} catch (final Exception e) {
														// Toasts must run on the UI thread; an error with no
														// message is only logged.
														activity.runOnUiThread(() -> {
															if (e.getLocalizedMessage() != null)
																Toast.makeText(activity, "ERROR: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
														});
														e.printStackTrace();
													} finally {
														// Runs whether the copy succeeded, failed or was
														// skipped: it closes the dialog, reloads stats and
														// accepts the new index.
														activity.runOnUiThread(() -> {
															progress.dismiss();
															host.reloadStats();
															selectedStorageIndex = pos;
														});
													}
												}).start();
											} else {//No space available for transferring
												// The new path is already saved, but
												// selectedStorageIndex is left as it was; only the
												// stats are reloaded.
												activity.runOnUiThread(() -> {
													AlertDialog failDialog = new AlertDialog.Builder(activity).create();
													failDialog.setTitle(activity.getString(R.string.msg_transfer_fail));
													failDialog.setMessage(activity.getString(R.string.msg_not_enough_sd));
													failDialog.setButton(AlertDialog.BUTTON_NEGATIVE,"Ok",
															(dd, id) -> {
																dd.dismiss();
																activity.runOnUiThread(() -> {
																	host.reloadStats();
																});
															});
													failDialog.show();
												});
											}
										});
								alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,activity.getString(R.string.msg_no),
										(di, i) -> {
											di.dismiss();
											// Declining keeps the files where they are but still
											// accepts the new index and reloads stats.
											AppConfig.getInstance().getHostActivity(activity).runOnUiThread(() -> {
												host.reloadStats();
												selectedStorageIndex = pos;
											});
										});
								alertDialog.show();
							} else {
								AppConfig.getInstance().getHostActivity(activity).runOnUiThread(() -> {
									host.reloadStats();
								});
							}
						} else {
							// Row 10 is taken to be the storage row; its detail text is replaced
							// and the row rebound.
							items.get(10).detail = "Not Available!";
							notifyItemChanged(10);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {

					}
				});
			}
			// The listener is removed before the adapter and selection change, so a rebind does
			// not pass the initial selection to the previous listener. The five labels' order
			// matches the index passed to setDefaultScreen.
			if (item.iconRes == R.drawable.defaultscreen_icon) {
				holder.spinner.setVisibility(View.VISIBLE);
				holder.spinner.setOnItemSelectedListener(null);
				final String[] array = {activity.getString(R.string.menu_home),activity.getString(R.string.menu_favorite),
						activity.getString(R.string.menu_follow),activity.getString(R.string.menu_download),
						activity.getString(R.string.menu_recent)};
				ArrayAdapter adapter = new ArrayAdapter(activity, R.layout.spinner_item, array);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				holder.spinner.setAdapter(adapter);
				((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, com.appodeal.ads.R.id.spinner);
				holder.spinner.setSelection(AppConfig.getInstance().getDefaultScreen(activity), false);
				holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
						YoYo.with(Techniques.Shake).duration(500).playOn(view);
						AppConfig.getInstance().setDefaultScreen(activity, pos);
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {

					}
				});
			}
			if (item.iconRes == R.drawable.theme_icon) {
				holder.spinner.setVisibility(View.VISIBLE);
				holder.spinner.setOnItemSelectedListener(null);
				final String[] array = AppConfig.getThemeNames(this.activity);
				ArrayAdapter adapter = new ArrayAdapter(this.activity, R.layout.spinner_item, array);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				holder.spinner.setAdapter(adapter);
				((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, com.appodeal.ads.R.id.spinner);
				holder.spinner.setSelection(AppConfig.getInstance().getThemeIndex(activity), false);
				holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
						YoYo.with(Techniques.Shake).duration(500).playOn(view);
						// Acts only when the index differs, so reporting the stored theme at bind
						// time does not recreate the activity.
						if (AppConfig.getInstance().getThemeIndex(activity) != pos) {
							AppConfig.getInstance().setThemeIndex(activity, pos);
							AppConfig.applyTheme(activity, AppConfig.getInstance().getThemeIndex(activity));
							// Set before the current activity is recreated with the new theme.
							AppConfig.pendingSection = 5;
							AppConfig.getInstance().getCurrentActivity().recreate();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {

					}
				});
			}
			if (item.iconRes == R.drawable.adult_icon) {
				((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
				holder.switchButton.setVisibility(View.VISIBLE);
				//Load setting is_adult
				holder.switchButton.setOnCheckedChangeListener(null);
				// The listener was cleared first, so restoring the stored state does not run
				// setAdultContent and animate.
				holder.switchButton.setChecked(AppConfig.getInstance().isAdultEnabled(activity));
				holder.switchButton.setOnCheckedChangeListener(this::setAdultContent);
			}
			if (item.iconRes == R.drawable.autodelete_icon) {
				((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
				holder.switchButton.setVisibility(View.VISIBLE);
				holder.switchButton.setOnCheckedChangeListener(null);
				// Same order as the adult switch: clear, restore, then attach.
				holder.switchButton.setChecked(AppConfig.getInstance().isAutoCleanEnabled(activity));
				holder.switchButton.setOnCheckedChangeListener(this::setAutoClean);
			}
			if (item.iconRes == R.drawable.orientation_icon) {
				((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);
				// Any stored value other than the two sensor constants shows the Both segment. The
				// listener is attached after check(), so restoring the segment does not call
				// applyOrientation.
				int orientation = AppConfig.getInstance().getOrientation(activity);
				switch (orientation) {
					case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
						holder.segmentControl.check(R.id.btnPortrait);
						break;
					case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
						holder.segmentControl.check(R.id.btnLandscape);
						break;
					default:
						holder.segmentControl.check(R.id.btnBoth);
				}
				holder.segmentControl.setVisibility(View.VISIBLE);
				holder.segmentControl.setOnCheckedChangeListener(this::applyOrientation);
			}
			if (item.iconRes == R.drawable.notification_icon) {
				((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
				holder.switchButton.setVisibility(View.VISIBLE);
				//Load setting
				holder.switchButton.setOnCheckedChangeListener(null);
				// Restoring the stored state with no listener avoids scheduling or cancelling work
				// during bind.
				holder.switchButton.setChecked(AppConfig.getInstance().isNotificationEnabled(activity));
				holder.switchButton.setOnCheckedChangeListener(this::setNotifications);
			}
			if (item.iconRes == R.drawable.donate_icon) {
				// The button and the row both open the same donation URL.
				holder.donateButton.setVisibility(View.VISIBLE);
				holder.donateButton.setOnClickListener(this::openDonationLink);
				holder.itemView.setOnClickListener(this::openDonationSite);
			}
			if (item.iconRes == R.drawable.mail_icon) {
				holder.itemView.setOnClickListener(this::emailDeveloper);
			}
			if (item.iconRes == R.drawable.facebook_icon) {
				holder.itemView.setOnClickListener(this::openFacebook);
			}
			if (item.iconRes == R.drawable.privacy_icon) {
				holder.itemView.setOnClickListener(this::openPrivacyPolicy);
			}
			//CheckBox (switch off-on) setOnClick item row
			if (item.iconRes == R.drawable.adult_icon
					|| item.iconRes == R.drawable.notification_icon
					|| item.iconRes == R.drawable.autodelete_icon
			) {
				// Tapping anywhere on a switch row clicks the switch, which toggles it and runs
				// its checked-change handler. This replaces any row listener set above.
				holder.itemView.setOnClickListener(v -> holder.switchButton.performClick());
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// In TV mode a focused row turns light grey and becomes white again when it loses focus.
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

	/**
	 * All rows share one layout; the view type argument is not used.
	 */
	@Override
	public SettingsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View v = LayoutInflater.from(viewGroup.getContext()).inflate(itemLayout, viewGroup, false);
		return new SettingsViewHolder(activity, v);
	}

	/**
	 * Counts null entries too; binding them returns without changes.
	 */
	@Override
	public int getItemCount() {
		return items.size();
	}

}
