package com.bravetec.fruitlinks;

import android.view.View;

/**
 * Closes the game screen when the attached view is clicked.
 */
class FinishClickListener implements android.view.View.OnClickListener {
    final GameActivity activity;

    FinishClickListener(GameActivity g) {
        super();
        activity = g;
    }

    public void onClick(View view) {
        activity.finish();
    }
}
