/*
 * Runs the game folder the player picks with the document-tree picker inside a WebView, and keeps
 * the folder URI in preferences so later launches skip the picker. Page requests to one fixed host
 * never reach the network. serve answers them from the mod folders first, then the bundled
 * translation, then the game folder. Hardware keys mapped by ControllerProfile and the touch zones
 * both feed the one VirtualPadBridge that the page reads. AndroidBridge carries saves, settings
 * and calls from the game back into this activity. The settings menu writes preferences, refreshes
 * the views and reopens itself so each item shows its new value.
 */
package io.github.daltaria.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;

/** Runs the game from the folder the player picked in a WebView, with the HUD drawn over it. */
public final class MainActivity extends Activity implements TouchControlsView.Listener {
    private static final String TAG = "DaltaRiaPort";
    /**
     * shouldInterceptRequest answers requests to this host from local files, and every other host
     * loads normally.
     */
    private static final String HOST = "appassets.androidplatform.net";
    private static final String ORIGIN = "https://" + HOST + "/";
    /**
     * Request code that ties the picker's result back to onActivityResult.
     */
    private static final int PICK_GAME = 1;
    /**
     * Cycles stepped by next; a stored value that is not in a cycle restarts it at the first
     * entry.
     */
    private static final float[] RENDER_SCALES = {0.5f, 0.75f, 1f};
    private static final float[] HUD_SCALES = {0.8f, 1f, 1.2f, 1.4f};

