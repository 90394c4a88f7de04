/*
 * Loads the classes kept under target/guava-copies through a child-first class loader and
 * exercises Joiner, CharMatcher and MoreObjects from there by reflection only. Because no
 * compile-time reference is made, the calls reach the copies and not any same-named classes the
 * test classpath might also hold.
 */
package com.google.common.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.Test;

/** The partial copies of CharMatcher, Joiner and MoreObjects, loaded child-first from where the build keeps them. */
public class GuavaCopiesTest {

	@Test
	public void theCopiesMatchJoinAndDescribe() throws Exception {
		// The parent is the test's own loader, so everything the copies do not contain (JDK,
		// JUnit) still resolves through it.
		ClassLoader copies = new URLClassLoader(new URL[] {new File("target/guava-copies").toURI().toURL()}, getClass().getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Holds the same per-name lock the JDK loaders use, so two threads cannot define
				// the same class twice.
				synchronized (getClassLoadingLock(name)) {
					Class<?> cls = findLoadedClass(name);
					// A class is defined here only when its .class file exists in the folder; any
					// other name falls through to the parent's delegation.
					if (cls == null && findResource(name.replace('.', '/') + ".class") != null)
						cls = findClass(name);
					return cls != null ? cls : super.loadClass(name, resolve);
				}
			}
		};
		Class<?> joiner = copies.loadClass("com.google.common.base.Joiner");
		// Fails if the parent supplied Joiner, which would mean the folder did not hold it.
		assertSame(copies, joiner.getClassLoader());
		// Builds on(", ").useForNull("-"): a null element is written as "-" and other elements
		// through their toString, so 3 becomes "3".
		Object commas = joiner.getMethod("useForNull", String.class).invoke(joiner.getMethod("on", String.class).invoke(null, ", "), "-");
		assertEquals("a, -, 3", joiner.getMethod("join", Iterable.class).invoke(commas, Arrays.asList("a", null, 3)));
		StringBuilder line = new StringBuilder("coins: ");
		joiner.getMethod("appendToBuilder", StringBuilder.class, Iterator.class).invoke(commas, line, Arrays.asList(1, 2).iterator());
		assertEquals("coins: 1, 2", line.toString());

		Class<?> charMatcher = copies.loadClass("com.google.common.base.CharMatcher");
		Object digit = charMatcher.getMethod("inRange", char.class, char.class).invoke(null, '0', '9');
		// Scanning "ps-0003" from index 1 skips 's' and '-' and stops at the first digit, at index
		// 3.
		assertEquals(3, charMatcher.getMethod("indexIn", CharSequence.class, int.class).invoke(digit, "ps-0003", 1));
		// No '_' occurs anywhere in the text, so indexIn answers -1.
		assertEquals(-1, charMatcher.getMethod("indexIn", CharSequence.class, int.class).invoke(
				charMatcher.getMethod("is", char.class).invoke(null, '_'), "ps-0003", 0));
		assertEquals("CharMatcher.inRange('\\u0030', '\\u0039')", digit.toString());

		Class<?> moreObjects = copies.loadClass("com.google.common.base.MoreObjects");
		assertEquals("b", moreObjects.getMethod("firstNonNull", Object.class, Object.class).invoke(null, null, "b"));
		Object helper = moreObjects.getMethod("toStringHelper", Object.class).invoke(null, this);
		// The nested helper class is looked up by its binary name with '$', because its methods
		// must be found on its own class.
		Class<?> helperClass = copies.loadClass("com.google.common.base.MoreObjects$ToStringHelper");
		helperClass.getMethod("add", String.class, int.class).invoke(helper, "coins", 3);
		helperClass.getMethod("add", String.class, Object.class).invoke(helper, "name", null);
		helperClass.getMethod("addValue", Object.class).invoke(helper, "peace");
		// The name is this object's simple class name; a null value stays as name=null, and
		// addValue adds an entry with no name.
		assertEquals("GuavaCopiesTest{coins=3, name=null, peace}", helper.toString());
	}
}
