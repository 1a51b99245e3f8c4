/*
 * Runs a simple emitter whose caller passes the emitter position to step each frame and then calls
 * draw. A step first ages and moves every live puff by speed px along particle_direction, dropping
 * those past particle_life. It then adds amount new puffs at age 0 around the given point. With
 * amount 1 and particle_life 7, eight puffs are live after each step, aged 0 to 7.
 */
package com.torvalin.classicbusdrive;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.Random;

/**
 * A particle emitter, used for the smoke behind the car. Every step lets out new puffs at the
 * emitter and moves the live ones along particle_direction until they are older than
 * particle_life.
 */
public class Particles {

    float x;
    float y;

    int amount; // Puffs let out per step
    int particle_life; // Steps a puff lives
    int particle_direction; // Degrees; 0 points up the screen and 180 straight down
    /**
     * Must not be negative: the random bound 2 * spreadx + 1 would then be below 1 and nextInt
     * would throw. The same holds for spready.
     */
    int spreadx; // A new puff starts up to this many px either side of the emitter
    int spready;
    int speed; // px a puff moves per step

    Bitmap image;
    // One entry per live puff: x, y and age in steps
    ArrayList<float[]> puffs = new ArrayList<float[]>();

    public Particles(Bitmap image, int amount, int particle_life, int particle_direction, int spreadx, int spready, int speed)
    {
        this.image = image;
        this.amount = amount;
        this.particle_life = particle_life;
        this.particle_direction = particle_direction;
        this.spreadx = spreadx;
        this.spready = spready;
        this.speed = speed;
    }

    public void step(float x, float y)
    {
        this.x = x;
        this.y = y;

        double angle = particle_direction * 0.017453292519943295; //PI/180 (degrees to radians)

        // Walks backwards so remove(i) does not shift a puff that is still to be visited.
        for(int i = puffs.size() - 1; i >= 0; i--)
        {
            float[] puff = puffs.get(i);
            // sin and cos turn the heading into a step. At 180 degrees sin is about 0 and cos is
            // -1, so y grows by speed and the puff moves straight down the screen.
            puff[0] += (float)(Math.sin(angle) * speed);
            puff[1] -= (float)(Math.cos(angle) * speed);
            puff[2]++;

            // A puff is dropped on the step its age reaches particle_life + 1, so it is drawn for
            // particle_life + 1 frames.
            if(puff[2] > particle_life)
                puffs.remove(i);
        }

        // New puffs are added after the move, so they are drawn this frame exactly at their spawn
        // point with age 0.
        for(int i = 0; i < amount; i++)
            puffs.add(new float[]{ x + new Random().nextInt(2 * spreadx + 1) - spreadx, y + new Random().nextInt(2 * spready + 1) - spready, 0 });
    }

    public void draw(Canvas canvas)
    {
        for(float[] puff : puffs)
            canvas.drawBitmap(image, puff[0] - image.getWidth()/2, puff[1] - image.getHeight()/2, null);
    }
}
