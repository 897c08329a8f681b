/*
 * Subclasses pair createService, which builds a service interface from the shared Retrofit, with
 * request, which hands each call's outcome to a listener.
 */
package com.chat.base.base;

import android.os.Handler;
import android.os.Looper;

import com.chat.base.net.BaseObserver;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.net.RetrofitUtils;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Base of the API models: calls run on the IO scheduler and report on the main thread.
 */
public class WKBaseModel {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Wraps the main-looper Handler as an RxJava Scheduler, so observeOn posts each callback as a
     * Runnable onto the main thread.
     */
    private static final Scheduler MAIN_SCHEDULER = Schedulers.from(MAIN::post);

    protected <S> S createService(Class<S> service) {
        return RetrofitUtils.getInstance().getRetrofit().create(service);
    }

    protected <T> void request(Observable<T> observable, IRequestResultListener<T> listener) {
        observable.subscribeOn(Schedulers.io()).observeOn(MAIN_SCHEDULER).subscribe(new BaseObserver<T>() {
            @Override
            protected void onSuccess(T response) {
                listener.onSuccess(response);
            }

            @Override
            protected void onFail(int code, String msg, String errJson) {
                // The error JSON that BaseObserver passes is dropped here; listeners get only the
                // code and message.
                listener.onFail(code, msg);
            }
        });
    }
}
