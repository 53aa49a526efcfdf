/*
 * Exposes one shared IEvsColors instance that uses only the interface's default colour helpers.
 */
@file:JvmName("EvsColorKt")
package UIKit.app.data

val EvsColors: IEvsColors = object : IEvsColors {}
