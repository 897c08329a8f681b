/*
 * Derives an OkHttpClient from a base client. It gets its own dispatcher, no HTTP cache and
 * 12-second timeouts throughout. For unsafe methods it disables automatic retries and redirects.
 * It also places the given header interceptor ahead of the others.
 */
package cn.telrenix.im.crystalgift.service;

import com.chat.base.net.CommonRequestParamInterceptor;

import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

final class CrystalGiftTransport {
    static OkHttpClient client(OkHttpClient base, boolean unsafeMethod, Interceptor header) {
        Dispatcher dispatcher = new Dispatcher();
        // At most 8 concurrent calls in total and 4 per host. Because the dispatcher is new, these
        // limits are separate from the base client's.
        dispatcher.setMaxRequests(8);
        dispatcher.setMaxRequestsPerHost(4);
        OkHttpClient.Builder builder = base.newBuilder()
                .dispatcher(dispatcher)
                .cache(null)
                .callTimeout(12, TimeUnit.SECONDS)
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .writeTimeout(12, TimeUnit.SECONDS);
        // With retries and redirects off, a failed or redirected request is never re-sent
        // automatically and surfaces as an error to the caller instead.
        if (unsafeMethod) {
            builder.retryOnConnectionFailure(false)
                    .followRedirects(false)
                    .followSslRedirects(false);
        }
        // The header interceptor runs first. It is then added again directly after the first
        // CommonRequestParamInterceptor, so it also runs after that interceptor. The loop starts
        // at 1 because index 0 is now the header itself.
        builder.interceptors().add(0, header);
        for (int i = 1; i < builder.interceptors().size(); i++) {
            if (builder.interceptors().get(i) instanceof CommonRequestParamInterceptor) {
                builder.interceptors().add(i + 1, header);
                break;
            }
        }
        return builder.build();
    }
}
