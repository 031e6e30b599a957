/*
 * Mutable holder of camera preview settings. Its indexes start at -1, previewSize holds two ints,
 * and its lists start empty, not null.
 */
package renlario.client.camera;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class CameraParameters {
    public boolean zoomEnabled = true;
    public int[] previewSize = new int[2];
    public boolean mirrored = false;

    public String colorEffect = "default";
    public int focusIndex = -1;
    public int exposureIndex = -1;

    public List<Pair<String, String>> sizePairs = new ArrayList<>();
    public List<String> supportedEffects = new ArrayList<>();
}
