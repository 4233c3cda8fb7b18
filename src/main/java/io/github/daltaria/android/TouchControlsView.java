/*
 * Builds a see-through overlay of two top corner buttons and two bottom clusters of artwork with
 * invisible hit zones, and turns finger contact on those zones into key press and release calls on
 * the Listener. The constructor runs buildHud once. The cluster builders stretch each artwork to a
 * fixed dp size and place zones through addZone, which maps rectangles from artwork pixels to that
 * size. The HUD button shows or hides both clusters and notifies the listener, and setHudScale can
 * later scale all four views about their screen corners. Motion-event splitting on the overlay and
 * on both clusters lets several fingers hold different zones at once.
 */
package io.github.daltaria.android;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/** Touch controls and HUD buttons drawn over the artwork images. */
public final class TouchControlsView extends FrameLayout {
    /**
     * key is called with true when a zone is first touched and with false when it is released;
     * onGraphics and onHudToggle fire on clicks of the two top buttons.
     */
    public interface Listener {
        void key(String symbol, boolean pressed);
        void onGraphics();
        void onHudToggle();
    }

    private final Listener listener;
    private ImageView gfxButton;
    private ImageView hudButton;
    private FrameLayout leftCluster;
    private FrameLayout rightCluster;
    /**
     * Starts true because both clusters are added visible; only the HUD button flips it, and each
     * flip applies VISIBLE or GONE to both clusters together.
     */
    private boolean compactVisible = true;
    /**
     * Kept within 0.7 to 1.6 by setHudScale.
     */
    private float hudScale = 1f;

    public TouchControlsView(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        // Clipping is off so children that setHudScale enlarges past their layout bounds still
        // draw in full.
        setClipChildren(false);
        setClipToPadding(false);
        // With splitting on, each finger's events go to the child it landed on, so a d-pad press
        // and an action press can overlap.
        setMotionEventSplittingEnabled(true);
        buildHud();
    }

    private void buildHud() {
        gfxButton = new ImageView(getContext());
        gfxButton.setImageResource(R.drawable.hud_gfx);
        gfxButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // These dp sizes are repeated as pivot values in setHudScale and must change together.
        LayoutParams glp = new LayoutParams(dp(72), dp(92), Gravity.TOP | Gravity.START);
        glp.leftMargin = dp(8); glp.topMargin = dp(8);
        addView(gfxButton, glp);
        gfxButton.setOnClickListener(v -> { if (listener != null) listener.onGraphics(); });

        hudButton = new ImageView(getContext());
        hudButton.setImageResource(R.drawable.hud_hud);
        hudButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutParams hlp = new LayoutParams(dp(80), dp(92), Gravity.TOP | Gravity.END);
        hlp.rightMargin = dp(8); hlp.topMargin = dp(8);
        addView(hudButton, hlp);
        hudButton.setOnClickListener(v -> {
            compactVisible = !compactVisible;
            if (leftCluster != null) leftCluster.setVisibility(compactVisible ? VISIBLE : GONE);
            if (rightCluster != null) rightCluster.setVisibility(compactVisible ? VISIBLE : GONE);
            if (listener != null) listener.onHudToggle();
        });

        // The size given here has to equal outW and outH inside makeDpadCluster, or the hit zones
        // stop lining up with the stretched art; the same holds for the action cluster.
        leftCluster = makeDpadCluster();
        LayoutParams llp = new LayoutParams(dp(156), dp(164), Gravity.BOTTOM | Gravity.START);
        llp.leftMargin = dp(8); llp.bottomMargin = dp(8);
        addView(leftCluster, llp);

        rightCluster = makeActionCluster();
        LayoutParams rlp = new LayoutParams(dp(214), dp(228), Gravity.BOTTOM | Gravity.END);
        rlp.rightMargin = dp(8); rlp.bottomMargin = dp(8);
        addView(rightCluster, rlp);
    }

    private FrameLayout makeDpadCluster() {
        // W and H are the artwork's pixel size; FIT_XY stretches the art to exactly outW by outH,
        // so scaling the zones by the same ratios keeps them over the drawn buttons.
        final int W = 500, H = 526;
        final int outW = dp(156), outH = dp(164);
        FrameLayout cluster = new FrameLayout(getContext());
        cluster.setMotionEventSplittingEnabled(true);
        ImageView art = new ImageView(getContext());
        art.setImageResource(R.drawable.hud_dpad);
        art.setScaleType(ImageView.ScaleType.FIT_XY);
        cluster.addView(art, new LayoutParams(outW, outH));
        addZone(cluster, W, H, outW, outH, 169, 34, 165, 151, "up");
        addZone(cluster, W, H, outW, outH, 11, 179, 161, 149, "left");
        addZone(cluster, W, H, outW, outH, 328, 179, 161, 149, "right");
        addZone(cluster, W, H, outW, outH, 170, 338, 162, 159, "down");
        return cluster;
    }

