/*
 * Runs a driving game on a SurfaceView. A game thread loops in run() and, roughly every 25 ms,
 * calls Step() to advance the car, road and obstacles, then Draw() to paint the current screen.
 * Touch, back-key and accelerometer callbacks arrive on other threads and change the same fields
 * that those two read. The int field state picks the screen (menu, play, high scores, game over,
 * settings), and touches switch between them. Images are decoded in the constructor but only
 * scaled once the first Draw() call knows the canvas size and runs initialise(). The host must
 * pair pause() and resume() with its own lifecycle.
 */
package com.torvalin.classicbusdrive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

/**
 * Handles its own touches and accelerometer events; the click and long-click listeners are
 * registered but return without acting.
 */
public class Surface extends SurfaceView implements Runnable , View.OnTouchListener,View.OnClickListener,View.OnLongClickListener,SensorEventListener {

    /**
     * volatile so the game thread sees pause() clearing it and leaves its loop; run() loops only
     * while it is true, and resume() is what sets it true.
     */
    volatile boolean isRunning = false; //Flag for pause/resume
    /**
     * Set at the end of initialise(); until then Draw() only records the canvas size and scales
     * the images.
     */
    boolean initialised = false;
    Thread thread = null;// The thread that runs all the time

    /**
     * Canvas size in pixels, -1 until the first Draw() call; Step() skips all movement while
     * either is still -1.
     */
    int width = -1;
    int height = -1;


    /**
     * Accelerometer readings stored when the calibrate bar is tapped; calibratey is subtracted
     * from sensory for steering and for the settings indicator dot.
     */
    float calibratex = 0;
    float calibratey = 0;

    /**
     * When true, onSensorChanged reads x from values[1] and y from -values[0], instead of x from
     * values[0] and y from -values[1].
     */
    boolean default_lanscape = false;

    /**
     * Position and remaining steps of the fading star shown after a scoring pass; Step() sets the
     * countdown to 20 and lifts the star 4 px per step while it is above zero.
     */
    float scorestar_x = 100;
    float scorestar_y  = 200;
    int scorestar_countdown = 0;

    /**
     * carx is the horizontal centre of the car and cary the top edge of its image; car_speed is
     * the per-step scroll in pixels for road and obstacles, and max_speed is the pattern value
     * that Step() turns into the upper limit of car_speed.
     */
    float carx;
    float cary = 400;
    float sensitivity = 5;
    float car_speed = 0;
    float max_speed = 1;

    /**
     * Three parallel lists with one entry per obstacle: centre x, centre y and type. Every add and
     * remove touches all three at the same index, so they always have the same length.
     */
    ArrayList<Integer> obstaclex = new ArrayList<Integer>() ;
    ArrayList<Integer> obstacley = new ArrayList<Integer>() ;
    ArrayList<Integer> obstacletype = new ArrayList<Integer>();
    Bitmap car_img;
    /**
     * Indexed by obstacle type, one slot for each constant below.
     */
    Bitmap[] obstacle_img = new Bitmap[28];

    /**
     * Obstacle types. Each value is an index into obstacle_img and into the points, speed and lane
     * tables, so all four must keep the same order and length of 28.
     */
    final int stone1_left = 0;
    final int car1_1 = 1;
    final int car1_2 = 2;
    final int car2_1 = 3;
    final int car2_2 = 4;
    final int tree1 = 5;
    final int star_lane1 = 6;

    final int car3_3 = 7;
    final int car3_4 = 8;
    final int car4_3 = 9;
    final int car4_4 = 10;
    final int star_lane3 = 11;

    final int stone2_left= 12;
    final int stone3_left= 13;
    final int stone2_right= 14;
    final int stone3_right= 15;

    final int car5_1 = 16;
    final int car5_2 = 17;
    final int car6_1 = 18;
    final int car6_2 = 19;
    final int car7_1 = 20;
    final int car7_2 = 21;

    final int car8_3 = 22;
    final int car8_4 = 23;
    final int car9_3 = 24;
    final int car9_4 = 25;
    final int car10_3 = 26;
    final int car10_4 = 27;


    /**
     * Per type: a positive value is added to score when the obstacle leaves the bottom of the
     * screen. A negative value marks a pickup, and its negation is added on contact, so a star
     * gives 10. Zero scores nothing. Contact with any type whose value is zero or positive ends
     * the game.
     */
    int[] obstacle_points = {0,2,2,2,2,0,-10,4,4,4,4,-10,0,0,0,0,4,4,6,6,8,8,6,6,8,8,10,10};
    /**
     * Per type, scaled by height*0.0005 and subtracted from the road scroll each step. Positive
     * values make an obstacle fall slower than the road, negative values faster, and zero moves it
     * with the road. At height 1920, a speed of 23 becomes 22.08 px.
     */
    int[] obstacle_speed = {0,23,31,25,33,0,0,-17,-12,-19,-14,0,0,0,0,0,27,35,29,37,31,39,-21,-16,-23,-18,-25,-20};
    /**
     * Per type, the horizontal band create_obstacle() uses: 0 is the left edge, 1 to 4 start at
     * 1/6, 1/3, 1/2 and 2/3 of the width, and 5 is the right edge.
     */
    int[] obstacle_lane = {0,1,2,1,2,5,1,3,4,3,4,3,0,0,5,5,1,2,1,2,1,2,3,4,3,4,3,4};

    /**
     * Each selected_ image is the same picture drawn larger while its button is held down;
     * initialise() builds them from the scaled normal images.
     */
    Bitmap play_img;
    Bitmap selected_play_img;

    Bitmap settings_img;
    Bitmap selected_settings_img;

    Bitmap highscores_img;
    Bitmap selected_highscores_img;

    Bitmap exit_img;
    Bitmap selected_exit_img;

    Bitmap home_img;
    Bitmap selected_home_img;

    Bitmap pause_img;
    Bitmap pause_play_img;

    Bitmap boost_img;
    Bitmap selected_speed_img;

    Bitmap instruction_img;

    /**
     * street_y holds the top y of each stacked street tile; initialise() sizes it, and Step()
     * scrolls and wraps the tiles.
     */
    Bitmap street_img;
    float[] street_y;
    Bitmap menu_street_img;
    /**
     * The source that rotateCar() redraws into car_img at the current tilt, so it must never be
     * replaced by a rotated copy.
     */
    Bitmap unrotated_car_img;
    Bitmap smoke_img;
    Bitmap star_img;

    Bitmap sound_img;
    Bitmap sound_mute_img;
    /**
     * The two ints are the sound ids returned by load(); every play call checks for a nonzero id
     * and for sound_muted.
     */
    SoundPool sp;
    int sound_score;
    int sound_beep;

    Bitmap music_img;
    Bitmap music_mute_img;
    MediaPlayer music;

    /**
     * time counts game steps since the countdown ended and selects the obstacle pattern; it is not
     * in milliseconds.
     */
    int score = 0;
    int time = 0;
    /**
     * Values for state; Step() and Draw() compare against these, and touches assign them.
     */
    final int menu=0, play=1 , hiscores=3 ,gameover=4, settings = 5;
    int state = menu;
    /**
     * A new round starts with instructions true. A tap clears it and starts the countdown, after
     * which levelstarted turns true and Step() moves the game. paused halts Step() until the pause
     * button or another tap clears it.
     */
    boolean paused = false;
    boolean levelstarted = false;
    boolean instructions = false;
    /**
     * Seconds left before play; set in Step() and drawn under the prepare text.
     */
    int countdown;


    long now = SystemClock.uptimeMillis();
    /**
     * Styles configured in initialise() once the font is loaded. Titles and the score are drawn
     * twice, first with a stroke paint and then with a fill paint, which gives them an outline.
     */
    Paint scoretext = new Paint();
    Paint stroke_scoretext = new Paint();
    Paint logotext = new Paint();
    Paint titletext = new Paint();
    Paint stroke_titletext = new Paint();
    Paint menutext = new Paint();
    Paint gameplaytext = new Paint();
    Paint semitrasparentwhite = new Paint();
    Paint trasparentblack = new Paint();
    Paint white = new Paint();
    Paint black = new Paint();
    Paint yellow_light = new Paint();
    Paint blue = new Paint();
    Paint starpaint = new Paint();


    /**
     * start is the uptime at which the countdown began; laststep is when run() last finished a
     * frame.
     */
    long start;
    long laststep;

    /**
     * The ten high-score slots, filled from preferences by loadscore() and shown in order on the
     * high-score screen.
     */
    int[] hiscore = new int[10];
    String[] hiscorename = new String[10];

