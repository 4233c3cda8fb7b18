/*
 * Exposes game file lookups, save storage, display settings and a few host actions to JavaScript
 * in a WebView. File checks consult the mod index before the game index. Every save call passes
 * its file name through safeSaveName first. Settings come from the private "daltaria_port"
 * preferences, each with a fixed default. Haptic, fullscreen and FPS calls are forwarded only when
 * the host activity is a MainActivity.
 */
package io.github.daltaria.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.JavascriptInterface;

public final class AndroidBridge {
    private final Activity activity;
    private final GameIndex gameIndex;
    private final ModIndex modIndex;
    private final SaveStore saves;
    private final SharedPreferences prefs;

    public AndroidBridge(Activity activity, GameIndex gameIndex, ModIndex modIndex, SaveStore saves) {
        this.activity = activity;
        this.gameIndex = gameIndex;
        // A null mod index becomes ModIndex.empty(), so the mod methods need no null check; saves
        // may stay null, and each save method tests for that.
        this.modIndex = modIndex == null ? ModIndex.empty() : modIndex;
        this.saves = saves;
        this.prefs = activity.getSharedPreferences("daltaria_port", Activity.MODE_PRIVATE);
    }

    @JavascriptInterface
    public boolean gameExists(String relativePath) {
        // The game index is asked only when no mod file matches; a hit in either returns true.
        return modIndex.exists(relativePath) || gameIndex.exists(relativePath);
    }

    @JavascriptInterface
    public int activeModCount() {
        return modIndex.modCount();
    }

    @JavascriptInterface
    public String activeMods() {
        return modIndex.summary();
    }

    @JavascriptInterface
    public boolean saveExists(String fileName) {
        return saves != null && saves.exists(safeSaveName(fileName));
    }

    @JavascriptInterface
    public String readSaveBase64(String fileName) {
        return saves == null ? null : saves.readBase64(safeSaveName(fileName));
    }

    @JavascriptInterface
    public boolean writeSaveBase64(String fileName, String base64) {
        return saves != null && saves.writeBase64(safeSaveName(fileName), base64);
    }

    @JavascriptInterface
    public boolean deleteSave(String fileName) {
        return saves != null && saves.delete(safeSaveName(fileName));
    }

    @JavascriptInterface
    public String displayMode() {
        return prefs.getString("display_mode", "fill");
    }

    @JavascriptInterface
    public float renderScale() {
        return prefs.getFloat("render_scale", 0.75f);
    }

    @JavascriptInterface
    public boolean pixelFilter() {
        return prefs.getBoolean("pixel_filter", true);
    }

    @JavascriptInterface
    public boolean showFps() {
        return prefs.getBoolean("show_fps", false);
    }

    @JavascriptInterface
    public int fpsLimit() {
        return prefs.getInt("fps_limit", 60);
    }

    @JavascriptInterface
    public boolean integerScaling() {
        return prefs.getBoolean("integer_scaling", false);
    }

    @JavascriptInterface
    public boolean animatedTilesets() {
        return prefs.getBoolean("animated_tilesets", true);
    }

    @JavascriptInterface
    public void haptic(String type) {
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).performHaptic(type == null ? "button" : type);
        }
    }

    @JavascriptInterface
    public boolean isFullscreen() {
        // Fullscreen state is read from the "hide_nav" key, defaulting to true, while
        // setFullscreen hands the change to the activity instead of writing the preference here.
        return prefs.getBoolean("hide_nav", true);
    }

    @JavascriptInterface
    public void setFullscreen(boolean enabled) {
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).setGameFullscreenFromWeb(enabled);
        }
    }

    @JavascriptInterface
    public void reportFps(double fps) {
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).reportGameFps(fps);
        }
    }

    @JavascriptInterface
    public void log(String message) {
        Log.i("DaltaRiaPort", String.valueOf(message));
    }

    @JavascriptInterface
    public void exitApp() {
        // JavaScript interface calls arrive off the UI thread, so finishing the task is posted to
        // the UI thread.
        activity.runOnUiThread(activity::finishAndRemoveTask);
    }

    /**
     * Reduces any input to a bare file name: backslashes become slashes, everything up to the last
     * slash is dropped, ".." becomes "_", characters other than letters, digits, dot, underscore
     * and hyphen become "_", and .rmmzsave is appended if missing. Example: "../x\a b..c" gives "a
     * b..c", then "a b_c", then "a_b_c.rmmzsave"; null gives "invalid.rmmzsave".
     */
    private static String safeSaveName(String name) {
        if (name == null) return "invalid.rmmzsave";
        String n = name.replace('\\', '/');
        int slash = n.lastIndexOf('/');
        if (slash >= 0) n = n.substring(slash + 1);
        n = n.replace("..", "_").replaceAll("[^A-Za-z0-9._-]", "_");
        if (!n.endsWith(".rmmzsave")) n += ".rmmzsave";
        return n;
    }
}
