/*
 * Posts lead notifications on one high-importance channel and polls a server RPC for alerts. show
 * checks the tap link, builds a per-post PendingIntent and posts. checkNewLeads reads the
 * "leadAlertAt" watermark in Api.prefs to choose its query window and advances it only after a
 * successful fetch. The large-icon bitmap is decoded once and kept in a
 * static field.
 */
package com.pelrevia.crm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lead alerts on channel "new_leads": small icon ic_stat_lead, brand colour
 * #07551d, large logo icon; tapping opens the link passed in intent extra "link".
 */
final class Notifier {
    static final String CHANNEL = "new_leads";
    static final String EXTRA_LINK = "link";
    /** "crm" or "icm" — which app to switch to on open. */
    static final String EXTRA_APP = "app";

    private static final int BRAND = 0xFF07551d;
    /**
     * Filled lazily by largeIcon(Context). It stays null if decoding fails, and decoding is then
     * tried again on the next post.
     */
    private static Bitmap largeIcon;
    /** Added to the clock in each post's id. */
    private static int seq;

    private Notifier() {}

    private static Bitmap largeIcon(Context ctx) {
        if (largeIcon == null) {
            try {
                // Decode at native size, without density scaling.
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inScaled = false;
                largeIcon = BitmapFactory.decodeResource(
                        ctx.getResources(), R.drawable.ic_large_logo, opt);
            } catch (Exception ignored) {}
        }
        return largeIcon;
    }

    /**
     * Runs before every post, so the channel exists before a Builder names it. Re-creating a
     * channel with an existing id does not reset the importance the user chose for it.
     */
    static void ensureChannel(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(
                CHANNEL, "Alerts", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("New leads, messages and updates from " + ctx.getString(R.string.app_name));
        ch.enableVibration(true);
        nm.createNotificationChannel(ch);
    }

    /** Show one notification. Never throws. */
    static void show(Context ctx, String title, String body, String link) {
        show(ctx, title, body, link, null);
    }

    /** Show one notification; app ("crm"|"icm") decides which tab opens on tap.
     *  Never throws. */
    static void show(Context ctx, String title, String body, String link, String app) {
        try {
            ensureChannel(ctx);
            // Any value other than exactly "icm" is treated as the CRM app, including the null
            // that the four-argument overload passes.
            boolean icm = "icm".equals(app);
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            if (nm == null) {
                Log.w("PelreVia", "notification skipped: no NotificationManager");
                return;
            }
            // Log instead of posting when notifications are off for the app.
            if (!nm.areNotificationsEnabled()) {
                Log.w("PelreVia", "notification skipped: notifications are off for the app");
                return;
            }
            if (link == null || !link.startsWith("/") || link.startsWith("//")) link = icm ? "/" : "/leads";

            Intent open = new Intent(ctx, MainActivity.class)
                    .putExtra(EXTRA_LINK, link)
                    .putExtra(EXTRA_APP, icm ? "icm" : "crm")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Keeps the low 28 bits of the clock plus a count of posts, so the value is
            // non-negative, differs within one millisecond and wraps about every 74 hours. It is
            // also the PendingIntent request code, so each post gets its own intent with its own
            // extras.
            int id = (int) ((System.currentTimeMillis() + seq++) & 0xFFFFFFF);
            PendingIntent tap = PendingIntent.getActivity(
                    ctx, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification.Builder b = new Notification.Builder(ctx, CHANNEL)
                    .setSmallIcon(R.drawable.ic_stat_lead)
                    .setContentTitle(title == null || title.isEmpty() ? "New lead" : title)
                    .setContentText(body)
                    .setStyle(new Notification.BigTextStyle().bigText(body))
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setColor(BRAND)
                    .setAutoCancel(true)
                    .setContentIntent(tap);
            Bitmap big = largeIcon(ctx);
            if (big != null) b.setLargeIcon(big);
            nm.notify(id, b.build());
            Log.i("PelreVia", "notification posted id=" + id + " title=" + title);
        } catch (Exception e) {
            Log.e("PelreVia", "notification failed: " + title, e);
        }
    }

    /** Stamp the "last alerted" watermark used by checkNewLeads. */
    static void markShown(Context ctx) {
        prefs(ctx).edit().putLong("leadAlertAt", System.currentTimeMillis()).apply();
    }

    private static SharedPreferences prefs(Context ctx) {
        return Api.prefs(ctx);
    }

    /** Fetch lead alerts newer than the watermark via the device_lead_alerts
     *  RPC and show them; more than three collapse into one summary.
     *  Never throws. */
    static void checkNewLeads(Context ctx) {
        SharedPreferences prefs = prefs(ctx);
        String alertToken = prefs.getString("alertToken", null);
        String jwt = prefs.getString("accessToken", null);
        // If either token is missing, nothing is fetched and the watermark is left untouched.
        if (alertToken == null || jwt == null) return;

        long lastAt = prefs.getLong("leadAlertAt", 0L);
        // Captured before the request, so the stored watermark is the request's start time. Alerts
        // created while the request runs fall inside the next window.
        long now = System.currentTimeMillis();
        try {
            // First run, or a watermark older than 24h: start 20 minutes back.
            long since = (lastAt == 0L || now - lastAt > 24 * 60 * 60 * 1000L)
                    ? now - 20 * 60 * 1000L : lastAt;
            // Locale.US keeps the digits ASCII whatever the device locale. Milliseconds are
            // dropped, so 12:00:05.900 is sent as 12:00:05Z.
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));

            JSONObject body = new JSONObject();
            body.put("p_token", alertToken);
            body.put("p_since", iso.format(new Date(since)));
            JSONArray arr = new JSONArray(Api.rpcAnon(ctx, "device_lead_alerts", body));
            // With more than three alerts only a count is shown: five alerts give one notification
            // titled "5 new leads" that links to /leads. Three or fewer are posted one by one.
            if (arr.length() > 3) {
                show(ctx, arr.length() + " new leads", "Tap to open your leads", "/leads");
            } else {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    // A missing title becomes "", which show replaces with "New lead". A missing
                    // link becomes /leads, and show validates it again.
                    show(ctx, o.optString("title"), o.optString("body"),
                            o.optString("link", "/leads"));
                }
            }
            prefs.edit().putLong("leadAlertAt", now).apply();
        } catch (Exception ignored) {
            // The watermark is not advanced, so the same window is retried.
        }
    }

    /** Diagnostic snapshot: whether notifications can be delivered,
     *  battery-optimisation exemption, and FCM token presence. Never throws. */
    static void putAlertStatus(Context ctx, JSONObject o) {
        try {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            boolean notify = nm != null && nm.areNotificationsEnabled();
            // Channels can mute a category while the app-level gate passes.
            if (notify && nm != null) {
                NotificationChannel ch = nm.getNotificationChannel(CHANNEL);
                if (ch != null
                        && ch.getImportance() == NotificationManager.IMPORTANCE_NONE)
                    notify = false;
            }
            // The keys notify, battery and push are written in that order. An exception partway
            // leaves the earlier keys in o and omits the rest.
            o.put("notify", notify);

            PowerManager pm = ctx.getSystemService(PowerManager.class);
            o.put("battery", pm != null
                    && pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));

            // True when a non-empty FCM token has been stored. A missing key reads as "" and gives
            // false.
            o.put("push", !Api.prefs(ctx).getString("pushToken", "").isEmpty());
        } catch (Exception ignored) {}
    }
}
