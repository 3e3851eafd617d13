/*
 * Shows a full-screen splash with the app version, requests external storage read and write
 * permission through RxPermissions, and once access is granted queries a remote "Config" record
 * whose appid equals this package name to pick the next screen. A record with isopen true and a
 * non-empty url saves that url to SharedPreferences and opens BrowserActivity. Otherwise a
 * previously saved url still opens the browser, and with none NoteMainActivity opens. A failed or
 * empty query goes straight to NoteMainActivity, and no network shows a tappable retry overlay. A
 * permanent denial leads to a dialog that opens the settings page, and onResume asks again when
 * the user comes back.
 */
package app.mei.supernote;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.mei.supernote.module.notes.main.NoteMainActivity;

import com.app.fadai.supernote.R;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.util.List;

import media.ph.com.xwebview.xwebview.BrowserActivity;
import media.ph.com.xwebview.xwebview.utils.PermissionUtils;

/*
 * @description 启动页视图
 */
public class SplashActivity extends Activity {
    private Context mContext;
    private TextView tvCopyright;
    /**
     * Overlay shown only when the network check fails; tapping it calls getData again as a retry.
     */
    private FrameLayout mFLNoNet;
    /**
     * Set true on the first granted emission of a request round and false on any denial, so the
     * second emission of a fully granted round does not start a second lookup.
     */
    private boolean isgranted;
    private AlertDialog mDialog;
    /**
     * Set only after the settings page was opened from the dialog, so the next onResume requests
     * the permissions again; onResume clears it so later resumes skip the request.
     */
    private boolean isToSetting;
    /**
     * Created once in onCreate and reused by every later request, including the re-requests inside
     * onCallback.
     */
    private RxPermissions rxPermissions;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, because Android rejects window
        // features requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        mContext = this;
        tvCopyright = findViewById(R.id.tv_copyright);
        tvCopyright.setText(getString(R.string.copyright) + " " + getVersionName(this));

