/*
 * Receives FCM messages, posts data payloads through Notifier.show, and keeps the current token in
 * the "pushToken" pref that Notifier.putAlertStatus reports. Both onNewToken and refreshToken
 * write that pref; tokenListener lets other code react to a token change.
 */
package com.pelrevia.crm;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * FCM endpoint: shows data pushes through Notifier and keeps the current
 * token in prefs.
 */
public class PushService extends FirebaseMessagingService {

    /** Run whenever the FCM token changes, if set. */
    static volatile Runnable tokenListener;

    @Override public void onMessageReceived(RemoteMessage m) {
        Map<String, String> d = m.getData();
        Log.i("PelreVia", "push received keys=" + (d == null ? "null" : d.keySet()));
        if (d == null || d.isEmpty()) return;     // e.g. notification-only push
        String title = d.get("title"), body = d.get("body"), link = d.get("link"),
                app = d.get("app");
        // A missing link becomes "/", which passes Notifier's check. Such a push therefore opens
        // the root path in either app, not the /leads fallback.
        Notifier.show(getApplicationContext(),
                title == null ? "Guilin Monk" : title,
                body == null ? "" : body,
                link == null ? "/" : link,
                app);
    }

    @Override public void onNewToken(String token) {
        Api.prefs(this).edit().putString("pushToken", token).apply();
        Log.i("PelreVia", "FCM token refreshed");
        // Read once into a local, so a concurrent clear cannot null it between the check and the
        // run.
        Runnable l = tokenListener;
        if (l != null) l.run();
    }

    /** Fetch the token into prefs and optionally run a callback afterwards. */
    static void refreshToken(Context ctx) { refreshToken(ctx, null); }

    static void refreshToken(Context ctx, Runnable afterFetch) {
        final Context app = ctx.getApplicationContext();
        try {
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(t -> {
                if (t != null) {
                    Api.prefs(app).edit().putString("pushToken", t).apply();
                    // Runs only after a non-null token has been stored. If fetching fails, the
                    // callback is never called.
                    if (afterFetch != null) afterFetch.run();
                }
            });
        } catch (Exception | Error ignored) {}
    }
}
