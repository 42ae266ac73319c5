/*
 * Callback contract with one notification for each of three connection states.
 */
package gr.dorveria.bambasclient.interfaces;

public interface IFConnection
{
	void onConnecting();
	void onConnected();
	void onDisconnected();
}
