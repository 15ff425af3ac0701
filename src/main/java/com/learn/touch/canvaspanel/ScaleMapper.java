/*
 * Maps coordinates from a source size to a destination size by scaling each axis by its own ratio;
 * instances come only from the Builder, whose unset sizes stay 0.
 */
package com.learn.touch.canvaspanel;

/**
 * 画布坐标转换
 */

public class ScaleMapper extends CoordinateMapper {

    private int srcWidth;

    private int srcHeight;

    private int dstWidth;

    private int dstHeight;

    private ScaleMapper(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        this.srcWidth = srcWidth;
        this.srcHeight = srcHeight;
        this.dstWidth = dstWidth;
        this.dstHeight = dstHeight;
    }

    @Override
    protected float mapX(float x) {
        // For a 1000 wide source and 500 wide destination, x = 200 maps to 500 * 200 / 1000 = 100;
        // the float arithmetic gives Infinity or NaN instead of an exception when srcWidth is 0.
        return dstWidth * x / srcWidth;
    }

    @Override
    protected float mapY(float y) {
        return dstHeight * y / srcHeight;
    }

    public static class Builder {

        private int srcWidth;

        private int srcHeight;

        private int dstWidth;

        private int dstHeight;

        public Builder setSrcWidth(int srcWidth) {
            this.srcWidth = srcWidth;
            return this;
        }

        public ScaleMapper build() {
            return new ScaleMapper(srcWidth, srcHeight, dstWidth, dstHeight);
        }

        public Builder setSrcHeight(int srcHeight) {
            this.srcHeight = srcHeight;
            return this;
        }

        public Builder setDstWidth(int dstWidth) {
            this.dstWidth = dstWidth;
            return this;
        }

        public Builder setDstHeight(int dstHeight) {
            this.dstHeight = dstHeight;
            return this;
        }
    }
}
