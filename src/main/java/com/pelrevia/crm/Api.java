package com.pelrevia.crm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** The app's preferences, and the backend's RPC without the user's session. */
final class Api {
    static final String BASE = "https://backend.example", KEY = "public-key.example";

    private Api() {}

    /** The one SharedPreferences file that every class keeps its state in. */
    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("pelrevia", Context.MODE_PRIVATE);
    }

    /** POSTs body to rpc/fn with the public key; the response body. Throws on non-2xx. 8s timeouts. */
    static String rpcAnon(Context ctx, String fn, JSONObject body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(BASE + "/rpc/" + fn).openConnection();
        try {
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("apikey", KEY);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (conn.getResponseCode() / 100 != 2) throw new IOException(fn + ": HTTP " + conn.getResponseCode());
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] chunk = new byte[4096];
                for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
            }
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }
}
