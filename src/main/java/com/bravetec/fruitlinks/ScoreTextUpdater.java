package com.bravetec.fruitlinks;

import com.bravetec.flw.fruitlinks.util.ScoreTracker;

/**
 * Copies the current score into the label; needs the UI thread because it touches a view.
 */
class ScoreTextUpdater implements Runnable {
    final GameActivity activity;

    ScoreTextUpdater(GameActivity g) {
        super();
        activity = g;
    }

    public void run() {
        activity.scoreLabel.setText(String.valueOf(ScoreTracker.getScore()));
    }
}
