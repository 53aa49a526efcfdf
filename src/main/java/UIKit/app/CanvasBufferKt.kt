/*
 * Byte opcodes that tag each command written to a canvas buffer, covering copying to screen,
 * clearing, drawing shapes, paths and text, color, pen style, and RTT.
 */
package UIKit.app

/**
 * Opcodes of canvas buffer commands
 */
internal val copyToScreenOpCode: Byte = 0x02
internal val drawArcOpCode: Byte = 0x10
internal val drawEllipseOpCode: Byte = 0x0E
internal val clearRectOpCode: Byte = 0x03
internal val drawLineOpCode: Byte = 0x0F
internal val drawPolygonOpCode: Byte = 0x12
internal val drawPathOpCode: Byte = 0x0D
internal val drawRectOpCode: Byte = 0x0C
internal val drawTextOpCode: Byte = 0x08
internal val colorOpCode: Byte = 0x09
internal val penStyleOpCode: Byte = 0x0B

internal val RTTOpCode: Byte = 0x1A
