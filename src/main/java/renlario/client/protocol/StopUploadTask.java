/*
 * Runnable that calls the service's stopCurrentUpload on whichever thread runs it, carrying the
 * sendSuspendPacket choice made when it was built.
 */
package renlario.client.protocol;

/**
 * Stops the service's upload on its handler thread.
 */
class StopUploadTask implements Runnable {
    final SocketManagerService service;
    final boolean sendSuspendPacket;

    StopUploadTask(SocketManagerService service, boolean sendSuspendPacket) {
        this.service = service;
        this.sendSuspendPacket = sendSuspendPacket;
    }

    @Override
    public void run() {
        service.stopCurrentUpload(sendSuspendPacket);
    }
}
