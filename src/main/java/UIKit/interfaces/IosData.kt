/*
 * Declares the empty internal IosData type that MemoryUtils converts ByteArrays to and from.
 */
package UIKit.interfaces

internal class IosData
