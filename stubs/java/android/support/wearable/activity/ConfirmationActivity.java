// Stand-in for the Wearable Support Library's ConfirmationActivity (android.support.wearable, not served): shows the message it is given over a success, failure or open-on-phone mark, then finishes.
package android.support.wearable.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ConfirmationActivity extends Activity {

    public static final String EXTRA_MESSAGE = "android.support.wearable.activity.extra.MESSAGE";
    public static final String EXTRA_ANIMATION_TYPE = "android.support.wearable.activity.extra.ANIMATION_TYPE";

    public static final int SUCCESS_ANIMATION = 1;
    public static final int OPEN_ON_PHONE_ANIMATION = 2;
    public static final int FAILURE_ANIMATION = 3;

    /** How long the confirmation stays up. */
    private static final long DISPLAY_TIME_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable finishTask = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int type = getIntent().getIntExtra(EXTRA_ANIMATION_TYPE, SUCCESS_ANIMATION);
        String message = getIntent().getStringExtra(EXTRA_MESSAGE);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.BLACK);

        TextView mark = new TextView(this);
        mark.setGravity(Gravity.CENTER);
        mark.setTextSize(40);
        // Shows a text glyph in a fixed colour as the mark, where the library's
        // ConfirmationActivity plays an animation.
        switch (type) {
            case FAILURE_ANIMATION:
                mark.setText("\u2717");
                mark.setTextColor(Color.rgb(0xE5, 0x39, 0x35));
                break;
            case OPEN_ON_PHONE_ANIMATION:
                mark.setText("\u2192");
                mark.setTextColor(Color.rgb(0x42, 0xA5, 0xF5));
                break;
            default:
                mark.setText("\u2713");
                mark.setTextColor(Color.rgb(0x43, 0xA0, 0x47));
                break;
        }
        layout.addView(mark);

        if (message != null) {
            TextView text = new TextView(this);
            text.setGravity(Gravity.CENTER);
            text.setTextColor(Color.WHITE);
            text.setText(message);
            layout.addView(text);
        }

        setContentView(layout);
        handler.postDelayed(finishTask, DISPLAY_TIME_MS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(finishTask);
        super.onDestroy();
    }
}
