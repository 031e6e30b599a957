/*
 * Declares the SDK's callbacks to its host, one per response kind. Each takes a code and an
 * untyped payload that the receiver must cast according to the response it handles; two more
 * callbacks carry analytics events and reports meant for the server.
 */
package renlario.client;

/**
 * Receives the SDK's responses on the main thread; the int is the response or error code and the
 * Object its data (a clip uid, ResponseObject_ClipDetails, ResponseObject_UploadStatus, an
 * Intent or a map).
 */
public interface IFWListener {
    void onCameraSetup(int responseCode, Object data);

    void onClipDetails(int responseCode, Object data);

    void onGlobalSetup(int responseCode, Object data);

    void onGotUserDetails(int responseCode, Object data);

    void onLoginResponse(int responseCode, Object data);

    /** An SDK event for the host's analytics: a map with "action" and the event's values. */
    void onReportRenlarioEventToServer(Object eventData);

    /** 142: an issue report (TAG, METADATA, SHOULD_SEND_LOGS); 143: an error (ERRORCODE). */
    void onReportToServer(int reportChannel, Object data);

    void onUpdatedUserDetails(int responseCode, Object data);
}
