package com.pelrevia.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.CallLog;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowToast;

/** The jobs through the app's own classes; the backend is the test's server, signed in. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = Api.prefs(ctx);
    private final RoboCursor calls = new RoboCursor();
    private Local server;

    @Before public void signIn() throws Exception {
        server = new Local();
        prefs.edit().putString("accessToken", "jwt").putString("alertToken", "at").apply();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);
        calls.setColumnNames(Arrays.asList("number", "type", "date", "duration"));
        calls.setResults(new Object[][] {{"555", 1, 1000L, 60L}, {"556", 2, 2000L, 0L}});
        shadowOf(ctx.getContentResolver()).setCursor(CallLog.Calls.CONTENT_URI, calls);
    }

    @After public void stop() {
        server.server.stop(0);
    }

    private List<Notification> posted() {
        return shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static Intent tap(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private void runJob() throws InterruptedException {
        SyncJobService job = Robolectric.setupService(SyncJobService.class);
        job.onStartJob(null);
        for (int i = 0; i < 100 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(50);
    }

    private static ActivityController<MainActivity> start(String link, String app) {
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).putExtra("link", link).putExtra("app", app)).setup();
    }

    /** The URL of a shown WebView. */
    private static String url(Activity a, int id) {
        WebView w = a.findViewById(id);
        return w.isShown() ? w.getUrl() : null;
    }

    @Test public void firstStartWelcomesThenTheChoiceAndTabsLoadTheirApp() {
        Activity a = start(null, null).get();
        assertTrue(a.findViewById(R.id.welcome).isShown());
        a.findViewById(R.id.choose_icm).performClick();
        assertTrue(!a.findViewById(R.id.welcome).isShown() && a.findViewById(R.id.tabbar).isShown());
        assertEquals("https://icm.example/", url(a, R.id.web_icm));
        a.findViewById(R.id.tab_crm).performClick();
        assertEquals("https://crm.example/", url(a, R.id.web_crm));
        assertEquals(a.getColor(R.color.tab_text_active), ((TextView) a.findViewById(R.id.tab_crm)).getCurrentTextColor());
        assertEquals("https://icm.example/", url(start(null, null).get(), R.id.web_icm));
    }

    @Test public void alertLinkOpensAtStartAndWhileOpen() {
        ActivityController<MainActivity> c = start("/leads/7", "crm");
        assertEquals("https://crm.example/leads/7", url(c.get(), R.id.web_crm));
        c.newIntent(new Intent().putExtra("link", "/t/3").putExtra("app", "icm"));
        assertEquals("https://icm.example/t/3", url(c.get(), R.id.web_icm));
    }

    @Test public void backGoesBackThenAsksOnceThenLeaves() {
        Activity a = start("/a", "crm").get();
        WebView w = a.findViewById(R.id.web_crm);
        shadowOf(w).pushEntryToHistory("/a");
        shadowOf(w).pushEntryToHistory("/b");
        a.onBackPressed();
        a.onBackPressed();
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        assertEquals(a.getString(R.string.press_back_again), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test public void newerUpdateShowsBannerThatInstallsAndCloses() throws Exception {
        server.answers.put("/update.json", "200 {versionCode:2,versionName:'2.0',url:'https://u.example/a.apk'}");
        server.answers.put("/a.apk", "200 apk");
        Activity a = start(null, null).get();
        for (int i = 0; i < 80 && !a.findViewById(R.id.update_banner).isShown(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Version 2.0 is available", ((TextView) a.findViewById(R.id.update_text)).getText().toString());
        a.findViewById(R.id.update_action).performClick();
        assertEquals(a.getString(R.string.update_allow_installs), ShadowToast.getTextOfLatestToast());
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        a.findViewById(R.id.update_action).performClick();
        for (int i = 0; i < 80 && shadowOf(a.getApplication()).getBroadcastIntents().isEmpty(); i++) Thread.sleep(100);
        assertEquals("com.pelrevia.crm.INSTALL_STATUS", shadowOf(a.getApplication()).getBroadcastIntents().get(0).getAction());
        a.findViewById(R.id.update_close).performClick();
        assertFalse(a.findViewById(R.id.update_banner).isShown());
        assertTrue(start(null, null).get().findViewById(R.id.update_banner).isShown()); // from the cache
    }

    @Test public void pageSignInKeepsTokensAndSchedulesOnceThenStatusThenSignOut() throws Exception {
        Activity a = start(null, null).get();
        MainActivity page = (MainActivity) shadowOf((WebView) a.findViewById(R.id.web_icm)).getJavascriptInterface("PelreVia");
        JobScheduler js = a.getSystemService(JobScheduler.class);
        page.signedIn("jwt", "at");
        page.signedIn("jwt", "at");
        assertEquals("jwt at", Api.prefs(a).getString("accessToken", null) + " " + Api.prefs(a).getString("alertToken", null));
        assertEquals(1, js.getAllPendingJobs().size());
        assertTrue(page.alertStatus().matches("\\{\"notify\":\\w+,\"battery\":\\w+,\"push\":\\w+}"));
        page.signedOut();
        assertFalse(Api.prefs(a).contains("alertToken") || Api.prefs(a).contains("accessToken"));
        assertEquals(0, js.getAllPendingJobs().size());
    }

    @Test public void dataPushPostsAlertsThatOpenTheirLinkAndTokensAreKept() {
        PushService push = Robolectric.setupService(PushService.class);
        push.onMessageReceived(new RemoteMessage.Builder("x").build());
        push.onMessageReceived(new RemoteMessage.Builder("x").addData("title", "Lead")
                .addData("body", "Ann").addData("link", "/leads/7").addData("app", "icm").build());
        Intent first = tap(posted().get(0));
        assertEquals("new_leads", posted().get(0).getChannelId());
        assertEquals(MainActivity.class.getName(), first.getComponent().getClassName());
        assertEquals("/leads/7 icm", first.getStringExtra("link") + " " + first.getStringExtra("app"));
        push.onMessageReceived(new RemoteMessage.Builder("x").addData("title", "Lead").build());
        assertEquals(2, posted().size());
        assertTrue(posted().stream().anyMatch(n -> "/".equals(tap(n).getStringExtra("link"))));
        assertFalse(prefs.contains("leadAlertAt")); // the poll keeps its own window

        push.onNewToken("t1");
        assertEquals("t1", prefs.getString("pushToken", null));
    }

    @Test public void jobPostsNewAlertsThenSendsCallsAfterTheWatermark() throws Exception {
        server.answers.put("/rpc/device_lead_alerts", "200 [{title:'A',link:'/leads/1'},{title:'B'}]");
        server.answers.put("/rpc/device_sync_calls", "200 null");
        runJob();
        assertEquals(2, posted().size());
        assertTrue(server.requests.get(0).startsWith("/rpc/device_lead_alerts {\"p_token\":\"at\",\"p_since\":\"20"));
        assertTrue(server.requests.get(1).startsWith("/rpc/device_sync_calls {\"p_token\":\"at\",\"p_calls\":"
                + "[{\"number\":\"555\",\"type\":1,\"date\":1000,\"duration\":60},{\"number\":\"556\""));

        // Five alerts post one summary; no call is newer than the watermark now.
        server.answers.put("/rpc/device_lead_alerts", "200 [{},{},{},{},{}]");
        runJob();
        assertEquals("2000", calls.selectionArgs[0]);
        assertEquals(3, posted().size());
        assertTrue(posted().stream().anyMatch(n -> "5 new leads".equals(n.extras.getString(Notification.EXTRA_TITLE))
                && "/leads".equals(tap(n).getStringExtra("link"))));
    }

    @Test public void serverErrorKeepsBothWatermarks() throws Exception {
        prefs.edit().putLong("leadAlertAt", 5L).apply();
        server.answers.put("/rpc/device_lead_alerts", "500 ");
        server.answers.put("/rpc/device_sync_calls", "500 ");
        runJob();
        assertEquals(2, server.requests.size());
        assertEquals(5L, prefs.getLong("leadAlertAt", 0) + prefs.getLong("callSyncAt", 0));
    }

    @Test public void nothingIsRequestedWithoutTokensOrCallLogPermission() throws Exception {
        prefs.edit().remove("alertToken").apply();
        runJob();
        prefs.edit().putString("alertToken", "at").apply();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CALL_LOG);
        CallSync.syncAll(ctx);
        assertEquals(0, server.requests.size());
    }
}
