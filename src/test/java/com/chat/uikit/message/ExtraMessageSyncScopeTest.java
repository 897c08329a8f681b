/*
 * Robolectric tests of ExtraMessageSync driven by ExtraMessageSyncScope. In the first, a revoke
 * the peer makes through the HTTP API must reach the local store and its refresh listeners through
 * one sync request; in the second, a scope whose login has changed must fail once without retry.
 * The first test supplies a Scheduler backed by a single-thread executor, so sync work runs off
 * the test thread while the test waits on the listener. The second swaps RxJava's computation
 * scheduler for a TestScheduler to move time forward on demand, and restores it in finally.
 */
package com.chat.uikit.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.chat.base.StandIn;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannelType;
import com.lorvevan.wukongim.entity.WKMsg;
import com.lorvevan.wukongim.entity.WKSyncExtraMsg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stubs.api.ApiServer;
import wkim.protocol.RecvPacket;

@RunWith(RobolectricTestRunner.class)
public class ExtraMessageSyncScopeTest {
    /** The peer revokes through the API; the extra sync brings the revoke into the local store and its listeners. */
    @Test
    public void peersRevokeArrivesThroughExtraSync() throws Exception {
        // bob's token is issued before alice logs in, and the revoke request is then sent as bob
        // with it.
        String bobToken = ApiServer.issueSession("bob");
        StandIn.login("alice");
        RecvPacket recv = new RecvPacket();
        recv.messageID = "m1";
        recv.messageSeq = 3;
        recv.clientMsgNo = "c1";
        recv.fromUID = recv.channelID = "bob";
        recv.channelType = WKChannelType.PERSONAL;
        recv.payload = "{\"type\":1,\"content\":\"hi\"}";
        // m1 goes into the store as received from bob, so alice can still reach its media before
        // the revoke.
        WKIM.getInstance().getMsgManager().onReceived(recv);
        WKMsg msg = WKIM.getInstance().getMsgManager().getWithMessageID("m1");
        assertTrue(WKIM.getInstance().getMsgManager().canAccessMessageMedia(msg));
        List<WKMsg> refreshed = new CopyOnWriteArrayList<>();
        // A copy-on-write list, because the listener may add to it from the executor's thread
        // while the test thread reads it.
        WKIM.getInstance().getMsgManager().addOnRefreshMsgListener("test", (m, offline) -> refreshed.add(m));

        try (Response revoke = new OkHttpClient().newCall(new Request.Builder().url("https://api.alpha.example/v1/message/revoke")
                .header("uid", "bob").header("token", bobToken)
                .post(RequestBody.create("{\"channel_id\":\"alice\",\"channel_type\":1,\"message_id\":\"m1\"}", MediaType.get("application/json")))
                .build()).execute()) {
            assertEquals(200, revoke.code());
        }
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        // later wraps the scheduled future in a Cancel that does not interrupt a running task;
        // execute queues on the same single thread, so all sync work runs one task at a time.
        new ExtraMessageSync<WKSyncExtraMsg>(new ExtraMessageSync.Scheduler() {
            @Override
            public ExtraMessageSync.Cancel later(Runnable runnable, long milliseconds) {
                ScheduledFuture<?> future = executor.schedule(runnable, milliseconds, TimeUnit.MILLISECONDS);
                return () -> future.cancel(false);
            }

            @Override
            public void execute(Runnable runnable) {
                executor.execute(runnable);
            }
        }).request("alice", "bob", WKChannelType.PERSONAL, new ExtraMessageSyncScope("bob", WKChannelType.PERSONAL));
        StandIn.until(() -> !refreshed.isEmpty());
        // shutdownNow stops any sync work still scheduled once the refresh has been seen.
        executor.shutdownNow();
        // The refreshed message must carry revoke 1 and bob as revoker, media access must now be
        // refused, and the channel's max extra version must have moved above 0.
        assertEquals(1, refreshed.get(0).remoteExtra.revoke);
        assertEquals("bob", refreshed.get(0).remoteExtra.revoker);
        assertFalse(WKIM.getInstance().getMsgManager().canAccessMessageMedia(msg));
        assertTrue(WKIM.getInstance().getMsgManager().getMsgExtraMaxVersionWithChannel("bob", WKChannelType.PERSONAL) > 0);
    }

    /** A scope whose session has changed reports one final failure, and its 20 s timeout asks for no retry later. */
    @Test
    public void staleScopeFailsOnceWithoutRetry() throws Exception {
        StandIn.login("alice");
        // The scope is made under alice's login and then carol logs in, so the scope's session is
        // stale when it loads.
        ExtraMessageSyncScope scope = new ExtraMessageSyncScope("bob", WKChannelType.PERSONAL);
        StandIn.login("carol");
        TestScheduler clock = new TestScheduler();
        // From here, timers on the computation scheduler run on the test clock.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        List<Boolean> failures = new CopyOnWriteArrayList<>();
        try {
            scope.load(0, new ExtraMessageSync.Callback<WKSyncExtraMsg>() {
                @Override
                public void success(List<WKSyncExtraMsg> items) {
                }

                @Override
                public void failure(boolean retryable) {
                    failures.add(retryable);
                }
            });
            // Wait for the immediate failure, then advance 21 s, past the 20 s timeout; the list
            // must still hold one false, so the timeout neither reports again nor asks for a
            // retry.
            StandIn.until(() -> !failures.isEmpty());
            clock.advanceTimeBy(21, TimeUnit.SECONDS);
        } finally {
            RxJavaPlugins.setComputationSchedulerHandler(null);
        }
        assertEquals(List.of(false), failures);
    }
}
