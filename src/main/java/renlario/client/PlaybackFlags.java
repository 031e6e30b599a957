/*
 * Holds playback status flags and the buffered and played positions in seconds, shared through the
 * static instance. Only inProgress is volatile, and only its begin and finish setters are
 * synchronized.
 */
package renlario.client;

public class PlaybackFlags
{
    /**
     * Shared object that callers reach. The public constructor does not stop other instances being
     * made.
     */
    public static PlaybackFlags instance = new PlaybackFlags();

    private  boolean endOfStream = false;
    private  boolean brokenSession = false;
    /**
     * The only volatile field, so a write from one thread is seen by reads on other threads.
     */
    private volatile boolean inProgress = false;
    private boolean fileVersionError = false;
    private boolean avDataTimeOut = false;

    public double bufferedSeconds = 0;
    public double playbackSeconds = 0;

    public boolean isFileVersionError() {
        return fileVersionError;
    }

    public boolean isBrokenSession() {
        return brokenSession;
    }

    public synchronized void finishInProgress() {
        inProgress = false;
    }

    public void setEndOfStream(boolean endOfStream) {
        this.endOfStream = endOfStream;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public boolean isEndOfStream() {
        return endOfStream;
    }

    /**
     * Returns every flag and counter to its start value. It is not synchronized and does not take
     * the lock used by beginInProgress and finishInProgress.
     */
    public void reset() {
        brokenSession = false;
        endOfStream = false;
        inProgress = false;
        fileVersionError = false;
        avDataTimeOut = false;
        bufferedSeconds = 0;
        playbackSeconds = 0;
    }

    public synchronized void beginInProgress() {
        inProgress = true;
    }

    public void setFileVersionError(boolean fileVersionError) {
        this.fileVersionError = fileVersionError;
    }

    public void setBrokenSession(boolean brokenSession) {
        this.brokenSession = brokenSession;
    }

    public void setAvDataTimeOut(boolean isAvDataTimeOut) {
        avDataTimeOut = isAvDataTimeOut;
    }

    public boolean isAvDataTimeOut() {
        return avDataTimeOut;
    }
}