        mFLNoNet = findViewById(R.id.mFLNoNet);
        mFLNoNet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getData();
            }
        });
        isToSetting = false;
        rxPermissions = new RxPermissions(this);
        // Each of the two permissions is reported to onCallback in its own emission.
        rxPermissions.requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(onCallback);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Runs only on the resume that follows a trip to the settings page opened by the denial
        // dialog.
        if (isToSetting) {
            isToSetting = false;
            rxPermissions.requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                    .subscribe(new Consumer<Permission>() {
                        @Override
                        public void accept(Permission permission) throws Exception {
                            // 判断是否授权完成
                            if (permission.granted) {
                                // requestEach emits once per permission, two here, so this guard
                                // lets only the first grant run the config lookup.
                                if (isgranted) {
                                    return;
                                }
                                // 授权完成
                                isgranted = true;
                                onPermissionsGranted();
                            } else {
                                isgranted = false;
                            }
                        }
                    });
        }
    }
    private void onPermissionsGranted() {
        getData();
    }
    private void getData() {
        mFLNoNet.setVisibility(View.GONE);
        if (MyUtil.isNetworkAvailable(SplashActivity.this)) {
            AVQuery<AVObject> configInfo = new AVQuery<>("Config");
            configInfo.whereEqualTo("appid", getPackageName());
            configInfo.findInBackground(new FindCallback<AVObject>() {
                @Override
                public void done(List<AVObject> list, AVException e) {
                    // An error, a null list or an empty list all fall through to the local notes
                    // screen in the else branch.
                    if (e == null && list != null && list.size() > 0) {
                        // 查找成功
                        for (AVObject avObject : list) {
                            Log.e("xxxxxxxx", avObject.getBoolean("isopen") + "  " + avObject.getString("appid") + "  " + avObject.getString("url"));
                        }
                        // Only the first matching record decides the route; the loop above just
                        // logs every match.
                        AVObject avObject = list.get(0);
                        // 获取SharedPreferences对象
                        SharedPreferences sp = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        if (avObject.getBoolean("isopen") && !TextUtils.isEmpty(avObject.getString("url"))) {
                            // 打开H5
                            // 存入数据
                            editor.putString("url", avObject.getString("url"));
                            // 提交数据存入到xml文件中
                            editor.commit();
                            Intent intent = new Intent(SplashActivity.this, BrowserActivity.class);
                            intent.putExtra("url", avObject.getString("url"));
                            startActivity(intent);
                            // finish removes the splash, so pressing back in the next screen does
                            // not return here.
                            finish();
                        } else {
                            // A closed or url-less record falls back to any url saved by an
                            // earlier open record.
                            if (!TextUtils.isEmpty(sp.getString("url", ""))) {
                                // 打开H5
                                Intent intent = new Intent(SplashActivity.this, BrowserActivity.class);
                                intent.putExtra("url", sp.getString("url", ""));
                                startActivity(intent);
                                finish();

                            } else {
                                // 打开本地笔记
                                Intent intent = new Intent(SplashActivity.this, NoteMainActivity.class);
                                startActivity(intent);
                                finish();

                            }

                        }


                    } else {
                        // 查找失败，打开本地笔记
                        Log.e("xxxxxxxx", "xxxxxxxx无数据");
                        Intent intent = new Intent(SplashActivity.this, NoteMainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            });
        } else {
            // Offline: no query runs and the user stays on the splash until tapping the overlay.
            Toast.makeText(SplashActivity.this, "网络异常，请检查网络是否连接", Toast.LENGTH_LONG).show();
            mFLNoNet.setVisibility(View.VISIBLE);
        }

    }
    /**
     * 得到软件显示版本信息
     */
    public static String getVersionName(Context context) {
        // Stays empty if the package is not found, so callers get "" rather than null in that
        // case.
        String verName = "";
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            verName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verName;
    }
    /**
     * Handles both the first request from onCreate and the re-requests it starts itself on a
     * rationale denial.
     */
    Consumer<Permission> onCallback = new Consumer<Permission>() {
        @Override
        public void accept(Permission permission) throws Exception {
            // 判断是否授权完成
            if (permission.granted) {
                if (isgranted) {
                    return;
                }
                Log.e("xxxxxxxxxx", "1111111111111111");
                // 授权完成
                isgranted = true;
                // The first grant keeps the splash visible for 3000 ms before the config lookup
                // runs. The Handler posts to the thread running this callback.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        onPermissionsGranted();
                    }
                }, 3000);
            } else {
                // A rationale flag means the user denied without choosing never to be asked again,
                // so the same pair is requested again with this same callback; this repeats until
                // it is granted or permanently denied.
                if (permission.shouldShowRequestPermissionRationale) {
                    Log.e("xxxxxxxxxx", "222222222222222222");
                    isgranted = false;
                    rxPermissions.requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                            .subscribe(onCallback);

                } else {
                    Log.e("xxxxxxxxxx", "3333333333333333");
                    // 拒绝授权
                    isgranted = false;
                    // 去设置页面开启权限显示dialog
                    mDialog = new AlertDialog.Builder(SplashActivity.this).setTitle("申请权限").setMessage("我们需要sd存储卡的权限").setCancelable(false).setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                mDialog.dismiss();
                                PermissionUtils.toPermissionSetting(SplashActivity.this);
                                // Set only after the settings page opened without an exception; if
                                // opening fails, a toast asks the user to go there manually and
                                // the flag stays false.
                                isToSetting = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(SplashActivity.this, "打开设置页面失败，请手动前往设置页面打开SD存储卡权限", Toast.LENGTH_LONG).show();
                            }

                        }
                    }).show();
                }
            }
        }
    };


    /**
     * The empty override makes the back key do nothing while the splash is shown.
     */
    @Override
    public void onBackPressed() {
    }
}
