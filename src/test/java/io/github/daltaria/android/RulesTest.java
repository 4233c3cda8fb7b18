/*
 * Checks, one at a time, the helpers MainActivity relies on: path normalization, the unique
 * start-page search, AndroidBridge's cleaning of save names, controller mapping, pad tap latching
 * and the cached translation zip. Each test builds only what it needs from temporary folders and
 * the application's preferences, cache and assets.
 */
package io.github.daltaria.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the features rest on: paths, save names, controller codes, pad taps and the translation cache. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void normalizeCleansPathsAndMarksParentReferences() {
        // A leading "./" is dropped, backslashes become slashes and "%20" is decoded.
        assertEquals("data/Map 001.json", GameIndex.normalize("./data\\Map%20001.json"));
        assertEquals("img/a.png", GameIndex.normalize("//img//a.png"));
        // A null path gives an empty name rather than throwing.
        assertEquals("", GameIndex.normalize(null));
        // Any ".." segment, one at the end included, gives the marker that serve turns into 404.
        assertEquals("__invalid__", GameIndex.normalize("data/../index.html"));
        assertEquals("__invalid__", GameIndex.normalize("data/.."));
    }

    @Test
    public void findUniqueFileByNameRefusesAmbiguousNames() throws Exception {
        File root = tmp.newFolder("game");
        new File(root, "www/js").mkdirs();
        new File(root, "a").mkdirs();
        new File(root, "b").mkdirs();
        Files.write(new File(root, "www/INDEX.html").toPath(), new byte[] {1});
        Files.write(new File(root, "a/main.js").toPath(), new byte[] {1});
        Files.write(new File(root, "b/main.js").toPath(), new byte[] {1});
        GameIndex index = GameIndex.build(root);
        // The match ignores case and returns the path as stored.
        assertEquals("www/INDEX.html", index.findUniqueFileByName("index.html"));
        // Two files named main.js make the name ambiguous, so the result is null; a folder named
        // js is not a file, so that is null too.
        assertNull(index.findUniqueFileByName("main.js"));
        assertNull(index.findUniqueFileByName("js"));
    }

    @Test
    public void saveNamesStayBareFilesInTheSaveFolder() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        File saves = tmp.newFolder("saves");
        AndroidBridge bridge = new AndroidBridge(activity, GameIndex.build(tmp.newFolder("game")), null, new SaveStore(saves));
        // The directory parts are dropped and the space becomes "_", leaving file_1. "a..b"
        // becomes a_b and a null name becomes "invalid", each with the .rmmzsave suffix.
        assertTrue(bridge.writeSaveBase64("..\\saves/file 1", "AQ=="));
        assertTrue(bridge.writeSaveBase64("a..b", "AQ=="));
        assertTrue(bridge.writeSaveBase64(null, "AQ=="));
        assertTrue(new File(saves, "file_1.rmmzsave").isFile());
        assertTrue(new File(saves, "a_b.rmmzsave").isFile());
        assertTrue(new File(saves, "invalid.rmmzsave").isFile());
        // Exactly three files, all directly in the save folder.
        assertEquals(3, saves.list().length);
        // A bridge with no save store answers false rather than throwing.
        assertFalse(new AndroidBridge(activity, null, null, null).saveExists("file1"));
    }

    @Test
    public void startOpensTheMenuUnlessMappedAndSharedCodesGoToTheFirstAction() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("daltaria_port", Context.MODE_PRIVATE);
        // With no mapping stored, START opens the menu and L2 does nothing.
        assertEquals("menu", ControllerProfile.symbolFor(prefs, KeyEvent.KEYCODE_BUTTON_START));
        assertNull(ControllerProfile.symbolFor(prefs, KeyEvent.KEYCODE_BUTTON_L2));
        ControllerProfile.setCode(prefs, 2, KeyEvent.KEYCODE_BUTTON_START);
        // Mapping action 2 to START takes START over from its menu default.
        assertEquals("shift", ControllerProfile.symbolFor(prefs, KeyEvent.KEYCODE_BUTTON_START));
        ControllerProfile.setCode(prefs, 3, KeyEvent.KEYCODE_BUTTON_A);
        // When two actions share A, the lower-numbered one wins, so A still gives ok.
        assertEquals("ok", ControllerProfile.symbolFor(prefs, KeyEvent.KEYCODE_BUTTON_A));
        // After the remaps, Y no longer gives any action.
        assertNull(ControllerProfile.symbolFor(prefs, KeyEvent.KEYCODE_BUTTON_Y));
    }

    @Test
    public void aTapOutlivesItsReleaseButNotItsPoll() {
        VirtualPadBridge pad = new VirtualPadBridge();
        pad.set("cancel", true);
        pad.set("escape", false);
        pad.set("left", true);
        pad.set("jump", true);
        // The "escape" release ended the cancel press and "jump" changed nothing, so only LEFT is
        // still held.
        assertEquals(VirtualPadBridge.LEFT, pad.buttons());
        // The first poll still reports the released cancel as a tap and then clears the taps,
        // while the held LEFT stays.
        assertEquals(VirtualPadBridge.CANCEL | VirtualPadBridge.LEFT, pad.consumeTaps());
        assertEquals(0, pad.consumeTaps());
        assertEquals(VirtualPadBridge.LEFT, pad.buttons());
    }

    @Test
    public void translationRecopiesACachedZipOfAnotherSize() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File cached = new File(context.getCacheDir(), "daltaria-ptbr-1.0.1.zip");
        // A three-byte file sits where the cached zip goes, so its size differs from the asset's.
        Files.write(cached.toPath(), new byte[] {1, 2, 3});
        long assetSize = context.getAssets().open("translation/ptbr-data.zip").readAllBytes().length;
        try (BundledTranslation translation = BundledTranslation.prepare(context, null)) {
            // prepare replaced it with a full copy of the asset.
            assertEquals(assetSize, cached.length());
            assertFalse(translation.has("data/Map001.json"));
        }
    }
}
