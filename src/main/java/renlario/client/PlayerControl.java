/*
 * Declares the operations a player exposes: lifecycle, state, position and duration queries,
 * buffer size, volume, muting and a seek check.
 */
package renlario.client;

public interface PlayerControl {
    void start();

    boolean isPlaying();

    void pause();

    int getState();

    void release();

    void flush();

    int getPosition();

    void resume();

    int getDuration();

    void reset();

    int getBufferSize();

    int getVolume();

    void setMuted(boolean muted);

    boolean canSeek(int position);
}