    /**
     * Set on ACTION_DOWN over a button so that Draw() shows its larger image, and all cleared on
     * ACTION_UP. onspeed is also read by Step() as the boost being held.
     */
    boolean oncalibrate = false;
    boolean onplay = false;
    boolean onsettings=  false;
    boolean onexit =  false;
    boolean onhighscores=  false;
    boolean onmenu =  false;
    boolean onspeed =  false;

    boolean sound_muted = false;
    boolean music_muted = false;

    /**
     * The 1-based position in the current pattern array of the previous pick; it is shared across
     * patterns, so the same position is not picked twice in a row.
     */
    int last_type = 0;

    SurfaceHolder ourholder;

    /**
     * Smoke emitter recreated for each round; Step() moves it behind the car and sets its speed,
     * lifetime and direction every step.
     */
    Particles smoke;

    SensorManager sm;
    Sensor accelerometer;

    /**
     * Latest accelerometer values, written by onSensorChanged and read on the game thread by
     * Step() and Draw().
     */
    float sensorx;
    float sensory;

    /**
     * Written only by the edge clamps in Step(), each time from its own previous value.
     */
    float speedx;

    /**
     * context supplies strings, assets, preferences and activity starts; activity is used for
     * audio, display metrics and finishing.
     */
    Context context;
    Activity activity;