    /**
     * One pad is shared by gamepad keys, touch controls and the page, which reads it as the
     * VirtualPadBridge interface.
     */
    private final VirtualPadBridge pad = new VirtualPadBridge();
    private SharedPreferences prefs;
    /**
     * Stays disabled when preparing the bundled translation fails, so serve skips it.
     */
    private BundledTranslation translation = BundledTranslation.disabled();
    private GameIndex gameIndex;
    /**
     * Empty until openGame indexes the mods folder, and it stays as it was when that fails.
     */
    private ModIndex modIndex = ModIndex.empty();
    /**
     * bridge, webView, controls and fpsText stay null until showGame runs.
     */
    private AndroidBridge bridge;
    private WebView webView;
    private TouchControlsView controls;
    private TextView fpsText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same preferences file holds the folder URI, the settings and the controller map that
        // ControllerProfile reads.
        prefs = getSharedPreferences("daltaria_port", MODE_PRIVATE);
        try {
            translation = BundledTranslation.prepare(this, message -> Log.i(TAG, message));
        } catch (Exception e) {
            Log.w(TAG, "PT-BR built-in unavailable", e);
            translation = BundledTranslation.disabled();
        }
        // Navigation is hidden by default before any game is shown; setGameFullscreenFromWeb
        // changes the stored choice later.
        applyFullscreen(prefs.getBoolean("hide_nav", true));
        String saved = prefs.getString("game_tree_uri", null);
        // A first launch goes to the picker, and so does a saved folder that can no longer be read
        // or has no start page.
        if (saved == null || !openGame(Uri.parse(saved))) pickGame();
    }

    private void pickGame() {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_GAME);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_GAME) return;
        // Cancelling the picker leaves no game to run.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            finish();
            return;
        }
        Uri tree = data.getData();
        try {
            // A persisted grant lets the saved URI be read again on later launches; when it cannot
            // be taken, the game still opens this time.
            getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException e) {
            Log.w(TAG, "No persistable permission for " + tree, e);
        }
        // The URI is stored only once the game opens. A folder that fails sends the player back to
        // the picker until one works or they cancel.
        if (openGame(tree)) {
            prefs.edit().putString("game_tree_uri", tree.toString()).apply();
        } else {
            pickGame();
        }
    }

    /** Indexes the folder and shows the game; says why and returns false when it cannot. */
    private boolean openGame(Uri tree) {
        GameIndex index;
        try {
            index = GameIndex.build(getContentResolver(), tree);
        } catch (Exception e) {
            Log.w(TAG, "Cannot read game folder " + tree, e);
            Toast.makeText(this, "Não foi possível ler a pasta do jogo.", Toast.LENGTH_LONG).show();
            return false;
        }
        // Prefers index.html at the folder root, then a single index.html anywhere in the tree;
        // none or several give null.
        String start = index.exists("index.html") ? "index.html" : index.findUniqueFileByName("index.html");
        if (start == null) {
            Toast.makeText(this, "A pasta escolhida não tem um único index.html.", Toast.LENGTH_LONG).show();
            return false;
        }
        // Assigned only once a start page is known, so a refused folder leaves the fields as they
        // were.
        gameIndex = index;
        try {
            // A failure here is only logged: modIndex keeps its previous value and the game opens
            // anyway.
            modIndex = ModIndex.build(getExternalFilesDir("mods"));
        } catch (Exception e) {
            Log.w(TAG, "Mods unavailable", e);
        }
        showGame(start);
        return true;
    }

    private void showGame(String start) {
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets the game start audio without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        bridge = new AndroidBridge(this, gameIndex, modIndex, new SaveStore(new File(getFilesDir(), "saves")));
        // Both objects become page globals under these names, and the tests read them back by the
        // same names.
        webView.addJavascriptInterface(bridge, "AndroidBridge");
        webView.addJavascriptInterface(pad, "VirtualPadBridge");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                // Returning null for any other host lets the WebView fetch it itself.
                return HOST.equals(url.getHost()) ? serve(url.getEncodedPath()) : null;
            }
        });

        // Added after the WebView in the FrameLayout, so the controls draw above the game and the
        // FPS text above both; they are root children 0, 1 and 2.
        controls = new TouchControlsView(this, this);
        controls.setHudScale(prefs.getFloat("hud_scale", 1f));
        fpsText = new TextView(this);
        fpsText.setTextColor(Color.WHITE);
        fpsText.setBackgroundColor(0x80000000);
        fpsText.setTextSize(12);
        fpsText.setVisibility(View.GONE);

        FrameLayout root = new FrameLayout(this);
        root.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(controls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(fpsText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        setContentView(root);
        // Slashes stay unencoded, so a start of "www/index.html" loads ORIGIN + "www/index.html"
        // and serve sees that same relative path.
        webView.loadUrl(ORIGIN + Uri.encode(start, "/"));
    }

    /** Serves a path from the mods, then the translation, then the game folder; 404 when none has it. */
    private WebResourceResponse serve(String path) {
        // The normalized name is used to refuse parent references and to pick the MIME type; the
        // lookups below use the path as received.
        String name = GameIndex.normalize(path);
        InputStream in = null;
        try {
            // normalize returns this marker for any path with a ".." segment, percent-encoded ones
            // included, so those requests end in 404.
            if (!name.equals("__invalid__")) {
                // Mods are checked before the translation and the game, so a mod file replaces
                // both.
                GameIndex.Entry entry = modIndex.get(path);
                if (entry != null) in = entry.open(getContentResolver());
                else if (translation.has(path)) in = translation.open(path);
                else if ((entry = gameIndex.get(path)) != null) in = entry.open(getContentResolver());
            }
        } catch (Exception e) {
            Log.w(TAG, "Cannot open " + path, e);
        }
        // A 404 with no body tells the page the file is missing; an open that threw above also
        // ends here.
        if (in == null) return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null);
        // "data/Map001.json" gives "json". A name with no dot gives lastIndexOf -1, so the whole
        // lowercased name becomes the extension.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // Extensions with no known type are served as raw bytes.
        return new WebResourceResponse(mime == null ? "application/octet-stream" : mime, "UTF-8", in);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        String symbol = ControllerProfile.symbolFor(prefs, event.getKeyCode());
        // Unmapped keys go on to normal dispatch, and mapped ones are always consumed.
        if (symbol == null) return super.dispatchKeyEvent(event);
        // Only the first down event presses the button. Repeats with a count above zero are
        // consumed with no new press, so a held key gives one tap.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) pad.set(symbol, true);
        else if (event.getAction() == KeyEvent.ACTION_UP) pad.set(symbol, false);
        return true;
    }

    @Override
    public void key(String symbol, boolean pressed) {
        // Touch zones forward their presses here, into the same pad the gamepad uses.
        pad.set(symbol, pressed);
    }

    @Override
    public void onHudToggle() {
        // Hidden clusters cannot send the release of a button held while they hid.
        pad.clear();
    }

    /** The settings menu: each item shows its value, and a tap steps it to the next one. */
    @Override
    public void onGraphics() {
        // The HUD scale comes from preferences, while every other value shown comes from the
        // bridge.
        float hudScale = prefs.getFloat("hud_scale", 1f);
        String[] items = {
            "Modo de tela: " + bridge.displayMode(),
            "Escala de renderização: " + bridge.renderScale(),
            "Filtro de pixels: " + onOff(bridge.pixelFilter()),
            "Mostrar FPS: " + onOff(bridge.showFps()),
            "Limite de FPS: " + bridge.fpsLimit(),
            "Escala inteira: " + onOff(bridge.integerScaling()),
            "Tiles animados: " + onOff(bridge.animatedTilesets()),
            "Tela cheia: " + onOff(bridge.isFullscreen()),
            "Tamanho do HUD: " + hudScale,
            "Controle"
        };
        new AlertDialog.Builder(this).setTitle("Gráficos").setItems(items, (dialog, which) -> {
            SharedPreferences.Editor editor = prefs.edit();
            switch (which) {
                // Any mode other than "fill" steps to "fill".
                case 0: editor.putString("display_mode", "fill".equals(bridge.displayMode()) ? "fit" : "fill"); break;
                // With RENDER_SCALES, 0.75 steps to 1 and 1 wraps back to 0.5.
                case 1: editor.putFloat("render_scale", next(RENDER_SCALES, bridge.renderScale())); break;
                case 2: editor.putBoolean("pixel_filter", !bridge.pixelFilter()); break;
                case 3: editor.putBoolean("show_fps", !bridge.showFps()); break;
                // 30 steps to 60, and any other limit steps to 30.
                case 4: editor.putInt("fps_limit", bridge.fpsLimit() == 30 ? 60 : 30); break;
                case 5: editor.putBoolean("integer_scaling", !bridge.integerScaling()); break;
                case 6: editor.putBoolean("animated_tilesets", !bridge.animatedTilesets()); break;
                // This method writes hide_nav and applies the system bars itself, so the editor
                // below commits nothing for this item.
                case 7: setGameFullscreenFromWeb(!bridge.isFullscreen()); break;
                // From the default 1, one step gives 1.2, two give 1.4 and three wrap to 0.8.
                case 8: editor.putFloat("hud_scale", next(HUD_SCALES, hudScale)); break;
                // The controller menu takes over, so the return skips the refresh and the reopen
                // below.
                default: showControllerMenu(); return;
            }
            editor.apply();
            // Reapplies the settings that live in this activity's own views rather than in the
            // page.
            controls.setHudScale(prefs.getFloat("hud_scale", 1f));
            fpsText.setVisibility(bridge.showFps() ? View.VISIBLE : View.GONE);
            // Reopening rebuilds the labels, so the tapped item shows its new value.
            onGraphics();
        }).show();
    }

    /** One item per action with its button; a tap picks another button, "Padrão" restores the defaults. */
    private void showControllerMenu() {
        String[] items = new String[ControllerProfile.ACTIONS.length];
        for (int i = 0; i < items.length; i++) {
            // candidateIndexForCode turns the stored key code into an index of CANDIDATE_LABELS,
            // and that index must be in range for this lookup.
            items[i] = ControllerProfile.ACTION_LABELS[i] + ": "
                    + ControllerProfile.CANDIDATE_LABELS[ControllerProfile.candidateIndexForCode(ControllerProfile.getCode(prefs, i))];
        }
        new AlertDialog.Builder(this).setTitle("Controle")
                .setItems(items, (dialog, action) -> new AlertDialog.Builder(this)
                        .setTitle(ControllerProfile.ACTION_LABELS[action])
                        .setSingleChoiceItems(ControllerProfile.CANDIDATE_LABELS,
                                ControllerProfile.candidateIndexForCode(ControllerProfile.getCode(prefs, action)),
                                (choice, which) -> {
                                    // The tapped row's index picks its key code from
                                    // CANDIDATE_CODES.
                                    ControllerProfile.setCode(prefs, action, ControllerProfile.CANDIDATE_CODES[which]);
                                    choice.dismiss();
                                    // Reopens the list so the row shows the new button.
                                    showControllerMenu();
                                })
                        .show())
                .setNeutralButton("Padrão", (dialog, which) -> {
                    // Reopening after the reset shows every action's default button.
                    ControllerProfile.reset(prefs);
                    showControllerMenu();
                })
                .show();
    }

    private static String onOff(boolean on) {
        return on ? "ligado" : "desligado";
    }

    /** The value after current in values, or the first when current is the last or not among them. */
    private static float next(float[] values, float current) {
        // The loop stops one short of the end, so a match on the last value falls through to
        // values[0]. With HUD_SCALES, 1.4 gives 0.8 and 1 gives 1.2.
        for (int i = 0; i < values.length - 1; i++) if (values[i] == current) return values[i + 1];
        return values[0];
    }

    void performHaptic(String type) {
        // View calls must run on the UI thread. "button" gives VIRTUAL_KEY, and any other type,
        // null included, gives LONG_PRESS.
        runOnUiThread(() -> getWindow().getDecorView().performHapticFeedback("button".equals(type)
                ? HapticFeedbackConstants.VIRTUAL_KEY : HapticFeedbackConstants.LONG_PRESS));
    }

    void setGameFullscreenFromWeb(boolean enabled) {
        // Stored first, so onCreate applies the same choice on the next launch.
        prefs.edit().putBoolean("hide_nav", enabled).apply();
        runOnUiThread(() -> applyFullscreen(enabled));
    }

    void reportGameFps(double fps) {
        runOnUiThread(() -> {
            // There is nothing to update before showGame builds the view.
            if (fpsText == null) return;
            // "%.0f" rounds, so 59.6 shows as "60 FPS".
            fpsText.setText(String.format(Locale.ROOT, "%.0f FPS", fps));
            // Visibility is re-read from show_fps on every report.
            fpsText.setVisibility(prefs.getBoolean("show_fps", false) ? View.VISIBLE : View.GONE);
        });
    }

    private void applyFullscreen(boolean hide) {
        // Hiding sets the immersive sticky flags. Showing keeps only LAYOUT_STABLE, which clears
        // the flags that hide the bars.
        getWindow().getDecorView().setSystemUiVisibility(hide
                ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                : View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    @Override
    protected void onDestroy() {
        translation.close();
        // webView is null when no folder was ever opened.
        if (webView != null) webView.destroy();
        super.onDestroy();
    }
}
