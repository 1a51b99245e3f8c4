/*
 * Calls the game's rule methods directly, with hand-picked times, types and boxes. It covers when
 * a timed period puts out obstacles and in which lane each type appears. It also checks that boxes
 * sharing only an edge do not collide, and how one step scrolls and removes obstacles. Each test
 * needs only GameTest's launched game; startLevel is used only where a frame must run.
 */
package com.torvalin.classicbusdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the runs rest on: when obstacles come, where they go, and what touches. */
public class RulesTest extends GameTest {

    int[] pair;

    /**
     * A period from time 100 to 200 with frequency 80 spawns every 100 - 80 = 20 steps and sets
     * the top speed to 12.
     */
    void at(int time) {
        game.time = time;
        game.obstacles_at_timeperiod(100, 200, pair, 80, 12);
    }

    @Test
    public void aPeriodSpawnsFromItsStartUntilBeforeItsEndEveryHundredLessFrequencySteps() {
        pair = new int[]{game.car1_1, game.car3_3};
        // 99 is before the start, 200 is the end and is excluded, and 110 is not on the 20-step
        // grid.
        at(99);
        at(200);
        at(110);
        assertTrue(game.obstacletype.isEmpty());
        // 100 and 120 each spawn once, giving two obstacles.
        at(100);
        at(120);
        assertEquals(2, game.obstacletype.size());
        assertEquals(12, game.max_speed, 0);
        assertNotEquals(game.obstacletype.get(0), game.obstacletype.get(1)); // no slot twice in a row

        game.time = 1000000;
        // An end of -1 leaves the period open, so even time 1000000 spawns.
        game.obstacles_at_timeperiod(100, -1, pair, 80, 12);
        assertEquals(3, game.obstacletype.size());
    }

    @Test
    public void eachObstacleIsPlacedInItsLane() {
        // Each lane starts at one of these x values and is 90 px wide (1080 / 12); a placed
        // obstacle's x must fall inside.
        int[] lanestart = {0, 180, 360, 540, 720, 990}; // width 1080, lanes width/12 wide
        int[][] lanes = {
                {game.stone1_left, 0}, {game.stone2_left, 0}, {game.stone3_left, 0},
                {game.car1_1, 1}, {game.car2_1, 1}, {game.car5_1, 1}, {game.car6_1, 1}, {game.car7_1, 1}, {game.star_lane1, 1},
                {game.car1_2, 2}, {game.car2_2, 2}, {game.car5_2, 2}, {game.car6_2, 2}, {game.car7_2, 2},
                {game.car3_3, 3}, {game.car4_3, 3}, {game.car8_3, 3}, {game.car9_3, 3}, {game.car10_3, 3}, {game.star_lane3, 3},
                {game.car3_4, 4}, {game.car4_4, 4}, {game.car8_4, 4}, {game.car9_4, 4}, {game.car10_4, 4},
                {game.tree1, 5}, {game.stone2_right, 5}, {game.stone3_right, 5}};
        for (int[] lane : lanes) {
            game.create_obstacle(lane[0]);
            int x = game.obstaclex.get(game.obstaclex.size() - 1);
            assertTrue("type " + lane[0], x >= lanestart[lane[1]] && x < lanestart[lane[1]] + 90);
        }
        // All 28 types were appended to the three parallel lists together.
        assertEquals(28, game.obstacley.size());
        assertEquals(28, game.obstacletype.size());
    }

    @Test
    public void boxesThatOnlyShareAnEdgeDoNotTouch() {
        assertFalse(game.intersect(10, 10, 20, 20, 10, 15));
        assertFalse(game.intersect(10, 10, 20, 20, 30, 15));
        assertTrue(game.intersect(10, 10, 20, 20, 11, 29));
        // Touching right and bottom edges do not collide; an overlap of a single pixel at (9, 9)
        // does.
        assertFalse(game.checkcollision(0, 0, 10, 10, 10, 0, 10, 10));
        assertFalse(game.checkcollision(0, 0, 10, 10, 0, 10, 10, 10));
        assertTrue(game.checkcollision(0, 0, 10, 10, 9, 9, 10, 10));
    }

    @Test
    public void aStarScrollingByScoresNothingAndTheObstacleBehindALeavingOneStillMoves() {
        startLevel();
        place(game.star_lane3, 600, 1920 + 95);
        place(game.stone2_left, 40, 0);
        frame();
        // A star that scrolls off the bottom scores nothing; only cars score when passed.
        assertEquals(0, game.score);
        assertEquals(1, game.obstacletype.size());
        // The stone after the removed star still moved by car_speed this step, so removing one
        // obstacle does not skip the next.
        assertEquals((int) game.car_speed, (int) game.obstacley.get(0));
    }
}
