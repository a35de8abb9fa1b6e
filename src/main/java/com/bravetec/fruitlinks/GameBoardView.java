/*
 * Runs a path-drawing puzzle on a grid of up to 16 by 16 cells: a level string places numbered
 * endpoint pairs, and the player drags from an endpoint to link it to its partner. Touches pass
 * through onTouch to startPath, extendPath and commitPath. These grow the live currentPath, and on
 * release they hand it to registerFlow, so that each cell is owned by at most one committed flow.
 * colorGrid, cellLists, completedFlows and pathCells are shared state that these methods keep in
 * step and that onDraw reads. Hints replay stored solution paths through the same calls. The
 * marker must be attached before a board loads.
 */
package com.bravetec.fruitlinks;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.AbsoluteLayout;

import com.bravetec.flw.fruitlinks.util.ThemeUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;

public class GameBoardView extends View implements OnTouchListener {
    // Cell values from this one upwards are not treated as flow endpoints
    static int colorLimit = 144;
    /**
     * Indexed [x][y]. Endpoint cells hold their 1-based pair number, and all other cells hold 0,
     * as set by loadBoard.
     */
    int[][] colorGrid;
    /**
     * Palette for pair numbers from 1 upward, at index pair number minus 1; getFlowColor falls
     * back to extraColors past its end.
     */
    ArrayList colors = new ArrayList();
    Hashtable extraColors = new Hashtable();
    String levelData = null;
    /**
     * The path being drawn, with its first cell at index 0; null when no drag is in progress.
     */
    ArrayList currentPath = null;
    /**
     * Used as a set of the cells in currentPath, so its values are always 1; onDraw stops drawing
     * a committed flow at the first such cell.
     */
    Hashtable pathCells = new Hashtable();
    /**
     * [x][y] reference to the committed flow list that owns each cell, or null; all cells of one
     * flow share the same list object.
     */
    Object[][] cellLists = new Object[16][16];
    /**
     * Every committed flow, whether joined or not. ArrayList hash codes change with their
     * contents, so a list is removed from this set before it is mutated and added back afterwards.
     */
    HashSet completedFlows = new HashSet();
    MarkerView marker;
    public GameActivity activity = null;
    public int width;
    public int height;
    int gridSize = 5;
    Paint linePaint;
    Paint bgPaint;
    Paint fillPaint;
    Paint strokePaint;
    boolean previewMode;
    public String levelName = null;
    public String solutionData = null;
    /**
     * Endpoint points in load order, so pair n sits at indices 2(n-1) and 2(n-1)+1.
     */
    ArrayList endpoints = new ArrayList();

    /**
     * Solution paths keyed by their pathToString text after normalizePath, so either drawing
     * direction yields the same key.
     */
    Hashtable solutions;

        // Cell size, board origin on screen and marker size
    int cellSize;
    /**
     * Board position within the AbsoluteLayout, captured in onSizeChanged and subtracted from raw
     * touch coordinates.
     */
    Point origin;
    int dotSize;

    /**
     * Endpoint images, one per pair number from 1 to 10, picked in onDraw as jewelBitmaps[pair -
     * 1].
     */
    Bitmap [] jewelBitmaps = new Bitmap[10];


