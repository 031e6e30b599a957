/*
 * Callback that receives a finished Request together with two integer type codes.
 */
package renlario.client.commmanager;

public interface ResponseListener
{
	public void onResponseCompleted(int mediaType, int contentType, Request r);
}
