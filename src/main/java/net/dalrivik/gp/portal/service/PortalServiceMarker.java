/*
 * Declares an empty final class with no members or behavior.
 */
package net.dalrivik.gp.portal.service;

public final class PortalServiceMarker {
}
