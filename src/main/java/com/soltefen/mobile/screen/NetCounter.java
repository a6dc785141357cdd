package com.soltefen.mobile.screen;

/**
 * A class for network data accounting.
 * Basically a counter to count the total of received bits,
 * and count of received chunks,
 * it also contains another counter, with received image statistics.
 */
public class NetCounter {
    /**
     * Count the total number of data received.
     */
    public int netCount;
    /**
     * Count the total number of bits sent during netCount.
     */
    public int sumOfBitsPerMs;
    /**
     * Count the total number of Images received, with duration of a single image.
     */
    public int screenshotCount;
    /*
     * The sum of request duration of images.
     */
    public int screenshotDurationSum;
    /**
     * The sum of weights of requested screenshots.
     */
    public float screenshotWeight;

    public NetCounter(){
        netCount = 0;
        sumOfBitsPerMs = 0;
        screenshotCount = 0;
        screenshotDurationSum = 0;
        screenshotWeight = 0F;
    }

    /**
     * x / y for float numbers.
     */
    public final float divideFloat(float x, int y) {
        // A zero divisor yields 0 instead of NaN or infinity, so averages read 0 before anything
        // is recorded.
        if (y == 0) {
            return 0;
        }

        return x / y;
    }

    /**
     * x / y for int.
     */
    public final int divideInt(int x, int y) {
        // A zero divisor yields 0 instead of throwing ArithmeticException. Integer division
        // truncates: 900 over 4 gives 225, 7 over 2 gives 3.
        if (y == 0) {
            return 0;
        }
        return x / y;
    }

    public int getAverageBitsPerMs() {
        return divideInt(sumOfBitsPerMs, netCount);
    }

    public int getNetCount() {
        return netCount;
    }

    public float getAverageScreenshotWeight() {
        return divideFloat(screenshotWeight, screenshotCount);
    }

    public int getScreenshotCount() {
        return screenshotCount;
    }

    public void recordBits(int bitrate) {
        // Zero and negative rates are ignored and not counted, so they never pull the average
        // down.
        if (bitrate > 0) {
            sumOfBitsPerMs += bitrate;
            ++netCount;
        }
    }

    public void recordScreenshotDuration(long requestDuration) {
        // The compound assignment narrows the long sum back to int, so totals past
        // Integer.MAX_VALUE wrap around.
        screenshotDurationSum += requestDuration;
        ++screenshotCount;
    }

    public int getAverageScreenshotDuration() {
        return divideInt(screenshotDurationSum, screenshotCount);
    }

    public void incrementScreenshotWeight() {
        ++screenshotWeight;
    }

    @Override
    public String toString() {
        return String.format("[netCounter=%d; sumOfBitsPerMs=%d; screenshotCounter=%d; screenshotDurationSum=%d]",
                             netCount, sumOfBitsPerMs, screenshotCount,
                             screenshotDurationSum);
    }

}
