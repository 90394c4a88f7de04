/*
 * Empty final class with no members and no behaviour.
 */
package net.dalrivik.portal.logic;

final public class StoreFragmentPlaceholder {
}
