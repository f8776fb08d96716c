package com.pelrevia.crm;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Welcome, then the chosen web app under the tab bar; update banner; the pages' JS interface. */
public class MainActivity extends Activity {
    static final String CRM = "https://crm.example", ICM = "https://icm.example";

    private WebView crm, icm;
    private long backAt = -2000; // a first press only asks
    private UpdateChecker.Info update;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);
        View progress = findViewById(R.id.progress);
        WebViewClient client = new WebViewClient() {
            @Override public void onPageStarted(WebView v, String url, Bitmap icon) { progress.setVisibility(View.VISIBLE); }
            @Override public void onPageFinished(WebView v, String url) { progress.setVisibility(View.GONE); }
        };
        crm = findViewById(R.id.web_crm);
        icm = findViewById(R.id.web_icm);
        for (WebView w : new WebView[] {crm, icm}) {
            w.getSettings().setJavaScriptEnabled(true);
            w.getSettings().setDomStorageEnabled(true);
            w.setWebViewClient(client);
            w.addJavascriptInterface(this, "PelreVia");
        }
        findViewById(R.id.choose_crm).setOnClickListener(v -> choose("crm"));
        findViewById(R.id.choose_icm).setOnClickListener(v -> choose("icm"));
        findViewById(R.id.tab_crm).setOnClickListener(v -> show("crm", null));
        findViewById(R.id.tab_icm).setOnClickListener(v -> show("icm", null));
        findViewById(R.id.update_close).setOnClickListener(v -> findViewById(R.id.update_banner).setVisibility(View.GONE));
        findViewById(R.id.update_action).setOnClickListener(v -> install(update.url));

        String app = Api.prefs(this).getString("app", null);
        if (!open(getIntent()) && app != null) show(app, null);
        requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_CALL_LOG}, 1);
        PushService.refreshToken(this);
        checkUpdate();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        open(intent);
    }

    @Override public void onBackPressed() {
        WebView w = crm.isShown() ? crm : icm;
        if (w.isShown() && w.canGoBack()) {
            w.goBack();
        } else if (SystemClock.uptimeMillis() - backAt < 2000) {
            super.onBackPressed();
        } else {
            backAt = SystemClock.uptimeMillis();
            toast(R.string.press_back_again);
        }
    }

    /** A tapped alert: switch to its app and load its link. */
    private boolean open(Intent i) {
        String app = i.getStringExtra(Notifier.EXTRA_APP), link = i.getStringExtra(Notifier.EXTRA_LINK);
        if (app != null && link != null) show(app, link);
        return app != null && link != null;
    }

    private void choose(String app) {
        Api.prefs(this).edit().putString("app", app).apply();
        show(app, null);
    }

    /** Shows the app's WebView and marks its tab; loads link, or the home page the first time. */
    private void show(String app, String link) {
        boolean isIcm = "icm".equals(app);
        WebView w = isIcm ? icm : crm;
        findViewById(R.id.welcome).setVisibility(View.GONE);
        findViewById(R.id.tabbar).setVisibility(View.VISIBLE);
        crm.setVisibility(isIcm ? View.GONE : View.VISIBLE);
        icm.setVisibility(isIcm ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.tab_crm)).setTextColor(getColor(isIcm ? R.color.tab_text : R.color.tab_text_active));
        ((TextView) findViewById(R.id.tab_icm)).setTextColor(getColor(isIcm ? R.color.tab_text_active : R.color.tab_text));
        if (link != null || w.getUrl() == null) w.loadUrl((isIcm ? ICM : CRM) + (link == null ? "/" : link));
    }

    /** Banner from the cached update at once, then from a fetch off the main thread. */
    private void checkUpdate() {
        SharedPreferences prefs = Api.prefs(this);
        showUpdate(UpdateChecker.cached(prefs));
        new Thread(() -> {
            UpdateChecker.Info info = UpdateChecker.fetch();
            if (info == null) return;
            UpdateChecker.store(prefs, info);
            runOnUiThread(() -> showUpdate(info));
        }).start();
    }

    private void showUpdate(UpdateChecker.Info info) {
        boolean newer = UpdateChecker.isNewer(info);
        if (newer) {
            update = info;
            ((TextView) findViewById(R.id.update_text)).setText(getString(R.string.update_available, info.versionName));
        }
        findViewById(R.id.update_banner).setVisibility(newer ? View.VISIBLE : View.GONE);
    }

    /** Downloads the APK into an installer session and commits it, or asks for the permission. */
    private void install(String url) {
        if (!getPackageManager().canRequestPackageInstalls()) {
            toast(R.string.update_allow_installs);
            startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())));
            return;
        }
        toast(R.string.update_downloading);
        new Thread(() -> {
            try {
                PackageInstaller pi = getPackageManager().getPackageInstaller();
                int id = pi.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
                try (PackageInstaller.Session s = pi.openSession(id)) {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);
                    if (conn.getResponseCode() / 100 != 2) {
                        s.abandon();
                        throw new IOException("HTTP " + conn.getResponseCode());
                    }
                    try (InputStream in = conn.getInputStream(); OutputStream out = s.openWrite("update.apk", 0, -1)) {
                        byte[] chunk = new byte[8192];
                        for (int n; (n = in.read(chunk)) > 0; ) out.write(chunk, 0, n);
                        s.fsync(out);
                    }
                    Intent status = new Intent("com.pelrevia.crm.INSTALL_STATUS").setPackage(getPackageName());
                    s.commit(PendingIntent.getBroadcast(this, id, status, PendingIntent.FLAG_MUTABLE).getIntentSender());
                }
            } catch (Exception e) {
                Log.e("PelreVia", "update download failed", e);
                runOnUiThread(() -> toast(R.string.update_download_failed));
            }
        }).start();
    }

    private void toast(int text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /** The page after sign-in: keeps both tokens and starts the periodic job. */
    @JavascriptInterface public void signedIn(String accessToken, String alertToken) {
        Api.prefs(this).edit().putString("accessToken", accessToken).putString("alertToken", alertToken).apply();
        SyncJobService.schedule(this);
    }

    @JavascriptInterface public void signedOut() {
        Api.prefs(this).edit().remove("accessToken").remove("alertToken").apply();
        SyncJobService.cancel(this);
    }

    /** JSON with notify, battery and push. */
    @JavascriptInterface public String alertStatus() {
        JSONObject o = new JSONObject();
        Notifier.putAlertStatus(this, o);
        return o.toString();
    }
}
