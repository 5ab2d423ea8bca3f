package zzappcfgtmp;
import android.app.Activity;
import com.calbeno.AppConfig;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
@RunWith(RobolectricTestRunner.class)
public class AcTmpTest {
  @Test public void smoke() {
    Activity a = Robolectric.buildActivity(Activity.class).create().get();
    AppConfig.applyTheme(a, 1);
    System.out.println("SMOKE client=" + AppConfig.getInstance().getSignInClient());
    System.out.println("SMOKE svc=" + AppConfig.getInstance().isServiceRunning(Object.class) + " tv=" + AppConfig.isTvMode() + " sb=" + AppConfig.getStatusBarHeight(a) + " net=" + AppConfig.isNetworkAvailable(a) + " cur=" + AppConfig.getInstance().getCurrentActivity() + " str=" + AppConfig.getString(com.moddroid.Crunchyroll.R.string.app_name) + " play=" + AppConfig.isPlayStorePackage(a.getPackageName()));
    System.out.println("SMOKE sync=" + AppConfig.getInstance().getLastSyncDate(a));
    AppConfig.getInstance().setDataChanged(a, false);
    System.out.println("SMOKE sync=" + AppConfig.getInstance().getLastSyncDate(a) + " hasSpace=" + AppConfig.getInstance().hasEnoughSpace(10));
  }
}
