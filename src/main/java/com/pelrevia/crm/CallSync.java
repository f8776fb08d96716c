package com.pelrevia.crm;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CallLog.Calls;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/** Sends the call-log entries after the "callSyncAt" watermark to the backend. */
final class CallSync {
    private CallSync() {}

    /** One sync with the alert token; the watermark moves only after success. Never throws. */
    static void syncAll(Context ctx) {
        try {
            SharedPreferences prefs = Api.prefs(ctx);
            String alertToken = prefs.getString("alertToken", null);
            if (alertToken == null || prefs.getString("accessToken", null) == null
                    || ctx.checkSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) return;
            long newest = prefs.getLong("callSyncAt", 0L);
            JSONArray calls = new JSONArray();
            try (Cursor c = ctx.getContentResolver().query(Calls.CONTENT_URI,
                    new String[] {Calls.NUMBER, Calls.TYPE, Calls.DATE, Calls.DURATION},
                    Calls.DATE + " > ?", new String[] {String.valueOf(newest)}, Calls.DATE)) {
                while (c != null && c.moveToNext()) {
                    calls.put(new JSONObject().put("number", c.getString(0)).put("type", c.getInt(1))
                            .put("date", c.getLong(2)).put("duration", c.getLong(3)));
                    newest = Math.max(newest, c.getLong(2));
                }
            }
            if (calls.length() == 0) return;
            Api.rpcAnon(ctx, "device_sync_calls", new JSONObject().put("p_token", alertToken).put("p_calls", calls));
            prefs.edit().putLong("callSyncAt", newest).apply();
        } catch (Exception e) {
            Log.w("PelreVia", "call sync failed", e);
        }
    }
}
