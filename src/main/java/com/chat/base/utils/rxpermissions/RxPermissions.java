/*
 * Turns a callback-based permission request into an RxJava Observable tied to one activity. The
 * request starts only when the Observable is subscribed, and each subscription asks again.
 */
package com.chat.base.utils.rxpermissions;

import androidx.fragment.app.FragmentActivity;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.util.Arrays;
import java.util.List;

import io.reactivex.rxjava3.core.Observable;

/**
 * Asks permissions and emits once: true when all are granted, otherwise false.
 */
public class RxPermissions {
    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    public Observable<Boolean> request(String... permissions) {
        return Observable.create(emitter -> XXPermissions.with(activity).permission(Arrays.asList(permissions))
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> list, boolean allGranted) {
                        // A partial grant emits nothing here, so the stream is finished only by
                        // onDenied with false.
                        if (!allGranted) return;
                        emitter.onNext(true);
                        emitter.onComplete();
                    }

                    @Override
                    public void onDenied(List<String> list, boolean doNotAskAgain) {
                        // A denial gives false whether or not the user chose not to be asked
                        // again.
                        emitter.onNext(false);
                        emitter.onComplete();
                    }
                }));
    }
}
