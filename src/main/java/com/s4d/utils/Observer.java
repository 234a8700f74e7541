/*
 * Callback with no arguments, so an observer re-reads its subject's state whenever update runs.
 */
package com.s4d.utils;

public interface Observer {
	void update();
}
