/*
 * Drives MainActivity under Robolectric from launch through each feature: folder picking and the
 * saved URI, serving with mods, saves, pad input, calls from the game, and both settings menus.
 * Folders are exposed through FolderDocumentsProvider and opened with StartGame. Each check goes
 * through the objects the WebView actually registered, fetched by their interface names. View
 * children are reached by position, so the tests depend on the order in which showGame adds them.
 */
package io.github.daltaria.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each feature, through MainActivity as Robolectric starts it with the stand-in documents provider. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Must match the origin MainActivity loads, because loaded URLs are compared against it.
     */
    private static final String ORIGIN = "https://appassets.androidplatform.net/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads back the object registered on the WebView, so calls reach the same instance the page
     * sees.
     */
    private static AndroidBridge bridge(MainActivity activity) {
        return (AndroidBridge) shadowOf(StartGame.webView(activity)).getJavascriptInterface("AndroidBridge");
    }

    private static VirtualPadBridge pad(MainActivity activity) {
        return (VirtualPadBridge) shadowOf(StartGame.webView(activity)).getJavascriptInterface("VirtualPadBridge");
    }

    /**
     * Reads the whole body and closes the stream.
     */
    private static String body(WebResourceResponse response) throws Exception {
        try (InputStream in = response.getData()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void startAsksAgainForAFolderWithoutIndexThenOpensTheSavedFolder() {
        // An empty temporary folder, so openGame finds no index.html.
        Uri noIndex = FolderDocumentsProvider.serve(tmp.getRoot());
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no saved URI, the first launch opens the folder picker.
        Intent picker = shadowOf(first).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(first).receiveResult(picker, MainActivity.RESULT_OK, new Intent().setData(noIndex));
        assertEquals("A pasta escolhida não tem um único index.html.", ShadowToast.getTextOfLatestToast());
        // A refused folder sends the player back to the picker.
        ShadowActivity.IntentForResult again = shadowOf(first).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, again.intent.getAction());

        Uri game = FolderDocumentsProvider.serve(new File("stubs/game"));
        shadowOf(first).receiveResult(again.intent, MainActivity.RESULT_OK, new Intent().setData(game));
        assertEquals(ORIGIN + "index.html", shadowOf(StartGame.webView(first)).getLastLoadedUrl());

        // A second launch reads the URI saved after the first success and opens without asking.
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(later).getNextStartedActivityForResult());
        assertEquals(ORIGIN + "index.html", shadowOf(StartGame.webView(later)).getLastLoadedUrl());
    }

    @Test
    public void cancellingThePickerClosesTheApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled result with no data finishes the activity.
        shadowOf(activity).receiveResult(picker, MainActivity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void servesModsOverTheGameAndRefusesParentPaths() throws Exception {
        File mods = RuntimeEnvironment.getApplication().getExternalFilesDir("mods");
        // The mods are written before the activity starts, because openGame indexes them only
        // once. Beta is created first to show that name order, not creation order, decides which
        // mod wins.
        for (String mod : new String[] {"Beta", "Alpha"}) {
            File map = new File(mods, mod + "/data/Map001.json");
            map.getParentFile().mkdirs();
            Files.write(map.toPath(), ("{\"mod\":\"" + mod + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        MainActivity activity = StartGame.startWithFolder(new File("stubs/game"));

        // Alpha sorts first, so its copy of the map is served.
        assertEquals("{\"mod\":\"Alpha\"}", body(StartGame.request(activity, ORIGIN + "data/Map001.json")));
        WebResourceResponse page = StartGame.request(activity, ORIGIN + "index.html");
        // The MIME type comes from the ".html" extension.
        assertEquals("text/html", page.getMimeType());
        assertTrue(body(page).contains("Stand-in game page."));
        // A plain parent reference, a percent-encoded one and a missing file all come back as 404
        // with no body.
        for (String refused : new String[] {"../index.html", "data/%2E%2E/index.html", "missing.js"}) {
            WebResourceResponse response = StartGame.request(activity, ORIGIN + refused);
            assertEquals(404, response.getStatusCode());
            assertNull(response.getData());
        }

        AndroidBridge bridge = bridge(activity);
        assertEquals(2, bridge.activeModCount());
        // Names are joined in the same sorted order used for lookups.
        assertEquals("Alpha, Beta", bridge.activeMods());
        assertTrue(bridge.gameExists("index.html"));
        assertFalse(bridge.gameExists("data/Map002.json"));
    }

    @Test
    public void savesGoThroughTheRegisteredBridge() {
        MainActivity activity = StartGame.startWithFolder(new File("stubs/game"));
        AndroidBridge bridge = bridge(activity);
        assertFalse(bridge.saveExists("file1"));
        assertNull(bridge.readSaveBase64("file1"));
        assertTrue(bridge.writeSaveBase64("file1", "c2F2ZQ=="));
        // The bridge stores "file1" with the .rmmzsave suffix in the app's saves folder.
        assertTrue(new File(activity.getFilesDir(), "saves/file1.rmmzsave").isFile());
        assertTrue(bridge.saveExists("file1"));
        // A read returns exactly the Base64 that was written.
        assertEquals("c2F2ZQ==", bridge.readSaveBase64("file1"));
        assertTrue(bridge.deleteSave("file1"));
        assertFalse(bridge.saveExists("file1"));
    }

    @Test
    public void gamepadKeysAndTouchZonesReachThePad() {
        MainActivity activity = StartGame.startWithFolder(new File("stubs/game"));
        VirtualPadBridge pad = pad(activity);

        // A-button down on a fresh pad both holds OK and records one tap.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        assertEquals(VirtualPadBridge.OK, pad.buttons());
        assertEquals(VirtualPadBridge.OK, pad.consumeTaps());
        // A key repeat is consumed but sends no new press.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 1)));
        assertEquals(0, pad.consumeTaps());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        assertEquals(0, pad.buttons());
        // VOLUME_UP has no mapping, so it leaves the pad untouched.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(0, pad.buttons());

        // The root FrameLayout holds the WebView, the controls and the FPS text in that order, so
        // child 1 is the controls view.
        ViewGroup root = (ViewGroup) StartGame.webView(activity).getParent();
        ViewGroup controls = (ViewGroup) root.getChildAt(1);
        // The up zone is found by its position inside TouchControlsView.
        View up = ((ViewGroup) controls.getChildAt(2)).getChildAt(1);
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(VirtualPadBridge.UP, pad.buttons());
        // A second finger on the same zone lifts while the first still holds the key.
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN, 1, 1, 0));
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_UP, 1, 1, 0));
        assertEquals(VirtualPadBridge.UP, pad.buttons());
        // Hiding the HUD drops the held button that its hidden zone could no longer release.
        controls.getChildAt(1).performClick();
        assertEquals(0, pad.buttons());
    }

    @Test
    public void hapticFullscreenAndFpsCallsFromTheGame() {
        MainActivity activity = StartGame.startWithFolder(new File("stubs/game"));
        AndroidBridge bridge = bridge(activity);
        View decor = activity.getWindow().getDecorView();
        // hide_nav defaults to true, so the game starts with navigation hidden.
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);

        bridge.haptic("button");
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(decor).lastHapticFeedbackPerformed());
        bridge.haptic("error");
        // Any type other than "button" gives LONG_PRESS.
        assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(decor).lastHapticFeedbackPerformed());

        bridge.setFullscreen(false);
        assertFalse(bridge.isFullscreen());
        // Turning fullscreen off clears the navigation-hiding flag on the decor view.
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        ViewGroup root = (ViewGroup) StartGame.webView(activity).getParent();
        // Child 2 of the root is the FPS text.
        TextView fps = (TextView) root.getChildAt(2);
        bridge.reportFps(59.6);
        // show_fps defaults to false, so a report updates the text but keeps it hidden.
        assertEquals(View.GONE, fps.getVisibility());
        SharedPreferences prefs = activity.getSharedPreferences("daltaria_port", MainActivity.MODE_PRIVATE);
        prefs.edit().putBoolean("show_fps", true).apply();
        bridge.reportFps(59.6);
        assertEquals(View.VISIBLE, fps.getVisibility());
        // "%.0f" rounds 59.6 to 60.
        assertEquals("60 FPS", fps.getText().toString());
    }

    @Test
    public void graphicsMenuStepsEachSettingTheBridgeReads() {
        MainActivity activity = StartGame.startWithFolder(new File("stubs/game"));
        AndroidBridge bridge = bridge(activity);
        ViewGroup controls = (ViewGroup) ((ViewGroup) StartGame.webView(activity).getParent()).getChildAt(1);
        // Child 0 of the controls opens the graphics menu.
        controls.getChildAt(0).performClick();
        assertEquals("Gráficos", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Each click applies one step and reopens the menu. The loop therefore always clicks the
        // newest dialog and steps items 0 to 8 once each.
        for (int item = 0; item <= 8; item++) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);

        assertEquals("fit", bridge.displayMode());
        assertEquals(1f, bridge.renderScale(), 0f);
        assertFalse(bridge.pixelFilter());
        assertTrue(bridge.showFps());
        assertEquals(30, bridge.fpsLimit());
        assertTrue(bridge.integerScaling());
        assertFalse(bridge.animatedTilesets());
        assertFalse(bridge.isFullscreen());
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // One step from the default HUD scale of 1 gives 1.2. It shows on the first control's
        // scale and in the reopened menu's label.
        assertEquals(1.2f, controls.getChildAt(0).getScaleX(), 0.001f);
        assertEquals("Tamanho do HUD: 1.2", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[8].toString());
    }

    @Test
    public void controllerMenuRemapsAnActionAndRestoresTheDefaults() {
        MainActivity activity = StartGame.startWithFolder(new File("stubs/game"));
        SharedPreferences prefs = activity.getSharedPreferences("daltaria_port", MainActivity.MODE_PRIVATE);
        activity.onGraphics();
        // Item 9 leaves the graphics menu for the controller menu.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(9);
        assertEquals("A / OK: A", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // The button list opens on the current mapping, row 0.
        assertEquals(0, choice.getListView().getCheckedItemPosition());
        // Row 6 maps action 0 to L2.
        shadowOf(choice).clickOnItem(6);

        assertEquals("ok", ControllerProfile.symbolFor(prefs, KeyEvent.KEYCODE_BUTTON_L2));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L2));
        assertEquals(VirtualPadBridge.OK, pad(activity).buttons());
        // The reopened controller menu is now the newest dialog and shows the new button.
        AlertDialog controller = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A / OK: L2", shadowOf(controller).getItems()[0].toString());

        controller.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Idling the main looper lets the neutral button's handler run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // After the reset, L2 is unmapped again and A gives ok once more.
        assertNull(ControllerProfile.symbolFor(prefs, KeyEvent.KEYCODE_BUTTON_L2));
        assertEquals("ok", ControllerProfile.symbolFor(prefs, KeyEvent.KEYCODE_BUTTON_A));
    }
}
