/*
 * Adapts a CommandQue to IEvsDataProvider: size, availability and reads come from the queue, while
 * completion handling and the compression flag go to the parent buffer, and the async flag is
 * fixed at construction.
 */
package UIKit.internal.canvas

import UIKit.interfaces.IEvsDataProvider
import UIKit.internal.CommandQue

@ExperimentalUnsignedTypes
internal class SystemCanvasFrameBuffer(val parent: SystemCanvasBuffer, val handlerAsync: Boolean, val queue: CommandQue) : IEvsDataProvider {
    override fun hasData(): Boolean = queue.dataSize > 0
    override fun popToFill(buffer: ByteArray, offset: Int): Int = queue.popToFill(buffer, offset)
    override fun handled(state: IEvsDataProvider.ProviderState) = parent.handled(state)
    override fun size(): Int = queue.dataSize
    override fun shouldHandleAsync(): Boolean = handlerAsync
    override fun shouldCompress(): Boolean = parent.shouldCompress
}
