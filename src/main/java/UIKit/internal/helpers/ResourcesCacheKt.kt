/*
 * Shared sentinels: 255 marks an unmapped slot, 0 a missing CRC.
 */
@file:JvmName("ResourcesCacheKt")

package UIKit.internal.helpers

const val INVALID_SLOT = 255
const val NO_CRC = 0
