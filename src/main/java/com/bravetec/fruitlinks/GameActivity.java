/*
 * Runs one game screen. onCreate loads the level strings, a tone generator and an interstitial,
 * places a square GameBoardView below the labels, wires the hint and finish buttons, then starts
 * the first level. onFlowConnected and onLevelSolved are the hooks for a joined flow and a solved
 * level. The latter adds the board's area to the shared score, queues the ad runnables and moves
 * levelIndex on, wrapping after the last level, before startLevel loads and relabels the board.
 */
package com.bravetec.fruitlinks;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.bravetec.flw.fruitlinks.util.ScoreTracker;
import com.bravetec.flw.fruitlinks.util.ThemeUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * The game screen: the board with its labels and buttons; a solved level scores, shows the
 * interstitial and moves on to the next level.
 */
public class GameActivity extends Activity {
    AdRequest adRequest;
    InterstitialAd interstitialAd;
    TextView scoreLabel;
    TextView movesLabel;
    TextView flowsLabel;
    int moveCount = 0;
    GameBoardView board;
    String[] levels;
    /**
     * Index into levels, advanced modulo levels.length in onLevelSolved.
     */
    int levelIndex = 0;
    ToneGenerator toneGenerator;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game);
        movesLabel = findViewById(R.id.movesLabel);
        flowsLabel = findViewById(R.id.flowsLabel);
        scoreLabel = findViewById(R.id.scoreLabel);
        levels = getResources().getStringArray(R.array.levels);
        // Volume is on ToneGenerator's 0 to 100 scale; the generator is released in onDestroy.
        toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ad_unit_id));
        runOnUiThread(new AdRequestRunnable(this));

        // A square board as wide as the screen, below the labels and buttons
        int size = getResources().getDisplayMetrics().widthPixels;
        // 100 dp in pixels: at density 2.0 the board's top sits at 200 px.
        int top = (int) (100 * getResources().getDisplayMetrics().density);
        board = new GameBoardView(this, 5, 5, false, ThemeUtils.getCurrentTheme());
        board.activity = this;
        AbsoluteLayout layout = findViewById(R.id.mainGameLayout);
        // The board is width by width pixels at x 0, so a 1080 px wide screen gets a 1080 by 1080
        // board.
        layout.addView(board, new AbsoluteLayout.LayoutParams(size, size, 0, top));
        board.attachMarker();

        findViewById(R.id.hintButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                board.showHint();
            }
        });
        findViewById(R.id.finishButton).setOnClickListener(new FinishClickListener(this));
        runOnUiThread(new ScoreTextUpdater(this));
        startLevel();
    }

    protected void onDestroy() {
        toneGenerator.release();
        super.onDestroy();
    }

    /**
     * Needs the board and labels from onCreate; it resets the move count and redraws both labels
     * for the level at levelIndex.
     */
    void startLevel() {
        board.loadLevel(levels[levelIndex]);
        moveCount = 0;
        updateMoves();
        updateFlows();
        board.invalidate();
    }

    void updateMoves() {
        movesLabel.setText(getString(R.string.moves, moveCount));
    }

    void updateFlows() {
        // Joined flows first, then all flows, giving text such as "Flows: 1/5".
        flowsLabel.setText(getString(R.string.flows, board.getFullFlowCount(), board.getFlowCount()));
    }

    void onFlowConnected() {
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
    }

    void onLevelSolved() {
        // A 5 by 5 board adds 25 points.
        ScoreTracker.addScore(board.gridSize * board.gridSize);
        runOnUiThread(new ScoreTextUpdater(this));
        runOnUiThread(new AdShowRunnable(this));
        runOnUiThread(new AdRequestRunnable(this));
        // With three levels, index 2 goes back to 0, so play loops over the array.
        levelIndex = (levelIndex + 1) % levels.length;
        startLevel();
    }
}
