/*
 * firstNonNull returns the first of two non-null arguments. ToStringHelper builds text of the form
 * ClassName{name=value, value} from entries added in call order. Each add or addValue call appends
 * a ValueHolder to a singly linked list, and toString walks that list. At print time it decides
 * per entry whether to skip it by the omit flags and how to print arrays.
 */
package com.google.common.base;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public final class MoreObjects {
    public static <T> T firstNonNull(T first, T second) {
        if (first != null) {
            return first;
        }
        // Reached only when first is null, so two nulls throw.
        if (second == null) {
            throw new NullPointerException("Both parameters are null");
        }
        return second;
    }

    public static ToStringHelper toStringHelper(Object self) {
        // Uses the simple class name, which is empty for an anonymous class.
        return new ToStringHelper(self.getClass().getSimpleName());
    }

    public static final class ToStringHelper {
        private final String className;
        private boolean omitEmptyValues = false;
        private boolean omitNullValues = false;
        /**
         * head is a blank sentinel that is never printed; toString starts at head.next. tail
         * always points at the last entry so that appending takes constant time.
         */
        private final ValueHolder head = new ValueHolder();
        private ValueHolder tail = head;

        /**
         * Called only with a non-null value. Empty strings, collections, maps, absent Optionals
         * and zero-length arrays count as empty.
         */
        private static boolean isEmptyValue(Object obj) {
            if (obj instanceof CharSequence) {
                return ((CharSequence) obj).length() == 0;
            }
            if (obj instanceof Collection) {
                return ((Collection) obj).isEmpty();
            }
            if (obj instanceof Map) {
                return ((Map) obj).isEmpty();
            }
            if (obj instanceof Optional) {
                return !((Optional) obj).isPresent();
            }
            return obj.getClass().isArray() && Array.getLength(obj) == 0;
        }

        private static final class UnnamedValue extends ValueHolder {
            private UnnamedValue() {
                super();
            }
        }

        private static class ValueHolder {
            String name;
            ValueHolder next;
            Object value;

            private ValueHolder() {
            }
        }

        private ToStringHelper(String className) {
            this.className = Preconditions.checkNotNull(className);
        }

        private ValueHolder appendHolder() {
            ValueHolder valueHolder = new ValueHolder();
            this.tail.next = valueHolder;
            this.tail = valueHolder;
            return valueHolder;
        }

        private ToStringHelper appendValue(Object value) {
            appendHolder().value = value;
            return this;
        }

        private ToStringHelper appendNamedValue(String name, Object value) {
            ValueHolder holder = appendHolder();
            holder.value = value;
            holder.name = Preconditions.checkNotNull(name);
            return this;
        }

        /**
         * The primitive add overloads come through here. An UnnamedValue is printed regardless of
         * the omit flags.
         */
        private UnnamedValue appendEmptyHolder() {
            UnnamedValue unnamedValue = new UnnamedValue();
            this.tail.next = unnamedValue;
            this.tail = unnamedValue;
            return unnamedValue;
        }

        private ToStringHelper appendNamedHolder(String name, Object value) {
            ValueHolder holder = appendEmptyHolder();
            holder.value = value;
            holder.name = Preconditions.checkNotNull(name);
            return this;
        }

        public ToStringHelper add(String name, double value) {
            return appendNamedHolder(name, String.valueOf(value));
        }

        public ToStringHelper add(String name, int value) {
            return appendNamedHolder(name, String.valueOf(value));
        }

        public ToStringHelper add(String name, long value) {
            return appendNamedHolder(name, String.valueOf(value));
        }

        public ToStringHelper add(String name, Object value) {
            return appendNamedValue(name, value);
        }

        public ToStringHelper addValue(Object value) {
            return appendValue(value);
        }

        @Override
        public String toString() {
            boolean omitNull = this.omitNullValues;
            boolean omitEmpty = this.omitEmptyValues;
            StringBuilder builder = new StringBuilder(32).append(this.className).append('{');
            String nextSeparator = "";
            // nextSeparator starts empty so the first printed entry has no leading ", ".
            for (ValueHolder valueHolder = this.head.next; valueHolder != null; valueHolder = valueHolder.next) {
                Object obj = valueHolder.value;
                // UnnamedValue entries are always shown; others may be omitted when null or empty
                if (valueHolder instanceof UnnamedValue
                        || (obj == null ? !omitNull : !omitEmpty || !isEmptyValue(obj))) {
                    builder.append(nextSeparator);
                    String name = valueHolder.name;
                    if (name != null) {
                        builder.append(name).append('=');
                    }
                    if (obj == null || !obj.getClass().isArray()) {
                        builder.append(obj);
                    } else {
                        // Wrapping the array in a one-element Object[] lets deepToString print
                        // primitive and nested arrays. The outer brackets are then cut off:
                        // int[]{1, 2} becomes "[[1, 2]]" and is appended as "[1, 2]".
                        String deepToString = Arrays.deepToString(new Object[]{obj});
                        builder.append(deepToString, 1, deepToString.length() - 1);
                    }
                    nextSeparator = ", ";
                }
            }
            // A helper for class Point with add("x", 1) and addValue(null) gives "Point{x=1,
            // null}".
            return builder.append('}').toString();
        }
    }
}
