package com.pelrevia.crm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start (-Dtest=Start): the app from the launcher against stubs/backend.js. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test public void run() throws Exception {
        Local.route(Integer.parseInt(System.getenv().getOrDefault("PORT", "8787")));
        Activity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        for (int i = 0; i < 100 && !Api.prefs(a).contains("updCode"); i++) Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        WebView crm = a.findViewById(R.id.web_crm), icm = a.findViewById(R.id.web_icm);
        System.out.println("screen: " + (a.findViewById(R.id.welcome).isShown() ? "welcome"
                : crm.isShown() ? "CRM " + crm.getUrl() : "ICM " + icm.getUrl()));
        System.out.println("banner: " + (a.findViewById(R.id.update_banner).isShown()
                ? ((TextView) a.findViewById(R.id.update_text)).getText() : "none"));
        View root = a.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        shot.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/screen.png"));
    }
}
