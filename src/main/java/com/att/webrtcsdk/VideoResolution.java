/*
 * Two fixed frame sizes in pixels, VGA at 640 by 480 and HD at 1280 by 720, each read back through
 * its width and height getters.
 */
package com.att.webrtcsdk;

/**
 * Video resolutions the {@link DefaultVideoHandler} chooses between.
 */
public enum VideoResolution {
    VGA(640, 480),
    HD(1280, 720);

    private final int width;
    private final int height;

    VideoResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
