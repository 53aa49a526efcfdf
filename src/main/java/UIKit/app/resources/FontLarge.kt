/*
 * Subclasses Font, passing Font.StockFont.Large, and adds no members of its own.
 */
package UIKit.app.resources

class FontLarge : Font(Font.StockFont.Large)
