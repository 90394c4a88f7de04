package com.google.common.base;

public abstract class CharMatcher implements Predicate<Character> {
    protected CharMatcher() {
    }

    public static CharMatcher inRange(char startInclusive, char endInclusive) {
        return new RangeMatcher(startInclusive, endInclusive);
    }

    public static CharMatcher is(char match) {
        return new SingleCharMatcher(match);
    }

    private static String hexEscape(char c) {
        char[] chars = new char[6];
        chars[0] = '\\';
        chars[1] = 'u';
        chars[2] = 0;
        chars[3] = 0;
        chars[4] = 0;
        chars[5] = 0;
        for (int i = 0; i < 4; i++) {
            chars[5 - i] = "0123456789ABCDEF".charAt(c & 15);
            c = (char) (c >> 4);
        }
        return String.copyValueOf(chars);
    }

    @Deprecated
    public boolean apply(Character ch) {
        // Unboxing means a null Character throws NullPointerException.
        return matches(ch.charValue());
    }

    /**
     * The position check accepts 0 through length. Starting at length skips the loop and returns
     * -1, as does a scan with no match.
     */
    public int indexIn(CharSequence charSequence, int i) {
        int length = charSequence.length();
        Preconditions.checkPositionIndex(i, length);
        while (i < length) {
            if (matches(charSequence.charAt(i))) {
                return i;
            }
            i++;
        }
        return -1;
    }

    public abstract boolean matches(char c);

    static abstract class AbstractCharMatcher extends CharMatcher {
    }

    private static final class RangeMatcher extends AbstractCharMatcher {
        private final char low;

        RangeMatcher(char low, char high) {
            // Equal bounds are allowed, so inRange('a','a') matches only 'a'.
            Preconditions.checkArgument(high >= low);
            this.low = low;
            this.high = high;
        }

        @Override
        public boolean matches(char c) {
            return this.low <= c && c <= this.high;
        }

        private final char high;

        @Override
        public String toString() {
            String start = CharMatcher.hexEscape(this.low);
            String end = CharMatcher.hexEscape(this.high);
            StringBuilder sb = new StringBuilder(String.valueOf(start).length() + 27 + String.valueOf(end).length());
            sb.append("CharMatcher.inRange('");
            sb.append(start);
            sb.append("', '");
            sb.append(end);
            sb.append("')");
            return sb.toString();
        }
    }

    private static final class SingleCharMatcher extends AbstractCharMatcher {
        private final char match;

        SingleCharMatcher(char match) {
            this.match = match;
        }

        @Override
        public boolean matches(char c) {
            return c == this.match;
        }

        @Override
        public String toString() {
            String escaped = CharMatcher.hexEscape(this.match);
            // 18 is the length of "CharMatcher.is('" (16) plus "')" (2).
            StringBuilder sb = new StringBuilder(String.valueOf(escaped).length() + 18);
            sb.append("CharMatcher.is('");
            sb.append(escaped);
            sb.append("')");
            return sb.toString();
        }
    }
}
