/*
 * Keeps the on-screen pad state in two bit masks that native code writes through set and
 * JavaScript reads through the annotated methods. buttons reports the keys held right now.
 * consumeTaps returns every bit pressed since its last call and clears them, so a press released
 * between two polls is still seen once.
 */
package io.github.daltaria.android;

import android.webkit.JavascriptInterface;

import java.util.concurrent.atomic.AtomicInteger;

/** JavaScript-visible virtual pad state. */
public final class VirtualPadBridge {
    /**
     * Each key has its own bit, so states combine with OR, for example UP | OK is 17.
     */
    public static final int UP = 1 << 0, DOWN = 1 << 1, LEFT = 1 << 2, RIGHT = 1 << 3;
    public static final int OK = 1 << 4, CANCEL = 1 << 5, SHIFT = 1 << 6, MENU = 1 << 7;
    public static final int PAGEUP = 1 << 8, PAGEDOWN = 1 << 9;

    /**
     * The updates are atomic so set and the JavaScript polls can run on different threads without
     * losing bits.
     */
    private final AtomicInteger heldMask = new AtomicInteger();
    private final AtomicInteger tapMask = new AtomicInteger();

    public void set(String symbol, boolean pressed) {
        int bit = bitFor(symbol);
        if (bit == 0) return;
        if (pressed) {
            heldMask.getAndUpdate(v -> v | bit);
            tapMask.getAndUpdate(v -> v | bit);
        } else {
            // A release clears only the held bit, so the tap bit survives until consumeTaps reads
            // it.
            heldMask.getAndUpdate(v -> v & ~bit);
        }
    }

    public void clear() { heldMask.set(0); tapMask.set(0); }

    @JavascriptInterface
    public int buttons() { return heldMask.get(); }

    /** One-shot taps for buttons pressed between JavaScript polls. */
    @JavascriptInterface
    public int consumeTaps() { return tapMask.getAndSet(0); }

    private static int bitFor(String symbol) {
        // Null and unknown symbols map to 0, which set ignores; "escape" is an alias for CANCEL.
        if (symbol == null) return 0;
        switch (symbol) {
            case "up": return UP;
            case "down": return DOWN;
            case "left": return LEFT;
            case "right": return RIGHT;
            case "ok": return OK;
            case "cancel": case "escape": return CANCEL;
            case "shift": return SHIFT;
            case "menu": return MENU;
            case "pageup": return PAGEUP;
            case "pagedown": return PAGEDOWN;
            default: return 0;
        }
    }
}
