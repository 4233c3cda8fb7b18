// Launcher, run by surefire only when named (-Dtest=StartGame): starts MainActivity under
// Robolectric, answers the folder picker with -Dgame.dir (default stubs/game) through the stand-in
// documents provider, and prints what the WebView loaded. Not part of the app.
package io.github.daltaria.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartGame {
    @Test
    public void start() throws Exception {
        MainActivity activity = startWithFolder(new File(System.getProperty("game.dir", "stubs/game")));
        WebView web = webView(activity);
        String url = shadowOf(web).getLastLoadedUrl();
        System.out.println("Loaded: " + url);
        for (String name : new String[] {"AndroidBridge", "VirtualPadBridge"}) {
            if (shadowOf(web).getJavascriptInterface(name) != null) System.out.println("JavaScript interface: " + name);
        }
        WebResourceResponse page = request(activity, url);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(page.getData(), StandardCharsets.UTF_8))) {
            System.out.println("First line: " + in.readLine());
        }
    }

    /** Starts the app with no saved folder and picks folder in the picker it opens. */
    static MainActivity startWithFolder(File folder) {
        Uri tree = FolderDocumentsProvider.serve(folder);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        return activity;
    }

    static WebView webView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** Asks the WebView's client for a URL, as the WebView does for each request. */
    static WebResourceResponse request(Activity activity, String url) {
        WebView web = webView(activity);
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }
}
