/*
 * Provides one shared IDataUtils whose members all come from the interface's defaults.
 */
package UIKit.internal.helpers

@ExperimentalUnsignedTypes
@ExperimentalStdlibApi
internal val dataUtils: IDataUtils = object : IDataUtils {}
