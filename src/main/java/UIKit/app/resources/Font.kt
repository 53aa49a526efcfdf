/*
 * Describes a glasses font: one of three built-in stock fonts, or a custom font in one of twelve
 * slots that is configured by file name or by raw bytes. Stock fonts carry their metrics from
 * construction and report as configured and uploaded. They are never sent through upload. Custom
 * fonts get their binary from loadResource, which checks the SDK binary cache before the resource
 * manager and caches what it loads. Width and height measurements use loaded metrics when present
 * and otherwise fall back to maxW and maxH.
 */
package UIKit.app.resources

import UIKit.app.EvsApp
import UIKit.app.Screen
import UIKit.app.data.FontType
import UIKit.app.global.os
import UIKit.app.global.sdkInstance
import UIKit.app.tech.FontData
import UIKit.internal.helpers.FontSlot
import UIKit.internal.helpers.SlotType

open class Font: UIResource {
    private val TAG = "TextWidget"
    private var nameWithExtension: String = ""
    /**
     * Metrics used for measuring. They are set by the stock constructor or by a successful
     * loadResource, and stay null otherwise.
     */
    private var fontData: FontData? = null
    var slot: Slot? = null; private set
    var stockFont: StockFont? = null; private set

    /**
     * Fallback glyph size for estimates. It stays 25 unless a constructor overrides it.
     */
    var maxW: Int = 25; private set
    var maxH: Int = 25; private set

    internal var fontType: FontType = FontType.unknown; private set
    /**
     * Only the name constructor sets this. loadResource dereferences it with !!, and only fonts
     * configured by name reach that point: binary fonts either already have data loaded or have an
     * empty name.
     */
    internal var nameWoExt: String? = null; private set

    // stock fonts
    enum class StockFont(val value: Int) {
        Small(0),
        Medium(1),
        Large(2)
    }

    // slots
    enum class Slot(val value: Int) {
        s0(0),
        s1(1),
        s2(2),
        s3(3),
        s4(4),
        s5(5),
        s6(6),
        s7(7),
        s8(8),
        s9(9),
        s10(10),
        s11(11);

        companion object {
            @JvmStatic
            operator fun invoke(value: Int): Slot {
                return Slot.entries.first { slot -> slot.value == value }
            }

            @JvmStatic
            fun maxSlot(): Slot {
                return fontSlotToSlot(FontSlot.maxSlotFor())
            }
        }
    }

    /**
     * Sums the per-character widths from loaded metrics. A character with no width counts as half
     * the max height, e.g. max_height 22 gives (22 + 0.5) / 2 = 11. Without metrics, it estimates
     * maxW per character plus one between neighbours, so "ab" with maxW 25 gives 2*25 + 1 = 51.
     */
    open fun getMeasuredContentWidth(text: String): Float {
        if( "".equals( text ) ) return 0.0f
        fontData?.let { fd ->
            if( fd.char_width.size > 0 ) {
                var wTotal = 0
                text.forEachIndexed { _, ch ->
                    val w = fd.char_width[ ch.code ]
                    if( w == null ) {
                        wTotal += (( fd.max_height + 0.5) / 2).toInt()
                    }
                    else {
                        wTotal += w.toInt()
                    }
                }
                return (wTotal-1).toFloat()
            }
        }

        return ((text.length * maxW) + (text.length - 1)).toFloat() // just do estimate
    }

    /**
     * Returns the loaded max height when it is positive, otherwise maxH. Empty text measures 0.
     */
    open fun getMeasuredContentHeight(text: String): Float {
        if( "".equals( text ) ) return 0.0f
        fontData?.let { fd ->
            if( fd.max_height > 0 ) {
                return fd.max_height.toFloat()
            }
        }

        return maxH.toFloat()
    }

    // stock font
    constructor(stockFont: StockFont) : super(SlotType.font) {
        // Built only for its check on the slot number; the object itself is discarded.
        FontSlot(stockFont.value) // assert

        this.stockFont = stockFont

        when(stockFont) {
            StockFont.Small -> FontData(ByteArray(0),  22, smallFontXs)
            StockFont.Medium -> FontData(ByteArray(0), 34, medFontXs)
            StockFont.Large -> FontData(ByteArray(0),  43, largeFontXs)
        }.apply {
            fontData = this
        }
    }

    /**
     * Custom resource slots start at glasses slot 3, after the three stock fonts, so resource slot
     * 0 maps to 3.
     */
    override fun res2glassesSlot(resourceSlot: Int): Int {
        return resourceSlot + 3 // 0:small, 1:medium, 2:large
    }

    override fun getGlassesSlot(): Int {
        return stockFont?.value ?: super.getGlassesSlot()
    }

