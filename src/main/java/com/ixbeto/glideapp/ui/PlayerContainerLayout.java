/*
 * Hosts the video player view and, in dev mode, reports a possible white-screen state: both
 * addView overloads here and every visibility change re-run one check. The check takes the first
 * child carrying a message tag as the player. It files a dev report with a trimmed stack trace
 * when this container is not VISIBLE, carries its own message tag with the same message ID as that
 * child's, and the VideoManager player is playing.
 */
package com.ixbeto.glideapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.AppInfo;
import com.ixbeto.glideapp.Utils.GlideDevUtils;
import com.ixbeto.glideapp.managers.VideoManager;
import com.ixbeto.glideapp.model.GlideMessage;

public class PlayerContainerLayout extends RelativeLayout {

    public PlayerContainerLayout(Context context) {
        super(context);
    }

    public PlayerContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerContainerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

	@Override
	public void addView(View child, ViewGroup.LayoutParams params) {
		// The check runs after the parent call so the new child is already among the children it
		// scans.
		super.addView(child, params);
		checkWhiteScreen();
	}

	@Override
	public void addView(View child, int width, int height) {
		super.addView(child, width, height);
		checkWhiteScreen();
	}

	@Override
	public void setVisibility(int visibility) {
		// The check runs after the change, so getVisibility() already returns the new value.
		super.setVisibility(visibility);
		checkWhiteScreen();
	}

	// Dev builds only: reports when this container is hidden during playback while its player
	// still belongs to the same message as the container.
	private void checkWhiteScreen() {
		if(!GlideDevUtils.isDevModeEnabled()){
			return;
		}
		View player = null;
		// The loop stops at the first tagged child; any later tagged children are not examined.
		for(int i = 0; i < getChildCount() && player == null; i++){
			View test = getChildAt(i);
			if(test != null && test.getTag(R.id.tag_message) != null){
				player = test;
			}
		}
		if(player != null && getVisibility() != VISIBLE && getTag(R.id.tag_message) != null && VideoManager.getInstance().getPlayer().isPlaying()){
			GlideMessage playerMessage = (GlideMessage) player.getTag(R.id.tag_message);
			GlideMessage parentMessage = (GlideMessage) getTag(R.id.tag_message);
			if(playerMessage.getMessageId().equals(parentMessage.getMessageId())){
				String callStack = android.util.Log.getStackTraceString(new Exception("Dev Info"));
				// Keeps at most the first 1000 characters; Math.min avoids an out-of-range
				// substring when the trace is shorter.
				callStack = callStack.substring(0,Math.min(callStack.length(),1000));
				AppInfo.reportDevInfoWithLogs(GlideApplication.appContext, "possible WhiteScreenBug in player", true,
						null, callStack);
			}
		}
	}
}
