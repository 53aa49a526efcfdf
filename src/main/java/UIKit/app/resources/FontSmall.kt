/*
 * Subclasses Font, passing Font.StockFont.Small, and adds no members of its own.
 */
package UIKit.app.resources

class FontSmall : Font(Font.StockFont.Small)
