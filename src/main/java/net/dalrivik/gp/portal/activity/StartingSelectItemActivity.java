/*
 * Adds no behaviour; reuses the same-named portal activity under this package.
 */
package net.dalrivik.gp.portal.activity;

public class StartingSelectItemActivity extends net.dalrivik.portal.activity.StartingSelectItemActivity {}
