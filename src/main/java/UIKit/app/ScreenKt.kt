package UIKit.app

/**
 * Shared mutable counter at file level, visible across the whole module.
 */
internal var screenStaticId = 0
