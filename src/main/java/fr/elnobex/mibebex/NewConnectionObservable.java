/*
 * Announces new connections; observers is an implicitly static list shared by all implementers.
 */
package fr.elnobex.mibebex;

import java.util.ArrayList;

public interface NewConnectionObservable {
	ArrayList<NewConnectionObserver> observers = new ArrayList<NewConnectionObserver>();
	public void notifyNewConnectionObserver();
	public void registerNewConnectionObserver(NewConnectionObserver observer);
}
