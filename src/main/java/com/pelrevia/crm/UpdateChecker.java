package com.pelrevia.crm;

import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Update check: fetch the version manifest with one GET and compare versionCode.
 */
final class UpdateChecker {
    private UpdateChecker() {}

    /**
     * Immutable result of fetch or cached; every field is set once in the constructor.
     */
    static final class Info {
        final int versionCode;
        final String versionName;
        final String url;
        final String notes;
        Info(int versionCode, String versionName, String url, String notes) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.url = url;
            this.notes = notes;
        }
    }

    /** Blocking fetch+parse; null on any failure. 8s timeouts. */
    static Info fetch() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL("https://updates.example/update.json").openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Cache-Control", "no-cache");
            // Any non-2xx status, such as 304 or 404, gives null.
            if (conn.getResponseCode() / 100 != 2) return null;

            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) > 0) {
                    buf.write(chunk, 0, n);
                    // The size is checked after each write, so up to one 4096-byte chunk past
                    // 65536 bytes may be buffered before it gives up. The return still closes the
                    // stream, and the finally block disconnects.
                    if (buf.size() > 64 * 1024) return null; // size cap
                }
            }
            JSONObject json = new JSONObject(new String(buf.toByteArray(), StandardCharsets.UTF_8));
            String url = json.optString("url", "");
            int code = json.optInt("versionCode", 0);
            if (code <= 0 || !url.startsWith("https://")) return null;
            return new Info(code, json.optString("versionName", ""), url, json.optString("notes", ""));
        } catch (Exception ignored) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    static boolean isNewer(Info info) {
        return info != null && info.versionCode > 1;
    }

    /**
     * notes is not saved, so cached always returns it as an empty string.
     */
    static void store(SharedPreferences prefs, Info info) {
        prefs.edit()
                .putInt("updCode", info.versionCode)
                .putString("updName", info.versionName)
                .putString("updUrl", info.url)
                .apply();
    }

    /** Last-known update from prefs without a network call. */
    static Info cached(SharedPreferences prefs) {
        int code = prefs.getInt("updCode", 0);
        String url = prefs.getString("updUrl", "");
        if (code <= 0 || !url.startsWith("https://")) return null;
        return new Info(code, prefs.getString("updName", ""), url, "");
    }
}
