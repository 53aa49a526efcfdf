/*
 * Keeps a running exponential moving average of integer samples, where the first sample seeds the
 * average directly.
 */
package UIKit.internal.helpers

class ExponentialMovingAverage(val alpha: Double): IAvgCalc {

    private var gotFirst = false
    private var _average = 0.0
    override fun average(): Double  { return _average }

    init {
        reset()
    }

    override fun reset() {
        gotFirst = false
        _average = 0.0
    }

    override fun add(x: Int) {
        if (gotFirst)
            // Each later sample pulls the average toward itself by alpha: with alpha 0.5, average
            // 10 and sample 20, the result is 15.
            _average = (1 - alpha) * _average + alpha * x
        else {
            _average = 1.0*x
            gotFirst = true
        }
    }
}
