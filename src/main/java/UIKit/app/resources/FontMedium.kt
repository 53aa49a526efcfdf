/*
 * Subclasses Font, passing Font.StockFont.Medium, and adds no members of its own.
 */
package UIKit.app.resources

class FontMedium : Font(Font.StockFont.Medium)
