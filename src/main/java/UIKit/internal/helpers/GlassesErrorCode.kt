package UIKit.internal.helpers

/**
 * Raw values are signed bytes; the comments show each unsigned hex value, e.g. -0x40 is 0xC0.
 */
enum class GlassesErrorCode(val rawValue: Byte) {
    /** Internal                                      */ no_error              ( 0x00),
    /** BLE, Payload, Command handler/parser          */ err_bad_param         ( 0x01),
    /** BLE, Payload, Command handler/parser          */ err_bad_state         ( 0x02),
    /** BLE, Payload, Command handler/parser          */ err_not_impl          ( 0x03),
    /** BLE, CRC (transfer) error                     */ decode_err            ((-0x40).toByte() /* 0xC0 */),
    /** BLE, CRC (payload) error                      */ crc_err               ((-0x3f).toByte() /* 0xC1 */),
    /** BLE handshake fail, magic bad                 */ handshake_bad         ((-0x20).toByte() /* 0xE0 */),
    /** BLE handshake late, time&date                 */ handshake_bad_time    ((-0x1f).toByte() /* 0xE1 */),
    /** BLE handshake fail, bad appid                 */ handshake_bad_appid   ((-0x1e).toByte() /* 0xE2 */),
    /** BLE handshake fail, hw-sn wrong/not found     */ handshake_bad_sn      ((-0x1d).toByte() /* 0xE3 */),
    /** BLE handshake fail, app-id in use             */ handshake_appid_in_use((-0x1c).toByte() /* 0xE4 */),
    /** OTA, signature error                          */ err_ota_sign          ((-0x10).toByte() /* 0xF0 */),
    /** OTA, low battery                              */ err_ota_low_bat       ((-0x0f).toByte() /* 0xF1 */),
    /** Internal                                      */ err_unknown           (-0x01);

    companion object {
        private val staticValues = GlassesErrorCode.values()
        /**
         * Returns null for an unlisted byte instead of throwing, unlike the slot enums.
         */
        @JvmStatic
        operator fun invoke(rawValue: Byte): GlassesErrorCode? = staticValues.firstOrNull{ it.rawValue == rawValue }
    }
}