    /**
     * Registers the listeners, decodes every image at its resource size, loads the two sound
     * effects and the music, starts a thread on run(), and fills the high-score table with 0 and
     * ---. Scaling waits for initialise().
     */
    public Surface(Context context,Activity activity) {
        super(context);

        this.setOnTouchListener(this);
        this.setOnClickListener(this);
        this.setOnLongClickListener(this);

        sm = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        // Listens only when the device reports at least one accelerometer, and then uses the first
        // one. Otherwise accelerometer stays null and sensorx and sensory keep 0.
        if(sm.getSensorList(Sensor.TYPE_ACCELEROMETER).size() != 0){
            accelerometer = sm.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
            sm.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }

        // Types that share a picture still get their own decode per slot, so initialise() can
        // replace each slot with its own scaled copy.
        obstacle_img[stone1_left] = BitmapFactory.decodeResource(getResources(), R.drawable.stone1);
        obstacle_img[car1_1] = BitmapFactory.decodeResource(getResources(), R.drawable.car1);
        obstacle_img[car1_2] = BitmapFactory.decodeResource(getResources(), R.drawable.car1);
        obstacle_img[car2_1] = BitmapFactory.decodeResource(getResources(), R.drawable.car2);
        obstacle_img[car2_2] = BitmapFactory.decodeResource(getResources(), R.drawable.car2);
        obstacle_img[tree1] = BitmapFactory.decodeResource(getResources(), R.drawable.tree);
        obstacle_img[star_lane1] = BitmapFactory.decodeResource(getResources(), R.drawable.star);

        obstacle_img[car3_3] = BitmapFactory.decodeResource(getResources(), R.drawable.car4);
        obstacle_img[car3_4] = BitmapFactory.decodeResource(getResources(), R.drawable.car4);
        obstacle_img[car4_3] = BitmapFactory.decodeResource(getResources(), R.drawable.car3);
        obstacle_img[car4_4] = BitmapFactory.decodeResource(getResources(), R.drawable.car3);
        obstacle_img[star_lane3] = BitmapFactory.decodeResource(getResources(), R.drawable.star);

        obstacle_img[stone2_left] = BitmapFactory.decodeResource(getResources(), R.drawable.stone2);
        obstacle_img[stone3_left] = BitmapFactory.decodeResource(getResources(), R.drawable.stone3);
        obstacle_img[stone2_right] = BitmapFactory.decodeResource(getResources(), R.drawable.stone2);
        obstacle_img[stone3_right] = BitmapFactory.decodeResource(getResources(), R.drawable.stone3);

        obstacle_img[car5_1] = BitmapFactory.decodeResource(getResources(), R.drawable.car5);
        obstacle_img[car5_2] = BitmapFactory.decodeResource(getResources(), R.drawable.car5);
        obstacle_img[car6_1] = BitmapFactory.decodeResource(getResources(), R.drawable.car6);
        obstacle_img[car6_2] = BitmapFactory.decodeResource(getResources(), R.drawable.car6);
        obstacle_img[car7_1] = BitmapFactory.decodeResource(getResources(), R.drawable.car7);
        obstacle_img[car7_2] = BitmapFactory.decodeResource(getResources(), R.drawable.car7);

        obstacle_img[car8_3] = BitmapFactory.decodeResource(getResources(), R.drawable.car8);
        obstacle_img[car8_4] = BitmapFactory.decodeResource(getResources(), R.drawable.car8);
        obstacle_img[car9_3] = BitmapFactory.decodeResource(getResources(), R.drawable.car9);
        obstacle_img[car9_4] = BitmapFactory.decodeResource(getResources(), R.drawable.car9);
        obstacle_img[car10_3] = BitmapFactory.decodeResource(getResources(), R.drawable.car10);
        obstacle_img[car10_4] = BitmapFactory.decodeResource(getResources(), R.drawable.car10);

        play_img = BitmapFactory.decodeResource(getResources(), R.drawable.menu_play);
        settings_img = BitmapFactory.decodeResource(getResources(), R.drawable.menu_options);
        highscores_img = BitmapFactory.decodeResource(getResources(), R.drawable.menu_highscores);
        exit_img = BitmapFactory.decodeResource(getResources(), R.drawable.menu_exit);
        home_img = BitmapFactory.decodeResource(getResources(), R.drawable.menu_home);
        pause_img = BitmapFactory.decodeResource(getResources(), R.drawable.pause);
        pause_play_img = BitmapFactory.decodeResource(getResources(), R.drawable.pause_play);
        boost_img = BitmapFactory.decodeResource(getResources(), R.drawable.boost);
        instruction_img = BitmapFactory.decodeResource(getResources(), R.drawable.instruction);
        street_img = BitmapFactory.decodeResource(getResources(), R.drawable.street);
        menu_street_img = BitmapFactory.decodeResource(getResources(), R.drawable.menu_street);
        unrotated_car_img = BitmapFactory.decodeResource(getResources(), R.drawable.car0);
        smoke_img = BitmapFactory.decodeResource(getResources(), R.drawable.cloud);
        star_img = BitmapFactory.decodeResource(getResources(), R.drawable.star);
        sound_img = BitmapFactory.decodeResource(getResources(), R.drawable.sound);
        sound_mute_img = BitmapFactory.decodeResource(getResources(), R.drawable.sound_mute);
        music_img = BitmapFactory.decodeResource(getResources(), R.drawable.music);
        music_mute_img = BitmapFactory.decodeResource(getResources(), R.drawable.music_mute);

        // A SoundPool limited to one stream, so a beep and a score sound cannot play over each
        // other.
        sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        sound_score = sp.load(activity, R.raw.score, 1);
        sound_beep = sp.load(activity, R.raw.beep, 1);

        // Makes the hardware volume keys adjust the music stream, which is the stream the
        // SoundPool plays on.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        music =  MediaPlayer.create(activity, R.raw.music);

        ourholder = getHolder();
        // run() loops only while isRunning is true, so the loop itself runs from the first
        // resume() call on.
        thread = new Thread(this); //Creating the thread
        thread.start(); //Starting the thread

        // Placeholder table shown until loadscore() reads the stored one.
        for(int i = 0; i < 10; i++)
        {
            hiscore[i] = 0;
            hiscorename[i] = "---";
        }

        this.context = context;
        this.activity = activity;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        //Not implemented but necessary to override
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        //Throttle the sensor updates with a delay of 16 milliseconds
        try {
            Thread.sleep(16);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if(default_lanscape)
        {
            sensorx = event.values[1];
            sensory = -event.values[0];
        }
        else
        {
            sensory = - event.values[1];
            sensorx = event.values[0];
        }
    }

    //Not implemented but necessary to override
    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    //Not implemented but necessary to override
    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        float touchx = event.getX();
        float touchy = event.getY();

        // Every highlight flag is cleared first, so lifting a finger anywhere ends the pressed
        // look and also ends the boost.
        if(event.getAction()==MotionEvent.ACTION_UP)
        {
            oncalibrate =false;
            onplay=false;
            onsettings = false;
            onexit = false;
            onhighscores = false;
            onmenu =false;
            onspeed =false;

            if(state == settings) { //Settings

                // The calibrate bar is the white rectangle from Draw(): half the width wide,
                // width/10 tall, centred on the screen. Tapping it stores the current readings as
                // the new zero.
                if(intersect( width/2 - (width / 4) , height/2 - width/20 , (width / 2) , width/10, (int)touchx, (int)touchy))
                {
                    calibratex = sensorx;
                    calibratey = sensory;

                    if(sound_beep != 0 && sound_muted == false)
                        sp.play(sound_beep, 1, 1, 0, 0, 0);
                }

                // The home button is centred at 80% of the width and 85% of the height; the same
                // box is used on the high-score screen and in the ACTION_DOWN branch.
                if( intersect( (int)( width * .8f ) - home_img.getWidth()/2  , (int)(height * .85f - home_img.getHeight()/2) , home_img.getWidth() , home_img.getHeight() , (int)touchx, (int)touchy) )
                {
                    state = menu;

                    if(sound_beep != 0 && sound_muted == false)
                        sp.play(sound_beep, 1, 1, 0, 0, 0);
                }

            }
            else if( state == hiscores) { //Highscores

                if( intersect(  (int)( width * .8f) - home_img.getWidth()/2   , (int)(height * .85f - home_img.getHeight()/2) , home_img.getWidth() , home_img.getHeight() , (int)touchx, (int)touchy) )
                {
                    state = menu;

                    if(sound_beep != 0 && sound_muted == false)
                        sp.play(sound_beep, 1, 1, 0, 0, 0);
                }

            }
            else if( state == menu ) {

                // Play resets everything a round reads before switching state: obstacles, timers,
                // car position and speed, score, speed limit and a new smoke emitter.
                if(intersect( (width/2) - (play_img.getWidth()/2) ,(int)((height*.30f) - play_img.getHeight()/2)  ,play_img.getWidth(),play_img.getHeight() , (int)touchx, (int)touchy))
                {
                    // All three lists are emptied together, so they stay aligned.
                    while(!obstaclex.isEmpty())
                    {
                        obstaclex.remove(0);
                        obstacley.remove(0);
                        obstacletype.remove(0);
                    }


                    start = SystemClock.uptimeMillis();
                    levelstarted= false;

                    carx = width/2;
                    // rotateCar(0) must run before cary is set, because cary is derived from the
                    // new car_img height.
                    rotateCar(0);

                    // The starting scroll is 2.5% of the height per step, which is 48 px at height
                    // 1920.
                    car_speed = height * .025f;

                    // Rest line: one and a half car heights above the bottom edge, which the
                    // vertical movement in Step() treats as the car's home position.
                    cary = height - car_img.getHeight() * 1.5f;

                    // The round opens on the instruction screen, and Step() does nothing until a
                    // tap clears it.
                    instructions = true;

                    score = 0;
                    time = 0;

                    max_speed = 1;

                    smoke = new Particles(smoke_img, 1 ,20 , 180, 1,1,10);
                    smoke.y = cary +  unrotated_car_img.getHeight()/4 ;
                    smoke.x = carx;

                    state = play;

                    if(music_muted == false)
                    {
                        music.release(); // the old player is done with; a new one takes its place
                        music =  MediaPlayer.create(activity, R.raw.music);
                        music.start();
                        music.setLooping(true);
                    }

                    if(sound_beep != 0 && sound_muted == false)
                        sp.play(sound_beep, 1, 1, 0, 0, 0);
                }

                // Reads the stored table before showing it, so the screen reflects entries added
                // by the score dialog.
                if(intersect( (width/2) - (highscores_img.getWidth()/2) ,(int)((height*.45f) - highscores_img.getHeight()/2)  ,highscores_img.getWidth(),highscores_img.getHeight() , (int)touchx, (int)touchy))
                {
                    state = hiscores;
                    loadscore();

                    if(sound_beep != 0 && sound_muted == false)
                        sp.play(sound_beep, 1, 1, 0, 0, 0);
                }

                if(intersect( (width/2) - (settings_img.getWidth()/2) ,(int)((height*.60f) - settings_img.getHeight()/2)  ,settings_img.getWidth(),settings_img.getHeight() , (int)touchx, (int)touchy))
                {
                    state = settings;

                    if(sound_beep != 0 && sound_muted == false)
                        sp.play(sound_beep, 1, 1, 0, 0, 0);
                }

                if(intersect( (width/2) - (exit_img.getWidth()/2) ,(int)((height*.85f) - exit_img.getHeight()/2)  ,exit_img.getWidth(),exit_img.getHeight() , (int)touchx, (int)touchy))
                {
                    System.exit(0);
                    activity.finish();

                    if(sound_beep != 0 && sound_muted == false)
                        sp.play(sound_beep, 1, 1, 0, 0, 0);
                }

            }
            else if( state == play) { //Game

                // The first tap dismisses the instructions and resets start, so the three-second
                // countdown runs from this tap, not from the Play tap.
                if( instructions) {

                    if(sound_beep != 0 && sound_muted == false)
                        sp.play(sound_beep, 1, 1, 0, 0, 0);

                    instructions = false;
                    start = SystemClock.uptimeMillis();

                }
                else {

                    // The pause button responds only once the countdown has ended. While paused, a
                    // tap anywhere off the pause button also resumes.
                    if(levelstarted) {

                        if( intersect( (int)((width *.74f) - (pause_img.getWidth()/2)) , (int)(pause_img.getHeight()*0.2f),  pause_img.getWidth(),pause_img.getHeight(), (int)touchx, (int)touchy )      )
                        {

                            if( paused ) {
                                paused = false;

                                if(music_muted == false)
                                {
                                    // A stopped MediaPlayer cannot start again without being
                                    // prepared, so it is released and a fresh player is created
                                    // from the resource each time music resumes.
                                    music.release();
                                    music =  MediaPlayer.create(activity, R.raw.music);
                                    music.start();
                                    music.setLooping(true);
                                }
                            }
                            else {

                                paused = true;
                                music.stop();
                            }

                            if(sound_beep != 0 && sound_muted == false)
                                sp.play(sound_beep, 1, 1, 0, 0, 0);

                        }
                        else if( paused ){

                            if(sound_beep != 0 && sound_muted == false)
                                sp.play(sound_beep, 1, 1, 0, 0, 0);

                            paused = false;

                            if(music_muted == false)
                            {
                                music.release();
                                music =  MediaPlayer.create(activity, R.raw.music);
                                music.start();
                                music.setLooping(true);
                            }

                        }

                    }

                }

            }
            else if( state == gameover ) { //Highscore Confirmation

                // Any tap on the game-over screen moves on to the score check and back to the
                // menu.
                show_enter_highscore();

                if(sound_beep != 0 && sound_muted == false)
                    sp.play(sound_beep, 1, 1, 0, 0, 0);

            }

        }

        // Press handling only sets highlight flags, except for the two audio toggles below, which
        // act right away.
        if(event.getAction()==MotionEvent.ACTION_DOWN)
        {
            if(state == settings) { //Settings

                if(intersect( width/2 - (width / 4) , height/2 - width/20 , (width / 2) , width/10, (int)touchx, (int)touchy))
                    oncalibrate =true;

                if( intersect( (int)( width * .8f) - home_img.getWidth()/2  , (int)(height * .85f - home_img.getHeight()/2) , home_img.getWidth() , home_img.getHeight() , (int)touchx, (int)touchy) )
                    onmenu = true;


            }
            else if( state == hiscores) { // Highscores

                if( intersect(  (int)( width * .8f) - home_img.getWidth()/2   , (int)(height * .85f - home_img.getHeight()/2) , home_img.getWidth() , home_img.getHeight() , (int)touchx, (int)touchy) )
                    onmenu = true;

            }
            else if( state == menu ) { // Menu

                if(intersect( (width/2) - (play_img.getWidth()/2) ,(int)((height*.30f) - play_img.getHeight()/2)  ,play_img.getWidth(),play_img.getHeight() , (int)touchx, (int)touchy))
                    onplay = true;

                if(intersect( (width/2) - (highscores_img.getWidth()/2) ,(int)((height*.45f) - highscores_img.getHeight()/2)  ,highscores_img.getWidth(),highscores_img.getHeight() , (int)touchx, (int)touchy))
                    onhighscores = true;

                if(intersect( (width/2) - (settings_img.getWidth()/2) ,(int)((height*.60f) - settings_img.getHeight()/2)  ,settings_img.getWidth(),settings_img.getHeight() , (int)touchx, (int)touchy))
                    onsettings = true;

                if(intersect( (width/2) - (exit_img.getWidth()/2) ,(int)((height*.85f) - exit_img.getHeight()/2)  ,exit_img.getWidth(),exit_img.getHeight() , (int)touchx, (int)touchy))
                    onexit = true;

            }
            else if( state == play) { //Game

                // Boost is held, not toggled: onspeed stays true from this press until the next
                // ACTION_UP.
                if( intersect( (int)( (width * .88f) - ( boost_img.getWidth()/2 ) )  , (int)((height * .88f) - boost_img.getHeight()/2) ,boost_img.getWidth(),boost_img.getHeight(), (int)touchx, (int)touchy )      )
                    onspeed = true;

            }


            // The music and sound toggles act on press, not on release, and only on the menu and
            // play screens, where their icons are drawn.
            if(state == play || state == menu) {

                if( intersect( (int)( (width * .95f) - ( music_mute_img.getWidth()/2 ) )  , (int)((music_mute_img.getHeight()*0.12f)) ,music_mute_img.getWidth(),music_mute_img.getHeight(), (int)touchx, (int)touchy )      ) {

                    if( music_muted )
                    {
                        music_muted = false;

                        // The music is rebuilt only when a round is running and nothing is
                        // playing; on the menu it waits for the Play tap.
                        if(state == play && !music.isPlaying()) {
                            music.release();
                            music =  MediaPlayer.create(activity, R.raw.music);
                            music.start();
                            music.setLooping(true);
                        }

                    }
                    else
                    {
                        music_muted = true;
                        // Stopping rather than pausing means every restart must build a new
                        // player, as the unmute branch above does.
                        music.stop();
                    }
                }


                if( intersect( (int)((width * .86f) - (sound_mute_img.getWidth()/2)) , (int)(sound_mute_img.getHeight()*0.12f),  sound_mute_img.getWidth(),sound_mute_img.getHeight(), (int)touchx, (int)touchy )      ) {

                    // Only gates the beep and score sounds; nothing already playing is stopped.
                    sound_muted =! sound_muted;

                }


            }


        }

        return true;
    }

