/*
 * Translates Android key codes into the game's button names. The D-pad is fixed to directions,
 * while each of the six actions takes a remappable key code. That code is stored in
 * SharedPreferences under "controller_map_" plus the action name, and a default button applies
 * when none is stored. ACTIONS, ACTION_LABELS and DEFAULT_CODES are parallel arrays indexed by
 * action. CANDIDATE_CODES and CANDIDATE_LABELS list the buttons a remapping screen can offer.
 */
package io.github.daltaria.android;

import android.content.SharedPreferences;
import android.view.KeyEvent;

/**
 * Controller profiles translate Android KeyEvent.KEYCODE_* values to MZ button names.
 */
public final class ControllerProfile {
    public static final String[] ACTIONS = {"ok", "cancel", "shift", "menu", "pageup", "pagedown"};
    public static final String[] ACTION_LABELS = {"A / OK", "B / Cancelar", "X / Dash", "Y / Menu", "L1 / Próximo", "R1 / Anterior"};

    // Keycodes offered for remapping; CANDIDATE_LABELS holds their display names in the same order.
    public static final int[] CANDIDATE_CODES = {
            KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y,
            KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_BUTTON_R2,
            KeyEvent.KEYCODE_BUTTON_THUMBL, KeyEvent.KEYCODE_BUTTON_THUMBR, KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_START
    };
    public static final String[] CANDIDATE_LABELS = {"A", "B", "X", "Y", "L1", "R1", "L2", "R2", "L3", "R3", "Select", "Start"};

    private static final int[] DEFAULT_CODES = {
            KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X,
            KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1
    };

    private ControllerProfile() {}

    public static String symbolFor(SharedPreferences prefs, int keyCode) {
        // Returns null for any key that is neither a D-pad direction nor mapped to an action; when
        // two actions share a key, the earlier one in ACTIONS wins. Example: after setCode(prefs,
        // 0, KEYCODE_BUTTON_R2), R2 yields "ok", and A yields null unless another action uses it.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: return "up";
            case KeyEvent.KEYCODE_DPAD_DOWN: return "down";
            case KeyEvent.KEYCODE_DPAD_LEFT: return "left";
            case KeyEvent.KEYCODE_DPAD_RIGHT: return "right";
            case KeyEvent.KEYCODE_BUTTON_START: {
                // Start opens the menu unless it has been mapped to an action
                for (int i = 0; i < ACTIONS.length; i++) if (getCode(prefs, i) == keyCode) return ACTIONS[i];
                return "menu";
            }
            default:
                for (int i = 0; i < ACTIONS.length; i++) if (getCode(prefs, i) == keyCode) return ACTIONS[i];
                return null;
        }
    }

    public static int getCode(SharedPreferences prefs, int actionIndex) {
        // An out-of-range index gets KEYCODE_UNKNOWN, which matches no real key.
        if (actionIndex < 0 || actionIndex >= ACTIONS.length) return KeyEvent.KEYCODE_UNKNOWN;
        return prefs.getInt("controller_map_" + ACTIONS[actionIndex], DEFAULT_CODES[actionIndex]);
    }

    public static void setCode(SharedPreferences prefs, int actionIndex, int keyCode) {
        if (actionIndex < 0 || actionIndex >= ACTIONS.length) return;
        prefs.edit().putInt("controller_map_" + ACTIONS[actionIndex], keyCode).apply();
    }

    /**
     * Removing the keys, rather than writing defaults, lets getCode fall back to DEFAULT_CODES
     * again.
     */
    public static void reset(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String action : ACTIONS) editor.remove("controller_map_" + action);
        editor.apply();
    }

    /**
     * A code that is not a candidate falls back to index 0, the A button, so callers always get a
     * valid position in CANDIDATE_LABELS.
     */
    public static int candidateIndexForCode(int code) {
        for (int i = 0; i < CANDIDATE_CODES.length; i++) if (CANDIDATE_CODES[i] == code) return i;
        return 0;
    }
}
