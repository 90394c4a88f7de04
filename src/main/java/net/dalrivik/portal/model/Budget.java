/*
 * Holds a budget whose stored sum already includes the bonus. Static helpers divide a value by a
 * level-dependent divisor, and listUpToSum returns the entries of ApiUrls.levels that fit within
 * the sum.
 */
package net.dalrivik.portal.model;

import java.util.ArrayList;
import java.util.List;

public class Budget {

    private int sum;
    private int bonus;

    /**
     * Level 1 maps to 20 and every other level maps to 4, so scaled turns 100 into 5 at level 1
     * and into 25 at level 2, using integer division.
     */
    public static int levelMultiplier(int level) {
        return 1 == level ? 20 : 4;
    }

    public static boolean isNonNegative(int value) {
        return value >= 0;
    }

    public static int scaled(int value, int level) {
        return value / levelMultiplier(level);
    }

    public Budget(int sum, int bonus) {
        // The bonus is folded into sum here, so Budget(100, 20) reports 120 from getSum and
        // fitsWithin.
        this.sum = sum + bonus;
        this.bonus = bonus;
    }

    public boolean fitsWithin(int value) {
        return value <= sum;
    }

    public int getBonus() {
        return bonus;
    }

    public int getSum() {
        return sum;
    }

    public List<Integer> listUpToSum() {
        List<Integer> result = new ArrayList<Integer>();
        for(Integer level : ApiUrls.levels) {
            // Stops at the first level above sum, so later entries are skipped even if they are
            // smaller.
            if(level > sum) {
                break;
            }
            result.add(level);
        }
        return result;
    }

    public boolean hasNonNegativeBonus() {
        return bonus >= 0;
    }

    public boolean isSumNonNegative() {
        return isNonNegative(sum);
    }
}
