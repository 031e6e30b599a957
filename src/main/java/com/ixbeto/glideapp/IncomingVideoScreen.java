/*
 * Plays one incoming video message on a watch, either directly over TCP or through the
 * connection's proxy, as chosen by CommTypeResolver's comm type. onCreate reads the message extras
 * and builds the player, onResume starts playback (doPlay for direct, togglePlayback for proxy),
 * and togglePlayback then pauses or resumes. The player and handheld report back through the
 * IMFAWManagerListener callbacks, and onHandheldEvent stamps each event code with its arrival time
 * in eventTimes, which hasStalled, hasIncomingData and onDataTimeOut read later. Follow-up work is
 * posted as small task objects on the main-looper handler, and onStop tears down the stream and
 * player view so the next onResume rebuilds them.
 */
package com.ixbeto.glideapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.ixbeto.glideapp.model.AppSettings;
import com.ixbeto.glideapp.model.GlideConnection;
import com.ixbeto.glideapp.model.SendGlideMsgIntentService;
import com.ixbeto.glideapp.model.ServerClock;

import renlario.client.MFAPlayer;
import renlario.client.wear.IMFAWManagerListener;
import renlario.client.wear.MFAWUtils;

public class IncomingVideoScreen extends Activity implements SeekBar.OnSeekBarChangeListener, IMFAWManagerListener
{
    final String tag = IncomingVideoScreen.class.getSimpleName();
    MFAPlayer player = null;
    /**
     * TCP for direct playback, switched to the external persistent source before proxy
     * preparation; createPlayerView passes it when setting the message token, so it must be set
     * before the view is built.
     */
    private MFAPlayer.StreamSource streamSource = MFAPlayer.StreamSource.StreamSource_TCP;
    private RelativeLayout frameLayout = null;
    ProgressBar progressBar = null;
    String videoUrl;
    String thumbnailUrl;
    View playerView = null;
    ImageView playImageView = null;
    ImageView thumbnailImageView = null;
    Handler handler = null;
    private ImageView liveImageView = null;
    /**
     * Set in onStart: true when the message is someone else's and was recorded less than 30
     * seconds before server time; startPlayback shows the live badge from it.
     */
    private boolean isRecent = false;
    boolean isPending = false;
    private Long recordedAt = null;
    private boolean isMyMessage = false;
    private boolean isRoundWatch = false;
    private RelativeLayout seekbarLayout = null;
    SeekBar seekBar = null;
    Handler uiHandler = null;
    private String messageId, threadId;
    /**
     * True after a pause. togglePlayback reads it to choose between pausing and calling doPlay,
     * startPlayback clears it when play succeeds, and onPause sets it when the player actually
     * paused.
     */
    private boolean pausedByUser = false;
    /**
     * Set once playViaProxy has been called; resetPlayback and onStop clear it so that the next
     * proxy toggle prepares the message again.
     */
    boolean proxyStarted = false;
    /**
     * Checked only in the proxy branch of togglePlayback: while it is false, toggles after the
     * proxy start do nothing.
     */
    boolean isPrepared = false;
    /**
     * Maps each handheld event code to the wall-clock millisecond time it was last received; a new
     * event with the same code overwrites the old time, and absent codes are read with a default.
     */
    SparseArray<Long> eventTimes = new SparseArray<>();
    /**
     * Set by showErrorDialog; volatile so that a read on another thread sees the write.
     */
    volatile boolean errorShown = false;
    /**
     * Computed once in onCreate from the phone-connected setting. When true, direct toggles and
     * resumes show the lost-connection dialog, and doPlay schedules a synchronised start instead
     * of playing at once.
     */
    boolean isPhoneUnreachable = false;
    /**
     * Elapsed-realtime of the last toggle, used to drop taps that arrive within 500 ms.
     */
    private long lastClickTime = 0;
    private Runnable retryPlayTask = new RetryPlayTask(this);
    /**
     * Read once at construction; together with a round watch it decides whether the seek bar is
     * ever shown.
     */
    private boolean hasSpeaker = MFAWUtils.wearHasSpeaker();

