/*
 * Holds three lookup tables that give an integer width for each printable ASCII character at
 * small, medium and large sizes. It also holds three private heights that pair with those sizes,
 * and a conversion from a FontSlot to a Font.Slot by offsetting its raw value. The tables and
 * heights are plain data, and widths grow from the small to the large table, as with 'M' at 21, 34
 * and 40.
 */
package UIKit.app.resources

import UIKit.internal.helpers.FontSlot

/**
 * Small-size widths keyed by Char.code, with one entry for each character from space (32) to tilde
 * (126), 95 entries in all. Any other code, such as a newline or a non-ASCII letter, is absent, so
 * get returns null for it. The table is a mutable HashMap with internal visibility, so any code in
 * the module can change an entry and alter later lookups.
 */
internal val smallFontXs: HashMap<Int, Int> = hashMapOf(
        ' '.code to 5, '!'.code to 6, '\"'.code to 8, '#'.code to 18, '$'.code to 12, '%'.code to 19, '&'.code to 17, '\''.code to 5, '('.code to 7, ')'.code to 7, '*'.code to 10, '+'.code to 12, ','.code to 5, '-'.code to 8, '.'.code to 5, '/'.code to 8,
        '0'.code to 15, '1'.code to 9, '2'.code to 14, '3'.code to 14, '4'.code to 15, '5'.code to 14, '6'.code to 15, '7'.code to 13, '8'.code to 16, '9'.code to 15, ':'.code to 5, ';'.code to 5, '<'.code to 12, '='.code to 12, '>'.code to 12, '?'.code to 12, '@'.code to 21,
        'A'.code to 16, 'B'.code to 16, 'C'.code to 13, 'D'.code to 16, 'E'.code to 14, 'F'.code to 13, 'G'.code to 16, 'H'.code to 17, 'I'.code to 7, 'J'.code to 8, 'K'.code to 15, 'L'.code to 12, 'M'.code to 21, 'N'.code to 17, 'O'.code to 17, 'P'.code to 15,
        'Q'.code to 17, 'R'.code to 16, 'S'.code to 14, 'T'.code to 13, 'U'.code to 16, 'V'.code to 15, 'W'.code to 23, 'X'.code to 16, 'Y'.code to 14, 'Z'.code to 14, '['.code to 8, '\\'.code to 8, ']'.code to 8, '^'.code to 11, '_'.code to 8, '`'.code to 5,
        'a'.code to 13, 'b'.code to 14, 'c'.code to 11, 'd'.code to 14, 'e'.code to 13, 'f'.code to 9, 'g'.code to 14, 'h'.code to 14, 'i'.code to 6, 'j'.code to 6, 'k'.code to 12, 'l'.code to 6, 'm'.code to 20, 'n'.code to 14, 'o'.code to 13, 'p'.code to 14,
        'q'.code to 14, 'r'.code to 8, 's'.code to 11, 't'.code to 8, 'u'.code to 14, 'v'.code to 12, 'w'.code to 19, 'x'.code to 13, 'y'.code to 14, 'z'.code to 12, '{'.code to 7, '|'.code to 6, '}'.code to 7, '~'.code to 11
)

/**
 * Medium-size widths with the same 95 keys as smallFontXs. The values are not a fixed multiple of
 * the small ones: space goes from 5 to 9 but 'a' goes from 13 to 21, so one table cannot be scaled
 * to get another.
 */
