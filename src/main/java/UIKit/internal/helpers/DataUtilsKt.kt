package UIKit.internal.helpers

@ExperimentalUnsignedTypes
@ExperimentalStdlibApi
internal val DataUtils: IDataUtils = object : IDataUtils {}
