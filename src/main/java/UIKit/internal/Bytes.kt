package UIKit.internal

/**
 * The byte buffer that CommandQue fills and channels drain.
 */
typealias Bytes = ByteArray
