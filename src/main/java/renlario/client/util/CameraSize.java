/*
 * Immutable width-height value whose equals and hashCode depend only on the two dimensions, so
 * equal sizes match as map keys or list entries.
 */
package renlario.client.util;

/**
 * A width and height pair; two sizes are equal when both values match, so it can be a HashMap key
 * and be found with List.contains.
 */
public class CameraSize {
    private final int width;
    private final int height;

    public CameraSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CameraSize)) {
            return false;
        }
        CameraSize size = (CameraSize) o;
        return width == size.width && height == size.height;
    }

    @Override
    public int hashCode() {
        // For example, 640x480 hashes to 640 * 32713 + 480 = 20936800; equal sizes always hash
        // alike.
        return width * 32713 + height;
    }

    @Override
    public String toString() {
        // Prints as the width, an x, then the height, for example "640x480".
        return width + "x" + height;
    }
}
