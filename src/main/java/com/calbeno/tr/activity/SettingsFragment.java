/*
 * Builds the settings screen, which combines a fixed list of setting rows shown through
 * SettingsAdapter6, Google account controls and counters for the stored lists. Signing in stores
 * the account email in shared preferences and then asks whether to overwrite local data from the
 * server backup or to merge and upload. Either choice runs SyncTask in that mode. Signing out runs
 * SyncTask in its sign-out mode, which uploads the data before the account is forgotten. The
 * cleaning options delete the two storage folders and parts of the database on a worker thread and
 * then finish on the UI thread. Most finished actions end in StatsLoadTask, which recomputes
 * storage figures and then either refreshes the list or replaces this fragment with a new
 * instance.
 */
package com.calbeno.tr.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.DividerDecoration;
import com.calbeno.SpacingDecoration;
import com.calbeno.StorageHelper;
import com.calbeno.SuccessCallback;
import com.calbeno.tr.common.AnimeSources;
import com.calbeno.tr.common.AnimeUpdateService;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.moddroid.Crunchyroll.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.settings.AnimeItem;
import app.settings.FileUtils;
import app.settings.SettingItem;
import app.settings.SettingsAdapter6;

public class SettingsFragment extends Fragment {

	/**
	 * The inflated layout. updateSignInViews and onStart find their views through it, so
	 * onCreateView must run before either of them.
	 */
	private View rootView;
	private TextView favoritesCountText;
	private TextView followCountText;
	private TextView downloadCountText;
	private TextView recentCountText;
	private TextView syncDateText;
	private ImageButton syncButton;
	/**
	 * Syncs local data with the server backup stored under the account email. Outside sign-out
	 * mode, the Boolean argument picks the mode: true merges the backup into local data and
	 * uploads the result, and false replaces local data with the backup. Sign-out mode never reads
	 * the argument, so it can be started with no arguments.
	 */
	public class SyncTask extends AsyncTask<Boolean, Integer, Boolean> {

        ProgressDialog progressDialog;
        /**
         * Set by the constructor. It selects the upload-then-forget path in both doInBackground
         * and onPostExecute.
         */
        boolean signingOut = false;
		
		public SyncTask(boolean justSignout){
			this.signingOut = justSignout;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Only the first value is read. Every call here passes one value on a 0 to 100 scale,
			// which matches setMax(100).
			progressDialog.setProgress(progress[0]);
		}
		
		@Override
		protected void onPreExecute() {
			
			// The update service is stopped while the sync rewrites data. onPostExecute restarts
			// it after a successful sync that is not a sign-out.
			if(AppConfig.getInstance().isServiceRunning(AnimeUpdateService.class))
				AppConfig.getInstance().getCurrentActivity().stopService(new Intent(activity,AnimeUpdateService.class));
			
			progressDialog = new ProgressDialog(activity);
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			// The dialog cannot be cancelled, so the user can't leave it while data is being
			// replaced. Each branch of onPostExecute dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.setMessage(AppConfig.getString(R.string.msg_wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
		}
		
