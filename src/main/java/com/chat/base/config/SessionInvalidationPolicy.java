package com.chat.base.config;

import android.text.TextUtils;

/**
 * Tells whether a 401 belongs to the session now in use, by the token the failed request carried.
 */
public final class SessionInvalidationPolicy {
    public enum Decision {CURRENT_SESSION, STALE_SESSION, UNKNOWN}

    private SessionInvalidationPolicy() {
    }

    /**
     * A request that carried no token, or a client with no session, cannot be matched: UNKNOWN.
     */
    public static Decision classify(String requestToken, String currentToken) {
        if (TextUtils.isEmpty(requestToken) || TextUtils.isEmpty(currentToken)) return Decision.UNKNOWN;
        return requestToken.equals(currentToken) ? Decision.CURRENT_SESSION : Decision.STALE_SESSION;
    }
}
