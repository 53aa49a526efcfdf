/*
 * Common contract for running averages fed integer samples and cleared by reset.
 */
package UIKit.internal.helpers

interface IAvgCalc {
    fun average(): Double
    fun reset()
    fun add(x: Int)
}