    /**
     * Loads the endpoint images and the fixed palette and builds the paints. In preview mode
     * touches are ignored and lines are drawn thinner.
     */
    public GameBoardView(Context context, int columns, int rows, boolean previewMode, int themeId) {
        super(context);
        this.context = context;
        jewelBitmaps[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.jewel1);
        jewelBitmaps[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.jewel2);
        jewelBitmaps[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.jewel3);
        jewelBitmaps[3] = BitmapFactory.decodeResource(context.getResources(), R.drawable.jewel4);
        jewelBitmaps[4] = BitmapFactory.decodeResource(context.getResources(), R.drawable.jewel5);
        jewelBitmaps[5] = BitmapFactory.decodeResource(context.getResources(), R.drawable.jewel6);
        jewelBitmaps[6] = BitmapFactory.decodeResource(context.getResources(), R.drawable.jewel7);
        jewelBitmaps[7] = BitmapFactory.decodeResource(context.getResources(), R.drawable.jewel8);
        jewelBitmaps[8] = BitmapFactory.decodeResource(context.getResources(), R.drawable.jewel9);
        jewelBitmaps[9] = BitmapFactory.decodeResource(context.getResources(), R.drawable.jewel10);
        // Grid and border lines take the color of the current theme.
        int lineColor = ThemeUtils.getThemeColor(ThemeUtils.getCurrentTheme(), context);
        colorGrid = new int[16][16];
        marker = null;
        solutions = new Hashtable();
        colors.add(Integer.valueOf(context.getResources().getColor(R.color.pack5)));
        colors.add(Integer.valueOf(context.getResources().getColor(R.color.add4)));
        colors.add(Integer.valueOf(context.getResources().getColor(R.color.pack6)));
        colors.add(Integer.valueOf(context.getResources().getColor(R.color.pack7)));
        colors.add(Integer.valueOf(context.getResources().getColor(R.color.pack9)));
        colors.add(Integer.valueOf(context.getResources().getColor(R.color.pack8)));
        colors.add(Integer.valueOf(context.getResources().getColor(R.color.add1)));
        colors.add(Integer.valueOf(context.getResources().getColor(R.color.pack10)));
        colors.add(Integer.valueOf(context.getResources().getColor(R.color.add3)));
        colors.add(Integer.valueOf(context.getResources().getColor(R.color.add2)));
        colors.add(Integer.valueOf(context.getResources().getColor(R.color.flow1)));
        colors.add(Integer.valueOf(context.getResources().getColor(R.color.flow2)));
        colors.add(Integer.valueOf(context.getResources().getColor(R.color.flow3)));
        colors.add(Integer.valueOf(context.getResources().getColor(R.color.flow4)));
        colors.add(Integer.valueOf(Color.rgb(81, 23, 42)));
        colors.add(Integer.valueOf(Color.rgb(148, 52, 99)));
        colors.add(Integer.valueOf(Color.CYAN));
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(lineColor);
        bgPaint = new Paint();
        bgPaint.setColor(Color.rgb(0, 0, 0));
        bgPaint.setStyle(Style.FILL);
        fillPaint = new Paint();
        fillPaint.setColor(Color.rgb(243, 242, 247));
        fillPaint.setStyle(Style.FILL);
        strokePaint = new Paint();
        strokePaint.setColor(Color.rgb(243, 242, 247));
        strokePaint.setStyle(Style.FILL);
        strokePaint.setStrokeCap(Cap.ROUND);
        this.previewMode = previewMode;
        setOnTouchListener(this);
    }

    /**
     * Only the upper bound is checked, so indices of 16 or more are silently ignored.
     */
    protected void setCellList(ArrayList al, int x, int y) {
        if (x < 16 && y < 16) {
            cellLists[x][y] = al;
        }
    }

    protected ArrayList getCellList(int x, int y) {
        if (x < 16 && y < 16) {
            return (ArrayList) cellLists[x][y];
        }
        return null;
    }

    /**
     * Pops the last cell of a flow and frees that cell's ownership entry in cellLists; an empty
     * list is left unchanged.
     */
    protected void removeLastCell(ArrayList al) {
        if (al.size() > 0) {
            Point p = (Point) al.get(al.size() - 1);
            al.remove(al.size() - 1);
            setCellList(null, p.x, p.y);
        }
    }

    /**
     * Frees every cell of the flow, takes the list out of completedFlows while its hash still
     * matches, then empties it.
     */
    protected void clearFlow(ArrayList al) {
        int i = 0;
        while (i < al.size()) {
            Point p = (Point) al.get(i);
            setCellList(null, p.x, p.y);
            i++;
        }
        completedFlows.remove(al);
        al.clear();
    }

    /**
     * Cuts the flow back so that the cell at (x, y) and everything after it are removed; for
     * example, a flow of 5 cells with (x, y) at index 2 loses 3 cells. Index 0 is cut only when
     * isCommit is set, and nothing happens if the cell is not on the flow.
     */
    protected void shrinkFlow(ArrayList al, int x, int y, boolean isCommit) {
        int i;
        int index = -1;
        int j = 0;
        while (j < al.size()) {
            Point p = (Point) al.get(j);
            if (p.x == x && p.y == y) {
                index = j;
                break;
            }
            j++;
        }
        if (index != -1 && (isCommit || index != 0)) {
            // The list is removed before trimming and re-added after, because its hash code
            // changes as cells go.
            completedFlows.remove(al);
            int size = al.size() - index;
            for (i = 0; i < size; i++) {
                removeLastCell(al);
            }
            completedFlows.add(al);
        }
    }

