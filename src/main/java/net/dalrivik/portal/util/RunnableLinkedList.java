/*
 * Runnable linked list whose run() calls each element in list order on the current thread.
 */
package net.dalrivik.portal.util;

import java.util.LinkedList;

public class RunnableLinkedList extends LinkedList<Runnable> implements Runnable {

	private static final long serialVersionUID = 368778147237386307L;

	@Override
	public void run() {
		for (Runnable runnable : this) {
			runnable.run();
		}
	}

	
}
