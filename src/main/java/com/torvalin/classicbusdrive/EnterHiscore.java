/*
 * Collects a name for a run good enough for the high score table and writes it into the game's
 * ten-place table. The score comes in the launching intent's "score" extra. The table is the
 * hiscore and hiscorename arrays held by the running Surface that MainActivity keeps. A blank name
 * is refused in the field. A valid one is ranked, stored through savescore, and the activity
 * finishes.
 */
package com.torvalin.classicbusdrive;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Asks for the player's name after a run whose score (the "score" extra) beats the tenth high
 * score, and stores it in its ranked place through the game's Surface.
 */
public class EnterHiscore extends Activity implements View.OnClickListener {

    EditText name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enter_hiscore);

        name = findViewById(R.id.name);
        findViewById(R.id.ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // Trimmed, so a name of only spaces counts as missing and keeps the entry screen open.
        String playername = name.getText().toString().trim();

        if(playername.isEmpty())
        {
            name.setError(getString(R.string.name_missing));
            return;
        }

        int score = getIntent().getIntExtra("score", 0);
        Surface surface = MainActivity.surface;
        // The ranking below works on the table as loadscore leaves it.
        surface.loadscore();

        // Index 0 is the highest. The entries below the new place move down one and the tenth drops off.
        int place = 9;
        // Strict ">" keeps an equal older score above the new one. Example with scores 100..10 and
        // 35: hiscore[8]=20 moves place to 8, hiscore[7]=30 moves it to 7, and hiscore[6]=40 stops
        // it, so place is 7.
        while(place > 0 && score > surface.hiscore[place - 1])
            place--;

        for(int i = 9; i > place; i--)
        {
            surface.hiscore[i] = surface.hiscore[i - 1];
            surface.hiscorename[i] = surface.hiscorename[i - 1];
        }

        surface.hiscore[place] = score;
        surface.hiscorename[place] = playername;
        surface.savescore();

        finish();
    }
}
