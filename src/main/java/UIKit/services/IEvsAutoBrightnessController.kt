package UIKit.services

/**
 * Represents automatic control of screen brightness.
 * On glasses with ambient sensor, the built-in software method is used for deciding the brightness level.
 * For that purpose a light sensor must be available for that purpose on the glasses and [IEvsAutoBrightnessController]
 * must be first obtained from [IEvsDisplayService.autoBrightness], using interface
 * [IEvsAutoBrightnessController.registerForAutoBriEvents].
 * When disabled (default), the ambient brightness will be ignored.
 *
 * When no ambient control is present in the glasses, or when it needs to be overridden, an external controller must be
 * provided by the integrator in order to set nit level.
 * An instance of the ambient controller object must then be set using the [setProvider] method.
 *
 * Gain is a percentage factor applied onto the brightness received from the controller, to allow balancing
 * output displayed by the glasses with any other source of light that the consumer is looking through.
 * The gain is 100% by default.
 */
interface IEvsAutoBrightnessController {
  /** Returns true when default provider or a custom provider is set. */
  fun hasProvider(): Boolean

  /** Set a custom provider of brightness values. */
  fun setProvider(provider: IEvsAutoBrightnessProvider?)

  /** Returns a custom provider assigned to the ambient brightness. Might return a default provider. */
  fun getProvider(): IEvsAutoBrightnessProvider?

  /** Enables or disables ambient sensor control of the current display brightness. */
  fun enable(isEnabled: Boolean): Boolean

  /** Returns true if the ambient brightness is automatically enabled and adjusted according to the effective [gain]. */
  fun isEnabled(): Boolean

  /** Sets the current gain, in percentage. */
  fun setGain(gain: Int)

  /** effective gain, in percentage. Will return 100 if provider wasn't set. */
  val gain: Int

  /** change current gain in given percentage, increase or decrease. */
  fun addGain(deltaGain: Int)

  /** Selects whether the embedded ambient sensor / software control with this class is used. */
  fun setIsAmbientSensorControl(control: Boolean)

  /**
   * True if embedded ambient sensor / software control with this class is used. If false, then
   * a custom implementation was provided by the integrator using [setProvider].
   */
  fun getIsAmbientSensorControl(): Boolean

  /**
   * The listener receives lux/brightness samples, enable changes and gain changes. Register it
   * before calling enable() so the first change is not missed.
   */
  fun registerForAutoBriEvents(listener: IEvsAutoBrightnessEvents)

  /**
   * Unregister with the same instance that was registered.
   */
  fun unregisterForAutoBriEvents(listener: IEvsAutoBrightnessEvents)
}
