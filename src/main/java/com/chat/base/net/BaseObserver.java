/*
 * Turns an RxJava observer into two callbacks. Each emitted item goes to onSuccess. Each error is
 * converted by ResponseExceptionHandle into a ResponseThrowable whose code, message and error JSON
 * go to onFail. A 401 is handled first: it is dropped during logout, and otherwise the token the
 * failed request carried is compared with the current token to force a logout, ignore the error,
 * or pass it on to onFail.
 */
package com.chat.base.net;

import android.text.TextUtils;

import com.chat.base.config.SessionInvalidationPolicy;
import com.chat.base.config.WKConfig;
import com.chat.base.endpoint.EndpointManager;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

import retrofit2.HttpException;
import retrofit2.Response;

public abstract class BaseObserver<T> implements Observer<T> {

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(T t) {
        onSuccess(t);
    }

    @Override
    public void onError(Throwable e) {

        // When handleException returns null, neither the logout path nor onFail runs, so the error
        // produces no callback.
        ResponseThrowable exception = ResponseExceptionHandle.getInstance().handleException(e);
        if (exception != null) {
            int errorCode = exception.getCode();
            if (errorCode == 401) {
                // A 401 that arrives while logging out is swallowed without calling onFail.
                if (WKConfig.getInstance().isLoggingOut()) return;
                String requestToken = requestToken(e);
                // Only the two decisions tested below short-circuit; any other decision lets the
                // 401 reach onFail like any other error code.
                SessionInvalidationPolicy.Decision decision = SessionInvalidationPolicy.classify(requestToken, WKConfig.getInstance().getToken());
                if (decision == SessionInvalidationPolicy.Decision.CURRENT_SESSION) {
                    // The rejected request's token goes to the "wk_force_logout" endpoint, so its
                    // handler learns which session the server refused.
                    EndpointManager.getInstance().invoke("wk_force_logout", requestToken);
                    return;
                }
                if (decision == SessionInvalidationPolicy.Decision.STALE_SESSION) return;
            }
            String message = exception.getMessage();
            // A null or empty message and errJson both become "", so onFail implementations always
            // receive non-null strings.
            message = TextUtils.isEmpty(message) ? "" : message;
            String errJson = exception.getErrJson();
            errJson = TextUtils.isEmpty(errJson) ? "" : errJson;
            onFail(exception.getCode(), message, errJson);
        }
    }

    /**
     * Reads the "token" header from the raw OkHttp request behind a Retrofit HttpException.
     * Non-HTTP errors, or a missing response, request or header, yield "", and that is what
     * classify then compares.
     */
    private String requestToken(Throwable throwable) {
        if (!(throwable instanceof HttpException)) return "";
        Response<?> response = ((HttpException) throwable).response();
        if (response == null || response.raw() == null || response.raw().request() == null) return "";
        String token = response.raw().request().header("token");
        return token == null ? "" : token;
    }

    @Override
    public void onComplete() {

    }

    protected abstract void onSuccess(T response);

    /**
     * 失败的回调
     *
     * @param code 错误编码
     * @param msg  错误信息
     */
    protected abstract void onFail(int code, String msg, String errJson);
}
