/*
 * Pairs a value with an array of names in final fields.
 */
package net.dalrivik.portal.model;

public class Tuple {
    public final Object value;
    public final String[] names;

    public Tuple(Object value, String[] names) {
        this.value = value;
        this.names = names;
    }
}
