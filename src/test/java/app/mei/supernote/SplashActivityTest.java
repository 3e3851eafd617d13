/*
 * Robolectric tests for the splash screen. With storage granted, it shows the version, ignores
 * back, and after a 3000 ms delay opens either the notes screen or a browser, depending on config
 * rows that the AVQuery stub reads from a temporary folder. When storage is denied, the screen
 * either asks again or, if no rationale is due, shows a dialog that leads to the app's settings,
 * and returning there with permission granted opens notes. Offline launches show a retry overlay
 * and a toast. The helpers grant permissions, advance the main looper, fake the permission answer
 * and check the next started intent.
 */
package app.mei.supernote;

import static android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES;
import static android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import app.mei.supernote.module.notes.main.NoteMainActivity;

import com.app.fadai.supernote.R;

import java.io.File;
import java.nio.file.Files;

import media.ph.com.xwebview.xwebview.BrowserActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Both storage permissions, in the same order as the splash request, which the rationale test
     * compares with assertArrayEquals.
     */
    private static final String[] STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Start of a config row for appid com.app.fadai.supernote; callers append isopen, url and the
     * closing brace.
     */
    private static final String APP_ROW = "{\"appid\":\"com.app.fadai.supernote\",";

    @Rule
    public TemporaryFolder store = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Points the AVQuery stub at this test's temporary folder, so Config.json written by
        // writeConfig is the table it reads, and when no file is written the query finds no rows.
        System.setProperty("avoscloud.dir", store.getRoot().getPath());
    }

    @Test
    public void launchShowsVersionThenOpensNotesAfterSplash() {
        shadowOf(app).grantPermissions(STORAGE);
        SplashActivity activity = Robolectric.setupActivity(SplashActivity.class);
        TextView copyright = activity.findViewById(R.id.tv_copyright);
        assertEquals(app.getString(R.string.copyright) + " 1.0", copyright.getText());
        // Pressing back during the splash must not finish the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // At 2900 ms nothing has started yet; the last 100 ms reach the 3000 ms delay, and with no
        // config rows the notes screen opens.
        idleMainLooper(2900, MILLISECONDS);
        assertNull(shadowOf(activity).getNextStartedActivity());
        idleMainLooper(100, MILLISECONDS);
        assertStarted(activity, NoteMainActivity.class);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void denialWithRationaleAsksAgain() {
        // With rationale true for both permissions, a denial must lead to a new request instead of
        // the settings dialog.
        for (String name : STORAGE) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(name, true);
        }
        SplashActivity activity = Robolectric.setupActivity(SplashActivity.class);
        deny(activity);
        // Robolectric records a permission request as a started intent whose extra carries the
        // requested names.
        Intent again = shadowOf(activity).getNextStartedActivity();
        assertArrayEquals(STORAGE, again.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES));
    }

    @Test
    public void denialWithoutRationaleSendsToSettingsAndOpensNotesOnReturn() {
        // The controller is kept so that pause and resume can stand in for coming back from the
        // settings screen.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity activity = controller.get();
        deny(activity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        // The positive button must open this app's details page in the system settings.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // Permission is granted before resume, so the check on return passes; the final null check
        // shows that notes is started only once.
        shadowOf(app).grantPermissions(STORAGE);
        controller.pause().resume();
        idleMainLooper();
        assertStarted(activity, NoteMainActivity.class);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void openConfigRowOpensItsUrlAndSavesIt() throws Exception {
        // A row for another appid comes first, so the whereEqualTo filter on appid must select the
        // second row.
        writeConfig("[{\"appid\":\"other.app\",\"isopen\":true,\"url\":\"http://other.test/\"},"
                + APP_ROW + "\"isopen\":true,\"url\":\"http://notes.test/\"}]");
        Intent browser = assertStarted(launchPastSplash(), BrowserActivity.class);
        assertEquals("http://notes.test/", browser.getStringExtra("url"));
        // The opened url is also saved under the key url in preferences named after the package.
        assertEquals("http://notes.test/", savedUrls().getString("url", ""));
    }

    @Test
    public void closedConfigRowOpensSavedUrlOrElseNotes() throws Exception {
        // A closed row with no saved url opens notes; after a url is saved, the next launch opens
        // that saved url instead of the row's url.
        writeConfig("[" + APP_ROW + "\"isopen\":false,\"url\":\"http://notes.test/\"}]");
        assertStarted(launchPastSplash(), NoteMainActivity.class);

        savedUrls().edit().putString("url", "http://saved.test/").commit();
        Intent browser = assertStarted(launchPastSplash(), BrowserActivity.class);
        assertEquals("http://saved.test/", browser.getStringExtra("url"));
    }

    @Test
    public void offlineShowsRetryOverlayAndTapLooksUpAgain() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Keeps the default network info so it can be restored before the retry tap.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network is how this test makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashActivity activity = launchPastSplash();
        View overlay = activity.findViewById(R.id.mFLNoNet);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("网络异常，请检查网络是否连接", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(cm).setActiveNetworkInfo(online);
        // Tapping the overlay runs the lookup again, and with no config rows it ends at the notes
        // screen.
        overlay.performClick();
        idleMainLooper();
        assertStarted(activity, NoteMainActivity.class);
    }

    /**
     * Grants storage, creates the splash and advances the main looper by 3000 ms, so the delayed
     * lookup and its posted callback have both run.
     */
    private SplashActivity launchPastSplash() {
        shadowOf(app).grantPermissions(STORAGE);
        SplashActivity activity = Robolectric.setupActivity(SplashActivity.class);
        idleMainLooper(3000, MILLISECONDS);
        return activity;
    }

    /**
     * First runs pending work so the permission request intent gets issued. It then answers that
     * intent with both permissions denied (-1 is PERMISSION_DENIED) and runs the looper again so
     * the answer is handled.
     */
    private static void deny(Activity activity) {
        idleMainLooper();
        Intent request = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE)
                .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {-1, -1}));
        idleMainLooper();
    }

    /**
     * Consumes the next started intent and checks its target class; if nothing was started, the
     * null intent fails with a NullPointerException rather than an assertion.
     */
    private static Intent assertStarted(Activity activity, Class<?> screen) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }

    /**
     * Private preferences named after the package, where the splash keeps the last opened url.
     */
    private SharedPreferences savedUrls() {
        return app.getSharedPreferences(app.getPackageName(), Activity.MODE_PRIVATE);
    }

    private void writeConfig(String json) throws Exception {
        // Written as UTF-8, the charset the AVQuery stub decodes with.
        Files.write(new File(store.getRoot(), "Config.json").toPath(), json.getBytes("UTF-8"));
    }
}
