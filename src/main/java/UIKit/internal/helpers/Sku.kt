package UIKit.internal.helpers

import UIKit.app.data.FrameSize
import UIKit.app.global.os
import java.util.Locale

class Sku(val sn: String, val address: String) {

    private val MAC_LOW = "44:FD:A3:00:F0:00"
    private val MAC_HIGH =  "44:FD:A3:FF:FF:FF"
    val INVALID = "ERR"

    fun isBmwSerial(): Boolean {
        if (sn.length!=12) return false
        try {
            // Index 6 is the seventh character: for "1AAAAA5BBBBB" it is 5, so this returns true.
            // A non-digit throws and yields false.
            val sku = sn[6].toString().toInt()
            return sku==1 || sku==2 || sku==5 || sku==6
        } catch (e: Exception) {
            os.logger?.error("Exception", e.stackTraceToString())
            return false
        }
    }

    fun isEvsSerial(): Boolean {
        if (sn.length!=12) return false
        try {
            val sku = sn[6].toString().toInt()
            return sku==3 || sku==4 || sku==7 || sku==8
        } catch (e: Exception) {
            os.logger?.error("Exception", e.stackTraceToString())
            return false
        }
    }

    fun skuDesc(): String {
        if (sn.length!=12) return INVALID
        // Any 12-character serial that is not matched by isBmwSerial, including digit 0, 9 or a
        // non-digit, is reported as "EVS".
        return if (isBmwSerial()) "BMW" else "EVS"
    }

    fun certDesc(): String {
        if (sn.length!=12) return INVALID
        // A non-digit SKU character gives INVALID.
        val parseInt = sn[6].toString().toIntOrNull() ?: return INVALID
        // Digits 1–4 map to WW, 5–8 to CN, and 0 or 9 to NA.
        return if (1 <= parseInt && parseInt < 5) "WW"
        else if (5 <= parseInt && parseInt < 9) "CN"
        else "NA"
    }

    fun siteDesc(): String {
        if (sn.length!=12) return INVALID
        return try {
            val site = sn[0].toString().toInt()
            // Only digit 1 gives EV_SITE, any other digit gives Q_SITE, and a non-digit gives
            // INVALID.
            if (site == 1) "EV_SITE" else "Q_SITE"
        } catch (e: Exception) {
            os.logger?.error("Exception", e.stackTraceToString())
            INVALID
        }
    }

    fun frameSizeDesc(): String {
        return frameSize()?.name ?: INVALID
    }

    fun frameSize(): FrameSize? {
        if (sn.length!=12) return null

        return try {
            val sku = sn[6].toString().toInt()

            // Digits 1 and 5 or 3 and 7 give Medium, 2, 6, 4 and 8 give Large, and 0 or 9 matches
            // neither group and gives null.
            if (isBmwSerial())
                when (sku) {
                    1   -> FrameSize.Medium
                    5   -> FrameSize.Medium
                    else -> FrameSize.Large
                }
            else if (isEvsSerial())
                when (sku) {
                    3   -> FrameSize.Medium
                    7   -> FrameSize.Medium
                    else -> FrameSize.Large
                }
            else null

        } catch (e: Exception) {
            os.logger?.error("Exception", e.stackTraceToString())
            null
        }
    }

    fun serialDesc(): String {
        // For "1AAAAA3BBBBB" this yields "EVS|Medium|WW".
        return skuDesc() + '|' + frameSizeDesc() + '|' + certDesc()
    }

    fun isAddressValid(): Boolean {
        if (address.count()==0) return false
        if (address.startsWith("udp://")) return true
        return try {
            val mLower = MAC_LOW.replace(":","").toLong(16)
            val mHigh = MAC_HIGH.replace(":","").toLong(16)
            // Colons are stripped and the rest is parsed as base 16, so "44:FD:A3:00:F0:00" equals
            // the lower bound and passes. Non-hex text throws and returns false.
            val mN = address.replace(":","").toLong(16)
            mLower <= mN && mN <= mHigh
        }
        catch (e: Exception) {
            os.logger?.error("Exception", e.stackTraceToString())
            false
        }
    }

    fun otaFileNameToSku(sku: String, fileName: String): String {
        // Every ".enc" is replaced: with sku "EVS", "fw.enc" becomes "fw.evs.enc".
        return fileName.replace(".enc", ".${sku.lowercase(Locale.getDefault())}.enc")
    }
}
