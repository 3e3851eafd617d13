package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for the RxPermissions library (not served here): asks the system through a headless fragment and emits
 * one Permission a name.
 */
public class RxPermissions {
    private final Activity mActivity;

    public RxPermissions(Activity activity) {
        mActivity = activity;
    }

    /**
     * Sends the request at once rather than on subscribe, and emits already granted names before
     * asked ones instead of in the given order as RxPermissions does.
     */
    public Observable<Permission> requestEach(String... permissions) {
        List<Permission> granted = new ArrayList<>();
        List<String> asked = new ArrayList<>();
        for (String name : permissions) {
            if (mActivity.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED) {
                granted.add(new Permission(name, true, false));
            } else {
                asked.add(name);
            }
        }
        if (asked.isEmpty()) {
            return Observable.fromIterable(granted);
        }
        PermissionFragment fragment = new PermissionFragment();
        fragment.mNames = asked.toArray(new String[0]);
        mActivity.getFragmentManager().beginTransaction().add(fragment, null).commit();
        return Observable.fromIterable(granted).concatWith(fragment.mAnswers);
    }

    public static class PermissionFragment extends Fragment {
        String[] mNames;
        final PublishSubject<Permission> mAnswers = PublishSubject.create();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestPermissions(mNames, 42);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] names, int[] results) {
            for (int i = 0; i < names.length; i++) {
                mAnswers.onNext(new Permission(names[i], results[i] == PackageManager.PERMISSION_GRANTED,
                        shouldShowRequestPermissionRationale(names[i])));
            }
            mAnswers.onComplete();
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }
}
