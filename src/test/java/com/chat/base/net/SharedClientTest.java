/*
 * Runs requests through a client built from OkHttpUtils' shared client plus a network interceptor
 * that records each request as finally sent. call turns any outcome into a string, the status code
 * or an IOException message, so refusals by the shared interceptors are compared by their text.
 * routeGates walks the gates one at a time; the second test checks added headers and the
 * badge-write guard.
 */
package com.chat.base.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Build;

import com.chat.base.StandIn;
import com.chat.base.config.WKConfig;
import com.lorvevan.wukongim.TeenNetworkPolicy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** The interceptors of the shared client (OkHttpUtils), against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SharedClientTest {
    /**
     * Holds the last request as it reached the network, after the shared interceptors added or
     * removed headers.
     */
    private final AtomicReference<Request> sent = new AtomicReference<>();
    private final OkHttpClient client = OkHttpUtils.getInstance().getOkHttpClient().newBuilder()
            .addNetworkInterceptor(chain -> { sent.set(chain.request()); return chain.proceed(chain.request()); }).build();

    @After
    public void tearDown() {
        // TeenNetworkPolicy is static, so it is cleared after each test.
        TeenNetworkPolicy.setRestricted(false);
    }

    /**
     * The response is closed by try-with-resources; a refusal raised as IOException returns its
     * message instead of a code.
     */
    private String call(Request.Builder request) {
        try (Response response = client.newCall(request.build()).execute()) {
            return String.valueOf(response.code());
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    @Test
    public void routeGates() throws Exception {
        StandIn.login("u_gate");
        Request.Builder config = new Request.Builder().url("https://api.alpha.example/v1/common/customer-service/config");
        assertEquals("200", call(config));
        TeenNetworkPolicy.setRestricted(true);
        assertEquals("青少年模式下在线功能已停用", call(config));
        TeenNetworkPolicy.setRestricted(false);
        // Removing the agreement preference makes the call refused; the login that follows clears
        // that refusal before the next check.
        RuntimeEnvironment.getApplication().getSharedPreferences("wkSharedPreferences", 0).edit().remove("show_agreement_dialog_v3_20261101").commit();
        assertEquals("请先阅读并同意隐私政策", call(config));
        StandIn.login("u_gate");
        // A RequestScope tag whose check returns false is refused as a changed account.
        assertEquals("请求账号已变化", call(config.tag(NetworkRouteInterceptor.RequestScope.class, () -> false)));
        // A legacy host is refused as outside the node, and the web host is refused for an API
        // path.
        assertEquals("该地址不属于当前服务节点", call(new Request.Builder().url("https://api.legacy-one.example/v1/common/appconfig")));
        assertEquals("当前生产入口只允许已配置的业务接口", call(new Request.Builder().url("https://web.beta.example/v1/common/appconfig")));
    }

    @Test
    public void commonHeadersAndBadgeSession() throws Exception {
        String token = StandIn.login("u_head");
        assertEquals("200", call(new Request.Builder().url("https://api.alpha.example/v1/common/customer-service/config")));
        Request r = sent.get();
        // The shared client adds uid, token, os, model, appid and package headers from the
        // session, the device and the application.
        assertEquals("u_head|" + token + "|Android|" + Build.MODEL + "|wukongchat|" + RuntimeEnvironment.getApplication().getPackageName(),
                String.join("|", r.header("uid"), r.header("token"), r.header("os"), r.header("model"), r.header("appid"), r.header("package")));
        Request.Builder badge = new Request.Builder().url("https://api.alpha.example/v1/user/device_badge")
                .post(RequestBody.create(new byte[0], null)).header("uid", "u_head").header("token", token).header("X-WK-Badge-Node", "hong_kong");
        // Without a BadgeSessionGuard tag the badge write is refused before it is sent.
        assertEquals("Stale badge session", call(badge));
        // Cleared so the assertions below read only the next request.
        sent.set(null);
        // With the guard returning true the request reaches the server, X-WK-Badge-Node is
        // removed, and token is sent once although the builder already set it.
        assertEquals("400", call(badge.tag(CommonRequestParamInterceptor.BadgeSessionGuard.class, () -> true)));
        assertNull(sent.get().header("X-WK-Badge-Node"));
        assertEquals(1, sent.get().headers("token").size());
        // a badge write made for an account that is no longer logged in never leaves
        WKConfig.getInstance().setSession("u_other", "t_other");
        // badge.tag changed this builder, so the guard still returns true here, yet the write is
        // refused because the session now belongs to another account.
        assertEquals("Stale badge session", call(badge));
    }
}