    constructor(nameWithExtension: String, slot: Slot)  : super(SlotType.font) {
        this.slot = slot
        this.nameWithExtension = nameWithExtension
        this.nameWoExt = FontType.removeFileExtension(nameWithExtension)
        this.fontType = FontType.fromResourceExt(nameWithExtension)
        // Dimensions are parsed from the name and negatives are clamped to 0. If nothing parses,
        // 25 x 25 stays.
        FontType.fontDimsFromName(nameWithExtension)?.let {
            maxW = it.first.toInt().coerceAtLeast(0)
            maxH = it.second.toInt().coerceAtLeast(0)
        }
    }
    constructor(nameWithExtension: String, slot: Slot, maxW: Int, maxH: Int): this(nameWithExtension, slot) {
        // setup custom glyph size for widget calculations
        this.maxW = maxW.coerceAtLeast(0)
        this.maxH = maxH.coerceAtLeast(0)
    }

    constructor(data: ByteArray, fType: FontType, slot: Slot, maxW: Int, maxH: Int)  : super(SlotType.font) {
        this.fontType = fType
        this.slot = slot

        setResourceData(data, fType.rawValue, slot.value )
        // On failure, maxW, maxH and the name keep their defaults, so the empty name leaves this
        // font unconfigured.
        if( !wasDataLoaded() ) {
            val msg = "Failed: no binary data was set for font ${slot}, ${fType}"
            markAsFailed(msg)
        } else {
            this.maxW = maxW
            this.maxH = maxH
            // This synthetic name encodes slot, byte size, type and dimensions. It makes the font
            // count as configured, and equals and hashCode compare by it.
            this.nameWithExtension = "bin_${slot}_sz=${data.size}_tp=${fType}_w=${maxW}_h=${maxH}"
        }
    }

    override fun wasConfigured(): Boolean {
        stockFont?.let { return true }
        return this.slot != null && this.nameWithExtension.isNotEmpty()
    }

    override val maxSizeBytes: Int get() {
        return 32768
    }

    /**
     * Stock fonts and unconfigured fonts return false without calling the base upload.
     */
    override fun handleResourceUpload(timestampMs: Long, screen: Screen): Boolean {
        if( !wasConfigured() ) return false
        if( stockFont != null ) return false
        return super.handleResourceUpload(timestampMs,screen)
    }

    override val resourceName: String get() {
        return nameWithExtension
    }

    override fun wasUploadedToGlasses(): Boolean {
        stockFont?.let { return true }
        return super.wasUploadedToGlasses()
    }

    override fun failedToUpload(): Boolean {
        return (stockFont == null) && super.failedToUpload()
    }

    override fun loadResource(): Boolean {
        stockFont?.let {
            return true;
        }

        // do not load if custom is already there
        if( wasDataLoaded() ) return true

        if( !wasConfigured() ) {
            os.logger?.error(TAG,"load from resource manager: not valid - $this")
            markAsFailed( "not valid font configuration ${resourceName}" )
            return false
        }

       if( wasDataLoaded() ) return true

       // Cache entries are keyed by the full name including its extension.
       var cache = (sdkInstance as EvsApp).binaryCache.get(nameWithExtension) as FontData?
       if( cache != null && nameWithExtension.startsWith("file://") ) {
            // fonts from files are not taken from the cache
            cache = null
        }
       val data = if( cache != null ) {
            os.logger?.log(TAG, "load from binary cache $this")
            cache
        } else {
            os.logger?.log(TAG, "load from resource manager $this")
            os.resources.loadFont(this.nameWoExt!!, this.fontType)
        }
        // A null result passes null data, which the next check turns into a failure.
        this.setResourceData( data?.data, this.fontType.rawValue, this.slot!!.value )

        if( !wasDataLoaded() ) { // still not loaded
            val msg = "Failed to load binary data from for font $this"
            markAsFailed( msg )
            return false
        }

        if( data != null ) {
            (sdkInstance as EvsApp).binaryCache.add(nameWithExtension, data)
            this.fontData = data
        }
        return true
    }

    override fun toString(): String {
        return "Font | $nameWithExtension | $slot | ${stockFont ?: "custom"} | $maxW x $maxH"
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other == null || other !is Font) return false

        if( other.wasConfigured() != this.wasConfigured() ) return false
        // Two unconfigured fonts are never equal unless they are the same instance.
        if( !other.wasConfigured() && !this.wasConfigured() ) return false

        return (this.nameWithExtension == other.nameWithExtension) &&
                (this.slot == other.slot) &&
                (this.fontType == other.fontType) &&
                (this.stockFont == other.stockFont)
    }

    override fun hashCode(): Int {
        // Unconfigured fonts use the inherited hash. The key leaves out fontType, which keeps it
        // consistent with equals, since fonts that are equal share the name, slot and stock kind
        // used here.
        if( !wasConfigured() ) return super.hashCode()
        val key = "$nameWithExtension-$slot-$stockFont"
        return key.hashCode()
    }
}
