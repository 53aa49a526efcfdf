/*
 * Declares internal conversions between ByteArray and IosData; @JvmName fixes the JVM names of two
 * of them.
 */
package UIKit.interfaces

@JvmName("toNSData1")
internal fun toNSData(ba: ByteArray): IosData? {
    TODO("Not yet implemented")
}
@JvmName("toKotlinByteArray2")
internal fun toKotlinByteArray(nsData: IosData): ByteArray
{
    TODO("Not yet implemented")
}
internal fun toNSData(ba: ByteArray, size: ULong): IosData? {
    TODO("Not yet implemented")
}
