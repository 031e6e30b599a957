package renlario.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.nio.ByteBuffer;

import renlario.client.protocol.responsecontainers.ResponseObject_IncomingClipInfo;

import app.log.StringHelper;

/**
 * This class is build as a 'view' template for the MFAPlayer.
 */
public class MFAIncomingSurfaceView extends SurfaceView 
                                    implements SurfaceHolder.Callback, 
                                               PlayerControl
{
    /**
     * This inner class is basically a wrapper for the video frame buffer.
     */
    private class FrameBuffer
    {
        /** The data. */
    	public byte[] data      = null;
        
        /** The capacity. */
        public int    capacity  = 0;
        
        /** The timestamp. */
        public int    timestamp = 0; // ms
        
        /** The bitmap. */
        public Bitmap bitmap    = null;
        
        /** The empty. */
        public boolean empty     = true;
        
		/**
		 * Instantiates a new frame buffer.
		 */
		FrameBuffer() 
        {
            /* nothing to construct yet - the frame buffers will be eventually created
             * only when the frame width And height are known
             */
        }
        
        /**
         * Sets the rgb data.
         *
         * @param mRGBBuff the m rgb buff
         * @param offset the offset
         * @param size the size
         * @param ts the ts
         * @return true, if successful
         */
        public boolean setRgbData(byte[] mRGBBuff, int offset, int size, int ts)
        {
            // Starts as true and is cleared by a failed bitmap allocation or by a bad source
            // range. A failed bitmap still lets the pixel copy below run.
            boolean retVal = true;
        	/* check bounds */
        	if (mRGBBuff           != null     && 
        	    mRGBBuff.length    >= offset + size)
        	{
	            // Capacity is fixed at the frameBytes value in force on the first call and is used
	            // only for the first allocation. Later size changes are handled by the length
	            // check against frameBytes instead.
	            if (capacity == 0)
	            {
	                capacity = frameBytes;
	            }
	
	            // frameBytes is width * height * 4. The copy below assumes size never exceeds it,
	            // because System.arraycopy throws if it does.
	            if (data == null)
	            {
	                data = new byte[capacity];
	            }
	            else if (data.length != frameBytes)
	            {
	                /* force free the buffer and give a chance to GC to collect it */
	                data = null;
	                // Drops the old array before the new one is allocated, so both are not live at
	                // once when the frame size changes.
	                System.gc();
	                data = new byte[frameBytes];
	            }
	
	            // The bitmap is created once per buffer and never resized here. Rotations of 90
	            // and 270 swap the width and height.
	            if (bitmap == null)
	            {
	                try
	                {
	                    if (rotation == 0 || rotation == 180)
	                    {
	                        bitmap = Bitmap.createBitmap(videoWidth, 
	                                                     videoHeight,
	                                                     Bitmap.Config.ARGB_8888);
	                    }
	                    else
	                    {
	                        bitmap = Bitmap.createBitmap(videoHeight, 
	                                                     videoWidth,
	                                                     Bitmap.Config.ARGB_8888);
	                    }
	                }
	                catch (Exception ex)
	                {
	                    // On failure the buffer keeps its pixels, timestamp and non-empty state
	                    // but has no bitmap. Drawing it later passes a null bitmap.
	                    bitmap = null;
	                    ex.printStackTrace();
	                    retVal = false;
	                }
	                catch (OutOfMemoryError e)
	                {
	                    Log.e("FlixPlayerView", "No memory for drawing video frames!", e);
	                    bitmap = null;
	                    retVal = false;
	                }
	            }
	
	            timestamp = ts;
	
	            // Copies size bytes from offset into the start of data. The check above only
	            // proves the source range is in bounds; it does not check the destination length.
	            System.arraycopy(mRGBBuff, offset, data, 0, size); 
	
	            if (bitmap != null)
	            {
	                try
	                {
	                    bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data, 0, size));
	                }
	                catch (RuntimeException ex)
	                {
	                    ex.printStackTrace();
	                    retVal = false;
	                }
	            }

	            empty = false;
        	}
        	else
        	{
        		// This branch runs when the source is null or shorter than offset + size. The
        		// buffer's earlier contents and its empty flag are left unchanged.
        		String msg = "";
        		
        		if (mRGBBuff != null)
        		{
        		    msg = StringHelper.startBuilder("setRGBData() - source buffer has malformed data - source buffer size: "      ).append(mRGBBuff.length                )
        				              .append(" , minimum expected buffer size: ").append(String.valueOf(offset + size)).toString();
        		}
        		else
        		{
        			msg = "setRGBData() - we got an empty source buffer ....   WTF ???";
        		}
        		
        		RenlarioSDK.getInstance().logMessage("FlixPlayerView", msg, false);
        		
        		retVal = false;
        	}
            
        	return retVal;
        }
    }
    
    /** The Constant ROTATION_90. */
    private static final int ROTATION_90  = 90;
    
    /** The Constant ROTATION_270. */
    private static final int ROTATION_270 = 270;

    /** The number of frames decoded in one batch. */
    private static final int MAX_JPEG_FRAME_BATCH = 4;

    /** The number of bytes per pixel of a decoded frame. */
    private static final int BITMAP_COLOR_CHANNELS = 4;

    /** The player state in which frames are decoded. */
    private static final int PLAYER_STATE_VIDEO_PLAYING = 3;

    /** The message sent to the player when the surface is created. */
    private static final int MESSAGE_UI_READY = 7;

    /** The message sent to the player when the surface changes. */
    private static final int MESSAGE_UI_UPDATE = 8;

    /** The message sent to the player when the surface is destroyed. */
    private static final int MESSAGE_UI_CLOSED = 9;

    /** The player. */
    public  MFAPlayer             player        = null; 
    
    /** The frame buffers. */
    private FrameBuffer[]         frameBuffers  = null;
    
    /** The frame bytes. */
    private int                   frameBytes    = 0;
    
    /** The decode thread. */
    private DecodeRenderThread    decodeThread  = null;
    
    /** The pending value. */
    private int                   pendingValue  = 0;
    
    /** The surface busy. */
    private boolean               surfaceBusy   = false;
    
    /** The redraw pending. */
    private boolean               redrawPending = false;
    
    /** The video width. */
    private int                   videoWidth    = 0;
    
    /** The video height. */
    private int                   videoHeight   = 0;
    
    /** The video format. */
    private int                   videoFormat   = 0;
    
    /** The rotation. */
    private int                   rotation      = 0;
    
    /** The rotation copy. */
    private int                   rotationCopy  = 0;
    
    /** The surface frame. */
    private Rect                  surfaceFrame  = null;
    
    /** The frame counter. */
    private int                   frameCounter    = 0;
    
    /** The presented frames. */
    private int                   presentedFrames = 0;

    /**
     * The Class DecodeRenderThread.
     */
    public class DecodeRenderThread extends Thread 
    {
        
        /** The holder. */
        private SurfaceHolder          holder          = null;
        
        /** The view. */
        private MFAIncomingSurfaceView view            = null;
        
        /** The running. */
        private volatile boolean       running         = false;
        
        /** The decode ok. */
        private boolean                decodeOk        = false;
        
        /** The rgb buffer. */
        private byte[]                 rgbBuffer       = null;
        
        /** The rgb size. */
        private int[]                  rgbSize         = new int[1];
        
        /** The frame count. */
        private int[]                  frameCount      = new int[1];
        
        /** The frame timestamps. */
        private int[]                  frameTimestamps = new int[MAX_JPEG_FRAME_BATCH];

        // this boolean signals the decodeThread that the video size
        // and format are known
        /** The ready. */
        private boolean             ready             = false;
        
        /** The idle. */
        private boolean             idle              = false;
        
        /**
         * Instantiates a new decode render thread.
         */
        public DecodeRenderThread() 
        {
            super();

            setName("MFADecodeAndRenderThread");

            // store the Surface Holder
            holder = getHolder();

            // store the view
            view = MFAIncomingSurfaceView.this;

            rgbSize[0] = 0;
                    
            frameCount[0] = 0;
            for (int i = 0; i < MAX_JPEG_FRAME_BATCH; i++)
            {
                frameTimestamps[i] = 0;
            }
        }
        
        /**
         * Checks if is running.
         *
         * @return true, if is running
         */
        public boolean isRunning() 
        { 
        	return running; 
        }
        
        @Override
        public void run() 
        {
            // Stays true until the batch buffer of frameBytes * MAX_JPEG_FRAME_BATCH bytes has
            // been allocated. Allocation is retried on every playing iteration until it succeeds.
            boolean bogusSize = true;

            while (running) 
            {
                long frameStamp = SystemClock.elapsedRealtime();
                MFAPlayer currentPlayer = player;
                
                // Frames are decoded only after flush() has set ready and while the player is in
                // the playing state. Otherwise the thread idles.
                if (ready == true && 
                    currentPlayer != null &&
                    currentPlayer.getPlayerState() == PLAYER_STATE_VIDEO_PLAYING)
                {
                    idle = false;

                    // allocate the RGB sample buffer until it succeeds
                    if (bogusSize || rgbBuffer == null ||
                        rgbBuffer.length < frameBytes * MAX_JPEG_FRAME_BATCH) 
                    {
                        rgbSize[0] = frameBytes;
                        frameCount[0] = MAX_JPEG_FRAME_BATCH;

                        boolean mOutOfMemory = false;
                        
                        try 
                        {
                            // Four frames per batch, so a 640x480 stream needs 640*480*4*4 =
                            // 4,915,200 bytes.
                            rgbBuffer = new byte[frameBytes * MAX_JPEG_FRAME_BATCH];
                            bogusSize = false;
                        } 
                        catch (OutOfMemoryError e) 
                        {
                            mOutOfMemory = true;
                            
                            Log.e("FlixPlayerView", 
                                  "OutOfMemoryError on RGB sample buff allocation! ");
                        }
                        
                        
                        if (mOutOfMemory)
            	        {                                	
            	            System.gc();
            	            
            	            //notify the Incoming clip view if failed allocation
        	                if (view != null && view.player != null) 
        	                {
        	                    ResponseObject_IncomingClipInfo info = 
        	                            StringHelper.logInfoAndCreate("MFAPlayer", 
        	                                                          "onIncomingMsgOutOfMemoryOccurred()");
        	                    // Reports the allocation failure to the player as incoming clip
        	                    // event 107. No frame is decoded while the failure lasts.
        	                    info.mEvent = 107;
                                info.mEventInfo = 0;
                            
                                view.player.onIncomingClipEvent(1, 
                                                                info);
        	                }
        	                
        	                try {
        	            	if (running) 
        	                {
        	                    Thread.sleep(10);
        	                }
            	            } catch (InterruptedException ex) 
            	            {
            	                Log.e("FlixPlayerView", 
            	                      "Exception while waiting for System.gc()");
            	            }
            	            
            	            /* goto the next iteration */
                            continue;
            	        }
                        
                        
                    }

                    // fix DISPLAY SYNC
                    // - while the decode sync is still lagging behind
                    // - while wait until the screen buffers are EMPTY
                    if (presentedFrames < frameCounter) 
                    {
                        try
                        {
                            view.syncFrameCounter(holder);
                        } catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }

                        try 
                        {
                            if (running) 
                            {
                                Thread.sleep(10);
                            }
                        } 
                        catch (InterruptedException ex) 
                        {
                            Log.e("FlixPlayerView", 
                                  "Exception while waiting for Video sync...");
                        }

                        /* goto the next iteration */
                        continue;
                    }

                    if (decodeFrames()) 
                    {
                        try 
                        {
                            // Draws one frame and moves the presented counter one step toward the
                            // decoded count.
                            view.syncFrameCounter(holder);
                        } catch (Exception ex) 
                        {
                            ex.printStackTrace();
                        }
                    }
                    else
                    {
                    	try 
                        {
                            Thread.sleep(10);
                        } 
                        catch (InterruptedException ex) 
                        {
                            Log.e("FlixPlayerView", 
                                  "Exception while waiting for Video sync...");
                        }

                        /* goto the next iteration */
                        continue;
                    }
                }
                else
                {
                    // the video size is not known yet or the player
                    // is not playing - choke on this Thread
                    try 
                    {
                        Thread.sleep(10);
                    } 
                    catch (InterruptedException e) 
                    {
                        e.printStackTrace();
                    }

                    // idle is set after the sleep. canSeek() and isPlaying() read this flag from
                    // other threads without synchronisation.
                    idle = true;
                    
                    // The surface is being created or destroyed while playback is stalled. Marks
                    // that a redraw is owed.
                    if (view.surfaceBusy)
                    {
                        view.redrawPending = true;
                    }
                }

                /* allow at most one iteration every 5 ms */
                long currentTime = SystemClock.elapsedRealtime();
                long elapsed     = currentTime - frameStamp;

                // Keeps each loop pass to at least 5 ms of wall time, on top of any 10 ms sleeps
                // taken above.
                if (elapsed < 5)
                {
                    SystemClock.sleep(5 - elapsed);
                }
            }

            // Releases the batch buffer and the view reference once running is cleared. reset()
            // waits for this point by joining the thread.
            rgbBuffer = null;

            // we only reach this code when we need to quit this thread
            Log.v("FlixPlayerView", "Exited Thread");

            view = null;
        }

        /**
         * Sets the running.
         *
         * @param value the new running
         */
        public void setRunning(boolean value) 
        { 
        	running = value; 
        }

        /**
         * Decode frames.
         *
         * @return true, if at least one frame was stored
         */
        private boolean decodeFrames() 
        {
            boolean retVal = false;

            MFAPlayer currentPlayer = player;
            if (currentPlayer == null)
            {
                return retVal;
            }

            // Sets the per-frame size and the batch limit before each native call. The call may
            // overwrite both, so they cannot be reused from the last call.
            rgbSize[0] = frameBytes;
            frameCount[0] = MAX_JPEG_FRAME_BATCH;

            decodeOk = currentPlayer.rxdm.readVideo(rgbBuffer, 
                                           rgbSize, 
                                           frameCount,
                                           frameTimestamps,
                                           true);

            // A decode that reports success with zero frames still counts as nothing stored, so
            // the caller sleeps.
            if (decodeOk && 
                frameCount[0] > 0)
            {
                boolean allSet = true;

                // Frames go into a 4-slot ring indexed by frameCounter % 4. For example, counters
                // 5 to 8 land in slots 1, 2, 3 and 0. A batch of four therefore overwrites every
                // slot, whether or not it has been presented.
                for (int i = 0; i < frameCount[0]; i++)
                {
                    if (frameBuffers[frameCounter % MAX_JPEG_FRAME_BATCH] == null)
                    {
                        frameBuffers[frameCounter % MAX_JPEG_FRAME_BATCH] = new FrameBuffer();
                    }

                    boolean set = frameBuffers[frameCounter % MAX_JPEG_FRAME_BATCH]
                            .setRgbData(rgbBuffer,
                                        i * rgbSize[0],
                                        rgbSize[0],
                                        frameTimestamps[i]);

                    // allSet records any failure in the batch, and a failure triggers the GC call
                    // below. retVal is true if at least one frame was stored.
                    allSet &= set;
                    retVal |= set;

                    // The counter advances even when storing a frame fails, so the ring position
                    // stays tied to the frame order.
                    frameCounter++;
                }
                
                if (!allSet)
                {
                	System.gc();
                }
            }

            return retVal;
        }
    }
    
    /**
     * A view for a player: it gets the surface callbacks, and start() runs its render thread.
     */
    public MFAIncomingSurfaceView(Context context)
    {
        super(context);
        frameBuffers = new FrameBuffer[MAX_JPEG_FRAME_BATCH];
        getHolder().addCallback(this);
    }

    /**
     * Instantiates a new mFA incoming surface view.
     */
    protected MFAIncomingSurfaceView() 
    {
       // Passes a null Context to SurfaceView.
       super(null);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
    {
        Log.v("FlixPlayerView", "surfaceChanged()");

        if (holder != null          && 
            holder.getSurface() != null && 
            holder.getSurface().isValid())
        {
        	// Only a valid surface is measured. An invalid holder is ignored and leaves
        	// surfaceBusy set.
        	surfaceFrame = holder.getSurfaceFrame();

            updateDrawRect(holder);

            try 
            {
                // FOR DISPLAY CLOCK SYNC
                if (player.getPlayerState() == 6)
                {
                    surfaceBusy = false;
                    syncFrameCounter(holder);
                }
            } catch (Exception ex) 
            {
                ex.printStackTrace();
            }

            if (player != null)
            {
                player.sendUiMessage(MESSAGE_UI_UPDATE);
            }

            // Clears the busy flag set in surfaceCreated() and surfaceDestroyed(). This happens
            // only after the redraw and the update message.
            surfaceBusy = false;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        Log.v("FlixPlayerView", "surfaceCreated()");

        // Marks the surface as not yet drawable until surfaceChanged() reports a valid size.
        surfaceBusy = true;
        surfaceFrame = holder.getSurfaceFrame();

        if (player != null)
        {
            player.sendUiMessage(MESSAGE_UI_READY);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        Log.v("FlixPlayerView", "surfaceDestroyed()");

        surfaceBusy = true;

        if (player != null)
        {
            player.sendUiMessage(MESSAGE_UI_CLOSED);
        }
    }

    /**
     * Sync frame counter.
     *
     * @param holder the holder
     */
    private void syncFrameCounter(SurfaceHolder holder) 
    {
        // When the presented counter has caught up with or passed the decoded count, it is not
        // advanced. The frame one step back (never below 0) is redrawn instead.
        int idx = presentedFrames;

        // move the presented counter one step towards the decoded frames
        if (idx >= frameCounter) 
        {
            if (--idx < 0) idx = 0;
        } 
        else 
        {
            presentedFrames = idx + 1;
        }

        // Maps the counter into the 4-slot ring. The slot may still be null, or its bitmap may be
        // null, if nothing has been stored there yet.
        idx = idx % MAX_JPEG_FRAME_BATCH;

        FrameBuffer frameBuffer = frameBuffers[idx];

        if (holder          != null          && 
        	holder.getSurface()!= null && 
        	holder.getSurface().isValid())
        {
            Canvas canvas = null;

            try 
            {
                canvas = holder.lockCanvas();
                
                if (canvas != null)
                {
                    canvas.drawBitmap(frameBuffer.bitmap, 
                                      null, 
                                      surfaceFrame, 
                                      null);
                }
                else
                {
                    Log.e("FlixPlayerView", "syncFrameCounter() - caught NULL canvas !");
                }
            } 
            catch (Exception ex) 
            {
                ex.printStackTrace();
            } 
            finally 
            {
                // do this in a finally so that if an exception is thrown
                // during the above, we don't leave the Surface in an
                // inconsistent state
                if (holder.getSurface() != null && 
                    holder.getSurface().isValid())
                {
                    // Posts only if the surface is still valid when drawing ends.
                    // unlockCanvasAndPost receives a null canvas if lockCanvas returned null.
                    holder.unlockCanvasAndPost(canvas);
                }
                else
                {
                    Log.e("FlixPlayerView", "syncFrameCounter() - finally block - caught NULL canvas !");
                }
            }
        }
    }
    
    /**
     * Update draw rect.
     *
     * @param holder the holder
     */
    private void updateDrawRect(SurfaceHolder holder)
    {
        int  l_iVideoWidthWRT    = 0;
        int  l_iVideoHeightWRT   = 0;
        int  l_iCurrViewWidth    = 0;
        int  l_iCurrViewHeight   = 0;
        int  l_iDrawY            = 0;
        int  l_iDrawHeight       = 0;
        int  l_iDrawWidth        = 0;

        // For quarter turns in either direction, the displayed width and height of the video are
        // swapped.
        if (rotationCopy == ROTATION_90  || 
            rotationCopy == ROTATION_270 || 
            rotationCopy == -ROTATION_90 ||
            rotationCopy == -ROTATION_270)
        {
            l_iVideoWidthWRT  = videoHeight;
            l_iVideoHeightWRT = videoWidth;
        } else 
        {
            l_iVideoWidthWRT  = videoWidth;
            l_iVideoHeightWRT = videoHeight;
        }

        // The frame is read again from the holder before any sizes are computed.
        if (holder != null)
        {
            surfaceFrame = holder.getSurfaceFrame();
        }

        // Modes 0 and 2 place the frame here; modes 1 and 3 go on to the ratio computation. Any
        // other mode leaves the frame as it is.
        MFAPlayer l_oPlayer = player;
        if (l_oPlayer == null)
        {
            return;
        }
        int l_iScalingMode = l_oPlayer.getScalingMode();
        switch(l_iScalingMode)
        {
            case 0:
            {
                // the video at its own size, in the middle of the view
                l_iDrawY = (surfaceFrame.height() - l_iVideoHeightWRT) / 2;
                int l_iDrawX = (surfaceFrame.width() - l_iVideoWidthWRT) / 2;
                surfaceFrame = new Rect(l_iDrawX, l_iDrawY, l_iDrawX + l_iVideoWidthWRT, l_iDrawY + l_iVideoHeightWRT);
                return;
            }

            case 2:
            {
                // the video stretched over the whole view
                l_iDrawY = surfaceFrame.top;
                surfaceFrame = new Rect(surfaceFrame.left, l_iDrawY, surfaceFrame.right, surfaceFrame.bottom);
                return;
            }

            case 1:
            case 3:
                break;

            default:
                return;
        }

        l_iCurrViewWidth  = surfaceFrame.width();
        l_iCurrViewHeight = surfaceFrame.height();

        // A zero video dimension gives a ratio of 0 instead of dividing by zero.
        double l_dWidthRatio  = (l_iVideoWidthWRT  == 0) ? 0.0 : (double) l_iCurrViewWidth  / l_iVideoWidthWRT;
        double l_dHeightRatio = (l_iVideoHeightWRT == 0) ? 0.0 : (double) l_iCurrViewHeight / l_iVideoHeightWRT;

        if (l_iScalingMode == 1)
        {
            // Mode 1 fits to the view height first. For example, a 640x480 video in an 800x480
            // view gives a height of 480 and a width of 480*640/480 = 640. That fits, so the draw
            // height is 480. If the computed width exceeds the view, the width is used to fit
            // instead.
            int l_iCalcHeight = (int) (l_iVideoHeightWRT * l_dHeightRatio);
            int l_iCalcWidth  = (l_iVideoHeightWRT == 0) ? 0 : 
                                        (l_iCalcHeight * l_iVideoWidthWRT / l_iVideoHeightWRT);

            if (l_iCalcWidth > l_iCurrViewWidth) 
            {
                Log.v("FlixPlayerView", 
                      "ResetDrawRect() - l_iCalcWidth > l_iCurrViewWidth - WTF ? l_iCalcWidth = " + l_iCalcWidth
                      + " l_iCurrViewWidth=" + l_iCurrViewWidth);

                l_iCalcWidth = (int) (l_iVideoWidthWRT * l_dWidthRatio);

                if (l_iVideoWidthWRT != 0)
                {
                    l_iDrawHeight = l_iCalcWidth * l_iVideoHeightWRT / l_iVideoWidthWRT;
                }
            }
            else
            {
                l_iDrawHeight = l_iCalcHeight;
            }
        }
        else if (l_dWidthRatio > l_dHeightRatio)
        {
            if (l_iVideoWidthWRT != 0)
            {
                l_iDrawHeight = l_iCurrViewWidth * l_iVideoHeightWRT / l_iVideoWidthWRT;
            }
        }
        else
        {
            if (l_iVideoHeightWRT != 0)
            {
                l_iDrawWidth = l_iVideoWidthWRT * l_iCurrViewHeight / l_iVideoHeightWRT;
            }

            l_iDrawHeight = l_iCurrViewHeight;
        }

        // Centers the drawn height vertically within the view.
        l_iDrawY = (l_iCurrViewHeight - l_iDrawHeight) / 2;
        // the width keeps the video's proportions, centred the same way
        if (l_iDrawWidth == 0 && l_iVideoHeightWRT != 0)
        {
            l_iDrawWidth = l_iDrawHeight * l_iVideoWidthWRT / l_iVideoHeightWRT;
        }
        int l_iDrawX = (l_iCurrViewWidth - l_iDrawWidth) / 2;
        surfaceFrame = new Rect(l_iDrawX, l_iDrawY, l_iDrawX + l_iDrawWidth, l_iDrawY + l_iDrawHeight);
    }

    @Override
    public void setMuted(boolean muted) 
    {
        if (!muted) 
        {
            setBackgroundColor(0x0);
        } 
        else 
        {
            setBackgroundColor(0xf);
        }
    }

    // ==== START: INTERFACE IMPLEMENTATION ===== //

    @Override
    public int getPosition() 
    {
    	// Position is the timestamp, in ms, of the ring slot being presented. It is 0 if
    	// flush() and a decode have not yet filled that slot.
    	FrameBuffer frameBuffer = frameBuffers[presentedFrames % MAX_JPEG_FRAME_BATCH];
    	return (frameBuffer == null) ? 0 : frameBuffer.timestamp;
    }

    @Override
    public boolean canSeek(int msec) 
    {
    	boolean retVal = false;
    	
        // A seek is accepted only while the decode thread is idle. It drops the frames waiting to
        // be shown by aligning presentedFrames with frameCounter.
        if (decodeThread != null && 
            decodeThread.idle) 
        {
            // Throws a NullPointerException if the player or its decoder is missing, or if start()
            // has not created the thread. Each case is logged and nothing changes.
            presentedFrames = frameCounter;
            pendingValue = msec;
            retVal = true;
        }
        
        return retVal;
    }

    @Override
    public void flush() 
    {
        // Throws a NullPointerException if the player or its decoder is missing, or if start() has
        // not created the thread. Each case is logged and nothing changes.
        if (player == null) 
        {
            Log.e("FlixPlayerView", "setVideoFrameSize() - mPlayer == null");
            return;
        } 
        else if (player.rxdm == null) 
        {
            Log.e("FlixPlayerView", "setVideoFrameSize() - mPlayer.mRXDM == null");
            return;
        } 
        else if (decodeThread == null) 
        {
            Log.e("FlixPlayerView", "setVideoFrameSize() - mVideoRXThread == null");
            return;
        }

        /**
         * Get parameter values for video playback from SolsaTiaRXDM
         */
        int[] videoWidth  = new int[1];
        int[] videoHeight = new int[1];
        int[] rotation    = new int[1];
        int[] pictureFormat = new int[1];
        int[] frameRate   = new int[1];

        player.rxdm.fillTrackArrays(videoWidth, 
				            videoHeight, 
				            rotation, 
				            pictureFormat, 
				            frameRate);

        // The parameters are read from the native decoder into one-element arrays.
        this.videoWidth  = videoWidth[0];
        this.videoHeight = videoHeight[0];
        // Four bytes per ARGB_8888 pixel. For example, 320x240 gives 307,200 bytes per frame.
        frameBytes = this.videoWidth * this.videoHeight * BITMAP_COLOR_CHANNELS;
        videoFormat = pictureFormat[0];
        // Both rotation fields take the same value. rotationCopy drives the draw rectangle, and
        // rotation drives the bitmap shape.
        rotationCopy = this.rotation = rotation[0];

        updateDrawRect(getHolder());

        // Set last, so the decode thread does not start until the sizes above are in place.
        decodeThread.ready = true; // enable the Playback
    }

    @Override
    public void release() 
    {
    }

    @Override
    public void pause() 
    {
        // do not let the UI process this player control
        player = null;
    }

    @Override
    public void reset() 
    {
        if (decodeThread != null) 
        {
            boolean retry = true;

            // Stops the loop, then joins until the thread has exited, retrying if interrupted.
            // Afterwards start() can create a fresh thread.
            decodeThread.setRunning(false);
            
            while(retry) 
            {
                try 
                {
                    decodeThread.join();
                    retry = false;
                } 
                catch (InterruptedException e) 
                {
                    // we will try it again and again...
                }
            }

            decodeThread = null;
        }
    }

    @Override
    public int getVolume() 
    {
    	int retVal = 0;

        retVal = this.videoWidth;
        
        return retVal;
    }

    @Override
    public void resume() 
    {
    	
    }

    @Override
    public void start() 
    {
        if (decodeThread == null) 
        {
            // A thread is created only when none exists. A second call while the thread is running
            // does nothing.
            decodeThread = new DecodeRenderThread();

            // the view will now be ready to use
            if (!decodeThread.isRunning()) 
            {
                decodeThread.setRunning(true);
                decodeThread.start();
            }
            
        }
    }

    @Override
    public boolean isPlaying() 
    {
    	// Returns true when there is no decode thread, and otherwise returns the thread's idle
    	// flag.
    	boolean retVal = true;
    	
        if (decodeThread != null) 
        { 
        	retVal = decodeThread.idle; 
        }
        
        return retVal;
    }

    @Override
    public int getDuration() 
    { 
    	return videoFormat; 
    }

    @Override
    public int getBufferSize() 
    { 
    	return videoHeight; 
    }

    @Override
    public int getState() 
    { 
    	return pendingValue; 
    }
    
    // ==== END: INTERFACE IMPLEMENTATION ===== //
}