internal val medFontXs: HashMap<Int, Int> = hashMapOf(
        ' '.code to 9, '!'.code to 9, '\"'.code to 13, '#'.code to 29, '$'.code to 20, '%'.code to 31, '&'.code to 27, '\''.code to 8, '('.code to 11, ')'.code to 11, '*'.code to 16, '+'.code to 20, ','.code to 8, '-'.code to 13, '.'.code to 8, '/'.code to 13,
        '0'.code to 25, '1'.code to 14, '2'.code to 23, '3'.code to 22, '4'.code to 24, '5'.code to 23, '6'.code to 24, '7'.code to 21, '8'.code to 25, '9'.code to 24, ':'.code to 8, ';'.code to 8, '<'.code to 20, '='.code to 20, '>'.code to 20, '?'.code to 19,
        '@'.code to 34, 'A'.code to 25, 'B'.code to 25, 'C'.code to 21, 'D'.code to 26, 'E'.code to 22, 'F'.code to 21, 'G'.code to 25, 'H'.code to 27, 'I'.code to 11, 'J'.code to 13, 'K'.code to 25, 'L'.code to 20, 'M'.code to 34, 'N'.code to 27, 'O'.code to 27,
        'P'.code to 24, 'Q'.code to 27, 'R'.code to 25, 'S'.code to 23, 'T'.code to 22, 'U'.code to 26, 'V'.code to 25, 'W'.code to 37, 'X'.code to 25, 'Y'.code to 23, 'Z'.code to 22, '['.code to 12, '\\'.code to 13, ']'.code to 12, '^'.code to 17, '_'.code to 13,
        '`'.code to 8, 'a'.code to 21, 'b'.code to 22, 'c'.code to 17, 'd'.code to 22, 'e'.code to 21, 'f'.code to 14, 'g'.code to 22, 'h'.code to 22, 'i'.code to 9, 'j'.code to 9, 'k'.code to 20, 'l'.code to 9, 'm'.code to 33, 'n'.code to 22, 'o'.code to 21,
        'p'.code to 22, 'q'.code to 22, 'r'.code to 14, 's'.code to 18, 't'.code to 13, 'u'.code to 22, 'v'.code to 20, 'w'.code to 30, 'x'.code to 20, 'y'.code to 22, 'z'.code to 19, '{'.code to 12, '|'.code to 10, '}'.code to 12, '~'.code to 18
)

/**
 * Large-size widths with the same 95 keys. The widest entry, 'W' at 43, equals largeFontHeight.
 */
internal val largeFontXs: HashMap<Int, Int> = hashMapOf(
        ' '.code to 10, '!'.code to 11, '\"'.code to 15, '#'.code to 35, '$'.code to 24, '%'.code to 36, '&'.code to 32, '\''.code to 9, '('.code to 14, ')'.code to 14, '*'.code to 19, '+'.code to 24, ','.code to 10, '-'.code to 16, '.'.code to 10, '/'.code to 16,
        '0'.code to 30, '1'.code to 17, '2'.code to 27, '3'.code to 26, '4'.code to 28, '5'.code to 27, '6'.code to 29, '7'.code to 25, '8'.code to 30, '9'.code to 29, ':'.code to 10, ';'.code to 10, '<'.code to 24, '='.code to 24, '>'.code to 24, '?'.code to 22,
        '@'.code to 41, 'A'.code to 30, 'B'.code to 30, 'C'.code to 25, 'D'.code to 30, 'E'.code to 27, 'F'.code to 25, 'G'.code to 30, 'H'.code to 32, 'I'.code to 13, 'J'.code to 16, 'K'.code to 30, 'L'.code to 24, 'M'.code to 40, 'N'.code to 32, 'O'.code to 32,
        'P'.code to 29, 'Q'.code to 32, 'R'.code to 30, 'S'.code to 28, 'T'.code to 26, 'U'.code to 31, 'V'.code to 29, 'W'.code to 43, 'X'.code to 30, 'Y'.code to 27, 'Z'.code to 27, '['.code to 15, '\\'.code to 16, ']'.code to 15, '^'.code to 20, '_'.code to 16,
        '`'.code to 10, 'a'.code to 25, 'b'.code to 26, 'c'.code to 20, 'd'.code to 26, 'e'.code to 25, 'f'.code to 16, 'g'.code to 26, 'h'.code to 26, 'i'.code to 11, 'j'.code to 11, 'k'.code to 24, 'l'.code to 11, 'm'.code to 39, 'n'.code to 26, 'o'.code to 25,
        'p'.code to 26, 'q'.code to 26, 'r'.code to 16, 's'.code to 22, 't'.code to 16, 'u'.code to 26, 'v'.code to 23, 'w'.code to 36, 'x'.code to 24, 'y'.code to 26, 'z'.code to 22, '{'.code to 14, '|'.code to 12, '}'.code to 14, '~'.code to 22
)

/**
 * Height that pairs with smallFontXs; it is private, so only this file can read it.
 */
private const val smallFontHeight = 22
/**
 * Height that pairs with medFontXs.
 */
private const val medFontHeight = 34
/**
 * Height that pairs with largeFontXs.
 */
private const val largeFontHeight = 43

/**
 * Converts by subtracting 3 from the raw value, so rawValue 3 becomes Font.Slot(0) and rawValue 5
 * becomes Font.Slot(2). There is no range check here, so a raw value below 3 reaches the Font.Slot
 * constructor as a negative number.
 */
fun fontSlotToSlot(fontSlot: FontSlot): Font.Slot {
    return Font.Slot(fontSlot.rawValue - 3)
}