    /**
     * Handles the back key for each screen. From play, settings or high scores it returns to the
     * menu. From the menu it exits the process. On game over it does the same as a tap. Leaving
     * play this way goes straight to the menu without the score check.
     */
    public void back()
    {
        if(state == play) {

            music.stop();

            state = menu;

            if(sound_beep != 0 && sound_muted == false)
                sp.play(sound_beep, 1, 1, 0, 0, 0);
        }
        else if(state ==  settings) {

            state = menu;

            if(sound_beep != 0 && sound_muted == false)
                sp.play(sound_beep, 1, 1, 0, 0, 0);
        }
        else if(state == hiscores) {
            state = menu;

            if(sound_beep != 0 && sound_muted == false)
                sp.play(sound_beep, 1, 1, 0, 0, 0);
        }
        else if(state == menu) {
            System.exit(0);
            activity.finish();
        }
        else if(state == gameover) {

            show_enter_highscore();

            if(sound_beep != 0 && sound_muted == false)
                sp.play(sound_beep, 1, 1, 0, 0, 0);
        }

    }

    public void loadscore()
    {
        // Keys are score0 to score9 and name0 to name9; missing keys fall back to 0 and ---, which
        // matches the constructor's placeholders.
        SharedPreferences hiscores = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        for(int i = 0; i < 10; i++)
        {
            hiscore[i] = hiscores.getInt("score" + i, 0);
            hiscorename[i] = hiscores.getString("name" + i, "---");
        }

    }

    public void savescore()
    {
        // Writes all ten slots under the same keys loadscore() reads; commit() writes
        // synchronously on the calling thread.
        SharedPreferences hiscores = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor hiscores_editor = hiscores.edit();

        for(int i = 0; i < 10; i++)
        {
            hiscores_editor.putInt("score" + i, hiscore[i]);
            hiscores_editor.putString("name" + i, hiscorename[i]);
        }

        hiscores_editor.commit();
    }

    //Show the enter dialog for entering score
    public void show_enter_highscore()
    {
        // Reloads from preferences first, so the comparison uses the stored table rather than what
        // is in memory.
        loadscore();
        // Only a score strictly above the entry at index 9 qualifies; a score equal to it does not
        // open the dialog.
        if(score > hiscore[9])//If score is higher than the last value
        {
            //Start the new activity for entering the score
            Class<?> classtostart;
            try {
                // The activity class is looked up by name in this package. If it is not found, the
                // trace is printed and the game still returns to the menu.
                classtostart = Class.forName(context.getPackageName() + ".EnterHiscore");
                // The score is passed as an int extra named score.
                Intent intent = new Intent(context, classtostart).putExtra("score", score);
                context.startActivity(intent);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }//Start the enter highscore dialog
        }

        // The score is reset whatever the result, so anything that needs it must run before this
        // line.
        state = menu;
        score = 0;
    }

    public void create_obstacle(int type)
    {
        // Every obstacle spawns at y -100, above the screen, and Step() moves it down from there.
        obstacley.add(-100);

        // Each lane is a band width/12 wide that starts at a fixed fraction of the width; at width
        // 1080, lane 3 gives x from 540 to 629. Every value in obstacle_lane is 0 to 5, so exactly
        // one branch adds an x and the lists stay aligned. nextInt needs a positive bound, so
        // width must be at least 12.
        if(obstacle_lane[type] == 0)
            obstaclex.add( new Random().nextInt(width/12));

        if(obstacle_lane[type] == 1)
            obstaclex.add( width/6 + new Random().nextInt(width/12));

        // width * 1/3 is evaluated as (width*1)/3 in integer arithmetic, so width 1080 gives 360.
        if(obstacle_lane[type] == 2)
            obstaclex.add( width * 1/3 + new Random().nextInt(width/12) );

        if(obstacle_lane[type] == 3)
            obstaclex.add( width * 1/2 + new Random().nextInt(width/12));

        if(obstacle_lane[type] == 4)
            obstaclex.add( width * 2/3 + new Random().nextInt(width/12) );

        if(obstacle_lane[type] == 5)
            obstaclex.add( width * 11/12 + new Random().nextInt(width/12) );

        obstacletype.add(type);
    }

    /**
     * Point-in-rectangle test with strict bounds, so a touch exactly on an edge misses. The width
     * and height parameters hide the fields of the same name.
     */
    public boolean intersect( int x, int y , int width , int height , int pointx, int pointy )
    {
        if( pointx > x && pointy > y && pointx < x + width && pointy < y + height )
            return true;
        else
            return false;
    }

    //Check if two boxes collide
    public boolean checkcollision(int box1x, int box1y, int width1, int height1, int box2x, int box2y, int width2, int height2)
    {
        // Rect.intersect shrinks rect1 to the overlap, but rect1 is local. It returns true only
        // when the boxes overlap by a positive area, so boxes that merely touch do not collide.
        Rect rect1 = new Rect(  box1x, box1y, box1x + width1, box1y+ height1);
        Rect rect2 = new Rect(  box2x, box2y, box2x + width2, box2y+ height2);

        return rect1.intersect(rect2);
    }

    public void obstacles_at_timeperiod(int starttime, int endtime, int[] obstacletypes, int generation_frequency, int car_speed)
    {
        // && binds tighter than ||, so this holds when time is at least starttime and either
        // endtime is -1 (open-ended) or time is below endtime. At time 500, the 0-500 pattern is
        // off and the 500-1000 pattern is on.
        if (time >= starttime && endtime == -1 || (time >= starttime && time < endtime)) {

            // A spawn happens when time is a multiple of 100 minus the frequency: 80 spawns every
            // 20 steps, and 70 every 30.
            if (time % (100 - generation_frequency) == 0) {

                int type = 0;
                // Picks a 1-based position from 1 to the array length and redraws until it differs
                // from the previous pick, so an array needs at least two entries.
                do {
                    type = (int) (Math.random() * obstacletypes.length) + 1;
                } while (type == last_type);
                last_type = type;

                create_obstacle(obstacletypes[type - 1]);

                // The car_speed parameter hides the field, so the pattern's value goes into
                // max_speed, which caps the scroll in Step().
                max_speed = car_speed;
            }

        }
    }

    /**
     * Calls every pattern each step. The time ranges do not overlap, so at most one pattern is
     * active at a time. Each pattern lists the types it may spawn, a spawn frequency and a speed
     * limit. Since a step takes more than 25 ms, each 500-step range lasts more than 12.5 seconds.
     */
    public void handle_obstacles() // Obstacle patterns
    {

        obstacles_at_timeperiod(0,500, new int[]{car1_1, car1_2, car3_3, car3_4,  stone2_right,  tree1, stone2_left, stone3_right}, 70, 8);
        obstacles_at_timeperiod(500,1000, new int[]{car1_1, car2_2, car4_3, car3_4, star_lane1, stone2_left, stone3_right}, 80, 8);
        obstacles_at_timeperiod(1000,2000, new int[]{car2_1, car5_2, car8_3, car4_4, star_lane3, stone2_right, tree1, stone2_left}, 80, 8);
        obstacles_at_timeperiod(2000,3000, new int[]{car1_1, car2_1, car2_2, car5_2, car8_3, car4_3, car4_4, car3_4, star_lane3, stone2_right, tree1, stone2_left, stone3_right}, 80, 8);
        obstacles_at_timeperiod(3000,4000, new int[]{car5_1, car6_2, car9_3, car8_4, star_lane3, star_lane1, stone2_right, tree1, stone2_left}, 80, 8);
        obstacles_at_timeperiod(4000,5000, new int[]{car6_1, car7_2, car10_3, car9_4, star_lane3, stone2_right, tree1, stone2_left}, 80, 10);
        obstacles_at_timeperiod(5000,6000, new int[]{car2_1, car5_1, car5_2, car6_2, car9_3, car8_3, car8_4, car4_4, stone2_right, tree1, stone2_left}, 80, 10);
        obstacles_at_timeperiod(6000,7000, new int[]{car7_1, car7_2, car10_3, car10_4, star_lane3, stone2_right, tree1, stone2_left}, 80, 10);
        // The last range is open-ended, so it stays active for the rest of the round.
        obstacles_at_timeperiod(7000,-1, new int[]{car5_1, car6_1, car6_2, car7_2, car10_3, car9_3, car9_4, car8_4, stone2_right, tree1, stone2_left}, 80, 15);


    }

