/*
 * Plays runs frame by frame to check the game rules seen by the player. Scoring comes from passed
 * cars and stars, steering is clamped by tilt and the road edges, and boost changes speed and the
 * smoke. It also covers the mute toggles, tilt calibration and the stored high score table. Every
 * test starts from GameTest's launched game and startLevel's cleared road.
 */
package com.torvalin.classicbusdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowSoundPool;

/** A run, boost and the smoke, the toggles, settings and high scores. */
public class PlayTest extends GameTest {

    @Test
    public void aRunScrollsScoresPassedCarsAndStarsAndEndsOnACrash() {
        startLevel();
        assertTrue(game.levelstarted);
        assertTrue(game.music.isPlaying());
        float road = game.street_y[0];

        // 95 px below the bottom, this car leaves the screen during the step and scores as passed.
        place(game.car1_1, 300, 1920 + 95); // leaves the bottom this step
        place(game.star_lane1, (int) game.carx, (int) game.cary); // under the car
        frame();
        assertNotEquals(road, game.street_y[0], 0);
        // 2 for the passed car plus 10 for the star picked up under the car.
        assertEquals(2 + 10, game.score);
        assertEquals(19, game.scorestar_countdown);
        // Both the car off screen and the collected star are removed in the same step.
        assertTrue(game.obstacletype.isEmpty());

        // Nothing spawns before time 30; at 30 the first timed period puts out one obstacle.
        while (game.time < 30)
            frame();
        assertEquals(1, game.obstacletype.size()); // the first of the period's obstacles

        place(game.car3_3, (int) game.carx, (int) game.cary);
        frame();
        assertEquals(game.gameover, game.state);
        assertFalse(game.music.isPlaying());
        assertTrue(screen().contains(controller.get().getString(R.string.game_over)));
    }

    @Test
    public void tiltSteersTheCarAndTheRoadEdgesHoldIt() {
        startLevel();
        tilt(0, -6);
        frame();
        assertTrue(game.carx > 540);
        for (int i = 0; i < 15; i++)
            frame();
        // The right edge is 75% of the width. The car is pulled back to it and then moves one more
        // step of about 15 px before the next clamp, hence the tolerance of 16.
        assertEquals(1080 * .75f + 15, game.carx, 16); // pulled back to the edge, then one step on

        tilt(0, 6);
        for (int i = 0; i < 25; i++)
            frame();
        // The left edge is 18% of the width, with the same one-step overshoot.
        assertEquals(1080 * .18f - 15, game.carx, 16);
    }

    @Test
    public void holdingBoostRaisesTheSpeedLiftsTheCarAndSpeedsTheSmoke() {
        startLevel();
        // Waits for the first spawn so car_speed has reached the period's top speed; it then stays
        // flat without boost, as the next five frames show.
        while (game.time < 30) // the first obstacle sets the period's top speed
            frame();
        clearObstacles();
        float speed = game.car_speed;
        float cary = game.cary;
        for (int i = 0; i < 5; i++)
            frame();
        assertEquals(speed, game.car_speed, 0);

        // The boost control is the area near the bottom right; holding it raises speed and moves
        // the car up.
        touch(MotionEvent.ACTION_DOWN, 1080 * .88f, 1920 * .88f);
        for (int i = 0; i < 5; i++)
            frame();
        assertTrue(game.car_speed > speed);
        assertTrue(game.cary < cary);
        // While boosting, the smoke moves 40 px a step and lives 5 steps. On release it goes back
        // to 10 px and 7 steps.
        assertEquals(40, game.smoke.speed);
        assertEquals(5, game.smoke.particle_life);

        touch(MotionEvent.ACTION_UP, 1080 * .88f, 1920 * .88f);
        frame();
        assertEquals(10, game.smoke.speed);
        assertEquals(7, game.smoke.particle_life);
    }

    @Test
    public void smokeLeavesTheExhaustMovesBackAndFades() {
        startLevel();
        for (int i = 0; i < 20; i++)
            frame();
        Particles smoke = game.smoke;
        // With one puff a step and a life of 7, eight puffs are live: ages 0 to 7.
        assertEquals(7 + 1, smoke.puffs.size()); // one puff a step, each dropped after 7 steps
        float exhausty = game.cary + game.car_img.getHeight() * 0.7f;
        // Index 7 is the newest puff, so it sits at the exhaust: car centre x and 70% down the car
        // image.
        float[] newest = smoke.puffs.get(7);
        float[] older = smoke.puffs.get(6);
        assertEquals(game.carx, newest[0], 1);
        assertEquals(exhausty, newest[1], 1);
        // One step older means 10 px lower: the normal smoke speed, heading down the screen.
        assertEquals(exhausty + 10, older[1], 2);
    }

    @Test
    public void soundAndMusicToggles() {
        ShadowSoundPool sounds = shadowOf(game.sp);
        // The tap at 86% width on the top bar toggles sound. Opening the high scores then plays no
        // beep.
        tap(1080 * .86f, 50);
        assertTrue(game.sound_muted);
        sounds.clearPlayed();
        tap(540, 1920 * .45f);
        assertFalse(sounds.wasResourcePlayed(R.raw.beep));
        // The tap at 80% width and 85% height is the back button on the high score screen.
        tap(1080 * .8f, 1920 * .85f);
        tap(1080 * .86f, 50);
        tap(540, 1920 * .45f);
        assertTrue(sounds.wasResourcePlayed(R.raw.beep));
        tap(1080 * .8f, 1920 * .85f);

        startLevel();
        // The tap at 95% width on the top bar toggles the music and stops or restarts the player
        // at once.
        tap(1080 * .95f, 50);
        assertTrue(game.music_muted);
        assertFalse(game.music.isPlaying());
        tap(1080 * .95f, 50);
        assertFalse(game.music_muted);
        assertTrue(game.music.isPlaying());
    }

    @Test
    public void theSettingsBarStoresTheTiltAsTheZeroOfSteering() {
        tap(540, 1920 * .60f);
        assertEquals(game.settings, game.state);
        // On the settings screen, tapping the centre stores the current tilt as the zero point. A
        // tilt of -3 is kept as calibratey 3.
        tilt(0, -3);
        tap(540, 960);
        assertEquals(3, game.calibratey, 0);
        tap(1080 * .8f, 1920 * .85f);
        assertEquals(game.menu, game.state);

        startLevel();
        float x = game.carx;
        frame();
        // With the same tilt still applied, calibration cancels it and the car does not move.
        assertEquals(x, game.carx, 0.001);
        tilt(0, -5);
        frame();
        assertTrue(game.carx > x);
    }

    @Test
    public void highScoresShowTheStoredTable() {
        // Written after launch, yet shown, so the high score screen uses the table as stored at
        // the time it opens.
        PreferenceManager.getDefaultSharedPreferences(controller.get()).edit().putInt("score0", 50).putString("name0", "Ann").commit();
        tap(540, 1920 * .45f);
        assertEquals(game.hiscores, game.state);
        String shown = screen();
        assertTrue(shown.startsWith(controller.get().getString(R.string.highscore_title)));
        // An empty slot shows "---" and 0.
        assertTrue(shown.contains("Ann\n50\n---\n0\n"));
        tap(1080 * .8f, 1920 * .85f);
        assertEquals(game.menu, game.state);
    }
}
