package com.chat.base.support;

import android.os.SystemClock;

import com.chat.base.common.WKCommonModel;
import com.chat.base.config.ServiceNode;
import com.chat.base.config.WKConfig;
import com.chat.base.config.WKNetworkPool;
import com.lorvevan.wukongim.TeenNetworkPolicy;

import java.util.Objects;
import java.util.function.Consumer;

/**
 * The customer-service direction depends on filtered remote state and the
 * active login/route. Every asynchronous result carries a session snapshot and
 * is rejected if login or network policy changes before it returns.
 */
public final class OfficialSupport {
    /**
     * Last resolved remote state. It is read and written only under the class lock and is tied to
     * the session that fetched it.
     */
    private static State state;
    /**
     * Incremented on every refresh that starts a request. Only the newest request may install
     * state.
     */
    private static long requestNumber;

    private OfficialSupport() {
    }

    /** Captures the authenticated context in which remote state may be read. */
    public static Session session() {
        return new Session();
    }

    /** Returns the last successfully resolved target only for the same session. */
    public static synchronized String target() {
        // A cached target expires 120 seconds after it was built. It is also ignored once the
        // login, route policy or service node differs from when it was fetched.
        if (state == null || !state.session.current() || SystemClock.elapsedRealtime() >= state.validUntil) {
            return null;
        }
        return state.target;
    }

    /** Returns whether support is marked available in the current session's fresh state. */
    public static synchronized boolean available() {
        // This re-enters target() under the same lock. A null target means unavailable even when
        // the flag is set.
        return target() != null && state.available;
    }

    /** Overload for callers that only need a refresh barrier. */
    public static void refresh(Runnable after) {
        refreshTarget(value -> after.run());
    }

    /** Refreshes remote state and delivers the target or null to the caller. */
    public static void refreshTarget(Consumer<String> after) {
        Session session = session();
        if (!session.current()) {
            synchronized (OfficialSupport.class) {
                // Clearing the cache here stops a logged-out or restricted context from seeing a
                // target left over from an earlier login.
                state = null;
            }
            // Delivered synchronously on the caller's thread.
            after.accept(null);
            return;
        }
        long request;
        synchronized (OfficialSupport.class) {
            request = ++requestNumber;
        }
        WKCommonModel.getInstance().getOfficialSupportConfig(config -> {
            // Deliver only if every login and route dimension is still current
            // after the network callback.
            if (!session.current()) {
                // A session that went stale during the request drops the result, and after is
                // never invoked in that case.
                return;
            }
            String target;
            synchronized (OfficialSupport.class) {
                // A response overtaken by a newer refresh is not cached, and its caller receives
                // null.
                target = request == requestNumber ? (state = new State(session, config)).target : null;
            }
            after.accept(target);
        });
    }

    private static final class State {
        final Session session;
        final String target;
        final boolean available;
        final long validUntil;

        State(Session session, Object config) {
            this.session = session;
            target = OfficialSupportPolicy.target(config, session.uid);
            available = OfficialSupportPolicy.available(config);
            // Example: a state built at elapsed 1_000_000 ms stays valid until 1_120_000 ms.
            validUntil = SystemClock.elapsedRealtime() + 120_000L;
        }
    }

    /** Immutable scope for one login and one policy generation. */
    public static final class Session {
        private final long accountGeneration;
        private final long routeGeneration;
        private final ServiceNode serviceNode;
        /** The service node's API origin at the time the session was captured. */
        public final String origin;
        public final String uid;
        public final String token;

        private Session() {
            WKConfig config = WKConfig.getInstance();
            accountGeneration = config.getSessionGeneration();
            uid = config.getUid();
            token = config.getToken();
            serviceNode = ServiceNode.current();
            origin = serviceNode.apiOrigin;
            routeGeneration = WKNetworkPool.get().policyGeneration();
        }

        /** Whether the login, route policy and service node are unchanged since capture. */
        public boolean current() {
            WKConfig config = WKConfig.getInstance();
            return uid != null && !uid.isEmpty() && token != null && !token.isEmpty()
                    && !config.isLoggingOut() && !TeenNetworkPolicy.isRestricted()
                    && accountGeneration == config.getSessionGeneration()
                    && routeGeneration == WKNetworkPool.get().policyGeneration()
                    && serviceNode == ServiceNode.current()
                    && Objects.equals(uid, config.getUid())
                    && Objects.equals(token, config.getToken());
        }

        /** Session plus route dimension. */
        public String cacheId() {
            // Both generations only, e.g. "7-3". The uid, token and service node are not part of
            // it.
            return accountGeneration + "-" + routeGeneration;
        }
    }
}
