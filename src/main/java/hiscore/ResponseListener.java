/*
 * Callback receiving errors, messages and status text from hiscore requests.
 */
package hiscore;

public interface ResponseListener {
	public void onError(Exception e);
	public void onMessage(String message);
	public void onStatus(String status);
}
