/*
 * startBackend runs once for the class and publishes the backend's base URL and login URL as
 * system properties. The test then assigns the AppConfig fields and rebuilds the API client
 * against the same server, and opens MainActivity. It polls until both home lists have content and
 * the backend has gone quiet. After that it dumps the recorded requests, the visible text tree of
 * the screen and of any open dialog, and draws both into one bitmap.
 */
package com.obtavan.auction;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtavan.auction.config.AppConfig;
import com.obtavan.auction.ui.view.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import backend.BackendServer;

/**
 * The start command (mvn test -Dtest=AppStart): starts the backend stand-in, points the settings
 * at it, starts the app (CustomApplication from the manifest, then MainActivity), runs the main
 * looper until the home has loaded, prints the texts on screen and writes a PNG of it
 * (-Dappstart.png=file, default target/appstart.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {
    /**
     * Shared by the class setup and the test; the server records each request it serves.
     */
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new BackendServer();
        // start returns the base URL the server listens on, and this URL is used for both the API
        // and the login page.
        String baseUrl = backend.start();
        System.setProperty("auction.baseUrl", baseUrl);
        System.setProperty("auction.loginUrl", baseUrl + "files/login.html");
        System.out.println("backend stand-in at " + baseUrl);
    }

    @Test
    public void start() throws Exception {
        LoopbackApi.useServer(backend.getBaseUrl());
        // logUrl and loginUrl are built from the base URL that LoopbackApi has just set, so the
        // log and login pages also point at the backend.
        AppConfig.logUrl = AppConfig.baseUrl + "log";
        AppConfig.loginUrl = AppConfig.baseUrl + "files/login.html";

        // setup drives the activity through create, start and resume, so the home screen sends its
        // first requests here.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        RecyclerView goods = (RecyclerView) root.findViewById(R.id.auction_home_goods);
        LinearLayout areas = (LinearLayout) root.findViewById(R.id.auction_home_areas);
        // seen starts at -1, which no request count can equal, so the first pass always resets
        // stable to 0.
        int seen = -1;
        long stable = 0;
        // The loop has a wall-clock limit of 20 seconds. When it runs out, the test carries on and
        // prints whatever is on screen.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            // Runs the main looper's pending tasks, where the Retrofit callbacks land through
            // LoopbackApi's executor, so the adapters get filled.
            shadowOf(Looper.getMainLooper()).idle();
            int count = backend.getRequests().size();
            boolean loaded = goods.getAdapter() != null && goods.getAdapter().getItemCount() > 0 && areas.getChildCount() > 0;
            // stable counts milliseconds without a new request, in 50 ms steps. Once both lists
            // show content, the loop stops after 20 more passes with an unchanged count. For
            // example, a count of 7 seen on 21 passes in a row ends it.
            stable = count == seen ? stable + 50 : 0;
            seen = count;
            if (loaded && stable >= 1000) {
                break;
            }
            Thread.sleep(50);
        }
        // One last pass over the looper after the loop, so work posted during the final sleep
        // appears in the dump.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("---- requests ----");
        for (String request : backend.getRequests()) {
            System.out.println(request);
        }
        System.out.println("---- screen ----");
        printTexts(root, "");
        // Only the newest dialog is checked, so an older dialog that is still open is not printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("---- dialog ----");
            printTexts(dialog.getWindow().getDecorView(), "");
        }
        writePng(root, dialog);
    }

    private static void printTexts(View view, String indent) {
        // isShown is false for a hidden view or for one under a hidden parent, so whole hidden
        // subtrees are skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            // A WebView's content is not made of views, so its URL is printed in its place.
            System.out.println(indent + "[web page " + ((WebView) view).getUrl() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level adds one space, so the printed indent follows the view depth.
                printTexts(group.getChildAt(i), indent + " ");
            }
        }
    }

    private static void writePng(View root, Dialog dialog) {
        try {
            // The bitmap is sized to the laid-out decor view. A zero width or height makes
            // createBitmap throw, and the catch below turns that into the no-PNG line.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            root.draw(canvas);
            if (dialog != null && dialog.isShowing()) {
                View decor = dialog.getWindow().getDecorView();
                canvas.save();
                // Draws the dialog window centred over the screen. For example, a root 1080 pixels
                // wide and a dialog 900 wide shift the dialog right by (1080 - 900) / 2 = 90
                // pixels.
                canvas.translate((root.getWidth() - decor.getWidth()) / 2f, (root.getHeight() - decor.getHeight()) / 2f);
                decor.draw(canvas);
                canvas.restore();
            }
            File file = new File(System.getProperty("appstart.png", "target/appstart.png"));
            // Creates the parent folders of the output path first, so a path such as
            // target/appstart.png works even when target does not exist yet.
            file.getAbsoluteFile().getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen written to " + file.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("no PNG: native graphics mode does not run here (" + e + ")");
        }
    }
}
