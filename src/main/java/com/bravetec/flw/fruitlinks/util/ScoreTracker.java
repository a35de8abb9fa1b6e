package com.bravetec.flw.fruitlinks.util;

/**
 * Keeps the player's score while the game runs.
 */
public class ScoreTracker {
    /**
     * Static, so the total carries over from level to level and screen to screen until the process
     * ends.
     */
    private static int score = 0;

    public static int getScore() {
        return score;
    }

    public static void addScore(int points) {
        score += points;
    }
}