		@Override
		protected Boolean doInBackground(Boolean... param) {
			
			try{
				
				// This pass runs once for each entry of the DOWNLOAD list, so an empty list clears
				// no segments. A failure here is logged and the sync continues.
				ArrayList<String> downloadList = AppConfig.getInstance().getDatabase(activity).getList("DOWNLOAD");
				for(String download : downloadList){
					
					HashMap<String, AnimeItem> mangaList = (HashMap<String, AnimeItem>) AppConfig.getInstance().getDatabase(activity).getAll();
					for(String key : mangaList.keySet()){
						
						if(!key.startsWith("MANGA-"))
							continue;
						
						// Database keys carry a MANGA- prefix, which is removed before the list
						// check. For example, key MANGA-42 is skipped, and keeps its segments,
						// when DOWNLOAD holds 42.
						if(downloadList.contains(key.replaceFirst("MANGA-", "")))
							continue;
						
						AnimeItem manga = mangaList.get(key);
						// The segments of each episode are cleared, and the item is saved back
						// through AnimeRepository.
						for(int i=0; i<manga.episodes.size();i++){
							manga.episodes.get(i).segments.clear();
							AnimeRepository.save(manga);
						}
					}
				}
				
			}catch(Throwable th){th.printStackTrace();}
			
			try{
				// The email saved by onSignedIn is the key for both fetching and uploading the
				// backup.
				String email = activity.getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE).getString("Email", "");
				if(signingOut){

                    // Sign-out first merges the server copy into local data, so the upload carries
                    // both. A failed upload returns false, and onPostExecute then keeps the
                    // account signed in.
                    AnimeSources.getInstance().mergeData(AppConfig.fetchBackup("AnimeTurkish", email), SyncTask.this);
					
					publishProgress(80);
					
					if(!AppConfig.uploadBackup("AnimeTurkish", email))
						return false;
				}
				else{
					
					// Callers pass true from the sync button and from the merge choice, and false
					// from the overwrite choice.
					boolean synctoServer = param[0];
					
					// Overwrite mode downloads the server data first and only when it is there
					// removes both zip folders and clears the whole local database.
					HashMap remote = synctoServer ? null : AppConfig.fetchBackup("AnimeTurkish", email);
					if(!synctoServer){
						if(remote == null)
							return false;

						File zipDownloadFile = new File(AppConfig.storePath);
						if(zipDownloadFile.exists())
							FileUtils.delete(zipDownloadFile);
						
						File zipResumeFile = new File(AppConfig.coverPath);
						if(zipResumeFile.exists())
							FileUtils.delete(zipResumeFile);
						
						AppConfig.getInstance().getDatabase(activity).clear();
					}
						
					// The progress steps are 10, 80 and 100 for a merge, and 10, 30, 90 and 100
					// for an overwrite.
					publishProgress(10);
					
					if(synctoServer){

                        AnimeSources.getInstance().mergeData(AppConfig.fetchBackup("AnimeTurkish", email), SyncTask.this);
						
						publishProgress(80);
						
						if(!AppConfig.uploadBackup("AnimeTurkish", email))
							return false;
					}
					else{
						publishProgress(30);
						// Overwrite reuses the backup fetched above instead of fetching it again,
						// and merges it into the database that was just cleared.
						AnimeSources.getInstance().mergeData(remote, SyncTask.this);
						publishProgress(90);
					}
				}
				
				publishProgress(100);
				
			}catch(Throwable th){th.printStackTrace(); return false;}
			
			return true;
		}
		
		/**
		 * Exposes publishProgress, which AsyncTask keeps protected, to code that holds this task.
		 * mergeData is handed this task.
		 */
		public void reportProgress(int progress){
			publishProgress(progress);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			
			// A successful sign-out forgets the account. Any other success restarts the update
			// service and rebuilds the screen. A failure only reports the error.
			if(result){
				
				SharedPreferences prefs = activity.getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				
				if(signingOut){
					try{

						// With Email removed, onStart and StatsLoadTask treat the user as signed
						// out.
						editor.remove("Email");
						
						editor.remove("EmailName");
						
						editor.apply();
						
						// Clears the ad-removal flag both in the database and in memory. It then
						// puts the cached price back on the ads row, index 14. onCreateView stored
						// that price under removeads.
						AppConfig.getInstance().getDatabase().putBoolean("removeads", false);
						
						AppConfig.adsRemoved = false;
						
						settingItems.get(14).value = prefs.getString("removeads", "$14.99");
						
						// Asks whether to delete local data now that the account is gone.
						showCleanDialog(true);
						
						updateSignInViews(false);
					}
					catch(Throwable th){th.printStackTrace();}
					finally{
						
						// This runs even if the reset above throws, so on a successful sign-out
						// the dialog is dismissed and the account is revoked and signed out.
						try{
							progressDialog.dismiss();
							
							revokeGoogleAccess();
							
							AppConfig.getInstance().getSignInClient().signOut();
						}
						catch(Throwable th){th.printStackTrace();}
					}
				}
				else{
					
					progressDialog.dismiss();
					
					// The service was stopped in onPreExecute. It restarts here with the current
					// FAVORITES and FOLLOW lists.
					if(!AppConfig.getInstance().isServiceRunning(AnimeUpdateService.class)){
						try
						{
							Intent intent = new Intent(getActivity(),AnimeUpdateService.class);
							intent.putStringArrayListExtra("FAVORITES", AppConfig.getInstance().getDatabase(getActivity()).getList("FAVORITES"));
							intent.putStringArrayListExtra("FOLLOW", AppConfig.getInstance().getDatabase(getActivity()).getList("FOLLOW"));
							activity.startService(intent);
						}
						catch(Throwable th){th.printStackTrace();}
					}
					
					// Passing true makes the stats task replace this fragment with a new instance
					// once stats are loaded, so every row and counter is rebuilt from the synced
					// data.
					new StatsLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				
			}
			else{
				
				// The early return below skips setDataChanged, so a failed sync leaves the
				// data-changed flag as it was.
				progressDialog.dismiss();
				
				AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
				alertDialog.setTitle("Sync Failed");
				alertDialog.setMessage("Can't synchronize data. Please check your connection and try again!");
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				
				alertDialog.show();
				return;
			}

			// Reached only after a success in either mode. It marks local data as unchanged since
			// the sync.
			AppConfig.getInstance().setDataChanged(getContext(), false);
		}
	}