    /**
     * Rebuilds car_img as the source car drawn at an angle in degrees. Step() passes deltax, so
     * one pixel of sideways movement per step tilts the car by one degree.
     */
    public void rotateCar(float angle) { //Rotate the car towards the left (-)/right (+)

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // Scaling this small blank bitmap produces a new bitmap of the target size for the rotated
        // car to be drawn into.
        Bitmap blank = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);

        // The box is sized to fit the tilted car, with w and h as the source width and height.
        // Height is h·|cos a| + 0.2h, or just h when h·|cos a| truncates to 0. Width, set in the
        // next statement, is h·|sin a| + 0.9w, or just w when h·|sin a| truncates to 0. At 0
        // degrees this gives w by 1.2h; at 90 degrees, h + 0.9w by h.
        int height = (int)((unrotated_car_img.getHeight()*Math.abs(Math.cos(angle * 0.017453292519943295))  ));
        if(height == 0)
            height = unrotated_car_img.getHeight();
        else
            height = (int)((unrotated_car_img.getHeight()*Math.abs(Math.cos(angle * 0.017453292519943295))  + unrotated_car_img.getHeight() * 0.2f));

        //0.017453292519943295 is PI/180 (degrees to radians)
        car_img = Bitmap.createScaledBitmap(blank,  (((int)(unrotated_car_img.getHeight()*Math.abs(Math.sin(angle * 0.017453292519943295))  )) == 0) ? unrotated_car_img.getWidth()  : (int)(unrotated_car_img.getHeight()*Math.abs(Math.sin(angle * 0.017453292519943295)) + unrotated_car_img.getWidth()*0.9f), height , true);

        // Rotating about the bitmap centre and drawing the car centred on it keeps the car centred
        // in its new box, so carx stays its centre.
        Canvas canvas = new Canvas(car_img);
        canvas.rotate(angle, car_img.getWidth()/2, car_img.getHeight()/2); //Rotate the canvas
        canvas.drawBitmap(unrotated_car_img, car_img.getWidth()/2 - unrotated_car_img.getWidth()/2, car_img.getHeight()/2 - unrotated_car_img.getHeight()/2, paint); //Draw the car to the canvas
        canvas.rotate(-angle, car_img.getWidth()/2, car_img.getHeight()/2); //Rotate the canvas back

