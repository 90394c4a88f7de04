/*
 * Wraps a point amount and scales amounts by Budget.levelMultiplier for a level, with int overflow
 * wrapping.
 */
package net.dalrivik.portal.model;

public class PlayPoint {
    private int amount;

    public PlayPoint(int amount) {
        this.amount = amount;
    }

    public static int multiplyByFactor(int amount, int level) {
        return amount * Budget.levelMultiplier(level);
    }

    public boolean isNonNegative() {
        return amount >= 0;
    }
}
