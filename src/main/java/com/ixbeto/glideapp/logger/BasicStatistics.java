/*
 * Computes all five statistics once in the constructor and keeps them in final fields, so the
 * getters only read stored values. A first pass over the samples finds the minimum, maximum and
 * sum. A second pass sums squared distances from the average. A null list is treated like an empty
 * one.
 */
package com.ixbeto.glideapp.logger;

import java.util.List;

/**
 * Count, minimum, maximum, average and population standard deviation of a list of samples. An
 * empty list gives 0 for every value.
 */
public class BasicStatistics {
    private final int count;
    private final long min;
    private final long max;
    private final double average;
    private final double stdev;

    public BasicStatistics(List<Long> samples) {
        count = samples == null ? 0 : samples.size();
        if (count == 0) {
            min = 0;
            max = 0;
            average = 0;
            stdev = 0;
            return;
        }
        long lo = Long.MAX_VALUE;
        long hi = Long.MIN_VALUE;
        // The sum is kept as a double, so adding many large longs cannot wrap around as a long
        // total would.
        double sum = 0;
        for (Long sample : samples) {
            lo = Math.min(lo, sample);
            hi = Math.max(hi, sample);
            sum += sample;
        }
        min = lo;
        max = hi;
        average = sum / count;
        double squares = 0;
        for (Long sample : samples) {
            double delta = sample - average;
            squares += delta * delta;
        }
        // Divides by count rather than count - 1, which gives the population form. For samples 2,
        // 4 and 6 the average is 4, the squares sum to 8, and the stdev is sqrt(8/3), about 1.63.
        stdev = Math.sqrt(squares / count);
    }

    public int getCount() {
        return count;
    }

    public long getMin() {
        return min;
    }

    public long getMax() {
        return max;
    }

    public double getAverage() {
        return average;
    }

    public double getStdev() {
        return stdev;
    }
}
