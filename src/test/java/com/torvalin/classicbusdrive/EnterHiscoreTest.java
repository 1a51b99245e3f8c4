/*
 * Drives whole runs into the name entry. A stored table of 100 down to 10 is seeded before launch.
 * crashWith sets a score, crashes the car, taps past game over and returns the activity the game
 * started. enter runs EnterHiscore with a typed name and presses OK.
 */
package com.torvalin.classicbusdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A run that makes the top ten asks for a name and stores it in its place. */
public class EnterHiscoreTest extends GameTest {

    SharedPreferences scores;

    @Override
    void beforeLaunch() {
        scores = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        SharedPreferences.Editor editor = scores.edit();
        for (int i = 0; i < 10; i++)
            editor.putInt("score" + i, 100 - i * 10).putString("name" + i, "P" + i);
        editor.commit();
    }

    /** Ends a run with the given score on a crash and taps the game over screen. */
    Intent crashWith(int score) {
        startLevel();
        game.score = score;
        // An obstacle placed exactly on the car makes the next frame a crash.
        place(game.car3_3, (int) game.carx, (int) game.cary);
        frame();
        assertEquals(game.gameover, game.state);
        tap(540, 960);
        assertEquals(game.menu, game.state);
        // Null when the game started nothing, which is how a score that does not qualify shows up.
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    EnterHiscore enter(Intent intent, String name) {
        EnterHiscore entry = Robolectric.buildActivity(EnterHiscore.class, intent).setup().get();
        ((EditText) entry.findViewById(R.id.name)).setText(name);
        entry.findViewById(R.id.ok).performClick();
        return entry;
    }

    @Test
    public void aScoreAboveTheTenthTakesItsRankedPlace() {
        // 35 lands between 40 and 30, so it takes place 7, as traced in EnterHiscore.
        Intent intent = crashWith(35);
        assertEquals(EnterHiscore.class.getName(), intent.getComponent().getClassName());
        assertEquals(35, intent.getIntExtra("score", 0));

        assertTrue(enter(intent, "Zoe").isFinishing());
        // Tapping at 45% height on the menu opens the high score screen.
        tap(540, 1920 * .45f);
        assertTrue(screen().contains("P6\n40\nZoe\n35\nP7\n30\nP8\n20\n"));
        // The old tenth entry, P9 with 10, is pushed off the table.
        assertFalse(scores.getAll().containsValue("P9"));
    }

    @Test
    public void aBlankNameIsRefusedAndNothingIsStored() {
        EnterHiscore entry = enter(crashWith(35), "  ");
        assertFalse(entry.isFinishing());
        assertNotNull(((EditText) entry.findViewById(R.id.name)).getError());
        // score7 still holds the seeded 30, so nothing was shifted or saved.
        assertEquals(30, scores.getInt("score7", 0));
    }

    @Test
    public void aScoreNotAboveTheTenthAsksForNoName() {
        // 10 only equals the tenth score, so no entry screen is started and the score is reset.
        assertNull(crashWith(10));
        assertEquals(0, game.score);
    }
}
