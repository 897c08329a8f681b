/*
 * Tells whether a URL uses a payment app scheme, taking the text before the first colon and
 * comparing it case-insensitively with four fixed names.
 */
package com.chat.base.jsbrigde;

import java.util.Locale;

public final class ExternalSchemePolicy {

    private ExternalSchemePolicy() {
    }

    public static boolean isPaymentScheme(String url) {
        if (url == null) {
            return false;
        }
        int separatorIndex = url.indexOf(':');
        if (separatorIndex <= 0) {
            return false;
        }
        String scheme = url.substring(0, separatorIndex).toLowerCase(Locale.ROOT);
        return "alipay".equals(scheme)
                || "alipays".equals(scheme)
                || "wxpay".equals(scheme)
                || "unionpay".equals(scheme);
    }
}