    /**
     * Any previous player is stopped and its engine destroyed first, so at most one engine exists.
     * The new ScreenPlayer gets this activity as its listener, and the jitter buffer, receive
     * timeouts and scaling mode are passed through as given. If construction throws, the exception
     * is only printed and player stays null, which doPlay checks.
     */
    private void createPlayer()
    {
        if (player != null)
        {
            Log.e(tag, "createNewPlayer() was called while old mPlayer member is still alive");
            player.stop();
            player.destroyPlayerEngine();
            player = null;
        }

        try
        {
            player = new ScreenPlayer(this, getApplicationContext());
            player.setJitterBufferDuration(2000);
            player.setReceiveTimeOut(6);
            player.setReceiveAVDataTimeOut(10);
            player.setScalingMode(3);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * errorShown is set before the isFinishing check, so it becomes true even when the activity is
     * finishing and the dialog is never shown.
     */
    final void showErrorDialog(String message)
    {
        errorShown = true;
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(R.string.app_name);
        dialog.setMessage(message);
        dialog.setOnDismissListener(new DismissListener2(this));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getResources().getString(R.string.application_ok), new OkClickListener(this));

        if (!isFinishing())
        {
            dialog.show();
        }
    }

    /**
     * Posted 200 ms after a successful start and right after a seek; hideSeekBar and the start of
     * a drag cancel it.
     */
    private Runnable hideSeekBarTask = new HideSeekBarTask(this);

    /**
     * On success with a frame present, this clears pausedByUser, reports the start to the sender
     * with time 0 when notifySender is true, flashes the seek bar and sets the live badge. If play
     * fails or there is no frame, the handheld player state is sent only when notifySender is
     * false, and resetPlayback clears the stream and view.
     */
    final void startPlayback(boolean notifySender)
    {
        boolean playReturnValue = player.play();

        if (frameLayout != null && playReturnValue)
        {
            pausedByUser = false;

            if (notifySender)
            {
                SendGlideMsgIntentService.startPlayingClip(messageId, videoUrl, 0);
            }

            if (!isRoundWatch && hasSpeaker)
            {
                seekbarLayout.setVisibility(View.VISIBLE);

                // Removing before posting keeps only one pending hide, so the bar disappears 200
                // ms after the latest start.
                if (hideSeekBarTask != null)
                {
                    uiHandler.removeCallbacks(hideSeekBarTask);
                    uiHandler.postDelayed(hideSeekBarTask, 200);
                }
            }

            liveImageView.setVisibility((isRecent) ? View.VISIBLE : View.GONE);
        }
        else
        {
            if (!notifySender)
            {
                SendGlideMsgIntentService.notifyHandheldAudioPlayerStateChanged((byte) 2);
            }

            resetPlayback();
        }
    }

    /**
     * Armed 3 s after a stall event or a stalled EOS; playable and playing events cancel it, as do
     * the poor-network toasts.
     */
    protected Runnable stallTimeoutTask = new StallTimeoutTask(this);

    /**
     * True only when the prepared event (code 2) is at least duration ms old, a stalled event
     * (code 5) has been seen, and that stall is not older than the last playable (16) or playing
     * (3) event. Example with duration 3000: prepared at 0, playable at 4000, stalled at 5000 and
     * now 6000 give true; a playing event at 5500 makes it false.
     */
    private boolean hasStalled(int duration)
    {
        // event codes: 2 = prepared, 5 = stalled, 16 = playable, 3 = playing
        long stalledEvent = eventTimes.get(2, -1L);
        if (stalledEvent == -1 || System.currentTimeMillis() - stalledEvent < duration)
        {
            return false;
        }

        long endedEvent = eventTimes.get(5, -1L);
        if (endedEvent == -1)
        {
            return false;
        }
        else if (endedEvent < eventTimes.get(16, 0L) || endedEvent < eventTimes.get(3, 0L))
        {
            return false;
        }

        return true;
    }

    /**
     * Attaches the player view to the frame, building it on first use and adding it invisible,
     * then starts playback. Returns false and stops streaming when there is no player or the view
     * can't be built.
     */
    final boolean doPlay()
    {
        if (player == null)
        {
            Log.e(tag, "doPlay - Player already destroyed");
            GlideConnection.getInstance().stopStreaming();
            return false;
        }

        if (playerView == null)
        {
            playerView = createPlayerView();

            if (playerView == null)
            {
                Log.e(tag, "doPlay - we failed on call to getPlayerView()");
                GlideConnection.getInstance().stopStreaming();
                return false;
            }
            else
            {
                playerView.setVisibility(View.INVISIBLE);
                frameLayout.addView(playerView);
            }
        }
        else if (playerView.getParent() == null)
        {
            frameLayout.addView(playerView);
        }

        // Start time on the shared clock: local elapsed time shifted by the server offset, plus
        // the same 200 ms by which the local start is delayed below.
        long startAt = SystemClock.elapsedRealtime() + ServerClock.getInstance().getOffset() + 200;

        if (isPhoneUnreachable)
        {
            SendGlideMsgIntentService.startPlayingClip(messageId, videoUrl, startAt);
            handler.postDelayed(new DelayedPlayTask(this), 200);
        }
        else
        {
            startPlayback(true);
        }

        return true;
    }

    /**
     * lastClickTime is updated before the check, so each gap is measured from the previous tap
     * rather than the last accepted one: taps at 1000, 1400 and 1800 ms leave only the first
     * accepted.
     */
    final void togglePlayback()
    {
        long sinceLastClick = SystemClock.elapsedRealtime() - lastClickTime;
        lastClickTime = SystemClock.elapsedRealtime();

        if (sinceLastClick < 500)
        {
            return;
        }

        switch (CommTypeResolver.getCommType())
        {
            // Direct: pause while playing, otherwise call doPlay. The return leaves pausedByUser
            // for startPlayback to clear.
            case 1: // direct
            {
                if (isPhoneUnreachable)
                {
                    showErrorDialog(getResources().getString(R.string.player_lost_connection_with_phone));
                    return;
                }

                Log.v(tag, "PLAYING DIRECT");
                streamSource = MFAPlayer.StreamSource.StreamSource_TCP;

                if (!pausedByUser)
                {
                    player.pause();
                }
                else
                {
                    doPlay();
                    return;
                }
            }
            break;
            // Proxy: archived clips are refused. The first toggle prepares the message and starts
            // the proxy; later toggles pause or resume once isPrepared is true.
            case 2: // proxy
            {
                if (getStreamType() == MFAPlayer.StreamType.ARCHIVED)
                {
                    showErrorDialog("Video archived, retrieve on phone...");
                    return;
                }

                if (!proxyStarted)
                {
                    Log.v(tag, "PLAYING VIA PROXY");
                    streamSource = MFAPlayer.StreamSource.StreamSource_ExternalPersistent;

                    if (prepareIncomingMsg())
                    {
                        // The proxy starts only once the connection is more than 1000 ms old. For
                        // example, 300 ms after connecting, retryPlayTask is posted to run 700 ms
                        // later instead.
                        long timeSinceConnect = SystemClock.elapsedRealtime() - GlideConnection.getInstance().getConnectTime();
                        if (1000 < timeSinceConnect)
                        {
                            if (GlideConnection.getInstance().isConnected())
                            {
                                GlideConnection.getInstance().playViaProxy(player, videoUrl, isLive(), this);
                                proxyStarted = true;
                            }
                            else
                            {
                                onCriticalError((byte) 35);
                            }
                            return;
                        }
                        else
                        {
                            long delay = 1000 - timeSinceConnect;
                            handler.postDelayed(retryPlayTask, delay);
                            return;
                        }
                    }
                    else
                    {
                        Log.d("MFAW", "Failed to prepareToPlayIncomingVideoMsg !!!");
                        // A null playerView means the view couldn't be built, so the generic error
                        // is shown; otherwise prepare failed and the network message is used.
                        showErrorDialog(playerView == null ? getResources().getString(R.string.some_error) : getResources().getString(R.string.application_error_network_not_available));
                        return;
                    }
                }
                else if (!isPrepared)
                {
                    return;
                }
                else if (!pausedByUser)
                {
                    player.pause();
                    if (isPhoneUnreachable)
                    {
                        SendGlideMsgIntentService.notifyHandheldAudioPlayerStateChanged((byte) 3);
                    }
                }
                else
                {
                    doPlay();
                    return;
                }
            }
            break;
            default:
                Log.d("MFAW", "unknown COMM type !!!");
                showErrorDialog(this.getResources().getString(R.string.application_error_network_not_available));
                return;
        }

        // Reached only after a pause in either branch; every other path returns first.
        pausedByUser = true;
    }

    /**
     * null means setMsgToken returned false in player state 0. The local isPrepared shadows the
     * field and does not change it.
     */
    private View createPlayerView()
    {
        // the message token is only set while the player is still in its initial state
        boolean isPrepared = (player.getPlayerState() != 0 ? true :
                              player.setMsgToken(videoUrl, getStreamType(), streamSource,
                                      true, false,
                                      false, false));
        return (isPrepared ? player.getPlayerView(videoUrl) : null);
    }

    /**
     * 60L * 60 * 1000 * 24 * 60 is 5,184,000,000 ms, that is 60 days; archive age is checked
     * before liveness.
     */
    private MFAPlayer.StreamType getStreamType()
    {
        MFAPlayer.StreamType type = MFAPlayer.StreamType.STORED;

        if (ServerClock.getInstance().getServerTime() - recordedAt >= 60L * 60 * 1000 * 24 * 60)
        {
            type = MFAPlayer.StreamType.ARCHIVED;
        }
        else if (isLive())
        {
            type = MFAPlayer.StreamType.LIVE;
        }

        return type;
    }

    final void hideSeekBar()
    {
        if (!isRoundWatch && hasSpeaker)
        {
            if (hideSeekBarTask != null)
            {
                uiHandler.removeCallbacks(hideSeekBarTask);
            }

            seekbarLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Only URLs that are not http, https or file can be live, and only while the clip is at most
     * 600,000 ms old; the +1 makes exactly 10 minutes still count. A recordedAt missing from the
     * intent defaults to the future, so its age is negative and such a clip counts as live.
     */
    final boolean isLive()
    {
        boolean ret = false;

        if ((!videoUrl.startsWith("http://")) && (!videoUrl.startsWith("https://")) &&
                (!videoUrl.startsWith("file://")))
        {
            if (ServerClock.getInstance().getServerTime() - recordedAt < 10 * 60 * 1000 + 1)// if the url it is NOT a file then it is an MFA and the clip might be live
            {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * The two values are last-arrival times, not counts: true when a connected event (103) arrived
     * later than the last disconnected one (104). With no connected event both read 0 and the
     * result is false.
     */
    final boolean hasIncomingData()
    {
        // 103 = connected, 104 = disconnected
        long numConnected = eventTimes.get(103, 0L);
        long numDisconnected = eventTimes.get(104, 0L);

        return (numConnected >= 0L && (numConnected > numDisconnected));
    }

    /**
     * If the stored file was reported missing (106) and almost nothing has been received, the user
     * is told no video exists. Otherwise a stall of at least 3 s is blamed on the sender's network
     * and the pending stall timeout is dropped. DataTimeoutTask is posted in every case.
     */
    private void onDataTimeOut()
    {
        Log.v(tag, "onBroadcasterDataTimeOut()");

        if (eventTimes.get(106, 0L) > 0L && player.getReceivedClipDuration() < 0.01)
        {
            Toast.makeText(this, "No Video Found", Toast.LENGTH_SHORT).show();
        }
        else if (hasStalled(3000))
        {
            handler.removeCallbacks(stallTimeoutTask);
            Toast.makeText(this, "Sender Poor Network", Toast.LENGTH_SHORT).show();
        }

        handler.post(new DataTimeoutTask(this));
    }

    /**
     * Clearing proxyStarted makes the next proxy toggle prepare the message again instead of
     * pausing.
     */
    private void resetPlayback()
    {
        GlideConnection.getInstance().stopStreaming();

        if (frameLayout != null)
        {
            frameLayout.removeAllViews();
            playerView = null;
        }

        proxyStarted = false;
        handler.post(new ResetTask(this));
    }

    /**
     * Rebuilds the player view before prepare. The new view is not attached here, and doPlay adds
     * it later. With no frame, prepare runs without a new view.
     */
    private boolean prepareIncomingMsg()
    {
        if (frameLayout != null)
        {
            frameLayout.removeAllViews();
            playerView = createPlayerView();
            if (playerView == null)
            {
                Log.e(tag, "prepareToPlayIncomingVideoMsg - we failed to getMsgView()");
                return false;
            }
        }

        return player.prepare();
    }

    /**
     * Streaming is stopped even when there is no player. The player itself is stopped only outside
     * states 0 and 4, the same pair onEOS checks.
     */
    final void stopPlayer()
    {
        Log.v(tag, "stopPlayer()");
        GlideConnection.getInstance().stopStreaming();

        if (player != null)
        {
            if (player.getPlayerState() != 0 &&
                    player.getPlayerState() != 4)
            {
                player.stop();
            }
        }
    }

    /**
     * Reads the message extras, picks the round or square badge, warns about low volume, builds
     * the player and, for the direct comm type, posts ReadyCheckTask. Playback itself starts in
     * onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.v(tag, "onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.incomingvideo);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        isRoundWatch = AppSettings.getInstance().isRoundScreen() || AppSettings.getInstance().isRoundDevice();

        liveImageView = (ImageView) findViewById(isRoundWatch ? R.id.round_live_imageView : R.id.square_live_imageView);
        seekbarLayout = (RelativeLayout) findViewById(R.id.seekbar_layout);
        seekbarLayout.setVisibility(View.GONE);
        seekBar = (SeekBar) findViewById(R.id.seekbar_widget);
        uiHandler = new Handler();

        Intent intent = getIntent();

        messageId = intent.getStringExtra("messageId");
        threadId = intent.getStringExtra("threadId");
        videoUrl = intent.getStringExtra("videoUrl");
        thumbnailUrl = intent.getStringExtra("thumbnailUrl");
        // A missing recordedAt becomes 15 minutes after the current server time, which isLive and
        // onStart then treat as a fresh clip.
        recordedAt = intent.getLongExtra("recordedAt", ServerClock.getInstance().getServerTime() + 15 * 60 * 1000);
        isMyMessage = intent.getBooleanExtra("isMyMessage", false);

        if (AppSettings.getInstance().isPhoneConnected())
        {
            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

            // Integer division: with a maximum of 15, the warning shows at volume 5 or below.
            if (currentVolume <= maxVolume / 3)
            {
                Toast.makeText(getApplicationContext(), "Turn up the volume on your watch", Toast.LENGTH_SHORT).show();
            }
        }

        thumbnailImageView = (ImageView) findViewById(R.id.thumbnail_imageView);
        playImageView = (ImageView) findViewById(R.id.play_imageView);

        frameLayout = (RelativeLayout) findViewById(R.id.incoming_video_frame);
        frameLayout.setOnClickListener(new FrameClickListener(this));

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        // handler runs on the main looper whatever thread creates it; uiHandler is bound to the
        // thread running onCreate.
        handler = new Handler(Looper.getMainLooper());

        isPhoneUnreachable = !AppSettings.getInstance().isPhoneConnected();

        createPlayer();

        if (CommTypeResolver.getCommType() == 1)
        {
            handler.post(new ReadyCheckTask(this));
        }

        seekBar.setOnSeekBarChangeListener(this);
        this.setResult(RESULT_OK);
    }

    /**
     * A scheduled proxy retry is cancelled first so that it can't restart streaming after the
     * error. The rest runs on the main looper through CriticalErrorTask.
     */
    @Override
    public void onCriticalError(byte error)
    {
        Log.e(tag, "onCriticalError() , error = " + error);
        handler.removeCallbacks(retryPlayTask);
        handler.post(new CriticalErrorTask(this, error));
    }

    @Override
    protected void onDestroy()
    {
        Log.v(tag, "onDestroy()");
        handler.removeCallbacks(retryPlayTask);

        if (player != null)
        {
            Log.v(tag, "onDestroy() - mPlayer != null");
            player.destroyPlayerEngine();
        }

        // With player cleared, a later onEOS returns early.
        player = null;
        Log.v(tag, "onDestroy ");
        super.onDestroy();
    }

    /**
     * In states 4 or 0 the end is handled by EosTask on the main looper. In state 5 the stall
     * timeout is restarted so that it fires 3 s after this call. Other states are ignored.
     */
    @Override
    public void onEOS()
    {
        if (player == null)
        {
            Log.e(tag, "onEOS() called when mPlayer is null?!");
            return;
        }

        Log.v(tag, "onEOS() mPlayer.getPlayerState() = " + player.getPlayerState());

        if (player.getPlayerState() == 4 || player.getPlayerState() == 0)
        {
            handler.post(new EosTask(this));
        }
        else if (player.getPlayerState() == 5)
        {
            handler.removeCallbacks(stallTimeoutTask);
            handler.postDelayed(stallTimeoutTask, 3 * 1000);
        }
    }

    @Override
    public void onError(byte error)
    {
        Log.d(tag, "onError() , error = " + error);
    }

    /**
     * Every event, known or not, is stamped in eventTimes before the switch, so hasStalled already
     * sees the current event. Playable and playing cancel the stall timeout, stalled arms it for 3
     * s, and most other cases only log or show a toast.
     */
    @Override
    public void onHandheldEvent(int category, int event)
    {
        String categoryString = (category == 0) ? "PLAYER_STATE_EVENT" : "INCOMING_CLIP_INFO_EVENT";

        Log.v(tag, "onIncomingClipEvent - eventType = HANDHELD - " + categoryString);

        eventTimes.put(event, System.currentTimeMillis());

        switch (event)
        {
            case 16:
                Log.v(tag, "HANDHELD - PLAYER_STATE_EVENT = PLAYER_STATE_PLAYABLE");
                handler.removeCallbacks(stallTimeoutTask);
                break;

            case 2:
                Log.v(tag, "HANDHELD - PLAYER_STATE_EVENT = PLAYER_STATE_PREPARED");
                break;

            case 3:
                Log.v(tag, "HANDHELD - PLAYER_STATE_EVENT = PLAYER_STATE_PLAYING");
                handler.removeCallbacks(stallTimeoutTask);
                break;

            case 6:
                Log.v(tag, "HANDHELD - PLAYER_STATE_EVENT = PLAYER_STATE_PAUSED");
                break;

            case 4:
                Log.v(tag, "HANDHELD - PLAYER_STATE_EVENT = PLAYER_STATE_STOPPED");

                // A stop while the local player is in state 5 goes to StallCheckTask. Otherwise, a
                // broken-stream report (101) seen earlier adds a toast, and StoppedRetryTask runs
                // 200 ms later.
                if (player != null && player.getPlayerState() == 5)
                {
                    Toast.makeText(this, "No More Data", Toast.LENGTH_SHORT).show();
                    handler.post(new StallCheckTask(this));
                }
                else
                {
                    long stoppeditsowhat = eventTimes.get(101, 0L);
                    if (stoppeditsowhat > 0L)
                    {
                        Toast.makeText(this, "No More Data", Toast.LENGTH_SHORT).show();
                    }

                    handler.postDelayed(new StoppedRetryTask(this), 200);
                }
                break;

            case 7:
                Log.v(tag, "HANDHELD - PLAYER_STATE_EVENT = PLAYER_STATE_VIEW_CREATED");
                break;

            case 9:
                Log.v(tag, "HANDHELD - PLAYER_STATE_EVENT = PLAYER_STATE_VIEW_DESTROYED");
                break;

            case 8:
                Log.v(tag, "HANDHELD - PLAYER_STATE_EVENT = PLAYER_STATE_VIEW_CHANGED");
                break;

            case 5:
                Log.v(tag, "HANDHELD - PLAYER_STATE_EVENT = PLAYER_STATE_STALLED");
                handler.postDelayed(stallTimeoutTask, 3 * 1000);
                break;

            case 111:
                Log.v(tag, "HANDHELD - INCOMING_CLIP_INFO_EVENT = INCOMING_CLIP_INFO_STALLED_STATE_ENDED");
                break;

            case 100:
                Log.v(tag, "HANDHELD - INCOMING_CLIP_INFO_EVENT = INCOMING_CLIP_INFO_EOS");
                break;

            case 103:
                Log.v(tag, "HANDHELD - INCOMING_CLIP_INFO_EVENT = INCOMING_CLIP_INFO_CONNECTED");
                break;

            case 104:
                Log.v(tag, "HANDHELD - INCOMING_CLIP_INFO_EVENT = INCOMING_CLIP_INFO_DISCONNECTED");

                // A disconnect counts as a network problem only when hasStalled holds for 3 s; the
                // stall timeout is then dropped.
                if (hasStalled(3000))
                {
                    handler.removeCallbacks(stallTimeoutTask);
                    Toast.makeText(this, "Recipient Poor Network", Toast.LENGTH_SHORT).show();
                }
                break;

            case 101:
                Log.v(tag, "HANDHELD - INCOMING_CLIP_INFO_EVENT = INCOMING_CLIP_INFO_BROKENSTREAM");

                // The toast and the stream stop happen only when there is no player or it is in
                // state 4 or 0.
                if (player == null || player.getPlayerState() == 4 || player.getPlayerState() == 0)
                {
                    Toast.makeText(this, "No More Data", Toast.LENGTH_SHORT).show();
                    GlideConnection.getInstance().stopStreaming();
                }
                break;

            case 112:
                Log.v(tag, "HANDHELD - INCOMING_CLIP_INFO_MEDIA_SHIFT");
                break;

            case 105:
                Log.v(tag, "HANDHELD - INCOMING_CLIP_INFO_EVENT = INCOMING_CLIP_INFO_BROADCASTER_DATA_TIME_OUT");
                onDataTimeOut();
                break;

            case 102:
                Log.e(tag, "HANDHELD - INCOMING_CLIP_INFO_EVENT = INCOMING_CLIP_INFO_NETWORK_ERROR");
                Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show();
                handler.post(new NetworkErrorTask(this));
                break;

            case 106:
                Log.v(tag, "HANDHELD - INCOMING_CLIP_INFO_EVENT = INCOMING_CLIP_INFO_STORED_FILE_NOT_FOUND");
                break;

            case 113:
                Log.v(tag, "HANDHELD - INCOMING_CLIP_INFO_EVENT = INCOMING_CLIP_INFO_STORED_FILE_UNAVAILABLE");
                showErrorDialog("Video archived, retrieve on phone...");
                break;

            default:
                Log.e(tag, "UNKNOWN Event  - " + event);
                break;
        }
    }

    /**
     * pausedByUser is set only if pause() reports success, so the proxy toggle in onResume resumes
     * through doPlay instead of pausing again.
     */
    @Override
    protected void onPause()
    {
        Log.v(tag, "onPause");
        hideSeekBar();
        boolean isPlayerPaused = false;

        if (player != null)
        {
            isPlayerPaused = player.pause();
            Log.v(tag, "onPause() - isPlayerPaused = " + isPlayerPaused);
            if (isPlayerPaused)
            {
                pausedByUser = true;
            }
        }

        if (player != null)
        {
            player.onPause();
        }

        super.onPause();
    }

    /**
     * Progress is acted on only when the drag ends, in onStopTrackingTouch.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b)
    {

    }

    /**
     * The work runs on the main looper in ReadyForPlayerTask.
     */
    @Override
    public void onReadyForPlayer()
    {
        handler.post(new ReadyForPlayerTask(this));
    }

    /**
     * A player in state 6 is just resumed with play(), skipping the comm-type start. Otherwise
     * direct calls doPlay, and proxy runs togglePlayback, which after onStop finds proxyStarted
     * false and prepares again.
     */
    @Override
    protected void onResume()
    {
        Log.v(tag, "onResume()");
        super.onResume();

        if (player != null)
        {
            player.onResume();
        }

        if (player != null && player.getPlayerState() == 6)
        {
            player.play();
            return;
        }

        switch (CommTypeResolver.getCommType())
        {
            case 1: // direct
            {
                if (isPhoneUnreachable)
                {
                    showErrorDialog(getResources().getString(R.string.player_lost_connection_with_phone));
                    return;
                }

                streamSource = MFAPlayer.StreamSource.StreamSource_TCP;

                doPlay();
            }
            break;
            case 2: // proxy
            {
                if (!GlideConnection.getInstance().isConnected())
                {
                    Log.d("MFAW", "displayErrorDialogAndAbort called from onResume - PLAYBACK_COMM_TYPE_PROXY");
                    showErrorDialog(getResources().getString(R.string.application_error_network_not_available));
                    return;
                }

                togglePlayback();
            }
            break;
            default:
                Log.d("MFAW", "displayErrorDialogAndAbort called from onResume - default");
                showErrorDialog(getResources().getString(R.string.application_error_network_not_available));
                return;
        }
    }

    @Override
    protected void onStart()
    {
        Log.v(tag, "onStart()");
        // Recomputed on every start, so a clip stops counting as recent once 30 s of server time
        // have passed.
        isRecent = !isMyMessage && ServerClock.getInstance().getServerTime() - recordedAt < 30 * 1000;
        super.onStart();
    }

    /**
     * Keeps the seek bar up during a drag; onStopTrackingTouch posts the hide again.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        if (hideSeekBarTask != null)
        {
            uiHandler.removeCallbacks(hideSeekBarTask);
        }
    }

    /**
     * Clears the proxy state, stops streaming and the player, and detaches the view so that
     * onResume rebuilds everything.
     */
    @Override
    protected void onStop()
    {
        Log.v(tag, "onStop");

        proxyStarted = false;
        GlideConnection.getInstance().stopStreaming();

        if (player != null)
        {
            player.stop();
        }

        if (frameLayout != null)
        {
            frameLayout.removeAllViews();
            playerView = null;
        }

        super.onStop();
    }

    /**
     * Converts the bar's 0-100 progress into a position using getMaxSeekPosition, passes it times
     * 1000 to seekTo, and then sets the bar to the share of the position actually used. Example: a
     * max of 120 and progress 25 give position 30, seekTo(30000) and 30*100/120 = 25. A failed
     * seek or a non-positive max sets the bar to 0, and the hide task then runs right away.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        double duration = player.getMaxSeekPosition();
        int percent = 0;

        if (duration > 0.0)
        {
            percent = (int) ((duration / 100.0) * (double) seekBar.getProgress());

            if (player.seekTo(percent * 1000))
            {
                percent = (int) ((double) (percent * 100) / duration);
            }
            else
            {
                percent = 0;
            }
        }

        this.seekBar.setProgress(percent);

        uiHandler.post(hideSeekBarTask);
    }
}
