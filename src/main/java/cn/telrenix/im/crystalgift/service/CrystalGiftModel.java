/*
 * Wraps the diamond-account and crystal-gift endpoints. Reads go through safe() and sends, claims
 * and password changes through unsafe(), each client built once from the shared OkHttp client.
 * brick turns a wrapped reply into a success or a failure code. Detail reads go through a
 * coordinator keyed by uid and gift, and every successful detail is passed to the claim tracker. A
 * claim starts in the tracker, travels on unsafe() or a per-session client when retried, and
 * afterwards invalidates the gift's cached read.
 */
package cn.telrenix.im.crystalgift.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.support.retrofit.Retrofit2ConverterFactory;
import com.chat.base.WKBaseApplication;
import com.chat.base.base.WKBaseModel;
import com.chat.base.config.ServiceNode;
import com.chat.base.config.WKApiConfig;
import com.chat.base.config.WKConfig;
import com.chat.base.net.ICommonListener;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.net.OkHttpUtils;

import cn.telrenix.im.crystalgift.entity.BrickAccount;
import cn.telrenix.im.crystalgift.entity.BrickApiResponse;
import cn.telrenix.im.crystalgift.entity.BrickLedgerPage;
import cn.telrenix.im.crystalgift.entity.CrystalGiftDetail;
import io.reactivex.rxjava3.core.Observable;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;

/**
 * The diamond account and crystal-gift calls, on clients of their own (CrystalGiftTransport): reads
 * may be retried by the client, sends, claims and password changes never. Detail reads of a gift
 * merge through CrystalGiftReadCoordinator; a claim stays pending (CrystalGiftClaimTracker, kept on
 * the device) until a detail shows it claimed.
 */
public class CrystalGiftModel extends WKBaseModel {
    /** The header slot of CrystalGiftTransport: the current session's headers stay as they are. */
    private static final Interceptor CURRENT_SESSION = chain -> chain.proceed(chain.request());
    /**
     * Keyed by readKey, so reads for the same gift by the same uid share one entry.
     */
    private final CrystalGiftReadCoordinator reads = new CrystalGiftReadCoordinator();
    /**
     * Pending claims are stored in a SharedPreferences file named after the current uid, looked up
     * on each call.
     */
    private final CrystalGiftClaimTracker claims = new CrystalGiftClaimTracker(new CrystalGiftClaimTracker.Store() {
        private SharedPreferences sp() {
            return WKBaseApplication.getInstance().getContext()
                    .getSharedPreferences("crystal_gift_claims_" + WKConfig.getInstance().getUid(), Context.MODE_PRIVATE);
        }

        @Override
        public boolean contains(String key) {
            return sp().contains(key);
        }

        @Override
        public boolean put(String key) {
            // commit writes synchronously and reports whether the write succeeded, so the tracker
            // knows whether the pending mark was saved.
            return sp().edit().putBoolean(key, true).commit();
        }

        @Override
        public boolean remove(String key) {
            return sp().edit().remove(key).commit();
        }
    });
    /**
     * Built lazily on first use and reused afterwards. Each getter is synchronized so that only
     * one client of each kind is ever created.
     */
    private OkHttpClient safeClient, unsafeClient;

    public interface ICrystalGiftListener {
        void onResult(int code, String message, CrystalGiftDetail detail);
    }

    private CrystalGiftModel() {
    }

    /**
     * The holder class is initialised on first use of getInstance, and the JVM's class
     * initialisation makes that creation happen once.
     */
    private static class Holder {
        private static final CrystalGiftModel INSTANCE = new CrystalGiftModel();
    }

    public static CrystalGiftModel getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * A new Retrofit service is built on each call, but it uses the cached client, so connection
     * pools are shared.
     */
    private static CrystalGiftService service(String baseUrl, OkHttpClient client) {
        return new Retrofit.Builder().baseUrl(baseUrl).client(client)
                .addConverterFactory(Retrofit2ConverterFactory.create())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .build().create(CrystalGiftService.class);
    }

    /**
     * The base URL is read on every call, so a node change takes effect on the next request even
     * though the client is kept.
     */
    private synchronized CrystalGiftService safe() {
        if (safeClient == null) safeClient = CrystalGiftTransport.client(OkHttpUtils.getInstance().getOkHttpClient(), false, CURRENT_SESSION);
        return service(WKApiConfig.baseUrl, safeClient);
    }

    private synchronized CrystalGiftService unsafe() {
        if (unsafeClient == null) unsafeClient = CrystalGiftTransport.client(OkHttpUtils.getInstance().getOkHttpClient(), true, CURRENT_SESSION);
        return service(WKApiConfig.baseUrl, unsafeClient);
    }

    /** Unwraps a brick reply: status 200 with data is a success, anything else a failure. */
    private <T> void brick(Observable<BrickApiResponse<T>> observable, IRequestResultListener<T> listener) {
        // Failure mapping, by example: a null reply gives onFail(1000, ""). A reply of {status
        // 200, data null} gives onFail(200, msg). Any other status passes that status and its msg
        // through.
        request(observable, new IRequestResultListener<BrickApiResponse<T>>() {
            @Override
            public void onSuccess(BrickApiResponse<T> result) {
                if (result != null && result.status == 200 && result.data != null) listener.onSuccess(result.data);
                else listener.onFail(result == null ? 1000 : result.status, result == null ? "" : result.msg);
            }

            @Override
            public void onFail(int code, String msg) {
                listener.onFail(code, msg);
            }
        });
    }

    /**
     * Prefixing the uid keeps cached results of one account from being served to another.
     */
    private static String readKey(String giftId) {
        return WKConfig.getInstance().getUid() + ":" + giftId;
    }