    /**
     * Writes cells as 1-based row:column pairs joined by semicolons; for example, points (0,0) and
     * (1,0) give "1:1;1:2", the format parsePath reads.
     */
    public String pathToString(ArrayList al) {
        if (al == null || al.size() == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < al.size()) {
            Point p = (Point) al.get(i);
            sb.append(p.y + 1);
            sb.append(":");
            sb.append(p.x + 1);
            if (i < al.size() - 1) {
                sb.append(";");
            }
            i++;
        }
        return sb.toString();
    }

    /**
     * Expects "size;row:col;row:col;..." with the grid size followed by endpoint pairs, so the
     * piece count must be odd and above 1. For example, "5;1:1;1:5" puts pair 1 at (0,0) and (4,0)
     * on a 5x5 grid. On a wrong count it returns false before touching any state.
     */
    public boolean loadBoard(String boardData) {
        String[] pairs = boardData.split(";");
        if (pairs.length <= 1 || pairs.length % 2 != 1) {
            return false;
        }
        int y = 0;
        while (y < 16) {
            int x = 0;
            while (x < 16) {
                colorGrid[y][x] = 0;
                x++;
            }
            y++;
        }
        endpoints.clear();
        gridSize = Integer.parseInt(pairs[0]);
        // Pair numbers start at 1 so that 0 can mean a plain cell.
        int currentColor = 1;
        int i = 1;
        while (i < pairs.length) {
            String[] parts1 = pairs[i].split(":");
            // The first number is the row, so it becomes y, and colorGrid stays indexed [x][y].
            int y2 = Integer.parseInt(parts1[0]) - 1;
            int x2 = Integer.parseInt(parts1[1]) - 1;
            colorGrid[x2][y2] = currentColor;
            endpoints.add(new Point(x2, y2));
            String[] parts2 = pairs[i + 1].split(":");
            y2 = Integer.parseInt(parts2[0]) - 1;
            x2 = Integer.parseInt(parts2[1]) - 1;
            colorGrid[x2][y2] = currentColor;
            endpoints.add(new Point(x2, y2));
            currentColor++;
            i += 2;
        }
        y = 0;
        while (y < 16) {
            int x = 0;
            while (x < 16) {
                cellLists[y][x] = null;
                x++;
            }
            y++;
        }
        // Requires marker to exist already, so attachMarker must have run first.
        moveMarker(0, 0);
        // All path and flow state is reset so that nothing from the previous board survives.
        if (currentPath != null) {
            currentPath.clear();
        }
        pathCells.clear();
        completedFlows.clear();
        return true;
    }

    /**
     * Parses paths separated by '|', normalizes each one and stores it under its text form.
     * Returns false only when the split yields no pieces, as for a string made only of '|'
     * characters.
     */
    public boolean loadSolutions(String solutionData) {
        int i = 0;
        solutions.clear();
        String[] solnSplit = solutionData.split("\\|");
        if (solnSplit.length != 0) {
            for (i = 0; i < solnSplit.length; i++) {
                ArrayList hintPath = normalizePath(parsePath(solnSplit[i]));
                solutions.put(pathToString(hintPath), hintPath);
            }
            return true;
        }
        return i != 0;
    }

    /**
     * Splits the level at '=' into board text and optional solution text, and the board text also
     * becomes levelName. With no '=', the solution set is emptied and counts as loaded, so
     * showHint then does nothing.
     */
    public boolean loadLevel(String levelStr) {
        levelData = levelStr;
        String[] info = levelData.split("=");
        levelName = info[0];
        boolean boardLoaded = loadBoard(info[0]);
        boolean solutionsLoaded = false;
        if (info.length == 2) {
            solutionData = info[1];
            solutionsLoaded = loadSolutions(info[1]);
        } else {
            solutions.clear();
            solutionsLoaded = true;
        }
        if (!boardLoaded || !solutionsLoaded) {
            return false;
        }
        return true;
    }

    /**
     * Two endpoints per pair.
     */
    public int getFlowCount() {
        return endpoints.size() / 2;
    }

