/*
 * Joins elements into one string, putting a fixed separator between neighbours. join builds a
 * StringBuilder through appendTo, which turns each element into text with toCharSequence.
 * useForNull returns a copy that overrides toCharSequence so null elements print as a set text
 * instead of failing.
 */
package com.google.common.base;

import java.io.IOException;
import java.util.Iterator;
import java.util.Objects;

public class Joiner {
    private final String separator;

    public static Joiner on(String separator) {
        return new Joiner(separator);
    }

    /**
     * Writes the first element bare and puts the separator before each later one. Joiner.on(", ")
     * over 1, 2, 3 gives "1, 2, 3". An empty iterator appends nothing, so join returns "".
     */
    public <A extends Appendable> A appendTo(A appendable, Iterator<? extends Object> it) throws IOException {
        Preconditions.checkNotNull(appendable);
        if (it.hasNext()) {
            appendable.append(toCharSequence(it.next()));
            while (it.hasNext()) {
                appendable.append(this.separator);
                appendable.append(toCharSequence(it.next()));
            }
        }
        return appendable;
    }

    public final StringBuilder appendToBuilder(StringBuilder sb, Iterator<? extends Object> it) {
        try {
            appendTo(sb, it);
            return sb;
        } catch (IOException e) {
            // Appendable.append declares IOException, which a StringBuilder does not throw, so
            // this wrapping is needed only to satisfy the compiler.
            throw new AssertionError(e);
        }
    }

    public final String join(Iterable<? extends Object> iterable) {
        return join(iterable.iterator());
    }

    public final String join(Iterator<? extends Object> it) {
        return appendToBuilder(new StringBuilder(), it).toString();
    }

    CharSequence toCharSequence(Object obj) {
        // Null elements throw here unless a useForNull joiner handles them first.
        Objects.requireNonNull(obj);
        if (obj instanceof CharSequence) {
            return (CharSequence) obj;
        }
        return obj.toString();
    }

    /**
     * The returned joiner writes nullText in place of null elements; calling useForNull on it again
     * throws.
     */
    public Joiner useForNull(final String nullText) {
        Preconditions.checkNotNull(nullText);
        return new Joiner(this) {
            @Override
            CharSequence toCharSequence(Object obj) {
                // Non-null elements go on to the outer joiner. Joiner.on("-").useForNull("x") over
                // a, null, b gives "a-x-b".
                return obj == null ? nullText : Joiner.this.toCharSequence(obj);
            }

            @Override
            public Joiner useForNull(String nullText) {
                throw new UnsupportedOperationException("already specified useForNull");
            }
        };
    }

    private Joiner(String separator) {
        this.separator = Preconditions.checkNotNull(separator);
    }

    private Joiner(Joiner joiner) {
        this.separator = joiner.separator;
    }
}
