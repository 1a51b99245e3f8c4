/*
 * Gives every test a freshly launched game on a 1080 x 1920 canvas, plus helpers that stand in for
 * the player and the game loop. frame runs one Step and one Draw. touch, tap and tilt feed input,
 * and screen reads back the texts drawn in a frame. startLevel goes from the menu to a moving road
 * with no obstacles. Subclasses seed stored state in beforeLaunch, which start calls before the
 * activity exists.
 */
package com.torvalin.classicbusdrive;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Starts the game from its launcher on an xxhdpi phone with an accelerometer, and does the
 * holder's part of the game thread: Robolectric's holder has no Surface, so the tests call
 * Step() and Draw() on a 1080 x 1920 canvas themselves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public abstract class GameTest {

    ActivityController<MainActivity> controller;
    Surface game;
    Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
    SensorManager sensors;
    Sensor accelerometer;

    @Before
    public void start() {
        // Gives every media source empty info, so the game's music player can be prepared under
        // Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added before launch so the game finds it when it registers for
        // tilt.
        shadowOf(sensors).addSensor(accelerometer);
        beforeLaunch();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        game = MainActivity.surface;
        game.Draw(canvas); // the first frame sizes the game and scales its images
    }

    void beforeLaunch() {
    }

    void frame() {
        game.Step();
        game.Draw(canvas);
    }

    void touch(int action, float x, float y) {
        // Down time, event time and meta state are all 0; only the action and position matter to
        // the game.
        game.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    void tilt(float x, float y) {
        // z is 9.8, gravity with the phone lying flat. x and y are the tilt the game reads as
        // steering.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{x, y, 9.8f}).setTimestamp(1).build());
    }

    /** Draws one frame and returns the texts that it drew. */
    String screen() {
        // Clearing the history first means only this frame's texts are returned. Joined with
        // newlines, neighbouring texts can be matched as one sequence such as "Ann\n50\n".
        shadowOf(canvas).resetCanvasHistory();
        game.Draw(canvas);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++)
            texts.append(shadowOf(canvas).getDrawnTextEvent(i).text).append('\n');
        return texts.toString();
    }

    /** Play, a tap past the instructions and the countdown run out: the road is moving. */
    void startLevel() {
        // The tap at 30% height is Play, and the centre tap dismisses the instructions.
        tap(540, 1920 * .30f);
        tap(540, 960);
        // Moves the clock past the countdown, so the next frame starts the level.
        ShadowSystemClock.advanceBy(Duration.ofMillis(3000));
        frame();
        // Removes whatever the first frame spawned, so each test sets its own obstacles.
        clearObstacles();
    }

    void clearObstacles() {
        game.obstaclex.clear();
        game.obstacley.clear();
        game.obstacletype.clear();
    }

    /** Puts an obstacle of the given type at (x, y), as create_obstacle does at the top. */
    void place(int type, int x, int y) {
        // create_obstacle appends one entry to each of the three parallel lists, and the last x
        // and y are then overwritten.
        game.create_obstacle(type);
        game.obstaclex.set(game.obstaclex.size() - 1, x);
        game.obstacley.set(game.obstacley.size() - 1, y);
    }
}
