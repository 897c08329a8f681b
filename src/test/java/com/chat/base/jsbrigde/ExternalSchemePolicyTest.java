/*
 * isPaymentScheme accepts alipays, alipay, wxpay and unionpay scheme prefixes in any case and
 * refuses null, empty, names without a colon, longer or other schemes, and payment names inside an
 * https URL.
 */
package com.chat.base.jsbrigde;

import static org.junit.Assert.*;

import org.junit.Test;

public class ExternalSchemePolicyTest {
    @Test
    public void onlyPaymentAppSchemesMatchCaseInsensitively() {
        for (String pay : new String[]{"alipays://platformapi/startapp", "ALIPAY:x", "wxpay://pay", "unionpay:"}) {
            assertTrue(pay, ExternalSchemePolicy.isPaymentScheme(pay));
        }
        for (String other : new String[]{null, "", "alipay", ":alipay", "alipayx://", "weixin://", "https://x.example/?u=alipay:"}) {
            assertFalse(other, ExternalSchemePolicy.isPaymentScheme(other));
        }
    }
}
