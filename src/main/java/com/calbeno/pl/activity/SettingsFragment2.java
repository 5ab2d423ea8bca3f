/*
 * Drives a settings screen: it builds a fixed-order list of SettingItem rows for a RecyclerView,
 * shows Google sign-in state, and runs cleanup and backup sync. Cleanup actions open a blocking
 * progress dialog, do file work on a plain Thread, then post back to the UI thread to clear
 * database entries and start LoadStatsTask. LoadStatsTask computes storage figures off the UI
 * thread and then either refreshes the adapter or replaces the fragment with a new instance.
 * SyncTask fetches, imports and uploads backups keyed by the email stored in the "AnimePolishInfo"
 * preferences, which onSignedIn writes and the sign-out path removes. Several callbacks address
 * rows by index, so the order in which onCreateView adds rows is a contract.
 */
package com.calbeno.pl.activity;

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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.calbeno.AnimeRepository;
import com.calbeno.AppConfig;
import com.calbeno.StorageHelper;
import com.calbeno.DividerDecoration;
import com.calbeno.SpacingDecoration;
import com.calbeno.SuccessCallback;
import com.calbeno.pl.common.AnimeUpdateService;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.Task;
import com.moddroid.Crunchyroll.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.settings.AnimeItem;
import app.settings.FileUtils;
import app.settings.SettingItem;
import app.settings.SettingsAdapter8;

/**
 * Expects to be hosted by Main (see onAttach). It keeps its own Activity reference, set in
 * onCreateView, which every handler uses for dialogs, preferences and the database.
 */
public class SettingsFragment2 extends Fragment {
  private View rootView;
  /**
   * Rows in display order. Index 9 (database size), index 10 (storage detail) and index 14 (ads
   * price or check mark) are written directly by LoadStatsTask, onSignedIn, onResume and SyncTask,
   * so inserting or moving rows before index 15 shifts those targets.
   */
  ArrayList<SettingItem> items = new ArrayList<>();
  SettingsAdapter8 adapter;
  RecyclerView recyclerView;
  /**
   * Resolved in onCreateView, falling back to AppConfig's current activity when getActivity() is
   * null; worker threads call runOnUiThread on it.
   */
  Activity activity;
  private ImageButton syncButton;
  private TextView syncDateText;
  private TextView recentText;
  private TextView downloadText;
  private TextView followText;
  private TextView favoritesText;
  /**
   * Set to false in LoadStatsTask.onPreExecute and to true in its onPostExecute; it is null before
   * the first run.
   */
  Boolean dataLoaded;

  /**
   * Clean option 2: the worker thread just posts clearFavoritesData back to the UI thread, so the
   * favourites list is emptied on the main thread.
   */
  private void postClearFavorites(final ProgressDialog progressDialog) {
    activity.runOnUiThread(() -> clearFavoritesData(progressDialog));
  }