        //At this point the bitmap car_img stores a rotated bitmap of the car
    }


    /**
     * Scales each image to a fraction of the screen width while keeping its aspect ratio: the new
     * height is target width / old width × old height. At width 1080, an obstacle becomes 140 px
     * wide, so a 100 x 200 image becomes 140 x 280. It runs once, on the game thread, after Draw()
     * has set width and height.
     */
    public void initialise()
    {
        for(int i = 0; i < obstacle_img.length; i++)
            obstacle_img[i] = Bitmap.createScaledBitmap(obstacle_img[i], (int)((width*0.13f)) , (int)( (width*0.13f)/obstacle_img[i].getWidth()*obstacle_img[i].getHeight() ), true);

        play_img = Bitmap.createScaledBitmap(play_img, (int)((width*0.4f)) , (int)((width*0.4f)/play_img.getWidth()*play_img.getHeight()), true);
        settings_img = Bitmap.createScaledBitmap(settings_img, (int)((width*0.4f)) , (int)((width*0.4f)/settings_img.getWidth()*settings_img.getHeight()), true);
        highscores_img = Bitmap.createScaledBitmap(highscores_img, (int)((width*0.4f)) , (int)((width*0.4f)/highscores_img.getWidth()*highscores_img.getHeight()), true);
        exit_img = Bitmap.createScaledBitmap(exit_img, (int)((width*0.4f)) , (int)((width*0.4f)/exit_img.getWidth()*exit_img.getHeight()), true);
        home_img = Bitmap.createScaledBitmap(home_img, (int)((width * 0.4f)) , (int)((width * 0.4f)/home_img.getWidth()*home_img.getHeight()), true);

        // The selected images are scaled from the already scaled ones to half the width instead of
        // 0.4, so a held button grows by a quarter.
        selected_play_img =  Bitmap.createScaledBitmap(play_img, (int)((width*0.5f)) , (int)((width*0.5f)/play_img.getWidth()*play_img.getHeight()), true);
        selected_settings_img =  Bitmap.createScaledBitmap(settings_img, (int)((width*0.5f)) , (int)((width*0.5f)/settings_img.getWidth()*settings_img.getHeight()), true);
        selected_highscores_img =  Bitmap.createScaledBitmap(highscores_img, (int)((width*0.5f)) , (int)((width*0.5f)/highscores_img.getWidth()*highscores_img.getHeight()), true);
        selected_exit_img =  Bitmap.createScaledBitmap(exit_img, (int)((width*0.5f)) , (int)((width*0.5f)/exit_img.getWidth()*exit_img.getHeight()), true);
        selected_home_img =  Bitmap.createScaledBitmap(home_img, (int)((width*0.5f)) , (int)((width*0.5f)/home_img.getWidth()*home_img.getHeight()), true);

        boost_img = Bitmap.createScaledBitmap(boost_img, (int)((width*0.1f)) , (int)((width*0.1f)/boost_img.getWidth()*boost_img.getHeight()), true);
        // The pressed boost image is 0.13 of the width against 0.1 for the normal one.
        selected_speed_img = Bitmap.createScaledBitmap(boost_img, (int)((width*0.13f)) , (int)((width*0.13f)/boost_img.getWidth()*boost_img.getHeight()), true);

        pause_img = Bitmap.createScaledBitmap(pause_img, (int)((width*0.07f)) , (int)((width*0.07f)/pause_img.getWidth()*pause_img.getHeight()), true);
        pause_play_img = Bitmap.createScaledBitmap(pause_play_img, (int)(width*0.07f) , (int)((width*0.07f)/pause_play_img.getWidth()*pause_play_img.getHeight()), true);

        smoke_img = Bitmap.createScaledBitmap(smoke_img, (int)(width*0.02f) , (int)((width*0.02f)/smoke_img.getWidth()*smoke_img.getHeight()), true);
        instruction_img = Bitmap.createScaledBitmap(instruction_img, (int)((width*0.25f)) , (int)((width*0.25f)/instruction_img.getWidth()*instruction_img.getHeight()), true);

        sound_img = Bitmap.createScaledBitmap(sound_img, (int)(width*0.09f) , (int)((width*0.09f)/sound_img.getWidth()*sound_img.getHeight()), true);
        sound_mute_img = Bitmap.createScaledBitmap(sound_mute_img, (int)(width*0.09f) , (int)((width*0.09f)/sound_mute_img.getWidth()*sound_mute_img.getHeight()), true);

        music_img = Bitmap.createScaledBitmap(music_img, (int)(width*0.09f) , (int)((width*0.09f)/music_img.getWidth()*music_img.getHeight()), true);
        music_mute_img = Bitmap.createScaledBitmap(music_mute_img, (int)(width*0.09f) , (int)((width*0.09f)/music_mute_img.getWidth()*music_mute_img.getHeight()), true);

        star_img = Bitmap.createScaledBitmap(star_img, (int)(width*0.1f) , (int)((width*0.1f)/star_img.getWidth()*star_img.getHeight()), true);

        street_img = Bitmap.createScaledBitmap(street_img, (int)(width*1f) , (int)((width*1f)/street_img.getWidth()*street_img.getHeight()), true);
        // The menu background is scaled to the full height instead, and Draw() repeats it across
        // the width.
        menu_street_img = Bitmap.createScaledBitmap(menu_street_img, (int)(height*1f/menu_street_img.getHeight()*menu_street_img.getWidth()) , (int)((height*1f)), true);

        // Same width as the obstacles, so the car and the obstacle collision boxes are comparable.
        unrotated_car_img = Bitmap.createScaledBitmap(unrotated_car_img, (int)((width*0.13f)) , (int)( (width*0.13f)/unrotated_car_img.getWidth()*unrotated_car_img.getHeight() ), true);

        // Enough tiles to cover the screen plus two spare. At height 1920 with 800 px tiles, that
        // is 4 tiles, which the loop below places at -800, 0, 800 and 1600, the first one a full
        // tile above the screen.
        street_y = new float[(height/street_img.getHeight() + 2)];

        for(int y = 0; y < street_y.length ; y++)
            street_y[y] = street_img.getHeight()*y - street_img.getHeight();

        Typeface font = Typeface.createFromAsset(context.getAssets(),"Cooper.ttf");

        scoretext.setARGB(255 , 222, 222, 222);
        scoretext.setTypeface(font);
        // Text sizes go through dpToPx, so they follow screen density rather than canvas size.
        scoretext.setTextSize(dpToPx( 20));
        scoretext.setAntiAlias(true);

        stroke_scoretext.setARGB(255 , 40, 40, 40);
        stroke_scoretext.setTypeface(font);
        stroke_scoretext.setTextSize(dpToPx( 15 ));
        stroke_scoretext.setAntiAlias(true);
        stroke_scoretext.setStyle(Paint.Style.STROKE);
        stroke_scoretext.setStrokeWidth(7);

        titletext.setTypeface(font);
        titletext.setARGB(150,0 , 0, 0);
        titletext.setTextSize(dpToPx( 30 ));
        titletext.setAntiAlias(true);

        stroke_titletext.setTypeface(font);
        stroke_titletext.setTextSize(dpToPx( 30 ));
        stroke_titletext.setARGB(255,255 , 255, 255);
        stroke_titletext.setStyle(Paint.Style.STROKE);
        stroke_titletext.setStrokeWidth(4);
        stroke_titletext.setAntiAlias(true);

        menutext.setTypeface(font);
        menutext.setARGB(150,0,0,0);
        menutext.setTextSize(dpToPx( 16 ));
        menutext.setAntiAlias(true);

        gameplaytext.setTypeface(font);
        gameplaytext.setAntiAlias(true);
        gameplaytext.setTextSize(dpToPx( 20 ));
        gameplaytext.setARGB(255,222, 222, 222);

        semitrasparentwhite.setARGB(80, 222, 222, 222);
        trasparentblack.setARGB(150, 0, 0, 0);
        yellow_light.setARGB(150, 255, 218, 94);
        blue.setARGB(255, 38, 134, 181);
        black.setARGB(255, 40, 40, 40);
        white.setARGB(255, 222, 222, 222);

        // Set last, so Draw() starts painting screens only after every image and paint is ready.
        initialised = true;
    }

    @Override
    public void run() {


        //This loop runs all the time
        while (isRunning) {
            if (ourholder.getSurface().isValid()) {


                now = SystemClock.uptimeMillis();

                if(now - laststep > 25) { //The game will try to update every 25 ms

                    Step(); //Handle the step

                    // The canvas is locked, drawn on and posted in this order; the posted frame
                    // shows only what Draw() painted in between.
                    Canvas canvas = ourholder.lockCanvas();
                    Draw(canvas); //Draw to screen
                    ourholder.unlockCanvasAndPost(canvas);

                    laststep = SystemClock.uptimeMillis();
                }

            }
        }
    }

    /**
     * Only the play state moves anything, and only once the instructions are dismissed and while
     * the game is not paused. Until the countdown ends, each step only updates countdown.
     */
    public void Step()//All the calculations is done here
    {

        if(state == play)
        {
            if(instructions == false && paused==false)
            {
                if( levelstarted == false  )
                {
                    now = SystemClock.uptimeMillis();
                    // Whole seconds since start are subtracted from 3. 0..999 ms shows 3,
                    // 1000..1999 ms shows 2, and from 3000 ms on (also after a pause) play begins.
                    countdown =  3 - (int)( (now - start)/1000 );

                    if(countdown <= 0)
                        levelstarted = true;

                }
                else
                {
                    //If width and height has been initialised
                    if(width != -1 && height != -1) {

                        // One unit is a thousandth of the height, which ties speeds to screen
                        // size: 1.92 px at height 1920.
                        float unit = ( height * 0.001f );
                        float speed_unit = max_speed * unit;

                        // The fraction is dropped before dpToPx. At height 1920 with max_speed 8,
                        // speed_unit is 15.36, so the limit is dpToPx(15); with boost it is 23.04,
                        // so dpToPx(23).
                        float max_car_speed = dpToPx( (int)( speed_unit  * ( (onspeed) ? 1.5f: 1))  );

                        //Minimum speed the car slows down to
                        float min_car_speed = dpToPx( (int)( height * 0.08f   ) );

                        // The emitter follows the car at 70% of its image height below cary, so
                        // the smoke appears at the rear.
                        smoke.step(carx, cary + car_img.getHeight() * 0.7f);

                        // Boost gives faster, shorter-lived smoke.
                        smoke.speed = (onspeed) ? 40 : 10;
                        smoke.particle_life = (onspeed) ? 5 : 7;

                        //The smoke points backwards from the car, tilted with the sensor
                        smoke.particle_direction = 180 + (int)(sensory*5);

                        // Tilt beyond the calibrated zero becomes steering. At height 1920, a tilt
                        // of 2 gives steer 0.014 and a base move of 26.88 px.
                        float steer = (  (sensory - calibratey) * 0.007f);
                        float deltax =  height * steer  * ((onspeed) ? 1.0008f : 1);

                        // height / 15 is integer division, and sideways movement grows with the
                        // scroll speed. Continuing the example, car_speed 48 over 128 gives a
                        // factor of 0.375, so deltax is about 10.08 px.
                        deltax *= car_speed / (height / 15);


                        // The clamps run before this step's deltax is added, so carx can sit up to
                        // one step's move past 0.18 or 0.75 of the width until the next Step().
                        if(carx > width *0.75f )
                        {
                            //This eases the movement of the car of the edges of the screen
                            speedx = -Math.abs( speedx / 20);
                            carx = width *0.75f;
                        }

                        if(carx < width *0.18f)
                        {
                            speedx = Math.abs( speedx / 20);
                            carx = width *0.18f;
                        }

                        // Tilts the car by deltax degrees, so the picture leans in the direction
                        // it moves.
                        rotateCar(deltax);



                        // Above the rest line, boost lifts the car by about 1 px per step unless
                        // it is within one car height of the top; otherwise the car sinks back by
                        // 1.01 px. At or below the rest line, only boost moves it up.
                        if(cary < height - car_img.getHeight() * 1.5f)
                        {
                            if(cary > car_img.getHeight())
                                cary +=  (   (onspeed) ? -1.001f : 1.01f );
                            else
                                cary += 1.01f;
                        }
                        else
                        {
                            cary -= (onspeed) ? 1.002f : 0;
                        }

                        // Boost adds 2 px of scroll per step until the limit is reached.
                        if(car_speed < max_car_speed)
                            car_speed += ((onspeed) ? 2 : 0);


                        // The two adjustments below compare |deltax| with height*0.007 (13.44 at
                        // height 1920). Steering harder than that slows the scroll by a tenth of
                        // the excess while it is above min_car_speed; steering less speeds it up
                        // by a tenth of the shortfall while it is below max_car_speed. |deltax| 20
                        // takes off 0.656, and |deltax| 4 adds 0.944.
                        carx += deltax;

                        //This keeps the car_speed within an acceptable average rate
                        if (car_speed > min_car_speed && (height * 0.007f - Math.abs(deltax) < 0))
                            car_speed += (height * 0.007f - Math.abs(deltax)) / 10;

                        //This keeps the car_speed within an acceptable average rate
                        if (car_speed < max_car_speed && (height * 0.007f - Math.abs(deltax) > 0))
                            car_speed += (height * 0.007f - Math.abs(deltax)) / 10;

                        //Move the road down at the right speed
                        for(int y = 0; y < street_y.length ; y++)
                            street_y[y] += car_speed + ( (onspeed) ? 1: 0  );

                        //This loop is for when the street goes off the edge of the screen
                        for(int y = 0; y < street_y.length; y++) {
                            // A tile that has passed the bottom edge is moved to sit directly
                            // above the current topmost tile, so the road stays continuous.
                            if (street_y[y] > height) {
                                // The start value only has to be larger than every tile position.
                                float temp_min = 100000;

                                for (int i = 0; i < street_y.length; i++) {
                                    if (street_y[i] < temp_min)
                                        temp_min = street_y[i];
                                }

                                street_y[y] = temp_min - street_img.getHeight();
                            }
                        }

                        // Incremented before spawning, so time 0 is never seen by the patterns.
                        time++;

                        handle_obstacles();

                        //This loop moves all the obstacles according to their speed
                        for(int i = 0; i<=obstaclex.size()-1;i++) {

                            // Moves by the road scroll minus the type's scaled speed, truncated to
                            // int each step. At height 1920 with car_speed 48, a type with speed
                            // 23 moves about 25 px per step, and a type with speed -17 moves about
                            // 64 px.
                            obstacley.set(i ,  (int)(obstacley.get(i) + car_speed -  obstacle_speed[ obstacletype.get(i) ] * height * 0.0005f )); //Change the obstacle_speed

                            // Checked before collision, so an obstacle more than 100 px below the
                            // screen can no longer hit the car.
                            if(obstacley.get(i) > height + 100) { //If the obstacle went off the screen

                                if ( obstacle_points[obstacletype.get(i)] > 0 ) {

                                    score += obstacle_points[obstacletype.get(i)];

                                    if(sound_score != 0 && sound_muted == false)
                                        sp.play(sound_score, 1, 1, 0, 0, 0);

                                    // Restarts the 20-step star animation at the obstacle's x,
                                    // near the bottom of the screen.
                                    scorestar_countdown = 20;

                                    scorestar_x = obstaclex.get(i) - obstacle_img[obstacletype.get(i)].getWidth()/2;
                                    scorestar_y = height - height/30;
                                }
                                // The removal index i is shared by all three lists, which keeps
                                // them aligned. i steps back so the next obstacle is not skipped.
                                obstaclex.remove(i);
                                obstacley.remove(i);
                                obstacletype.remove(i);
                                i--;

                            } else if (checkcollision( obstaclex.get(i) - obstacle_img[obstacletype.get(i)].getWidth()/2 , obstacley.get(i) - obstacle_img[obstacletype.get(i)].getHeight()/2, obstacle_img[obstacletype.get(i)].getWidth(), obstacle_img[obstacletype.get(i)].getHeight(), (int)carx - car_img.getWidth()/4, (int)cary, car_img.getWidth()/2, car_img.getHeight()/2 )) { // Check for collision between the car and obstacle

                                // A negative-point obstacle is a pickup that adds the negated
                                // points. Any other type ends the round; the loop still finishes
                                // this step.
                                if (obstacle_points[obstacletype.get(i)] < 0) {

                                    score -= obstacle_points[obstacletype.get(i)];

                                    if(sound_score != 0 && sound_muted == false)
                                        sp.play(sound_score, 1, 1, 0, 0, 0);
                                }
                                else {
                                    // Draw() shows the game-over screen from the next frame on,
                                    // and the next tap or back key runs the high-score check.
                                    state = gameover;
                                    music.stop();
                                }

                                obstaclex.remove(i);
                                obstacley.remove(i);
                                obstacletype.remove(i);
                                i--;

                            }

                        }


                        //If the scorestar animation is incomplete
                        if(scorestar_countdown > 0)
                        {
                            // The star rises 4 px per step while it fades, 80 px over the 20
                            // steps.
                            scorestar_countdown--;
                            scorestar_y -= 4f;
                        }

                    }

                }

            }

        }


    }

    /**
     * The first call only records the canvas size and runs initialise(), drawing nothing that
     * frame. After that it paints the screen that state selects. Screen positions here must match
     * the touch rectangles in onTouch.
     */
    public void Draw(Canvas canvas) {
        if(initialised == false)
        {
            //Initialise once the canvas size is known
            width = canvas.getWidth();
            height = canvas.getHeight();
            initialise();
        }
        else
        {

            if(state == menu)
            {
                // Enough copies of the background to cover the width: at width 1080 with a 700 px
                // image, 1080/700 + 1 gives 2 copies covering 1400 px.
                for(int x = 0; x < width/menu_street_img.getWidth()+1; x++)
                    canvas.drawBitmap(menu_street_img, x*menu_street_img.getWidth(), 0, null);

                //Draw the game title in white and black
                canvas.drawText( context.getString(R.string.app_name), width/2 - stroke_titletext.measureText( context.getString(R.string.app_name) )/2, height/7, stroke_titletext);
                canvas.drawText( context.getString(R.string.app_name), width/2 - titletext.measureText( context.getString(R.string.app_name) )/2, height/7, titletext);


                // The audio icons sit at 95% and 86% of the width, the same boxes that onTouch
                // checks on press.
                if(music_muted)
                    canvas.drawBitmap(music_mute_img,  (width * .95f) -(music_mute_img.getWidth()/2) ,  (music_mute_img.getHeight()*0.12f),  null);
                else
                    canvas.drawBitmap(music_img,  (width * .95f) -(music_img.getWidth()/2) ,  (music_img.getHeight()*0.12f),  null);

                if(sound_muted)
                    canvas.drawBitmap(sound_mute_img, (width * .86f) -(sound_mute_img.getWidth()/2) , (sound_mute_img.getHeight()*0.12f),  null);
                else
                    canvas.drawBitmap(sound_img, (width * .86f) -(sound_img.getWidth()/2) , (sound_img.getHeight()*0.12f),  null);

                //Draw all the buttons
                if(onplay)
                    canvas.drawBitmap(selected_play_img, (width/2) - (selected_play_img.getWidth()/2) ,(height*.30f) - selected_play_img.getHeight()/2, null);
                else
                    canvas.drawBitmap(play_img, (width/2) - (play_img.getWidth()/2) ,(height*.30f) - play_img.getHeight()/2, null);

                if(onhighscores)
                    canvas.drawBitmap(selected_highscores_img, (width/2) - (selected_highscores_img.getWidth()/2) ,(height*.45f) - selected_highscores_img.getHeight()/2, null);
                else
                    canvas.drawBitmap(highscores_img,  (width/2) - (highscores_img.getWidth()/2) ,(height*.45f) - highscores_img.getHeight()/2, null);

                if(onsettings)
                    canvas.drawBitmap(selected_settings_img, (width/2) - (selected_settings_img.getWidth()/2) ,(height*.60f) - selected_settings_img.getHeight()/2, null);
                else
                    canvas.drawBitmap(settings_img, (width/2) - (settings_img.getWidth()/2) ,(height*.60f) - settings_img.getHeight()/2, null);

                if(onexit)
                    canvas.drawBitmap(selected_exit_img,  (width/2) - (selected_exit_img.getWidth()/2) ,(height*.85f) - selected_exit_img.getHeight()/2, null);
                else
                    canvas.drawBitmap(exit_img,  (width/2) - (exit_img.getWidth()/2) ,(height*.85f)	- exit_img.getHeight()/2, null);

            }
            if( state == settings ) {

                for (int x = 0; x < width / menu_street_img.getWidth() + 1; x++)
                    canvas.drawBitmap(menu_street_img, x * menu_street_img.getWidth(), 0, null);

                //settings title in white and black
                canvas.drawText(context.getString(R.string.settings_title)   , width / 2 - stroke_titletext.measureText(context.getString(R.string.settings_title)) / 2, height / 7, stroke_titletext);
                canvas.drawText(context.getString(R.string.settings_title)   , width / 2 - titletext.measureText(context.getString(R.string.settings_title)) / 2, height / 7, titletext);

                // The white bar doubles as the calibrate button, with the same rectangle as in
                // onTouch.
                canvas.drawRect( width/2 - (width / 4) , height/2 - width/20 , width/2 + (width / 4) , height/2 + (width/20) , white );

                // The dot moves 15 px from the centre per unit of tilt, to the left for positive
                // sensory minus calibratey, so it sits centred right after calibrating.
                if( oncalibrate )
                    canvas.drawCircle( width /2 - ( (sensory - calibratey) *15) ,height /2 , width/30  , yellow_light );
                else
                    canvas.drawCircle( width /2 - ( (sensory - calibratey) *15) ,height /2 , width/30  , black );

                canvas.drawText( context.getString(R.string.calibrate_instructions) , width /2 - menutext.measureText( context.getString(R.string.calibrate_instructions) )/2 , height * 0.65f , menutext );

                //Draw home button
                if( onmenu )
                    canvas.drawBitmap(selected_home_img, (width * .8f) - selected_home_img.getWidth()/2 , (height*.85f) - selected_home_img.getHeight()/2, null);
                else
                    canvas.drawBitmap(home_img, (width * .8f) - home_img.getWidth()/2 , (height*.85f) - home_img.getHeight()/2, null);
            }
            if(state == gameover)
            {
                for(int x = 0; x < width/menu_street_img.getWidth()+1; x++)
                    canvas.drawBitmap(menu_street_img, x*menu_street_img.getWidth(), 0, null);

                canvas.drawText( context.getString(R.string.game_over)   , width / 2 - stroke_titletext.measureText(context.getString(R.string.game_over)) / 2, (height / 2) + (height / 40) , stroke_titletext);
                canvas.drawText( context.getString(R.string.game_over)   , width / 2 - titletext.measureText(context.getString(R.string.game_over)) / 2, (height / 2) + (height / 40) , titletext);

                // The prompt is placed one title text size below the centre, under the game-over
                // title.
                canvas.drawText( context.getString(R.string.game_over_continue)   , width /2 - menutext.measureText( context.getString(R.string.game_over_continue) )/2 , (height / 2) + titletext.getTextSize(), menutext );
            }
            if( state == hiscores ) {

                for(int x = 0; x < width/menu_street_img.getWidth()+1; x++)
                    canvas.drawBitmap(menu_street_img, x*menu_street_img.getWidth(), 0, null);

                canvas.drawText(context.getString(R.string.highscore_title) , width / 2 - stroke_titletext.measureText(context.getString(R.string.highscore_title)) / 2, height / 7, stroke_titletext);
                canvas.drawText( context.getString(R.string.highscore_title) , width / 2 - titletext.measureText(context.getString(R.string.highscore_title))/ 2, height / 7, titletext);

                //Draw home button
                if(onmenu)
                    canvas.drawBitmap(selected_home_img, (width * .8f)  -   selected_home_img.getWidth() /2, (height*.85f)  -   selected_home_img.getHeight()/2, null);
                else
                    canvas.drawBitmap(home_img, (width * .8f)    -    home_img.getWidth()/2, (height*.85f)    -   home_img.getHeight()/2, null);

                // Rows are spaced 1.5 text sizes apart, starting height/3.5 above the centre, with
                // names at the left quarter and scores right of the centre.
                for (int i = 0; i < 10; i++) {
                    canvas.drawText( hiscorename[i] , width/2 - width/4 , (height/2 - height/3.5f) + i * menutext.getTextSize()*1.5f , menutext );
                    canvas.drawText( "" + hiscore[i] , width/2 + width/6 , (height/2 - height/3.5f) + i * menutext.getTextSize()*1.5f , menutext );
                }

            }
            if( state == play ) {

                // Tiles are drawn first, so everything else appears on top of the road.
                for(int y = 0; y < street_y.length ; y++)
                    canvas.drawBitmap(street_img, 0, street_y[y], null);

                smoke.draw(canvas);


                // Obstacles are drawn centred on their stored x and y, the same centre used for
                // their collision box.
                for(int i = 0; i<=obstaclex.size()-1;i++)
                    canvas.drawBitmap(obstacle_img[obstacletype.get(i)], obstaclex.get(i) - obstacle_img[obstacletype.get(i)].getWidth()/2, obstacley.get(i) - obstacle_img[obstacletype.get(i)].getHeight()/2, null);

                // The car is drawn centred on carx with cary as its top, the same basis the
                // collision box in Step() uses.
                canvas.drawBitmap(car_img, carx - car_img.getWidth()/2, cary, null);

                canvas.drawBitmap(star_img, width*0.01f, height*0.015f, null);
                // The stroke paint is drawn first and the fill over it, which gives the score an
                // outline.
                canvas.drawText("" + score, width*0.15f, height*0.07f, stroke_scoretext);
                canvas.drawText("" + score, width*0.15f, height*0.07f, scoretext);

                if(scorestar_countdown > 0)
                {
                    // Alpha falls with the countdown: at 10 steps left, 10/20 × 255 gives 127.
                    starpaint.setAlpha((int)(scorestar_countdown/20f*255));
                    canvas.drawBitmap(star_img, scorestar_x, scorestar_y, starpaint);
                }

                // The pause icon switches to a play icon while paused, in the box onTouch checks.
                if( paused )
                    canvas.drawBitmap(pause_play_img, (width*.74f) - pause_play_img.getWidth()/2, pause_play_img.getHeight()*0.2f, null);
                else
                    canvas.drawBitmap(pause_img, (width*.74f) - pause_img.getWidth()/2, pause_img.getHeight()*0.2f, null);

                if(onspeed)
                    canvas.drawBitmap(selected_speed_img, (width * .88f) - selected_speed_img.getWidth()/2 , (height*.88f) - selected_speed_img.getHeight()/2, null);
                else
                    canvas.drawBitmap(boost_img, (width * .88f) - boost_img.getWidth()/2 , (height*.88f) - boost_img.getHeight()/2, null);

                if(music_muted)
                    canvas.drawBitmap(music_mute_img,  (width * .95f) -(music_mute_img.getWidth()/2) ,  (music_mute_img.getHeight()*0.12f), null);
                else
                    canvas.drawBitmap(music_img,  (width * .95f) -(music_img.getWidth()/2) ,  (music_img.getHeight()*0.12f),  null);

                if(sound_muted)
                    canvas.drawBitmap(sound_mute_img, (width * .86f) -(sound_mute_img.getWidth()/2) , (sound_mute_img.getHeight()*0.12f), null);
                else
                    canvas.drawBitmap(sound_img, (width * .86f) -(sound_img.getWidth()/2) , (sound_img.getHeight()*0.12f),  null);

                // The instructions take priority over the countdown text; the countdown shows only
                // after they are dismissed.
                if( instructions ) {

                    // Wraps the instruction text to width/1.6, centred line by line.
                    StaticLayout instructionlayout = new StaticLayout( context.getString(R.string.instructions), new TextPaint(menutext), (int)(width / 1.6) , Layout.Alignment.ALIGN_CENTER, 1.2f, 1.0f, false);

                    // StaticLayout draws at the canvas origin, so the canvas is shifted to the
                    // text position and shifted back by the exact negative, leaving later draws
                    // unaffected.
                    canvas.translate(width / 2 - width / 3.3f, height / 2 + height / 30);

                    instructionlayout.draw(canvas);

                    canvas.translate(-(width / 2 - width / 3.3f),-( height / 2 + height / 30));

                    canvas.drawText(  context.getString(R.string.instructions_continue)   , width /2 - menutext.measureText( context.getString(R.string.instructions_continue) )/2 , (height / 2) + height/3, menutext );
                    canvas.drawBitmap(instruction_img, width/2 - instruction_img.getWidth()/2 , (height*.4f) - instruction_img.getHeight()/2, null);

                }
                else if( levelstarted == false ) {
                    // Shows the prepare text above the centre and the countdown value below it.
                    canvas.drawText( context.getString(R.string.Prepare) , width /2 - gameplaytext.measureText(context.getString(R.string.Prepare))/2 , height / 2 - (gameplaytext.getTextSize()/2) , gameplaytext);

                    canvas.drawText( "" + countdown , width /2 - gameplaytext.measureText("" + countdown)/2 , (height / 2) + gameplaytext.getTextSize(), gameplaytext);
                }
                if( paused )
                {
                    // A translucent black layer dims the whole game under the pause text.
                    canvas.drawRect(0,0, width, height, trasparentblack);
                    canvas.drawText( context.getString(R.string.Pause) , width /2 - gameplaytext.measureText(context.getString(R.string.Pause))/2 ,(height / 2) - (gameplaytext.getTextSize()/2) ,  gameplaytext);
                }

            }

        }
    }

    //Function that converts DPI to pixels
    public int dpToPx(int dp) {
        // Multiplies by the display density and rounds: 20 dp at density 2.75 gives 55 px.
        float density = activity.getApplicationContext().getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    //Function that returns the pixel value for a particular font size relative to the screen
    public int fontpercent_screenheight(double percent)
    {
        // Takes a percent of the display height in pixels and converts it to dp: 5% of 1920 px is
        // 96 px, which gives 32 at density 3.
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int px = (int)(dm.heightPixels * ((float)percent / 100.0f));
        float dp = px / dm.density;

        return (int)dp;
    }

    //Run this method when a pause happens (like in the case the user presses the home button)
    public void pause() {

        isRunning = false; //This exits the "while (isRunning)" loop

        if(state == play)
            music.stop(); //If the game was running, stop the music

        // During the instructions or the countdown the round is not marked paused, so after resume
        // the countdown, which still counts from start, may already have run out.
        if(state == play && levelstarted && instructions == false)
            paused = true; //If the level was running, pause the game

        try {
            thread.join();//Wait for the thread to finish
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        thread = null; //Release the finished thread

        sm.unregisterListener(this); //Stop listening to the accelerometer to save power
    }

    //Run this method when the user restarts the game
    public void resume() {

        isRunning = true;//Allow main loop to run

        // A finished thread cannot be restarted, so each resume builds a new one on run().
        thread = new Thread(this); //Recreate a new thread.
        thread.start();

        // Uses the accelerometer chosen in the constructor.
        sm.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL); //Start listening to accelerometer again
    }

}
