/*
 * Empty final class; it declares no fields, constructors or methods.
 */
package net.dalrivik.portal.util;

public final class UtilConstants {
	
}