  /**
   * UI-thread tail of the Delete action: it wipes the whole database, closes the dialog and starts
   * LoadStatsTask(true), which swaps in a fresh fragment so every row is rebuilt.
   */
  private void finishDeleteCache(ProgressDialog progressDialog) {
    AppConfig.getInstance().getDatabase(activity).clear();

    progressDialog.dismiss();

    new LoadStatsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Runs on a worker thread and removes the cover and store directories if they exist. The finally
   * block still posts finishDeleteCache when deletion throws, so a file error does not leave the
   * dialog from onDeleteConfirmed open.
   */
  private void deleteCacheFiles(final ProgressDialog progressDialog) {
    try {
      File cacheDir = new File(AppConfig.coverPath);
      if (cacheDir.exists()) {
        FileUtils.delete(cacheDir);
      }

      File path = new File(AppConfig.storePath);
      if (path.exists()) {
        FileUtils.delete(path);
      }

    } catch (Throwable t) {
      t.printStackTrace();
    } finally {
      activity.runOnUiThread(() -> finishDeleteCache(progressDialog));
    }
  }

  /**
   * Same as finishDeleteCache, but it also marks data as changed; it follows a full reset from
   * clean option 0.
   */
  private void finishResetAll(@NonNull ProgressDialog progressDialog) {
    AppConfig.getInstance().getDatabase(activity).clear();
    AppConfig.getInstance().setDataChanged(getContext(), true);

    progressDialog.dismiss();

    new LoadStatsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Clean option 0 worker: it removes the same directories as deleteCacheFiles but ends in
   * finishResetAll.
   */
  private void deleteFilesAndReset(final ProgressDialog progressDialog) {
    try {
      File cacheDir = new File(AppConfig.coverPath);
      if (cacheDir.exists()) {
        FileUtils.delete(cacheDir);
      }

      File path = new File(AppConfig.storePath);
      if (path.exists()) {
        FileUtils.delete(path);
      }
    } catch (Throwable t) {
      t.printStackTrace();
    } finally {
      activity.runOnUiThread(() -> finishResetAll(progressDialog));
    }
  }

  /**
   * Empties the DOWNLOAD list only after clearDownloadedData has reset each listed item, because
   * that loop reads the list first.
   */
  private void finishClearDownloads(@NonNull ProgressDialog progressDialog) {
    AppConfig.getInstance().getDatabase(activity).putList("DOWNLOAD", new ArrayList<>());
    AppConfig.getInstance().setDataChanged(getContext(), true);

    progressDialog.dismiss();

    new LoadStatsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  private void onSignInClick(View view) {
    startSignIn();
  }

  private void onSignOutClick(View view) {
    showSignOutDialog();
  }

  /**
   * Sync button: a 500 ms wave animation on the button, then a merge sync (argument true) in
   * normal, not sign-out, mode.
   */
  private void onSyncClick(View view) {
    YoYo.with(Techniques.Wave).duration(500).playOn(view);
    new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
  }

  /**
   * A completion listener fires on success or failure of the revoke, so the views return to the
   * signed-out state either way.
   */
  private void onRevokeComplete(Task<Void> task) {
    updateSignInViews(false);
  }

  /**
   * With signOutMode true, SyncTask never reads its merge argument, so it is started with no
   * parameters.
   */
  private void onSignOutConfirmed(@NonNull DialogInterface dialog, int which) {
    dialog.dismiss();
    new SyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Shown right after sign-in. Overwrite starts a sync with merge false and Merge starts one with
   * merge true.
   */
  private void showSyncChoiceDialog() {
    AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
    alertDialog.setMessage(AppConfig.getString(R.string.msg_data_signin));
    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppConfig.getString(R.string.msg_overwrite), (dialog, which) -> onSyncOverwrite(dialog, which));
    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppConfig.getString(R.string.msg_merge), (dialog, which) -> onSyncMerge(dialog, which));
    alertDialog.show();
  }

  public static SettingsFragment2 newInstance() {
    return new SettingsFragment2();
  }

  /**
   * Any exception from obtaining the client or starting the revoke is printed and swallowed, and
   * the views stay unchanged.
   */
  private void revokeAccess() {

    try {
      GoogleSignInClient client = AppConfig.getInstance().getSignInClient();
      client.revokeAccess().addOnCompleteListener(task -> onRevokeComplete(task));
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Request code 1 is the value that onActivityResult checks for.
   */
  private void startSignIn() {

    Intent signInIntent = AppConfig.getInstance().getSignInClient().getSignInIntent();
    startActivityForResult(signInIntent, 1);
  }

  private void showSignOutDialog() {
    AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
    alertDialog.setMessage(AppConfig.getString(R.string.msg_data_signout));
    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppConfig.getString(R.string.msg_yes), (dialog, which) -> onSignOutConfirmed(dialog, which));
    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppConfig.getString(R.string.msg_no), (dialog, which) -> dialog.dismiss());
    alertDialog.show();
  }

  /**
   * Switches three views together: the sign-in button on one side, the status text and the
   * sign-out container on the other.
   */
  private void updateSignInViews(boolean signIn) {
    if (signIn) {
      rootView.findViewById(R.id.sign_in_button).setVisibility(View.GONE);
      rootView.findViewById(R.id.status_info).setVisibility(View.VISIBLE);
      rootView.findViewById(R.id.sign_out_and_disconnect).setVisibility(View.VISIBLE);
    } else {
      rootView.findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
      rootView.findViewById(R.id.status_info).setVisibility(View.GONE);
      rootView.findViewById(R.id.sign_out_and_disconnect).setVisibility(View.GONE);
    }
  }

  /**
   * The outcome comes from the Task parsed out of data, not from resultCode, which
   * onActivityResult does not check. Success goes to onSignedIn and failure goes to
   * onSignInFailed.
   */
  private void handleSignInResult(Intent data) {

    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
    task.addOnSuccessListener(googleSignInAccount -> onSignedIn(googleSignInAccount))
        .addOnFailureListener(e -> onSignInFailed(e));
  }

  /**
   * which indexes the array built in showDeleteOrCleanDialog: 0 cleans all, 1 cleans downloads, 2
   * cleans favourites. The non-cancelable progress dialog is shown before the switch, and each
   * worker path closes it later; any other value dismisses it at once.
   */
  private void onCleanOptionChosen(@NonNull DialogInterface dialog, int which) {
    final ProgressDialog progressDialog = ProgressDialog.show(this.activity, null, AppConfig.getString(R.string.msg_wait), false, false);
    switch (which) {
      case 0:
        new Thread(() -> deleteFilesAndReset(progressDialog)).start();
        break;
      case 1:
        new Thread(() -> clearDownloadedData(progressDialog)).start();
        break;
      case 2:
        new Thread(() -> postClearFavorites(progressDialog))
            .start();

        break;
      default:
        progressDialog.dismiss();
        dialog.dismiss();
    }
  }

  /**
   * File deletion runs on a new Thread; deleteCacheFiles hands the progress dialog back to the UI
   * thread to be closed.
   */
  private void onDeleteConfirmed(@NonNull DialogInterface dialog, int which) {
    final ProgressDialog progressDialog = ProgressDialog.show(this.activity, null, AppConfig.getString(R.string.msg_wait), false, false);

    new Thread(() -> deleteCacheFiles(progressDialog)).start();
  }

  /**
   * Stores the email and display name under "Email" and "EmailName" in "AnimePolishInfo". SyncTask
   * reads "Email" to choose the backup, and LoadStatsTask and onStart read it to decide the
   * signed-in display. When checkPurchase reports success, row 14 becomes a check mark.
   */
  private void onSignedIn(GoogleSignInAccount gsi) {
    final String msg = "Signed in as " + gsi.getEmail();

    TextView txt = rootView.findViewById(R.id.status);
    txt.setText(gsi.getDisplayName());


    SharedPreferences.Editor editor = this.activity.getSharedPreferences("AnimePolishInfo", Context.MODE_PRIVATE).edit();
    editor.putString("Email", gsi.getEmail());
    editor.putString("EmailName", gsi.getDisplayName());
    editor.apply();

    AppConfig.getInstance().checkPurchase(gsi.getEmail(), new SuccessCallback() {
      @Override
      public void onSuccess() {

        items.get(14).value = "\u2714";
      }
    });

    showSyncChoiceDialog();
    updateSignInViews(true);

    AppConfig.getInstance().setAccount(gsi);
  }

  /**
   * Restores the signed-out views and shows a long toast; the exception itself is not inspected.
   */
  private void onSignInFailed(Exception exception) {
    updateSignInViews(false);
    Toast.makeText(this.activity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
  }

  /**
   * Clears the data-changed flag, then starts an overwrite sync (merge false) that replaces local
   * data with the server copy.
   */
  private void onSyncOverwrite(@NonNull DialogInterface dialog, int which) {
    dialog.dismiss();
    AppConfig.getInstance().setDataChanged(this.activity, false);
    new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
  }

  /**
   * Merge variant: with merge true, SyncTask imports the fetched backup and then uploads.
   */
  private void onSyncMerge(@NonNull DialogInterface dialog, int which) {
    dialog.dismiss();
    AppConfig.getInstance().setDataChanged(this.activity, false);

    new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
  }

  /**
   * Clean option 1, run on a worker thread. For each id in DOWNLOAD it removes the download and
   * marks the repository item as not downloaded. It resets each episode's state to 0, sets
   * downloadedBytes to 0, empties the segments, clears downloadPath and saves the item; ids with
   * no repository item are skipped. It then deletes the cover and store directories, and the
   * finally block posts finishClearDownloads even after an exception.
   */
  private void clearDownloadedData(@NonNull ProgressDialog progressDialog) {
    try {

      List<String> downloadList = AppConfig.getInstance().getDatabase(activity).getList("DOWNLOAD");

      for (String str : downloadList) {

        AppConfig.getInstance().removeDownload(str);

        AnimeItem item = AnimeRepository.find(str);
        if (item != null) {
          item.downloaded = false;
          for (AnimeItem.Episode2 ep : item.episodes) {
            ep.state = 0;
            ep.downloadedBytes = 0L;
            ep.segments.clear();
          }

          item.downloadPath = "";

          AnimeRepository.save(item);
        }
      }

      File cacheDir = new File(AppConfig.coverPath);
      if (cacheDir.exists()) {
        FileUtils.delete(cacheDir);
      }

      File path = new File(AppConfig.storePath);
      if (path.exists()) {
        FileUtils.delete(path);
      }
    } catch (Throwable t) {
      t.printStackTrace();
    } finally {
      activity.runOnUiThread(() -> finishClearDownloads(progressDialog));
    }
  }

  /**
   * Runs on the UI thread through postClearFavorites. It replaces FAVORITES with an empty list and
   * marks data as changed.
   */
  private void clearFavoritesData(@NonNull ProgressDialog progressDialog) {
    AppConfig.getInstance().getDatabase(activity).putList("FAVORITES", new ArrayList<>());

    AppConfig.getInstance().setDataChanged(getContext(), true);

    progressDialog.dismiss();

    new LoadStatsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Each run opens its own spinner in onPreExecute and closes it in onPostExecute. With
   * replaceFragment true, a new SettingsFragment2 is swapped in so the rows rebuild from scratch.
   * With false, only rows 9 and 10 are updated and the adapter is notified.
   */
  private class LoadStatsTask extends AsyncTask<Void, Void, String[]> {
    ProgressDialog progressDialog;
    boolean replaceFragment = false;

    public LoadStatsTask(boolean replaceFragment) {
      this.replaceFragment = replaceFragment;
    }

    @Override
    protected String[] doInBackground(Void... voids) {
      // Slot 0 holds the formatted size of the app's storage directory and slot 1 holds the
      // storage info text. Both stay null if anything throws, and onPostExecute then writes those
      // nulls into the rows.
      String result[] = new String[2];

      try {
        String pathName = AppConfig.getInstance().buildPath(AppConfig.getStoragePath(SettingsFragment2.this.activity, false), AppConfig.getString(io.presage.R.string.app_name));
        File cacheDir = new File(pathName);
        // A missing directory counts as 0 bytes and is formatted like any other size.
        long cacheSize = cacheDir.exists() ? FileUtils.getSize(cacheDir) : 0;
        result[0] = FileUtils.formatSize(cacheSize);

        String dbSize = AppConfig.getInstance().getStorageInfo(AppConfig.getStoragePath(SettingsFragment2.this.activity, false));
        result[1] = (dbSize == null ? "Not Available!" : dbSize);
      } catch (Throwable t) {
        t.printStackTrace();
      }

      return result;
    }

    /**
     * All UI work is in one try, so a null activity after detaching prints a trace instead of
     * crashing.
     */
    @Override
    protected void onPostExecute(String[] res) {
      try {
        dataLoaded = true;
        items.get(9).value = res[0];
        items.get(10).detail = res[1];
        progressDialog.dismiss();
        if (replaceFragment) {
          FragmentTransaction tx = getActivity().getSupportFragmentManager()
              .beginTransaction();
          tx.replace(com.appodeal.ads.R.id.container, SettingsFragment2.newInstance());
          tx.commit();
        } else {
          adapter.notifyDataSetChanged();
        }
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }

    @Override
    protected void onPreExecute() {
      dataLoaded = false;
      SharedPreferences mPrefs = SettingsFragment2.this.activity.getSharedPreferences("AnimePolishInfo", Context.MODE_PRIVATE);
      String s = mPrefs.getString("Email", "");

      // Counts and the sync date are filled only when an email is stored; otherwise these views
      // keep their current text.
      if (!s.isEmpty()) {
        try {
          favoritesText.setText(String.valueOf(AppConfig.getInstance().getDatabase(SettingsFragment2.this.activity).getList("FAVORITES").size()));
          followText.setText(String.valueOf(AppConfig.getInstance().getDatabase(SettingsFragment2.this.activity).getList("FOLLOW").size()));
          downloadText.setText(String.valueOf(AppConfig.getInstance().getDatabase(SettingsFragment2.this.activity).getList("DOWNLOAD").size()));
          recentText.setText(String.valueOf(AppConfig.getInstance().getDatabase(SettingsFragment2.this.activity).getList("RECENT").size()));
          syncDateText.setText(AppConfig.getString(R.string.setting_sync) + ": " + AppConfig.getInstance().getLastSyncDate(activity));
          syncDateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        } catch (Throwable t) {
          t.printStackTrace();
        }

      }

      // onPreExecute runs on the thread that called executeOnExecutor, which is the UI thread for
      // the callers shown, so the dialog is built there.
      progressDialog = new ProgressDialog(SettingsFragment2.this.activity);
      progressDialog.setIndeterminate(false);
      progressDialog.setMessage(AppConfig.getString(R.string.msg_reload));
      progressDialog.setProgressStyle(0);
      progressDialog.show();
    }
  }

  /**
   * Public entry point that refreshes the stats in place without replacing the fragment.
   */
  public void reloadStats() {
    new LoadStatsTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Hands the purchase flow to AppConfig with this fragment's activity.
   */
  public void openInfoScreen() {
    AppConfig.getInstance().launchPurchase(activity);
  }

  /**
   * With delete true, a yes/no dialog sends Yes to onDeleteConfirmed. With false, a three-item
   * list is shown whose positions are the which values that onCleanOptionChosen switches on, so
   * its order must match that switch. The local items array hides the field of the same name.
   */
  public void showDeleteOrCleanDialog(boolean delete) {
    if (delete) {
      AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
      alertDialog.setMessage(AppConfig.getString(R.string.msg_delete_title));
      alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppConfig.getString(R.string.msg_yes), (dialog, which) -> onDeleteConfirmed(dialog, which));
      alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppConfig.getString(R.string.msg_no), (dialog, which) -> dialog.dismiss());
      alertDialog.show();
    } else {
      final CharSequence[] items = {
          AppConfig.getString(R.string.msg_clean_all),
          AppConfig.getString(R.string.msg_clean_download),
          AppConfig.getString(R.string.msg_clean_favorites)};

      AlertDialog.Builder chooseDialog = new AlertDialog.Builder(activity);
      chooseDialog.setTitle(AppConfig.getString(R.string.msg_clean_title));

      chooseDialog.setItems(items, (dialog, which) -> onCleanOptionChosen(dialog, which));

      chooseDialog.setNegativeButton(AppConfig.getString(R.string.msg_cancel), (dialog, which) -> dialog.dismiss());
      chooseDialog.show();
    }
  }

  /**
   * Only request code 1, issued by startSignIn, is handled; exceptions while parsing the result
   * are printed.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 1) {
      try {
        handleSignInResult(data);
      } catch (Throwable ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * The execute parameter is the merge flag: true merges with the server backup and uploads, false
   * overwrites local data with it. With signOutMode true, it imports and uploads and, on success,
   * signs the user out. Progress from 0 to 100 drives a horizontal, non-cancelable dialog. The
   * update service is stopped in onPreExecute and restarted only after a successful sync that is
   * not a sign-out.
   */
  public class SyncTask extends AsyncTask<Boolean, Integer, Boolean> {
    ProgressDialog progressDialog;
    boolean signOutMode = false;

    public SyncTask(boolean signOutMode) {
      this.signOutMode = signOutMode;
    }

    @Override
    protected Boolean doInBackground(Boolean[] merge) {
      SharedPreferences mPrefs;
      try {
        // First pass, run only if DOWNLOAD is non-empty. Each database entry keyed "MANGA-" whose
        // id (the key without that prefix) is not in DOWNLOAD has its episodes' segment lists
        // cleared and is saved. For example, key "MANGA-x" is cleared when DOWNLOAD is ["y"] and
        // kept when it is ["x"]. Failures here are printed and do not stop the sync.
        ArrayList<String> downloadList = AppConfig.getInstance().getDatabase(SettingsFragment2.this.activity).getList("DOWNLOAD");
        for (String manga : downloadList) {
          HashMap<String, ?> entries = (HashMap<String, ?>) AppConfig.getInstance().getDatabase(SettingsFragment2.this.activity).getAll();
          for (String key : entries.keySet()) {
            if (key.startsWith("MANGA-") && !downloadList.contains(key.replaceFirst("MANGA-", ""))) {
              AnimeItem item = (AnimeItem) entries.get(key);
              for (int i = 0; i < item.episodes.size(); i++) {
                item.episodes.get(i).segments.clear();
                AnimeRepository.save(item);
              }
            }
          }
        }
      } catch (Throwable t) {
        t.printStackTrace();
      }

      try {
        mPrefs = SettingsFragment2.this.activity.getSharedPreferences("AnimePolishInfo", Context.MODE_PRIVATE);
        // An empty string is used when no email is stored, and the backup calls receive it as it
        // is.
        String email = mPrefs.getString("Email", "");

        // Sign-out path: fetch, import, report 80, then upload. A failed upload returns false, so
        // the sign-out steps in onPostExecute do not run.
        if (signOutMode) {
          HashMap map = AppConfig.fetchBackup("AnimePolish", email);

          com.calbeno.pl.common.AnimeRepository.getInstance().importData(map, this);

          publishProgress(80);

          boolean sync = AppConfig.uploadBackup("AnimePolish", email);

          if (sync == false) {
            return false;
          }
        } else {
          // merge[0] is read only here, so callers in normal mode must pass exactly one Boolean.
          boolean m = merge[0];
          // In overwrite mode the server copy is fetched before anything local is deleted; in
          // merge mode it is fetched later, inside the merge branch.
          HashMap remote = m ? null : AppConfig.fetchBackup("AnimePolish", email);
          if (m == false) {
            // Overwrite: the server data is fetched first. Only when it is there are the local
            // cache, temp files and the whole database removed.
            if (remote == null) {
              return false;
            }
            File cacheDir = new File(AppConfig.coverPath);
            if (cacheDir.exists()) {
              FileUtils.delete(cacheDir);
            }

            File path = new File(AppConfig.storePath);
            if (path.exists()) {
              FileUtils.delete(path);
            }
            AppConfig.getInstance().getDatabase(SettingsFragment2.this.activity).clear();
          }

          // Progress sequences: merge goes 10, 80, 100; overwrite goes 10, 30, 90, 100; sign-out
          // goes 80, 100.
          publishProgress(10);

          if (m) {

            HashMap map = AppConfig.fetchBackup("AnimePolish", email);

            com.calbeno.pl.common.AnimeRepository.getInstance().importData(map, this);

            publishProgress(80);

            boolean updated = AppConfig.uploadBackup("AnimePolish", email);
            if (updated == false) {
              return false;
            }
          } else {
            publishProgress(30);

            // Overwrite imports the map fetched above and does not upload.
            com.calbeno.pl.common.AnimeRepository.getInstance().importData(remote, this);

            publishProgress(90);
          }
        }

        publishProgress(100);
      } catch (Throwable ex) {
        // Any exception, including one from import or upload, turns into a failed sync.
        ex.printStackTrace();
        return false;
      }

      return true;
    }
    /**
     * publishProgress is protected, so this public wrapper lets code that is handed the task, as
     * importData is, post progress.
     */
    public void reportProgress(int progress) {
      publishProgress(progress);
    }

    /**
     * Failure returns early, so the data-changed reset at the end runs only on success.
     */
    @Override
    protected void onPostExecute(Boolean success) {

      if (success == false) {
        progressDialog.dismiss();
        AlertDialog dlg = new AlertDialog.Builder(SettingsFragment2.this.activity).create();
        dlg.setTitle("Sync Failed");
        dlg.setMessage("Can't synchronize data. Please check your connection and try again!");
        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", (dialog, which) -> dialog.dismiss());
        dlg.show();
        return;
      } else {
        SharedPreferences mPrefs = SettingsFragment2.this.activity.getSharedPreferences("AnimePolishInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mPrefs.edit();
        // Sign-out success: drops the stored identity and resets the ads-removed flag in both the
        // database and AppConfig. Row 14 goes back to the cached price (default "$14.99"), the
        // delete dialog is offered and the signed-out views are shown. The finally block closes
        // the dialog, revokes access and signs out of Google even if those steps throw.
        if (signOutMode) {
          try {
            edit.remove("Email");
            edit.remove("EmailName");
            edit.apply();
            AppConfig.getInstance().getDatabase().putBoolean("removeads", false);
            AppConfig.adsRemoved = false;

            items.get(14).value = mPrefs.getString("removeads", "$14.99");
            showDeleteOrCleanDialog(true);

            updateSignInViews(false);

          } catch (Throwable t) {
            t.printStackTrace();
          } finally {
            try {
              progressDialog.dismiss();
              revokeAccess();

              AppConfig.getInstance().getSignInClient().signOut();
            } catch (Throwable t) {
              t.printStackTrace();
            }
          }
        } else {
          progressDialog.dismiss();

          // Restarts the update service that onPreExecute stopped, passing the current FAVORITES
          // and FOLLOW lists, then rebuilds the screen with LoadStatsTask(true).
          if (AppConfig.getInstance().isServiceRunning(com.calbeno.pl.common.AnimeUpdateService.class) == false) {
            try {
              Intent service = new Intent(getActivity(), AnimeUpdateService.class);
              service.putStringArrayListExtra("FAVORITES", AppConfig.getInstance().getDatabase(getActivity()).getList("FAVORITES"));
              service.putStringArrayListExtra("FOLLOW", AppConfig.getInstance().getDatabase(getActivity()).getList("FOLLOW"));
              SettingsFragment2.this.activity.startService(service);
            } catch (Throwable t) {
              t.printStackTrace();
            }
          }
          new LoadStatsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
      }

      AppConfig.getInstance().setDataChanged(getContext(), false);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
      // values[0] is the percentage passed to publishProgress or reportProgress.
      progressDialog.setProgress(values[0]);
    }

    @Override
    protected void onPreExecute() {
      // Stops a running update service so that it is not active while data is deleted or imported.
      if (AppConfig.getInstance().isServiceRunning(AnimeUpdateService.class)) {
        AppConfig.getInstance().getCurrentActivity().stopService(new Intent(SettingsFragment2.this.activity, AnimeUpdateService.class));
      }

      progressDialog = new ProgressDialog(SettingsFragment2.this.activity);
      progressDialog.setIndeterminate(false);
      progressDialog.setMax(100);
      progressDialog.setCancelable(false);
      progressDialog.setMessage(AppConfig.getString(R.string.msg_wait));
      progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      progressDialog.show();
    }
  }

  /**
   * The host must be Main, or the cast throws ClassCastException; the call sets the host's title
   * for position 6.
   */
  @Override
  public void onAttach(Activity context) {
    super.onAttach(context);
    ((Main) context).setTitleForPosition(6);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.frag_settings, container, false);

    activity = getActivity()==null?AppConfig.getInstance().getCurrentActivity():getActivity();

    rootView.findViewById(R.id.sign_in_button).setOnClickListener(this::onSignInClick);
    rootView.findViewById(R.id.sign_out_button).setOnClickListener(this::onSignOutClick);
    favoritesText = rootView.findViewById(R.id.txtFavorites);
    followText = rootView.findViewById(R.id.txtFollow);
    downloadText = rootView.findViewById(R.id.txtDownload);
    recentText = rootView.findViewById(R.id.txtRecent);
    syncDateText = rootView.findViewById(R.id.txtSyncDate);
    syncButton = rootView.findViewById(R.id.btnSync);
    syncButton.setOnClickListener(this::onSyncClick);

    Activity currentContext = activity;

    // Price for the ads row: the cached value, defaulting to "$14.99". When ads are not removed
    // and SKU details are loaded, it is replaced by the live price of sku "removeads", which is
    // also cached for later.
    SharedPreferences mPrefs = currentContext.getSharedPreferences("AnimePolishInfo", Context.MODE_PRIVATE);

    String price = mPrefs.getString("removeads", "$14.99");
    // Creates the shared storage helper only while it is still null.
    if (AppConfig.storage == null) {
      AppConfig.storage = StorageHelper.create(activity);
    }
    if (AppConfig.adsRemoved == false && AppConfig.getInstance().skuDetailsList != null) {
      for (SkuDetails skuDetails : AppConfig.getInstance().skuDetailsList) {
        String sku = skuDetails.getSku();
        String value = skuDetails.getPrice();
        if (sku.equals("removeads")) {
          SharedPreferences.Editor edit = mPrefs.edit();
          edit.putString("removeads", value);
          edit.apply();
          price = value;
          continue;
        }
      }
    }

    recyclerView = rootView.findViewById(R.id.listSetting);

    // The stored source is upper-cased and padded with two spaces: "abc" becomes "ABC  ", and an
    // empty value gives two spaces.
    String source = currentContext.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE", "");
    source = source.toUpperCase() + "  ";
    items.add(new SettingItem(R.drawable.ic_mangaworld, "Manga World \u2013 Best Manga Reader", ""));
    items.add(new SettingItem(com.appodeal.ads.R.drawable.ic_launcher, AppConfig.getString(R.string.setting_animesource), source));

    // Rows with icon 0 and empty text sit between groups. Their positions count toward the fixed
    // indexes described on items.
    items.add(new SettingItem(0, "", ""));
    items.add(new SettingItem(R.drawable.orientation_icon, AppConfig.getString(R.string.setting_orientation), ""));
    items.add(new SettingItem(R.drawable.defaultscreen_icon, AppConfig.getString(R.string.setting_screen), ""));
    items.add(new SettingItem(R.drawable.theme_icon, AppConfig.getString(R.string.setting_theme), ""));
    items.add(new SettingItem(R.drawable.adult_icon, AppConfig.getString(R.string.setting_adult), ""));
    items.add(new SettingItem(R.drawable.notification_icon, AppConfig.getString(R.string.setting_notification), ""));
    items.add(new SettingItem(0, "", ""));
    // Row 9 shows a "...KB" placeholder until LoadStatsTask fills in the size.
    items.add(new SettingItem(R.drawable.db_icon, AppConfig.getString(R.string.setting_db), "...KB"));
    items.add(new SettingItem(R.drawable.storage_icon, AppConfig.getString(R.string.setting_storage), ""));
    items.add(new SettingItem(R.drawable.autodelete_icon, AppConfig.getString(R.string.setting_delete), ""));
    items.add(new SettingItem(R.drawable.block_icon, AppConfig.getString(R.string.setting_block), AppConfig.getInstance().getDatabase(activity).getList("BLOCK").size() + ""));
    items.add(new SettingItem(0, "", ""));

    // Row 14 shows a check mark when ads are removed, else the price.
    if (AppConfig.adsRemoved) {
      items.add(new SettingItem(R.drawable.ads_icon, AppConfig.getString(R.string.setting_ads), "\u2714"));
    } else {
      items.add(new SettingItem(R.drawable.ads_icon, AppConfig.getString(R.string.setting_ads), price));
    }

    items.add(new SettingItem(R.drawable.consent_icon, AppConfig.getString(R.string.setting_consent), ""));
    items.add(new SettingItem(R.drawable.rating_icon, AppConfig.getString(R.string.setting_rating), ""));
    items.add(new SettingItem(R.drawable.share_icon, AppConfig.getString(R.string.setting_share), ""));
    items.add(new SettingItem(R.drawable.more_icon, AppConfig.getString(R.string.setting_more), ""));
    items.add(new SettingItem(0, "", ""));
    items.add(new SettingItem(R.drawable.facebook_icon, "Facebook", ""));
    items.add(new SettingItem(R.drawable.mail_icon, AppConfig.getString(R.string.setting_mail), ""));
    items.add(new SettingItem(R.drawable.privacy_icon, AppConfig.getString(R.string.privacy_info), ""));
    items.add(new SettingItem(R.drawable.info_icon, AppConfig.getString(R.string.setting_info), "2.10.1"));

    // The adapter receives the fragment and the shared items list, so later edits to rows appear
    // after notifyDataSetChanged.
    adapter = new SettingsAdapter8(SettingsFragment2.this, currentContext, R.layout.cell_setting, items);
    recyclerView.setAdapter(adapter);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    recyclerView.addItemDecoration(new DividerDecoration(getContext(), 1));
    recyclerView.addItemDecoration(new SpacingDecoration(2));

    // Fills rows 9 and 10 and the count views without replacing the fragment.
    new LoadStatsTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
    // On each resume, row 14 is brought in line with AppConfig.adsRemoved: if ads are removed but
    // the row lacks the check mark, it is set and the list is refreshed.
    if (AppConfig.adsRemoved == true && !items.get(14).value.equalsIgnoreCase("\u2714")) {
      items.get(14).value = "\u2714";
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    // Sign-in state comes from the stored email, not from the Google client. The status view shows
    // the email here but the display name after a fresh sign-in.
    SharedPreferences mPrefs = this.activity.getSharedPreferences("AnimePolishInfo", Context.MODE_PRIVATE);
    String s = mPrefs.getString("Email", "");
    if (s.isEmpty()) {
      updateSignInViews(false);
    } else {
      TextView txt = rootView.findViewById(R.id.status);
      txt.setText(mPrefs.getString("Email", ""));
      updateSignInViews(true);
    }
  }
}
