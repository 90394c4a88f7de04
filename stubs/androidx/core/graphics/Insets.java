// Stand-in for androidx.core.graphics.Insets (AndroidX Core, Google Maven only), with the
// minified field names the code reads: a = left, b = top, c = right, d = bottom.
package androidx.core.graphics;

public final class Insets {
    public final int a;
    public final int b;
    public final int c;
    public final int d;

    Insets(int left, int top, int right, int bottom) {
        a = left;
        b = top;
        c = right;
        d = bottom;
    }

    public static Insets of(int left, int top, int right, int bottom) {
        return new Insets(left, top, right, bottom);
    }
}
