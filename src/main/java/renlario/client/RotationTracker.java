/*
 * Maps orientation sensor degrees to one of four rotations, 0, 90, 180 or 270, and keeps a
 * committed previous value for comparison. Sensor callbacks at UI rate update currentRotation, and
 * commitRotation copies it into previousRotation.
 */
package renlario.client;

import android.content.Context;
import android.view.OrientationEventListener;

public class RotationTracker extends OrientationEventListener {
	
	private int previousRotation;
	private int currentRotation;
	
	public RotationTracker(Context ctx) {
		super(ctx, android.hardware.SensorManager.SENSOR_DELAY_UI);
	}
	
	public int getPreviousRotation() {
		return previousRotation;
	}
	
	public void commitRotation() {
		previousRotation = currentRotation;
	}
	
    @Override
    public void onOrientationChanged(int orientation) {
        // Unknown readings leave the last rotation unchanged.
        if (orientation == ORIENTATION_UNKNOWN)
            return;

        // Each rotation covers 90 degrees. For example, 30 and 350 give 0, 100 gives 90, 200 gives
        // 180 and 300 gives 270.
        if (orientation <= 45 || orientation > 315)
        {
        	currentRotation = 0;
        }
        else if (orientation > 45 && orientation <= 135)
        {
        	currentRotation = 90;
        }
        else if (orientation > 135 && orientation <= 225)
        {
        	currentRotation = 180;
        }
        else if (orientation > 225 && orientation <= 315)
        {
        	currentRotation = 270;
        }
        else
        {
            // Every reading from 0 to 359 falls in one of the ranges above, so this branch is only
            // hit by values outside that range.
            throw new RuntimeException("The physics as we know them are no more. Watch out for anomalies.");
        }
    }
	
	public int getCurrentRotation() {
		return currentRotation;
	}

}