    /**
     * Creates the drag marker at a starting size of 30 and adds it hidden to the mainGameLayout
     * layout; moveMarker then resizes it to fit the cells.
     */
    public void attachMarker() {
        int startSize = 30;
        marker = new MarkerView(getContext(), startSize, startSize);
        AbsoluteLayout layout = ((Activity) getContext()).findViewById(R.id.mainGameLayout);
        moveMarker(0, 0);
        marker.setVisibility(View.INVISIBLE);
        layout.addView(marker);
    }

    /**
     * Places the marker at (x, y) relative to the board's layout position and sizes it from the
     * cell size. For example, a 500-pixel board with gridSize 5 gives cells of 100 and a dot of
     * 140, while 320 pixels over 16 cells gives cells of 20, where the dot's 28 is raised to the
     * 40 minimum. Also refreshes cellSize and dotSize, which onTouch depends on.
     */
    public void moveMarker(int x, int y) {
        int ox = ((AbsoluteLayout.LayoutParams) getLayoutParams()).x;
        int oy = ((AbsoluteLayout.LayoutParams) getLayoutParams()).y;
        int newCellSize = ((AbsoluteLayout.LayoutParams) getLayoutParams()).width / gridSize;
        int newDotSize = (int) Math.max(newCellSize * 1.4d, 40.0d);
        AbsoluteLayout.LayoutParams p = new AbsoluteLayout.LayoutParams(newDotSize, newDotSize, x + ox, y + oy);
        marker.setLayoutParams(p);
        marker.setRadius(newDotSize / 2.0f);
        if (cellSize != newCellSize) {
            cellSize = newCellSize;
        }
        if (dotSize != newDotSize) {
            dotSize = newDotSize;
        }
    }

    /**
     * Inverse of pathToString: each "row:col" becomes Point(col-1, row-1).
     */
    public ArrayList parsePath(String pathData) {
        ArrayList al = new ArrayList();
        String[] coords = pathData.split(";");
        for (String split : coords) {
            String[] vals = split.split(":");
            al.add(new Point(Integer.parseInt(vals[1]) - 1, Integer.parseInt(vals[0]) - 1));
        }
        return al;
    }

    /**
     * Orients a path so it starts at whichever end comes first by row, then by column, reversing
     * it into a new list if needed; for example, a path from (2,3) to (0,1) is reversed. Null and
     * single-cell paths come back as given.
     */
    public ArrayList normalizePath(ArrayList p) {
        if (p == null || p.size() <= 1) {
            return p;
        }
        Point start = (Point) p.get(0);
        Point end = (Point) p.get(p.size() - 1);
        if (start.y < end.y || (start.y == end.y && start.x < end.x)) {
            return p;
        }
        ArrayList newPath = new ArrayList();
        for (int x = p.size() - 1; x >= 0; x--) {
            newPath.add(p.get(x));
        }
        return newPath;
    }

