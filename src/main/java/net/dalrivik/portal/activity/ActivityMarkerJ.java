/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package net.dalrivik.portal.activity;

public final class ActivityMarkerJ {
}
