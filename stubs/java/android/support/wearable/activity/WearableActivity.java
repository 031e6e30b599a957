// Stand-in for the Wearable Support Library's WearableActivity (android.support.wearable, not served): a plain Activity base for watch screens.
package android.support.wearable.activity;

import android.app.Activity;

/**
 * An empty subclass, without the library's ambient-mode support such as setAmbientEnabled.
 */
public class WearableActivity extends Activity {
}
