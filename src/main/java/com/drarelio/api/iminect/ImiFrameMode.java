/*
 * Immutable size and frame rate that ImiDevice passes field by field to the driver and gets back
 * from it.
 */
package com.drarelio.api.iminect;

/**
 * Size and frame rate of a stream.
 */
public class ImiFrameMode
{
    public final int width;
    public final int height;
    public final int fps;

    public ImiFrameMode(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
    }
}
