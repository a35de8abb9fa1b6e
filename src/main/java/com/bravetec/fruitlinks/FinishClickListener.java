/*
 * Click handler that closes the game activity by finishing it, whatever view was clicked.
 */
package com.bravetec.fruitlinks;

import android.view.View;

class FinishClickListener implements View.OnClickListener {
    final GameActivity activity;

    FinishClickListener(GameActivity activity) {
        super();
        this.activity = activity;
    }

    public void onClick(View view) {
        activity.finish();
    }
}
