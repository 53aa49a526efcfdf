/*
 * Keeps a running mean of the last size integer samples in a circular buffer, updating the total
 * incrementally.
 */
package UIKit.internal.helpers

class RollingAverage(val size: Int) : IAvgCalc {
    private var total = 0.0
    private var index = 0
    private var _average = 0.0
    private var samples = DoubleArray(size)

    init {
        this.reset()
    }

    override fun average(): Double {
        return _average
    }

    override fun reset() {
        this.samples = DoubleArray(size)
        index = 0
        _average = 0.0
        total = 0.0
    }

    override fun add(x: Int) {
        total -= samples[index]
        samples[index] = x.toDouble()
        total += x.toDouble()
        if (++index == size) index = 0
        // Divides by size even before the buffer fills: with size 4, adding 8 first gives 2.
        _average = total / size
    }
}
