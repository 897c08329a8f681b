package wkim.connection;

import com.chat.im.service.IMForegroundService;
import com.lorvevan.wukongim.WKIM;

/// Runs on the service's main handler every minute: renews the wake lock and makes sure the IM connection is up.
public class KeepAliveTask implements Runnable {
    static final long PERIOD_MS = 60_000L;
    private final IMForegroundService service;

    public KeepAliveTask(IMForegroundService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.getStopRequested() || !service.hasValidSession()) {
            service.stopSelf();
            return;
        }
        if (service.getWakeLock() != null) service.getWakeLock().acquire(10 * 60 * 1000L);
        WKIM.getInstance().getConnectionManager().ensureConnection();
        service.getMainHandler().postDelayed(this, PERIOD_MS);
    }
}