	SettingsAdapter6 settingsAdapter;
	RecyclerView settingsList;

	/**
	 * Holds the rows in the order onCreateView adds them. Other code reaches rows by position: 9
	 * is the database size, 10 holds the storage details and 14 shows the remove-ads price or a
	 * check mark.
	 */
	ArrayList<SettingItem> settingItems = new ArrayList<SettingItem>();

	/**
	 * Set in onCreateView, with a fallback to AppConfig's current activity when the fragment has
	 * none. It is used for preferences, dialogs and posting work back to the UI thread.
	 */
	Activity activity;
	/**
	 * Null until the first StatsLoadTask starts. It is false while a load runs and becomes true in
	 * that task's onPostExecute.
	 */
	Boolean statsLoaded;
	
	@Override
	public void onAttach(Activity activity) {
		// The host activity must be Main, or the cast below throws. The host titles the screen as
		// section 6.
		super.onAttach(activity);

		((Main) activity).setTitleForSection(6);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.frag_settings, container, false);
		
		// getActivity can be null at this point, so the activity AppConfig tracks as current is
		// used instead.
		activity = getActivity() == null ? AppConfig.getInstance().getCurrentActivity() : getActivity();
		rootView.findViewById(R.id.sign_in_button).setOnClickListener(this::onSignInClick);
		rootView.findViewById(R.id.sign_out_button).setOnClickListener(this::onSignOutClick);
		favoritesCountText = rootView.findViewById(R.id.txtFavorites);
		followCountText = rootView.findViewById(R.id.txtFollow);
		downloadCountText = rootView.findViewById(R.id.txtDownload);
		recentCountText = rootView.findViewById(R.id.txtRecent);
		syncDateText = rootView.findViewById(R.id.txtSyncDate);
		syncButton = rootView.findViewById(R.id.btnSync);
		syncButton.setOnClickListener(this::onSyncClick);

