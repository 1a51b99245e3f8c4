/*
 * Starts the game: builds the Surface view, tells it whether the display is turned from the
 * device's natural orientation, shows it, and passes on pause, resume and back. The Surface is
 * kept in a static field so EnterHiscore can reach the same game.
 */
package com.torvalin.classicbusdrive;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher: shows the game view full screen in portrait (see the manifest) and hands it the
 * activity's pause, resume and back key.
 */
public class MainActivity extends Activity {

    // The running game, which EnterHiscore stores the new score through
    static Surface surface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each onCreate replaces the static surface, so MainActivity.surface always names the game
        // from the latest activity.
        surface = new Surface(this, this);

        // Held in portrait, a device whose natural orientation is landscape reports a quarter turn
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        surface.default_lanscape = rotation == android.view.Surface.ROTATION_90 || rotation == android.view.Surface.ROTATION_270;

        setContentView(surface);
    }

    @Override
    protected void onPause() {
        super.onPause();
        surface.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        surface.resume();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key never finishes the activity itself; the game
        // decides what back does in each state.
        surface.back();
    }
}
