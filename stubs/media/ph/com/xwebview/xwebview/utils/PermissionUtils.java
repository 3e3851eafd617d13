package media.ph.com.xwebview.xwebview.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/*
 * Stand-in for the xwebview library's PermissionUtils (not served here).
 */
public class PermissionUtils {
    /**
     * Opens this app's page in the system settings, where its permissions are given.
     */
    public static void toPermissionSetting(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }
}
