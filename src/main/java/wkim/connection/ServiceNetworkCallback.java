package wkim.connection;

import android.net.ConnectivityManager;
import android.net.Network;

import com.chat.im.service.IMForegroundService;
import com.lorvevan.wukongim.WKIM;

/// A new default network brings the IM connection back at once instead of at the next keep-alive run.
public class ServiceNetworkCallback extends ConnectivityManager.NetworkCallback {
    private final IMForegroundService service;

    public ServiceNetworkCallback(IMForegroundService service) {
        this.service = service;
    }

    @Override
    public void onAvailable(Network network) {
        service.getMainHandler().post(() -> {
            if (!service.getStopRequested() && service.hasValidSession())
                WKIM.getInstance().getConnectionManager().ensureConnection();
        });
    }
}
