/*
 * Tests of WKBaseModel's request path against the API server started by StandIn.login. The
 * Retrofit interface declared here becomes a service through createService, and request subscribes
 * to its Observable and reports to an IRequestResultListener. The first test checks that
 * WKCommonModel delivers the app config on the main thread and keeps it in WKConfig. The second
 * checks that errors reach onFail, and that a 401 triggers the wk_force_logout endpoint only while
 * the failing token is still the session in use.
 */
package com.chat.base.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.StandIn;
import com.chat.base.common.WKCommonModel;
import com.chat.base.config.WKConfig;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.entity.WKAPPConfig;
import com.chat.base.net.IRequestResultListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.rxjava3.core.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;

@RunWith(RobolectricTestRunner.class)
public class WKBaseModelTest {
    interface UploadUrl {
        @GET("file/upload")
        Observable<JSONObject> url(@Query("type") String type, @Query("path") String path);
    }

    static final class Model extends WKBaseModel {
        /**
         * Holds either the returned url or "code message", so one reference covers both outcomes
         * for StandIn.until to poll.
         */
        final AtomicReference<String> result = new AtomicReference<>();

        void call(String type) {
            request(createService(UploadUrl.class).url(type, "/a.jpg"), new IRequestResultListener<JSONObject>() {
                @Override public void onSuccess(JSONObject r) { result.set(r.getString("url")); }
                @Override public void onFail(int code, String msg) { result.set(code + " " + msg); }
            });
        }
    }

    @Test
    public void appConfigArrivesOnMainThreadAndIsKept() throws Exception {
        StandIn.login("u_cfg");
        AtomicReference<WKAPPConfig> got = new AtomicReference<>();
        AtomicReference<Thread> thread = new AtomicReference<>();
        WKCommonModel.getInstance().getAppConfig(new IRequestResultListener<WKAPPConfig>() {
            @Override public void onSuccess(WKAPPConfig r) { got.set(r); thread.set(Thread.currentThread()); }
            @Override public void onFail(int code, String msg) { }
        });
        StandIn.until(() -> got.get() != null);
        assertEquals("https://web.beta.example/huilife", got.get().hui_life.link_url);
        // The callback has to run on the main looper's thread, not on the thread that did the
        // network call.
        assertEquals(Looper.getMainLooper().getThread(), thread.get());
        assertEquals("https://web.beta.example/huilife", WKConfig.getInstance().getAppConfig().hui_life.link_url);
    }

    @Test
    public void errorsOfTheCurrentAndOfAStaleSession() throws Exception {
        StandIn.login("u_err");
        AtomicReference<Object> logout = new AtomicReference<>();
        // The endpoint records the token it is given and returns null, which lets the test see
        // whether a logout happened and with which token.
        EndpointManager.getInstance().setMethod("wk_force_logout", token -> { logout.set(token); return null; });
        Model model = new Model();
        // other errors reach onFail with the server's code and message
        model.call(null);
        StandIn.until(() -> model.result.get() != null);
        assertEquals("400 参数错误", model.result.get());
        // a 401 for the token in use logs out, and onFail is not called
        model.result.set(null);
        // The session switches to the token "revoked", so the next call gets a 401 for the token
        // now in use.
        WKConfig.getInstance().setSession("u_err", "revoked");
        model.call("chat");
        StandIn.until(() -> logout.get() != null);
        assertEquals("revoked", logout.get());
        // a 401 that arrives after the session changed is dropped
        logout.set(null);
        model.call("chat");
        // Polls while the main looper is idle, up to 1000 times 10 ms, and stops once the response
        // has been posted but not yet run.
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        // The session changes between the response being posted and being handled, so the 401
        // handled next is for a token that is no longer current.
        WKConfig.getInstance().setSession("u_err", "next");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(logout.get());
        // A dropped 401 calls neither the logout endpoint nor onFail.
        assertNull(model.result.get());
    }
}
