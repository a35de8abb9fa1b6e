/*
 * Runnable that sets the activity's score label text to the current score returned by
 * ScoreTracker.getScore.
 */
package com.bravetec.fruitlinks;

import com.bravetec.flw.fruitlinks.util.ScoreTracker;

class ScoreTextUpdater implements Runnable {
    final GameActivity activity;

    ScoreTextUpdater(GameActivity activity) {
        super();
        this.activity = activity;
    }

    public void run() {
        activity.scoreLabel.setText(String.valueOf(ScoreTracker.getScore()));
    }
}
