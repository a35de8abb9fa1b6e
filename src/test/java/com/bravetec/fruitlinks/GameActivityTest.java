/*
 * Launches whatever activity the package's launch intent names and drives its board with touches
 * placed at cell centres. The helpers turn x, y pairs or level one's stored solution into cell
 * lists, and a drag into one down, a move per later cell and an up. The tests check the labels,
 * path editing, scoring with a shadowed interstitial, level parsing and the muted setting. The
 * score is static in ScoreTracker, so tests read it before play and compare against that.
 */
package com.bravetec.fruitlinks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.bravetec.flw.fruitlinks.util.ScoreTracker;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToneGenerator;

/**
 * The game as Android starts it: the launcher's activity, driven by touches and its buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    GameActivity activity;
    GameBoardView board;

    @Before
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // The cast fails unless the launcher is GameActivity; setup() runs the lifecycle through
        // resume, so the board and labels exist.
        activity = (GameActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        board = activity.board;
    }

    /** Solution path i of level one, as the levels array holds it. */
    ArrayList solutionPath(int i) {
        // Paths follow the first "=" of the level string and are split on "|", which is escaped
        // because split takes a regex; an index past the last path throws.
        return board.parsePath(activity.levels[0].split("=")[1].split("\\|")[i]);
    }

    /** Cells from x, y pairs. */
    static ArrayList cells(int... xy) {
        ArrayList cells = new ArrayList();
        // Pairs are read two at a time, so an odd count throws on its last value: cells(1, 1, 1,
        // 2) gives (1,1) then (1,2).
        for (int i = 0; i < xy.length; i += 2) {
            cells.add(new Point(xy[i], xy[i + 1]));
        }
        return cells;
    }

    /** A finger down on the first cell, through the others, and up on the last. */
    void drag(ArrayList cells) {
        // The last cell gets both a move and the up.
        drag(cells, (Point) cells.get(cells.size() - 1));
    }

    /** As drag, with the finger lifted on the given cell, which may lie off the board. */
    void drag(ArrayList cells, Point up) {
        for (int i = 0; i < cells.size(); i++) {
            // A one-cell list sends just a down and then the up.
            touch(i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, (Point) cells.get(i));
        }
        touch(MotionEvent.ACTION_UP, up);
    }

    void touch(int action, Point cell) {
        AbsoluteLayout.LayoutParams at = (AbsoluteLayout.LayoutParams) board.getLayoutParams();
        // Coordinates are the cell's centre offset by the board's layout position: with cellSize
        // 100 and the board at (0, 300), cell (1,2) becomes (150, 550).
        MotionEvent event = MotionEvent.obtain(0, 0, action,
                at.x + (cell.x + 0.5f) * board.cellSize, at.y + (cell.y + 0.5f) * board.cellSize, 0);
        board.dispatchTouchEvent(event);
        // Returns the pooled event once the board has handled it.
        event.recycle();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startOpensLevelOne() {
        assertEquals(activity.levels[0], board.levelData);
        assertEquals(5, board.getFlowCount());
        for (Object endpoint : board.endpoints) {
            Point p = (Point) endpoint;
            // Jewel colours start at 1, as jewelBitmaps is indexed by colour minus one.
            assertTrue(board.colorGrid[p.x][p.y] > 0);
            assertNotNull(board.jewelBitmaps[board.colorGrid[p.x][p.y] - 1]);
        }
        assertEquals(activity.getColor(R.color.theme_lines), board.linePaint.getColor());
        // Draws onto a bitmap the board's size, so a drawing failure fails this test.
        board.draw(new Canvas(Bitmap.createBitmap(board.width, board.height, Bitmap.Config.ARGB_8888)));
        assertEquals("Moves: 0", text(R.id.movesLabel));
        assertEquals("Flows: 0/5", text(R.id.flowsLabel));
        assertEquals(String.valueOf(ScoreTracker.getScore()), text(R.id.scoreLabel));
        assertNotNull(activity.adRequest);
    }

    @Test
    public void dragBetweenJewelsConnectsAFlow() {
        int tones = ShadowToneGenerator.getPlayedTones().size();
        drag(solutionPath(0));
        assertEquals(6, board.getCellList(0, 0).size());
        assertEquals("Moves: 1", text(R.id.movesLabel));
        assertEquals("Flows: 1/5", text(R.id.flowsLabel));
        assertEquals(tones + 1, ShadowToneGenerator.getPlayedTones().size());
        // Lifted just below the board, the path is still committed
        drag(solutionPath(1), new Point(0, board.gridSize));
        assertEquals("Moves: 2", text(R.id.movesLabel));
        assertEquals("Flows: 2/5", text(R.id.flowsLabel));
        assertEquals(View.INVISIBLE, board.marker.getVisibility());
        assertNull(board.currentPath);
    }

    @Test
    public void flowsAreTrimmedCutResumedAndRestarted() {
        drag(solutionPath(0));
        // From the jewel at (1,1): out to (1,2), back, then across the first flow at (2,1)
        drag(cells(1, 1, 1, 2, 1, 1, 2, 1));
        // Crossing at (2,1) removes the short path and cuts the first flow back to three cells, so
        // no flow is whole.
        assertNull(board.getCellList(1, 2));
        assertEquals(3, board.getCellList(0, 0).size());
        assertEquals("Flows: 0/5", text(R.id.flowsLabel));
        // A touch on the first flow's cut end resumes it, and it takes (2,1) back
        drag(cells(2, 0, 2, 1));
        assertEquals(4, board.getCellList(0, 0).size());
        assertEquals(1, board.getCellList(1, 1).size());
        // A touch on its jewel starts that colour afresh
        drag(cells(0, 0));
        assertEquals(1, board.getCellList(0, 0).size());
        assertNull(board.getCellList(1, 0));
    }

    /** An interstitial that has loaded, as no real ad can here, and notes that it was shown. */
    @Implements(InterstitialAd.class)
    public static class LoadedInterstitialAd {
        /**
         * Static so the test can reset it and read it after play; it outlives one test.
         */
        static boolean shown;

        @Implementation
        protected boolean isLoaded() {
            return true;
        }

        @Implementation
        protected void show() {
            shown = true;
        }
    }

    @Test
    @Config(shadows = LoadedInterstitialAd.class)
    public void solvingALevelScoresShowsTheAdAndLoadsTheNext() {
        LoadedInterstitialAd.shown = false;
        int score = ScoreTracker.getScore();
        // Level one has five flows; joining the fifth solves it.
        for (int i = 0; i < 5; i++) {
            drag(solutionPath(i));
        }
        // 25 is the 5 by 5 board's area.
        assertEquals(String.valueOf(score + 25), text(R.id.scoreLabel));
        assertTrue(LoadedInterstitialAd.shown);
        assertEquals(activity.levels[1], board.levelData);
        assertEquals("Moves: 0", text(R.id.movesLabel));
        assertEquals("Flows: 0/6", text(R.id.flowsLabel));
    }

    @Test
    public void hintPlaysTheLongestSolutionPath() {
        activity.findViewById(R.id.hintButton).performClick();
        assertEquals("Moves: 1", text(R.id.movesLabel));
        assertEquals("Flows: 1/5", text(R.id.flowsLabel));
        assertEquals(6, ((ArrayList) board.completedFlows.iterator().next()).size());
    }

    @Test
    public void finishButtonClosesTheScreen() {
        activity.findViewById(R.id.finishButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void levelWithAnOddNumberOfPointsIsRefused() {
        // Three points cannot form pairs; the refused load leaves level one in place, colours
        // included.
        assertFalse(board.loadLevel("5;1:1;1:2;2:2"));
        assertEquals(5, board.getFlowCount());
        assertEquals(1, board.colorGrid[3][2]);
    }

    @Test
    public void pathsTakeOnlyNeighboursAndTheirOwnJewel() {
        // A diagonal step to (1,1) and a jump to (2,0) are both refused, leaving one cell; after
        // (1,0) and (2,0) a step onto (3,0) is refused as well.
        board.startPath(0, 0, new Point(0, 0), false);
        board.extendPath(1, 1);
        board.extendPath(2, 0);
        assertEquals(1, board.currentPath.size());
        board.extendPath(1, 0);
        board.extendPath(2, 0);
        board.extendPath(3, 0);
        assertEquals(3, board.currentPath.size());
    }

    @Test
    public void joinedPairsWithAnEmptyCellDoNotSolve() {
        board.loadLevel("3;1:1;1:3;3:1;3:3");
        // Rows 0 and 2 are joined but row 1 stays empty, so the level is neither solved nor
        // replaced.
        drag(cells(0, 0, 1, 0, 2, 0));
        drag(cells(0, 2, 1, 2, 2, 2));
        assertEquals(2, board.getFullFlowCount());
        assertFalse(board.isSolved());
        assertEquals("3;1:1;1:3;3:1;3:3", board.levelData);
    }

    @Test
    public void mutedSettingSilencesTheConnectSound() {
        // commit() writes at once, so the setting is stored before the drag.
        activity.getSharedPreferences(SettingsStore.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("muted", true).commit();
        int tones = ShadowToneGenerator.getPlayedTones().size();
        drag(solutionPath(0));
        assertEquals("Flows: 1/5", text(R.id.flowsLabel));
        assertEquals(tones, ShadowToneGenerator.getPlayedTones().size());
    }
}