    private void read(String giftId, ICrystalGiftListener listener) {
        // The coordinator is given the key, the current uptime and a loader. The loader reports
        // exactly one result to source, and the coordinator passes results to the waiting
        // listeners.
        reads.request(readKey(giftId), SystemClock.elapsedRealtime(), source -> brick(safe().crystalGiftDetail(giftId), new IRequestResultListener<CrystalGiftDetail>() {
            @Override
            public void onSuccess(CrystalGiftDetail detail) {
                // Every fetched detail is checked against the pending claims, so a claim is
                // settled by a later read as well as by the claim reply.
                claims.confirm(giftId, "", detail);
                source.onResult(200, "", detail);
            }

            @Override
            public void onFail(int code, String msg) {
                source.onResult(code, msg, null);
            }
        }), listener);
    }

    /** A read the user asked for: always fresh; the cells' background reads merge into it. */
    public void crystalGiftDetail(String giftId, ICrystalGiftListener listener) {
        // Dropping the cached entry first makes sure this read goes to the server, and background
        // reads arriving meanwhile join it.
        reads.invalidate(readKey(giftId));
        read(giftId, listener);
    }

    /** A cell's read: merged with the reads of the same gift, a result reused for 2 s. */
    public void crystalGiftDetailBackground(String giftId, ICrystalGiftListener listener) {
        read(giftId, listener);
    }

    public boolean isClaimPending(String giftId) {
        return claims.pending(giftId, "");
    }

    public void openCrystalGift(String giftId, ICommonListener listener) {
        // When the tracker refuses to start a claim, the caller gets 409 and no request is sent.
        if (!claims.begin(giftId, "")) {
            listener.onResult(409, "领取结果待确认");
            return;
        }
        claim(unsafe(), giftId, listener);
    }

    /** Sends the pending claim again for the session that started it, with its uid and token. */
    public void retryPendingCrystalGift(String giftId, String uid, String token, String nodeId, String baseUrl, long sessionGeneration, ICommonListener listener) {
        // The empty task is run only to check that this uid, token and generation are still
        // current. A session mismatch, a different node or a different base URL each end with 401.
        if (!WKConfig.getInstance().runIfSessionCurrent(sessionGeneration, uid, token, () -> {
        }) || !nodeId.equals(ServiceNode.current().id) || !baseUrl.equals(WKApiConfig.baseUrl)) {
            listener.onResult(401, "登录已变化");
            return;
        }
        // Retrying needs an existing pending claim for this gift; otherwise the call answers 409
        // and sends nothing.
        if (!claims.retainForRetry(giftId, "")) {
            listener.onResult(409, "没有待确认的领取");
            return;
        }
        Interceptor header = chain -> chain.proceed(chain.request().newBuilder().header("uid", uid).header("token", token).build());
        // A new client is built for each retry, carrying the original session's uid and token
        // headers instead of the current ones.
        claim(service(baseUrl, CrystalGiftTransport.client(OkHttpUtils.getInstance().getOkHttpClient(), true, header)), giftId, listener);
    }

    /** A claim without a reply (no network, timeout) stays pending for a retry of the same claim. */
    private void claim(CrystalGiftService service, String giftId, ICommonListener listener) {
        brick(service.openCrystalGift(giftId), new IRequestResultListener<CrystalGiftDetail>() {
            @Override
            public void onSuccess(CrystalGiftDetail detail) {
                claims.confirm(giftId, "", detail);
                // After a successful claim the cached detail is stale, so the next read fetches it
                // again.
                reads.invalidate(readKey(giftId));
                listener.onResult(200, "");
            }

            @Override
            public void onFail(int code, String msg) {
                // Only codes of 1000 or more, such as the 1000 that brick reports for a missing
                // reply, keep the claim for a retry. Whatever the code, the cached read is
                // dropped.
                if (code >= 1000) claims.retainForRetry(giftId, "");
                reads.invalidate(readKey(giftId));
                listener.onResult(code, msg);
            }
        });
    }

    public void sendCrystalGift(JSONObject body, ICommonListener listener) {
        brick(unsafe().sendCrystalGift(body), common(listener));
    }

    public void account(IRequestResultListener<BrickAccount> listener) {
        brick(safe().account(), listener);
    }

    public void ledger(IRequestResultListener<BrickLedgerPage> listener) {
        brick(safe().ledger(50), listener);
    }

    public void paymentPasswordStatus(IRequestResultListener<Boolean> listener) {
        // This endpoint is not unwrapped by brick. Any successful reply is read as raw JSON, and a
        // null reply or a missing pay_pwd_set field counts as false.
        request(safe().paymentPasswordStatus(), new IRequestResultListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                listener.onSuccess(result != null && result.getBooleanValue("pay_pwd_set"));
            }

            @Override
            public void onFail(int code, String msg) {
                listener.onFail(code, msg);
            }
        });
    }

    /** oldPassword is null when none is set yet. */
    public void setPayPassword(String oldPassword, String newPassword, ICommonListener listener) {
        JSONObject body = new JSONObject();
        // With no old password, the field is left out entirely rather than sent as null.
        if (oldPassword != null) body.put("old_pay_pwd", oldPassword);
        body.put("pay_pwd", newPassword);
        // This uses request instead of brick, so any successful reply is reported as 200 whatever
        // its body holds.
        request(unsafe().setPayPassword(body), common(listener));
    }

    /** Success as code 200, a failure with its code and message. */
    private static <T> IRequestResultListener<T> common(ICommonListener listener) {
        // The result value is ignored. Only success or failure, with its code and message, reaches
        // the caller.
        return new IRequestResultListener<T>() {
            @Override
            public void onSuccess(T result) {
                listener.onResult(200, "");
            }

            @Override
            public void onFail(int code, String msg) {
                listener.onResult(code, msg);
            }
        };
    }
}
