/*
 * Stores one credential as JSON under a single key in a private SharedPreferences file, so a later
 * enroll overwrites the earlier account. enroll writes only inside the prompt's success callback.
 * isAvailable says whether that prompt can run, getEnabledUid and hasCredential read the entry,
 * and clear removes it.
 */
package com.chat.base.security;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.chat.base.R;

/**
 * Biometric login: the login credential of one account, kept on this device after the user has
 * confirmed it with a strong biometric.
 */
public final class BiometricLoginManager {
    /**
     * Shared by the availability check and the prompt, so what isAvailable reports matches what
     * enroll accepts.
     */
    private static final int AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_STRONG;
    private static final String KEY = "credential";

    private BiometricLoginManager() {
    }

    public static final class Credential {
        public final String uid;
        public final String username;
        public final String password;
        public final String zone;
        public final int type;

        public Credential(String uid, String username, String password, String zone, int type) {
            this.uid = uid;
            this.username = username;
            this.password = password;
            this.zone = zone;
            this.type = type;
        }
    }

    public interface Callback {
        void onSuccess(Credential credential);

        void onError(String msg);
    }

    private static SharedPreferences prefs(Context context) {
        // The application context makes every caller reach the same file, whatever Activity or
        // Service it is.
        return context.getApplicationContext().getSharedPreferences("wk_biometric_login", Context.MODE_PRIVATE);
    }

    /** A strong biometric is enrolled on this device and usable. */
    public static boolean isAvailable(Context context) {
        return BiometricManager.from(context).canAuthenticate(AUTHENTICATORS) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    public static boolean hasCredential(Context context) {
        return prefs(context).contains(KEY);
    }

    /** The uid the kept credential belongs to, or null. */
    public static String getEnabledUid(Context context) {
        String json = prefs(context).getString(KEY, null);
        // Parses the stored JSON on each call and reads its uid field.
        return json == null ? null : JSONObject.parseObject(json).getString("uid");
    }

    public static void clear(Context context) {
        prefs(context).edit().remove(KEY).apply();
    }

    /** Asks for the biometric and keeps the credential once it is confirmed. */
    public static void enroll(FragmentActivity activity, Credential credential, Callback callback) {
        BiometricPrompt prompt = new BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                // Runs on the main executor given to the prompt; apply saves asynchronously, and
                // the callback gets the same credential object.
                prefs(activity).edit().putString(KEY, JSON.toJSONString(credential)).apply();
                callback.onSuccess(credential);
            }

            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                // The negative button also arrives here as an error; single failed attempts go to
                // onAuthenticationFailed, which is not overridden, so the prompt stays open for
                // retries.
                callback.onError(errString.toString());
            }
        });
        // The builder requires a negative button text when device credentials are not allowed,
        // which is the case with BIOMETRIC_STRONG alone.
        prompt.authenticate(new BiometricPrompt.PromptInfo.Builder()
                .setTitle(activity.getString(R.string.face_login_prompt_title))
                .setNegativeButtonText(activity.getString(R.string.cancel))
                .setAllowedAuthenticators(AUTHENTICATORS)
                .build());
    }
}
