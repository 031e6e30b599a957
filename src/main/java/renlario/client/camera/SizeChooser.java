/*
 * Picks a camera size from a list by comparing each size's area with a target pixel count,
 * optionally limited to sizes whose width/height ratio equals a target ratio. chooseBestSize runs
 * the private search once or twice and falls back to the first size when nothing qualifies.
 */
package renlario.client.camera;

import renlario.client.util.CameraSize;

import java.util.List;

public class SizeChooser {


    /**
     * Returns the first exact area match at once; otherwise returns the positive-area size with
     * the smallest difference, keeping the earliest on ties, or -1. The ratio filter compares
     * doubles exactly. For example, a target of 2073600 with 1280x720 (difference 1152000) and
     * 2560x1440 (difference 1612800) picks 1280x720.
     */
    private static int indexOfBestSize(final List<CameraSize> sizeList, final int maxAvailableTarget, final double targetRatio, final boolean checkOnlyMaxAvailableTarget) {

        int bestIndex = -1;

        int minAreaDiff = Integer.MAX_VALUE;


        final int n = sizeList.size();
        for (int i = 0; i < n; i++) {

            final CameraSize size = sizeList.get(i);


            final double ratio = (double) size.getWidth() / size.getHeight();
            if (!checkOnlyMaxAvailableTarget && targetRatio != ratio) {
                continue;
            }
                final int area = size.getWidth() * size.getHeight();

            if (area == maxAvailableTarget) {
                return i;
            }


            if (area > 0) {
                int currentAreaDiff = Math.abs(maxAvailableTarget - area);
                if (currentAreaDiff < minAreaDiff) {
                    minAreaDiff = currentAreaDiff;
                    bestIndex = i;
                }
            }
        }
        return bestIndex;
    }

    /**
     * When the flag is set, the ratio-matched search runs first and the any-ratio search runs only
     * if it finds nothing; otherwise only the ratio search runs. Index 0 is the fallback, so an
     * empty list makes get throw IndexOutOfBoundsException.
     */
    public static CameraSize chooseBestSize(final List<CameraSize> sizeList, final int maxAvailableTarget, final double targetRatio, final boolean checkOnlyMaxAvailableTarget) {
        if (checkOnlyMaxAvailableTarget) {
            int i = indexOfBestSize(sizeList, maxAvailableTarget, targetRatio, false);
            if (i == -1) {
                i = indexOfBestSize(sizeList, maxAvailableTarget, targetRatio, true);
            }
            return sizeList.get(i == -1 ? 0 : i);
        } else {
            final int i = indexOfBestSize(sizeList, maxAvailableTarget, targetRatio, false);
            return sizeList.get(i == -1 ? 0 : i);
        }
    }
}
