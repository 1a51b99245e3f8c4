/*
 * Checks the activity's side of the game. It covers the launch state, how pause and resume stop
 * and restart the loop, music and sensor, and that back returns every screen to the menu. It also
 * checks that tilt is read along the axis that matches the display's rotation.
 */
package com.torvalin.classicbusdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSystemClock;

/** The start, leaving and coming back, and the back key. */
public class LauncherTest extends GameTest {

    void back() {
        // Both key actions are sent, as a real press does, so the activity's back handling runs.
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void startsFullScreenInPortraitOnTheMenu() throws Exception {
        MainActivity activity = controller.get();
        // The Surface is the only view set as the activity's content.
        assertSame(game, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).screenOrientation);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(game.menu, game.state);
        assertTrue(screen().contains("Classic Bus Drive"));

        tap(540, 1920 * .30f);
        assertEquals(game.play, game.state);
        assertTrue(game.instructions);
        assertTrue(screen().contains(activity.getString(R.string.instructions_continue)));
    }

    @Test
    public void leavingPausesTheRunAndATapAfterComingBackResumesIt() {
        startLevel();
        // Pausing stops the loop and the music and unregisters the tilt listener, so the run is
        // frozen while away.
        controller.pause();
        assertTrue(game.paused);
        assertFalse(game.isRunning);
        assertFalse(game.music.isPlaying());
        assertFalse(shadowOf(sensors).hasListener(game));

        controller.resume();
        assertTrue(game.isRunning);
        assertTrue(shadowOf(sensors).hasListener(game));
        float road = game.street_y[0];
        // After resuming, the loop runs again but the run stays paused, so a frame leaves the road
        // where it was.
        frame();
        assertEquals(road, game.street_y[0], 0);

        // Any tap on the paused run resumes it; the music restarts and the road moves on the next
        // frame.
        tap(100, 960);
        assertFalse(game.paused);
        assertTrue(game.music.isPlaying());
        frame();
        assertNotEquals(road, game.street_y[0], 0);
    }

    @Test
    public void leavingDuringTheCountdownStillStartsTheLevelOnReturn() {
        tap(540, 1920 * .30f);
        tap(540, 960);
        controller.pause();
        // Ten seconds pass while away, far beyond the three-second countdown; the level must still
        // start on the first frame back.
        ShadowSystemClock.advanceBy(Duration.ofMillis(10000));
        controller.resume();
        frame();
        assertTrue(game.levelstarted);
    }

    @Test
    public void backReturnsToTheMenuAndOffersTheScoreEntryAfterACrash() {
        startLevel();
        back();
        assertEquals(game.menu, game.state);
        assertFalse(game.music.isPlaying());
        // 60% height opens settings and 45% opens the high scores; back from each returns to the
        // menu.
        tap(540, 1920 * .60f);
        back();
        assertEquals(game.menu, game.state);
        tap(540, 1920 * .45f);
        back();
        assertEquals(game.menu, game.state);

        startLevel();
        game.score = 5;
        place(game.car3_3, (int) game.carx, (int) game.cary);
        frame();
        assertEquals(game.gameover, game.state);
        // On game over, back itself offers the score entry, with the run's score in the "score"
        // extra.
        back();
        Intent entry = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(EnterHiscore.class.getName(), entry.getComponent().getClassName());
        assertEquals(5, entry.getIntExtra("score", 0));
        assertEquals(game.menu, game.state);
    }

    @Test
    public void tiltIsReadAlongTheAxisThatTheDisplaysRotationGives() {
        tilt(0, -2);
        // The value sent is -2 and the value read is 2: in portrait-natural mode sensory is the
        // sensor's y negated.
        assertEquals(2, game.sensory, 0);

        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(android.view.Surface.ROTATION_90);
        // A second launch on a display turned a quarter turn builds a new game that takes over
        // MainActivity.surface.
        Robolectric.buildActivity(MainActivity.class).setup();
        Surface landscape = MainActivity.surface;
        tilt(3, 0);
        // With default_lanscape set, sensory comes from the sensor's x (negated) and sensorx from
        // its y.
        assertEquals(-3, landscape.sensory, 0);
        assertEquals(0, landscape.sensorx, 0);
    }
}
