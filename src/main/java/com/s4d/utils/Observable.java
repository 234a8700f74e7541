/*
 * Lets a subject register or drop observers and tell each one to update.
 */
package com.s4d.utils;

public interface Observable {
	void addObserver(Observer o);
	void removeObserver(Observer o);
	void notifyObservers();
}
