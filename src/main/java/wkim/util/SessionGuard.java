package wkim.util;

/// Each socket gets a new session id; events carrying any other id are stale.
public final class SessionGuard {
    private SessionGuard() {}

    public static boolean isCurrent(long sessionId, long activeSessionId) {
        return sessionId != 0 && sessionId == activeSessionId;
    }
}