    private FrameLayout makeActionCluster() {
        final int W = 631, H = 675;
        final int outW = dp(214), outH = dp(228);
        FrameLayout cluster = new FrameLayout(getContext());
        cluster.setMotionEventSplittingEnabled(true);
        ImageView art = new ImageView(getContext());
        art.setImageResource(R.drawable.hud_actions);
        art.setScaleType(ImageView.ScaleType.FIT_XY);
        cluster.addView(art, new LayoutParams(outW, outH));
        // Hit zones in artwork pixel coordinates, scaled to the cluster size.
        addZone(cluster, W, H, outW, outH, 228, 9, 222, 223, "menu");
        addZone(cluster, W, H, outW, outH, 54, 193, 196, 181, "shift");
        addZone(cluster, W, H, outW, outH, 430, 198, 180, 174, "cancel");
        addZone(cluster, W, H, outW, outH, 217, 374, 230, 216, "ok");
        addZone(cluster, W, H, outW, outH, 0, 376, 154, 135, "pageup");
        addZone(cluster, W, H, outW, outH, 469, 390, 160, 128, "pagedown");
        // Three separate areas all send "menu", so any of them acts as the same key.
        addZone(cluster, W, H, outW, outH, 44, 507, 154, 148, "menu");
        addZone(cluster, W, H, outW, outH, 457, 512, 165, 150, "menu");
        return cluster;
    }

    private void addZone(FrameLayout parent, int baseW, int baseH, int outW, int outH,
                         int x, int y, int w, int h, String symbol) {
        // At density 2 for the d-pad "up" zone, sx = 312 / 500 = 0.624 and sy = 328 / 526 ≈
        // 0.6236, giving left 105, top 21, width 103, height 94.
        float sx = (float) outW / baseW;
        float sy = (float) outH / baseH;
        int left = Math.round(x * sx);
        int top = Math.round(y * sy);
        int width = Math.round(w * sx);
        int height = Math.round(h * sy);

        View zone = new View(getContext());
        zone.setBackgroundColor(Color.TRANSPARENT);
        zone.setClickable(true);
        // Not focusable, so the zones stay out of key-focus navigation.
        zone.setFocusable(false);
        // The boolean that handleTouch returns decides whether this zone keeps getting the rest of
        // the gesture.
        zone.setOnTouchListener((v, e) -> handleTouch(symbol, v, e));
        LayoutParams lp = new LayoutParams(width, height);
        lp.leftMargin = left;
        lp.topMargin = top;
        parent.addView(zone, lp);
    }

    /**
     * Each zone gets its own event stream once splitting is on. A later finger on a zone arrives
     * as POINTER_DOWN and lifts as POINTER_UP, so only DOWN counts as a press and only the last
     * finger's UP (or a cancel) as the release.
     */
    private boolean handleTouch(String symbol, View v, MotionEvent e) {
        // Returning false here turns down the first contact, so the zone gets no further events
        // for that gesture.
        if (listener == null || symbol == null) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                listener.key(symbol, true);
                // The dimming stays until release or cancel resets alpha to 1.
                v.setAlpha(0.55f);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                listener.key(symbol, false);
                v.setAlpha(1f);
                return true;
            // Move and other actions are used up without effect, so sliding a finger off a zone
            // keeps its key held until the finger lifts or the gesture is cancelled.
            default:
                return true;
        }
    }

    public void setHudScale(float scale) {
        // Values outside the range are clamped, for example 2.0 becomes 1.6 and 0.5 becomes 0.7.
        hudScale = Math.max(0.7f, Math.min(1.6f, scale));
        if (leftCluster != null) {
            // Each pivot sits on the corner that the view's gravity pins to the screen,
            // bottom-left here, so scaling grows the cluster inward and keeps it on screen.
            leftCluster.setPivotX(0f);
            leftCluster.setPivotY(dp(164));
            leftCluster.setScaleX(hudScale);
            leftCluster.setScaleY(hudScale);
        }
        if (rightCluster != null) {
            rightCluster.setPivotX(dp(214));
            rightCluster.setPivotY(dp(228));
            rightCluster.setScaleX(hudScale);
            rightCluster.setScaleY(hudScale);
        }
        if (gfxButton != null) {
            gfxButton.setPivotX(0f);
            gfxButton.setPivotY(0f);
            gfxButton.setScaleX(hudScale);
            gfxButton.setScaleY(hudScale);
        }
        if (hudButton != null) {
            hudButton.setPivotX(dp(80));
            hudButton.setPivotY(0f);
            hudButton.setScaleX(hudScale);
            hudButton.setScaleY(hudScale);
        }
    }

    private int dp(int v) {
        // Converts dp to pixels with rounding, for example dp(8) at density 2.75 is 22.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
