package com.talrira.fsadsdk.advertising;

/** A banner size in dp with its size id. */
public class BannerSize {
    public final int width;
    public final int height;
    public final int id;

    public BannerSize(int width, int height, int id) {
        this.width = width;
        this.height = height;
        this.id = id;
    }

    @Override
    public String toString() {
        return width + "x" + height + " (" + id + ")";
    }
}
