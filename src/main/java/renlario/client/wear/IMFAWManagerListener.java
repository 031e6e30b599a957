/*
 * Callbacks from the watch link, which also receive the error and critical-error reports of
 * MFAWUtils.ErrorListener.
 */
package renlario.client.wear;

/**
 * Events of the watch link: the other side's player events and errors, end of stream, and the
 * moment the player can start.
 */
public interface IMFAWManagerListener extends MFAWUtils.ErrorListener {
    void onHandheldEvent(int eventType, int event);

    void onEOS();

    void onReadyForPlayer();
}
