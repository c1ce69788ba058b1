/*
 * Callback interface with one method, onNewConnection, for new-connection events.
 */
package fr.elnobex.mibebex;

public interface NewConnectionObserver {
	public void onNewConnection();
}