    /**
     * Normalizes every committed flow the same way as the stored solutions so their texts can be
     * compared. It then plays the longest solution path that has not yet been committed exactly.
     */
    public void showHint() {
        if (solutions == null || solutions.size() == 0) {
            return;
        }
        Hashtable completed = new Hashtable();
        Iterator it = completedFlows.iterator();
        while (it.hasNext()) {
            ArrayList al = normalizePath((ArrayList) it.next());
            completed.put(pathToString(al), al);
        }
        Enumeration keys = solutions.keys();
        ArrayList bestHint = null;
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            ArrayList path = (ArrayList) solutions.get(key);
            if (!completed.containsKey(key) && (bestHint == null || path.size() > bestHint.size())) {
                bestHint = path;
            }
        }
        if (bestHint != null) {
            animatePath(bestHint);
        }
    }

    /**
     * Replays a path as a drag without the marker: starts on the first cell, extends through the
     * rest, and commits after the last.
     */
    protected void animatePath(ArrayList p) {
        int i = 0;
        while (i < p.size()) {
            Point pt = (Point) p.get(i);
            if (i == 0) {
                startPath(pt.x, pt.y, new Point(0, 0), false);
            } else {
                extendPath(pt.x, pt.y);
            }
            if (i == p.size() - 1) {
                commitPath();
            }
            i++;
        }
    }

    /**
     * Begins a drag at cell (x, y). On an endpoint, any flow through this cell or through its
     * partner endpoint is cleared, and a new one-cell path starts. On a cell owned by a committed
     * flow, that flow is released, cut back to just before this cell, given this cell again, and
     * resumed as currentPath. On a non-endpoint cell that no flow owns, nothing starts. touchPoint
     * is used only to place the marker when showMarker is set.
     */
    protected void startPath(int x, int y, Point touchPoint, boolean showMarker) {
        int k = 0;
        if (!showMarker) {
            marker.setVisibility(View.INVISIBLE);
        }
        int color = colorGrid[x][y];
        if (color >= 0) {
            boolean endpoint;
            ArrayList cellList = getCellList(x, y);
            if (showMarker) {
                moveMarker(touchPoint.x - (dotSize / 2), touchPoint.y - (dotSize / 2));
            }
            // The marker takes the color of this endpoint or, for another cell, the color of the
            // flow that owns it, looked up from that flow's first cell.
            if (color > 0) {
                if (showMarker) {
                    marker.setColor(getFlowColor(color - 1));
                }
            } else {
                Point p0;
                int i;
                if (cellList != null) {
                    p0 = (Point) cellList.get(0);
                    i = colorGrid[p0.x][p0.y];
                    if (showMarker) {
                        marker.setColor(getFlowColor(i - 1));
                    }
                }
            }

            if (color > 0 && color < colorLimit)
                endpoint = true;
            else
                endpoint = false;
            if (endpoint) {
                if (cellList != null) {
                    clearFlow(cellList);
                }
                // Clearing the partner's flow as well means that starting from either end discards
                // the pair's old path.
                Point partner = getPartner(x, y);
                cellList = getCellList(partner.x, partner.y);
                if (cellList != null) {
                    clearFlow(cellList);
                }
                Point startPt = new Point(x, y);
                currentPath = new ArrayList();
                currentPath.add(startPt);
                pathCells.put(startPt, Integer.valueOf(1));
                if (showMarker) {
                    marker.setVisibility(View.VISIBLE);
                }
                invalidate();
            } else if (cellList != null) {
                // The cells are freed in cellLists, and the list leaves completedFlows before it
                // changes, since it becomes the live path and is registered again on commit.
                for (int j = 0; j < cellList.size(); j++) {
                    Point cell = (Point) cellList.get(j);
                    setCellList(null, cell.x, cell.y);
                }
                completedFlows.remove(cellList);
                currentPath = cellList;
                trimPathTo(x, y);
                // trimPathTo removed this cell along with its tail, so it is appended again as the
                // new end.
                currentPath.add(new Point(x, y));
                while (k < currentPath.size()) {
                    Point cell = (Point) currentPath.get(k);
                    pathCells.put(cell, Integer.valueOf(1));
                    k++;
                }
                if (showMarker) {
                    marker.setVisibility(View.VISIBLE);
                }
                invalidate();
            }
        }
    }

    /**
     * True when the flow runs between two different cells that carry the same positive pair
     * number, that is, when it joins a pair.
     */
    protected boolean isCompletePair(ArrayList flow) {
        if (flow.size() < 2) {
            return false;
        }
        Point start = (Point) flow.get(0);
        Point end = (Point) flow.get(flow.size() - 1);
        if (start.x == end.x && start.y == end.y) {
            return false;
        }
        if (colorGrid[start.x][start.y] != colorGrid[end.x][end.y] || colorGrid[start.x][start.y] <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Counts the committed flows that actually join a pair, skipping partial flows in
     * completedFlows.
     */
    protected int getFullFlowCount() {
        int flowCount = 0;
        Iterator it = completedFlows.iterator();
        while (it.hasNext()) {
            ArrayList flow = (ArrayList) it.next();
            if (isCompletePair(flow)) {
                flowCount++;
            }
        }
        return flowCount;
    }

    /**
     * If the live path contains (x, y), removes that cell and every cell after it from both
     * currentPath and pathCells; for example, a path A,B,C,D trimmed to B leaves A. Does nothing
     * if the cell is absent.
     */
    protected void trimPathTo(int x, int y) {
        int startIndex = -1;
        int i = 0;
        while (i < currentPath.size()) {
            Point p = (Point) currentPath.get(i);
            if (p.x == x && p.y == y) {
                startIndex = i;
                break;
            }
            i++;
        }
        if (startIndex != -1) {
            int size = currentPath.size() - startIndex;
            for (int j = 0; j < size; j++) {
                Point cell = (Point) currentPath.get(currentPath.size() - 1);
                pathCells.remove(cell);
                currentPath.remove(currentPath.size() - 1);
            }
        }
    }

    /**
     * Same test as isCompletePair, applied to the live path so that it stops growing once both
     * ends match.
     */
    protected boolean hasMatchingEnds(ArrayList currentPath) {
        if (currentPath.size() < 2) {
            return false;
        }
        Point a = (Point) currentPath.get(0);
        Point b = (Point) currentPath.get(currentPath.size() - 1);
        if (a.x == b.x && a.y == b.y) {
            return false;
        }
        if (colorGrid[a.x][a.y] != colorGrid[b.x][b.y] || colorGrid[a.x][a.y] <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Stepping back onto a cell already in the path trims the path to that cell and re-adds it, so
     * the path retracts. The cell is then added only if the path is not yet joined and the cell is
     * plain or has the start's pair number, so other pairs' endpoints block it. Cells owned by
     * other flows are accepted here and settled on commit.
     */
    protected void extendPath(int x, int y) {
        if (currentPath != null && currentPath.size() > 0) {
            Point first = (Point) currentPath.get(0);
            Point last = (Point) currentPath.get(currentPath.size() - 1);
            // Rejects (x, y) unless it is exactly one row or one column away from the last cell
            // with the other coordinate equal, so diagonal steps and skipped cells are ignored.
            if ((x != last.x || (y != last.y + 1 && y != last.y - 1)) && (y != last.y || (x != last.x + 1 && x != last.x - 1))) {
                return;
            }
            trimPathTo(x, y);
            if (!hasMatchingEnds(currentPath)) {
                int color = colorGrid[x][y];
                if (color == 0 || color == colorGrid[first.x][first.y]) {
                    Point pt = new Point(x, y);
                    currentPath.add(pt);
                    pathCells.put(pt, Integer.valueOf(1));
                }
            }
            invalidate();
        }
    }

    /**
     * Finds the other endpoint with the same pair number by scanning endpoints; returns (-1, -1)
     * when none exists.
     */
    protected Point getPartner(int x, int y) {
        int color = colorGrid[x][y];
        for (int i = 0; i < endpoints.size(); i++) {
            Point endpoint = (Point) endpoints.get(i);
            int ex = endpoint.x;
            int ey = endpoint.y;
            if (!(ex == x && ey == y) && colorGrid[ex][ey] == color) {
                return endpoint;
            }
        }
        return new Point(-1, -1);
    }

    /**
     * Claims every cell of the path. Where another flow already owned a cell, that flow is cut
     * back to just before the cell, so the newer path wins at crossings. The path then joins
     * completedFlows even if it does not reach its partner.
     */
    protected void registerFlow(ArrayList currentPath) {
        for (int i = 0; i < currentPath.size(); i++) {
            Point p = (Point) currentPath.get(i);
            ArrayList other = getCellList(p.x, p.y);
            if (!(other == null || other == currentPath)) {
                shrinkFlow(other, p.x, p.y, true);
            }
            setCellList(currentPath, p.x, p.y);
        }
        completedFlows.add(currentPath);
    }

    /**
     * Finishes the drag. It registers the path and signals the activity when the path joins a pair
     * and sound is not muted. It then clears the live state, counts a move, refreshes the move and
     * flow displays, and reports a solved level.
     */
    protected void commitPath() {
        if (currentPath != null) {
            registerFlow(currentPath);
            if (currentPath.size() >= 2) {
                Point start = (Point) currentPath.get(0);
                Point end = (Point) currentPath.get(currentPath.size() - 1);
                if ((start.x != end.x || start.y != end.y)
                        && colorGrid[start.x][start.y] == colorGrid[end.x][end.y]
                        && colorGrid[start.x][start.y] > 0
                        && !SettingsStore.getInstance(activity.getApplicationContext()).muted) {
                    activity.onFlowConnected();
                }
            }
            // pathCells must be emptied so that onDraw no longer stops committed flows at these
            // cells.
            pathCells.clear();
            currentPath = null;
            activity.moveCount++;
            invalidate();
            activity.updateMoves();
            activity.updateFlows();
            if (isSolved()) {
                activity.onLevelSolved();
            }
        }
    }

    /**
     * Solved when at least getFlowCount pairs are joined and the union of cells in committed flows
     * has gridSize squared members, such as 25 on a 5x5 board. Point compares by coordinates, so
     * the HashSet counts each cell once.
     */
    protected boolean isSolved() {
        int i = 0;
        int flowAreas = getFlowCount();
        if (getFullFlowCount() >= flowAreas) {
            HashSet cells = new HashSet();
            Iterator it = completedFlows.iterator();
            while (it.hasNext()) {
                ArrayList flow = (ArrayList) it.next();
                int j = 0;
                while (j < flow.size()) {
                    cells.add(flow.get(j));
                    j++;
                }
            }
            if (cells.size() == gridSize * gridSize) {
                i = 1;
            }
            return i == 1;
        }
        return false;
    }

    /**
     * Palette entries cover the first indices. Beyond them, a random color is made once per index
     * and cached in extraColors, so a pair keeps the same color across redraws.
     */
    protected int getFlowColor(int colorIndex) {
        if (colorIndex < colors.size()) {
            return ((Integer) colors.get(colorIndex)).intValue();
        }
        Integer key = Integer.valueOf(colorIndex);
        if (extraColors.get(key) != null) {
            return ((Integer) extraColors.get(key)).intValue();
        }
        Random r = new Random();
        int c = Color.rgb(r.nextInt(), r.nextInt(), r.nextInt());
        extraColors.put(key, Integer.valueOf(c));
        return c;
    }

    /**
     * Paints in layers: the background, the border and grid lines, then each committed flow as
     * translucent cell fills plus a thick line through the cell centres, then the live path on
     * top, then the endpoint images.
     */
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int strokeWidth = this.previewMode ? 2 : 4;
        float w = this.width;
        float h = this.height;
        linePaint.setStrokeWidth(strokeWidth);
        bgPaint.setColor(Color.rgb(254, 180, 225));
        canvas.drawPaint(bgPaint);
        // Border lines are inset by half the stroke width so that the whole stroke stays inside
        // the view.
        canvas.drawLine(strokeWidth / 2, strokeWidth / 2, (this.width - (strokeWidth / 2)) + 1, strokeWidth / 2, linePaint);
        canvas.drawLine(this.width - (strokeWidth / 2), strokeWidth / 2, this.width - (strokeWidth / 2), (this.height - (strokeWidth / 2)) + 1, linePaint);
        canvas.drawLine(this.width - (strokeWidth / 2), this.height - (strokeWidth / 2), (strokeWidth / 2) - 1, this.height - (strokeWidth / 2), linePaint);
        canvas.drawLine(strokeWidth / 2, this.height - (strokeWidth / 2), strokeWidth / 2, (strokeWidth / 2) - 1, linePaint);
        // Layout width is divided by gridSize in integer arithmetic, so any remainder pixels lie
        // past the last column.
        float cellSize = ((AbsoluteLayout.LayoutParams) getLayoutParams()).width / this.gridSize;
        for (int i = 0; i < this.gridSize - 1; i++) {
            float x = cellSize * (i + 1);
            float y = cellSize * (i + 1);
            canvas.drawLine(x, strokeWidth / 2, x, h, linePaint);
            canvas.drawLine(strokeWidth / 2, y, w, y, linePaint);
        }
        // Path lines are 40% of a cell wide.
        float strokeWidth2 = 0.4f * cellSize;
        Iterator it = completedFlows.iterator();
        while (it.hasNext()) {
            ArrayList actPath = (ArrayList) it.next();
                Point p = (Point) actPath.get(0);
                int color = colorGrid[p.x][p.y];
                strokePaint.setStrokeWidth(strokeWidth2);
                int baseColor = getFlowColor(color - 1);
                // Fill the path's cells with a translucent version of the color
                int fillColor = Color.argb((int) (255 * 0.3), Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));

                bgPaint.setColor(fillColor);
                for (int k = 0; k < actPath.size(); k++)
                {
                    p = (Point) actPath.get(k);
                    float left = p.x * cellSize;
                    float top = p.y * cellSize;
                    canvas.drawRect(1 + left, 1 + top, left + cellSize, top + cellSize, bgPaint);
                }
                strokePaint.setColor(baseColor);
                // Segments stop at the first cell held by the live path, so while a drag cuts
                // through a committed flow, only the part of that flow before the crossing is
                // drawn. The circle at each cell rounds the joints at turns.
                for (int k = 1; k < actPath.size(); k++) {
                    Point prev = (Point) actPath.get(k - 1);
                    p = (Point) actPath.get(k);
                    if (pathCells.containsKey(p)) {
                        break;
                    }
                    canvas.drawLine(((float) (prev.x + 0.5)) * cellSize, ((float) (prev.y + 0.5)) * cellSize, ((float) (p.x + 0.5)) * cellSize, ((float) (p.y + 0.5)) * cellSize, strokePaint);
                    canvas.drawCircle(((float) (p.x + 0.5)) * cellSize, ((float) (p.y + 0.5)) * cellSize, (strokeWidth2 / 2.0f) - 1.0f, strokePaint);
                }

        }
        // The live path is drawn after the committed flows so it lies over them.
        if (currentPath != null) {
            Point p = (Point) currentPath.get(0);
            int color = colorGrid[p.x][p.y];
            strokePaint.setStrokeWidth(0.4f * cellSize);
            strokePaint.setColor(getFlowColor(color - 1));
            strokePaint.setStrokeCap(Cap.ROUND);
            for (int i = 1; i < currentPath.size(); i++) {
                Point prev = (Point) currentPath.get(i - 1);
                p = (Point) currentPath.get(i);
                canvas.drawLine(((float) (prev.x + 0.5)) * cellSize, ((float) (prev.y + 0.5)) * cellSize, ((float) (p.x + 0.5)) * cellSize, ((float) (p.y + 0.5)) * cellSize, strokePaint);
                canvas.drawCircle(((float) (p.x + 0.5)) * cellSize, ((float) (p.y + 0.5)) * cellSize, (strokeWidth2 / 2.0f) - 1.0f, strokePaint);
            }
        }

        // Jewel size relative to the cell
        int maxSize = (int)(cellSize * 0.9);

        // i runs over columns and j over rows, matching colorGrid's [x][y] indexing.
        for (int i = 0; i < gridSize; i++) {
            for (int j = 0; j < gridSize; j++) {
                float centerX = (float) (cellSize * (0.5 + i));
                float centerY = (float) (cellSize * (0.5 + j));
                if (colorGrid[i][j] > 0 && colorGrid[i][j] < colorLimit) {
                    int jewelColor = getFlowColor(colorGrid[i][j] - 1);
                    fillPaint.setColor(jewelColor);
                    Bitmap jewel = jewelBitmaps[colorGrid[i][j] - 1];
                    // The bitmap is rescaled on every draw to 90% of the cell and centred on it.
                    jewel = Bitmap.createScaledBitmap(jewel, maxSize, maxSize, true);
                    canvas.drawBitmap(jewel, centerX-(maxSize/2.0f), centerY-(maxSize/2.0f), fillPaint);
                }
            }
        }
    }

    /**
     * Records the size that onDraw uses, takes the board's layout position as the origin for touch
     * mapping, and repositions the marker, which also refreshes cellSize.
     */
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        this.width = w;
        this.height = h;
        this.origin = new Point(((AbsoluteLayout.LayoutParams) getLayoutParams()).x, ((AbsoluteLayout.LayoutParams) getLayoutParams()).y);
        moveMarker(128, 24);
    }

    private Context context;

    /**
     * In play mode, maps the raw screen point to a cell by subtracting the origin and dividing by
     * cellSize. Java division truncates toward zero, so points less than a cell to the left of or
     * above the board land in column or row 0. Down starts a path, move drags the marker centred
     * on the finger and extends the path, and up hides the marker and commits. Always returns true
     * so the view keeps receiving the gesture.
     */
    public boolean onTouch(View v, MotionEvent event) {
        if (!previewMode) {
            Point p = new Point((int) event.getRawX() - this.origin.x, (int) event.getRawY() - this.origin.y);
            int x = p.x / cellSize;
            int y = p.y / cellSize;
            // An up is taken wherever the finger lifts, so a drag that ends off the board commits.
            if (event.getAction() == MotionEvent.ACTION_UP || (x >= 0 && x < gridSize && y >= 0 && y < gridSize)) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startPath(x, y, p, true);
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (currentPath != null) {
                        moveMarker(p.x - (dotSize / 2), p.y - (dotSize / 2));
                        extendPath(x, y);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP && currentPath != null) {
                    marker.setVisibility(View.INVISIBLE);
                    commitPath();
                }
            }
        }
        return true;
    }
}
