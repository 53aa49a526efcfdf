package UIKit.internal.tests.fuzzytest

import UIKit.app.data.FillStyle

import kotlin.random.Random

/**
 * Seeded from the default generator, so each run produces a different sequence.
 */
val r = Random(Random.nextInt())
fun getRandomFloat(min: Float, max: Float) = { (max - min) * r.nextFloat() + min }
private inline fun <reified T : Enum<T>> getRandomEnum() = enumValues<T>()[r.nextInt(enumValues<T>().size)]
fun getRandomFillStyle() = getRandomEnum<FillStyle>()