		SharedPreferences prefs = activity.getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE);
		
		// Starts from the price cached in preferences. When ads are not removed and the billing
		// SKU list is loaded, the removeads SKU's current price replaces it and is cached, and the
		// sign-out path later reads that cache.
		String price = prefs.getString("removeads","$14.99");
		// The storage helper is created on first use and is shared through AppConfig.
		if(AppConfig.storage == null)
			AppConfig.storage = StorageHelper.create(activity);
		
		if(!AppConfig.adsRemoved && AppConfig.getInstance().skuDetailsList != null){
		
			List<SkuDetails> skuDetailsList = AppConfig.getInstance().skuDetailsList;

			for(SkuDetails sku : skuDetailsList){

				String productId = sku.getSku();
				String productPrice = sku.getPrice();

				if(productId.equals("removeads")){

					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("removeads", productPrice);
					editor.apply();

					price = productPrice;
				}
			}
		}
		
		settingsList = rootView.findViewById(R.id.listSetting);

		SharedPreferences sharedPref = activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
		// The saved source name is upper-cased and padded with two spaces for display.
		String value = sharedPref.getString("ANIME-SOURCE", "").toUpperCase() + "  ";
		
		// Row order matters. Positions 2, 8, 13 and 19 are headers, with icon 0 and empty text.
		// Code elsewhere writes to positions 9, 10 and 14, so inserting a row here shifts those
		// targets.
		settingItems.add(new SettingItem(R.drawable.ic_mangaworld,"Manga World – Best Manga Reader",""));
		settingItems.add(new SettingItem(com.appodeal.ads.R.drawable.ic_launcher, AppConfig.getString(R.string.setting_animesource), value));
		settingItems.add(new SettingItem(0,"",""));//header
		settingItems.add(new SettingItem(R.drawable.orientation_icon, AppConfig.getString(R.string.setting_orientation), ""));
		settingItems.add(new SettingItem(R.drawable.defaultscreen_icon, AppConfig.getString(R.string.setting_screen), ""));
		settingItems.add(new SettingItem(R.drawable.theme_icon, AppConfig.getString(R.string.setting_theme), ""));
		settingItems.add(new SettingItem(R.drawable.adult_icon, AppConfig.getString(R.string.setting_adult), ""));

		settingItems.add(new SettingItem(R.drawable.notification_icon, AppConfig.getString(R.string.setting_notification), ""));
		settingItems.add(new SettingItem(0,"",""));//header
		settingItems.add(new SettingItem(R.drawable.db_icon, AppConfig.getString(R.string.setting_db), "...KB"));
		settingItems.add(new SettingItem(R.drawable.storage_icon, AppConfig.getString(R.string.setting_storage), ""));
		settingItems.add(new SettingItem(R.drawable.autodelete_icon, AppConfig.getString(R.string.setting_delete), ""));
		// The block row shows how many entries the BLOCK list holds.
		settingItems.add(new SettingItem(R.drawable.block_icon, AppConfig.getString(R.string.setting_block), AppConfig.getInstance().getDatabase(activity).getList("BLOCK").size() + ""));

		settingItems.add(new SettingItem(0,"",""));//header
		// The ads row shows a check mark once ads are removed, and otherwise the price found
		// above.
		settingItems.add(AppConfig.adsRemoved ? new SettingItem(R.drawable.ads_icon, AppConfig.getString(R.string.setting_ads), "✔") : new SettingItem(R.drawable.ads_icon, AppConfig.getString(R.string.setting_ads), price));
		settingItems.add(new SettingItem(R.drawable.consent_icon, AppConfig.getString(R.string.setting_consent), ""));
		settingItems.add(new SettingItem(R.drawable.rating_icon, AppConfig.getString(R.string.setting_rating), ""));
		settingItems.add(new SettingItem(R.drawable.share_icon, AppConfig.getString(R.string.setting_share), ""));
		settingItems.add(new SettingItem(R.drawable.more_icon, AppConfig.getString(R.string.setting_more), ""));
		
		settingItems.add(new SettingItem(0,"",""));//header
		settingItems.add(new SettingItem(R.drawable.facebook_icon, "Facebook", ""));
		settingItems.add(new SettingItem(R.drawable.mail_icon, AppConfig.getString(R.string.setting_mail), ""));
		settingItems.add(new SettingItem(R.drawable.privacy_icon, AppConfig.getString(R.string.privacy_info), ""));
		settingItems.add(new SettingItem(R.drawable.info_icon, AppConfig.getString(R.string.setting_info), "2.10.1"));

		SettingsAdapter6 setAdapter = new SettingsAdapter6(SettingsFragment.this, activity, R.layout.cell_setting, settingItems);
		settingsAdapter = setAdapter;
		settingsList.setAdapter(settingsAdapter);
		settingsList.setLayoutManager(new LinearLayoutManager(getContext()));
		settingsList.addItemDecoration(new DividerDecoration(getContext(), DividerItemDecoration.VERTICAL));
		settingsList.addItemDecoration(new SpacingDecoration(2));

		// Loads the sizes without replacing the fragment. Until the load finishes, the database
		// row shows its "...KB" placeholder.
		new StatsLoadTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Purchase callbacks, such as the one in onSignedIn, change row 14 without notifying the
		// adapter. This check brings the check mark on screen when the fragment resumes.
		if(AppConfig.adsRemoved){
			if(!settingItems.get(14).value.equalsIgnoreCase("✔")){
				settingItems.get(14).value = ("✔");
				settingsAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		SharedPreferences prefs = activity.getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE);
		// An empty stored email means signed out. Otherwise the email is shown in the status text.
		if(prefs.getString("Email", "").isEmpty()){
			updateSignInViews(false);
		}
		else{
			((TextView) rootView.findViewById(R.id.status)).setText(prefs.getString("Email", ""));
			updateSignInViews(true);
		}
	}

	/**
	 * On the UI thread it shows a spinner and fills the account counters. In the background it
	 * computes the storage size and the storage info. It then writes those two results into rows 9
	 * and 10.
	 */
	private class StatsLoadTask extends AsyncTask<Void, Void, String[]> {

		ProgressDialog progressDialog;
        /**
         * When true, the fragment is replaced with a new instance after loading. When false, only
         * the adapter is refreshed.
         */
        boolean showFragment = false;

        public StatsLoadTask(boolean showMainFragment){
        	showFragment = showMainFragment;
		}

		protected String[] doInBackground(Void... param) {

			String[] stats = new String[2];

			try{

				// The size is summed over the folder named after the app inside the storage path.
				// A missing folder counts as 0 and is then formatted.
				String baseName = AppConfig.getStoragePath(activity,false);
				String zipName = AppConfig.getString(io.presage.R.string.app_name);

				String zipStorage = AppConfig.getInstance().buildPath(baseName,zipName);
				File zipStorageFolder = new File(zipStorage);

				long folderSize = !zipStorageFolder.exists() ? 0 : FileUtils.getSize(zipStorageFolder);
				stats[0] = FileUtils.formatSize(folderSize);

				String downloadedPackage = AppConfig.getInstance().getStorageInfo(AppConfig.getStoragePath(activity,false));
				// A null storage info is shown as "Not Available!".
				stats[1] = downloadedPackage == null ? "Not Available!" : downloadedPackage;
			}catch(Throwable th){th.printStackTrace();}

			// If the work above throws, the slots it had not yet filled stay null and are written
			// into the rows as null.
			return stats;
		}

		protected void onPostExecute(String[] stats) {

			try{

				statsLoaded = true;
				// Row 9 takes the size as its value, and row 10 takes the storage info as its
				// detail.
				settingItems.get(9).value = (stats[0]);
				settingItems.get(10).detail = (stats[1]);
				progressDialog.dismiss();
				if(showFragment){

					// getActivity can be null after the fragment detaches. The surrounding catch
					// then logs the error, and the dialog is already dismissed.
					FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
					transaction.replace(com.appodeal.ads.R.id.container, SettingsFragment.newInstance());
					transaction.commit();
				}
				else
					settingsAdapter.notifyDataSetChanged();
			}
			catch(Throwable th){th.printStackTrace();}
		}

		protected void onPreExecute(){

			statsLoaded = false;
			// The counters and sync date are filled only while an account email is stored.
			if(!activity.getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE).getString("Email","").isEmpty()){
				try{

					favoritesCountText.setText(String.valueOf(AppConfig.getInstance().getDatabase(activity).getList("FAVORITES").size()));
					followCountText.setText(String.valueOf(AppConfig.getInstance().getDatabase(activity).getList("FOLLOW").size()));
					downloadCountText.setText(String.valueOf(AppConfig.getInstance().getDatabase(activity).getList("DOWNLOAD").size()));
					recentCountText.setText(String.valueOf(AppConfig.getInstance().getDatabase(activity).getList("RECENT").size()));
					syncDateText.setText(AppConfig.getString(R.string.setting_sync) + ": " + AppConfig.getInstance().getLastSyncDate(activity));
					syncDateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
				}catch(Throwable th){th.printStackTrace();}
			}

			// A spinner with no progress value. onPostExecute dismisses it.
			progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(AppConfig.getString(R.string.msg_reload));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
		}
	}

	public static SettingsFragment newInstance() {
		return new SettingsFragment();
	}
	
	/**
	 * The completion handler shows the signed-out views whether or not the revoke succeeded.
	 */
	private void revokeGoogleAccess(){

		try{
			
			AppConfig.getInstance().getSignInClient().revokeAccess().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
						@Override
						public void onComplete(@NonNull Task<Void> task) {
							onRevokeComplete(task);
						}
					});
		}
		catch(Throwable th){th.printStackTrace();}
	}

	private void startSignInIntent() {
		// Request code 1 is the one onActivityResult checks for.
		startActivityForResult(AppConfig.getInstance().getSignInClient().getSignInIntent(), 1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		// Other request codes are ignored here.
		if(requestCode == 1){
			
			try{
				handleSignInResult(intent);
			}
			catch(Throwable th){th.printStackTrace();}
			
			return;
		}
		
	}
	
	public void openBillingScreen(){
		AppConfig.getInstance().launchPurchase(activity);
	}
	

    /**
     * With afterSignOut set, it only asks yes or no, and yes deletes the storage folders and
     * clears the database. Otherwise it offers the three cleaning choices handled by
     * onCleanChoice.
     */
    public void showCleanDialog(boolean afterSignOut) {
		
		if(afterSignOut){
			
			AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
			alertDialog.setMessage(AppConfig.getString(R.string.msg_delete_title));
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppConfig.getString(R.string.msg_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							onDeleteConfirmed(dialog, which);
						}
					});
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppConfig.getString(R.string.msg_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});	
			alertDialog.show();
			return;
		}
		
		// Item positions 0, 1 and 2 map to clean all, clean downloads and clean favorites in
		// onCleanChoice.
		CharSequence[] items = new CharSequence[] { AppConfig.getString(R.string.msg_clean_all), AppConfig.getString(R.string.msg_clean_download), AppConfig.getString(R.string.msg_clean_favorites) };
		
	    AlertDialog.Builder cleanDialog = new AlertDialog.Builder(activity);
	    cleanDialog.setTitle(AppConfig.getString(R.string.msg_clean_title));
	    cleanDialog.setItems(items, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
				onCleanChoice(dialog, item);
	        }
	    });
	    
	    cleanDialog.setNegativeButton(AppConfig.getString(R.string.msg_cancel), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
	        }
	    });
	    
	    cleanDialog.show();
	}

	private void onSignInClick(View view){
		startSignInIntent();
	}

	private void onSignOutClick(View view){
		showSignOutDialog();
	}

	private void onSyncClick(View view){
		// Plays a 500 ms wave on the button, then syncs in merge mode.
		YoYo.with(Techniques.Wave).duration(500).playOn(view);
		SyncTask task = new SyncTask(false);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
	}

	private void onRevokeComplete(@NonNull Task<Void> task) {
		updateSignInViews(false);
	}

	private void onSignOutConfirmed(DialogInterface dialog, int which) {
		dialog.dismiss();
		SyncTask sync = new SyncTask(true);
		// Started without arguments, because sign-out mode never reads param[0].
		sync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The positive button overwrites local data from the server, and the negative button merges.
	 */
	private void showSyncDialog() {

		AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
		alertDialog.setMessage(AppConfig.getString(R.string.msg_data_signin));
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppConfig.getString(R.string.msg_overwrite), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						onOverwriteChosen(dialog, which);
					}
				});
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppConfig.getString(R.string.msg_merge), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						onMergeChosen(dialog, which);
					}
				});
		
		alertDialog.show();
	}

	private void showSignOutDialog() {
		
		AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
		alertDialog.setMessage(AppConfig.getString(R.string.msg_data_signout));
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppConfig.getString(R.string.msg_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						onSignOutConfirmed(dialog, which);
					}
				});
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppConfig.getString(R.string.msg_no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});	
		alertDialog.show();
	}

	/**
	 * Toggles the sign-in button against the status and sign-out views. Exactly one of the two
	 * groups is visible.
	 */
	private void updateSignInViews(boolean hasSignedIn) {
		if (hasSignedIn) {
			rootView.findViewById(R.id.sign_in_button).setVisibility(View.GONE);
			rootView.findViewById(R.id.status_info).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.sign_out_and_disconnect).setVisibility(View.VISIBLE);
		} 
		else {
			rootView.findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.status_info).setVisibility(View.GONE);
			rootView.findViewById(R.id.sign_out_and_disconnect).setVisibility(View.GONE);
		}
	}

	private void handleSignInResult(Intent intent) {
		// Google Sign-In parses the result intent asynchronously, and the result is routed to
		// onSignedIn or onSignInFailed.
		GoogleSignIn.getSignedInAccountFromIntent(intent)
				.addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
					@Override
					public void onSuccess(GoogleSignInAccount googleSignInAccount) {
						onSignedIn(googleSignInAccount);
					}
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception e) {
						onSignInFailed(e);
					}
				});
	}

	private void onCleanChoice(DialogInterface dialog, int chosenOption){
		// The progress dialog cannot be cancelled. Each worker path dismisses it on the UI thread,
		// and the default branch dismisses it directly.
		final ProgressDialog progressDialog = ProgressDialog.show(activity, null, AppConfig.getString(R.string.msg_wait), false, false);
		switch (chosenOption) {
			case 0:
				// Clean all deletes both folders, clears the database and marks the data as
				// changed.
				new Thread(() -> deleteFilesThenClearAndRefresh(progressDialog)).start();
				break;
			case 1:
				new Thread(() -> clearDownloadsInBackground(progressDialog)).start();
				break;
			case 2:
				new Thread(() -> postClearFavorites(progressDialog)).start();
				break;
			default:
				progressDialog.dismiss();
				dialog.dismiss();
		}
	}

	private void onDeleteConfirmed(DialogInterface dialog, int which){
		final ProgressDialog progressDialog = ProgressDialog.show(activity, null, AppConfig.getString(R.string.msg_wait), false, false);
		// Used after sign-out. It deletes the folders and clears the database on a worker thread.
		new Thread(() -> deleteFilesThenClearDatabase(progressDialog)).start();
	}

	private void onSignedIn(GoogleSignInAccount googleSignInAccount) {

		String email = "Signed in as " + googleSignInAccount.getEmail();

		((TextView) rootView.findViewById(R.id.status)).setText(googleSignInAccount.getDisplayName());

		SharedPreferences prefs = activity.getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// The email stored here keys later backups and marks the user as signed in for onStart and
		// StatsLoadTask.
		editor.putString("Email", googleSignInAccount.getEmail());
		editor.putString("EmailName", googleSignInAccount.getDisplayName());
		editor.apply();

		// On a confirmed purchase, row 14 gets a check mark without an adapter refresh. onResume
		// later brings it on screen.
		AppConfig.getInstance().checkPurchase(googleSignInAccount.getEmail(), new SuccessCallback() {
			@Override
			public void onSuccess() {
				settingItems.get(14).value = ("✔");
			}
		});
		// The sync starts only when the user picks overwrite or merge in this dialog.
		showSyncDialog();

		updateSignInViews(true);
		AppConfig.getInstance().setAccount(googleSignInAccount);
	}

	private void onSignInFailed(Exception e) {
		updateSignInViews(false);
		Toast.makeText(activity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
	}

	private void onOverwriteChosen(DialogInterface dialog, int which){
		dialog.dismiss();

		// The data-changed flag is cleared before the overwrite starts. SyncTask clears it again
		// only on success.
		AppConfig.getInstance().setDataChanged(activity, false);

		new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
	}

	private void onMergeChosen(DialogInterface dialog, int which){
		dialog.dismiss();

		AppConfig.getInstance().setDataChanged(activity, false);

		new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
	}

	/**
	 * Runs on a worker thread. Each downloaded item is stopped, its episodes' progress, bytes and
	 * segments are reset, and its download path is emptied. The storage folders are deleted
	 * afterward.
	 */
	private void clearDownloadsInBackground(ProgressDialog progressDialog){
		try {
			ArrayList<String> download = AppConfig.getInstance().getDatabase(activity).getList("DOWNLOAD");

			for(String manga : download){

				AppConfig.getInstance().stopDownload(manga);

				final AnimeItem item = AnimeRepository.find(manga);

				if(item != null) {
					item.downloaded = false;

					for (AnimeItem.Episode2 ep : item.episodes) {
						ep.progress = (0);
						ep.downloadedBytes = (0);

						ep.segments.clear();
					}

					item.downloadPath = ("");

					AnimeRepository.save(item);
				}
			}

			File zipDownloadFile = new File(AppConfig.storePath);
			if (zipDownloadFile.exists()) {
				FileUtils.delete(zipDownloadFile);
			}

			File zipResumeFile = new File(AppConfig.coverPath);
			if (zipResumeFile.exists()) {
				FileUtils.delete(zipResumeFile);
			}
		}
		catch(Throwable th) { th.printStackTrace(); }
		finally { activity.runOnUiThread(() -> resetDownloadList(progressDialog)); }
	}

	/**
	 * Deletes both storage folders on a worker thread. The database is then cleared on the UI
	 * thread and the data marked as changed.
	 */
	private void deleteFilesThenClearAndRefresh(ProgressDialog progressDialog){
		try {
			File zipDownloadFile = new File(AppConfig.storePath);
			if (zipDownloadFile.exists()) {
				FileUtils.delete(zipDownloadFile);
			}

			File zipResumeFile = new File(AppConfig.coverPath);
			if (zipResumeFile.exists()) {
				FileUtils.delete(zipResumeFile);
			}
		}
		catch(Throwable th) { th.printStackTrace(); }
		finally {
			activity.runOnUiThread(() -> clearDatabaseAndRefresh(progressDialog));
		}
	}

	private  void clearDatabaseAndRefresh(ProgressDialog progressDialog){
		AppConfig.getInstance().getDatabase(activity).clear();
		AppConfig.getInstance().setDataChanged(getContext(), true);
		progressDialog.dismiss();
		// Passing true rebuilds this fragment after the stats are reloaded.
		new StatsLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void resetDownloadList(ProgressDialog progressDialog){
		// The DOWNLOAD list is emptied only after every item has been reset on the worker thread.
		AppConfig.getInstance().getDatabase(activity).putList("DOWNLOAD", new ArrayList<>());
		AppConfig.getInstance().setDataChanged(getContext(), true);
		progressDialog.dismiss();
		new StatsLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Like deleteFilesThenClearAndRefresh, except that the follow-up step does not mark the data
	 * as changed. It is used after sign-out.
	 */
	private void deleteFilesThenClearDatabase(ProgressDialog progressDialog){
		try {
			File zipDownloadFile = new File(AppConfig.storePath);
			if (zipDownloadFile.exists()) {
				FileUtils.delete(zipDownloadFile);
			}

			File zipResumeFile = new File(AppConfig.coverPath);
			if (zipResumeFile.exists()) {
				FileUtils.delete(zipResumeFile);
			}
		}
		catch(Throwable th) { th.printStackTrace(); }
		finally {
			activity.runOnUiThread(() -> clearDatabaseAndReload(progressDialog));
		}
	}

	private  void clearDatabaseAndReload(ProgressDialog progressDialog){
		AppConfig.getInstance().getDatabase(activity).clear();
		progressDialog.dismiss();
		new StatsLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * There is no background work here. The new thread only posts the favorites reset back to the
	 * UI thread.
	 */
	private void postClearFavorites(ProgressDialog progressDialog){
		activity.runOnUiThread(() -> resetFavoritesList(progressDialog));
	}

	private void resetFavoritesList(ProgressDialog progressDialog){
		AppConfig.getInstance().getDatabase(activity).putList("FAVORITES", new ArrayList<>());
		AppConfig.getInstance().setDataChanged(getContext(), true);
		progressDialog.dismiss();
		new StatsLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Refreshes rows 9 and 10 and the counters without replacing the fragment.
	 */
	public void reloadStats(){
		new StatsLoadTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
