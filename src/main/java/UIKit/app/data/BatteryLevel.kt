/*
 * Battery charge levels, declared in order from Unknown through Critical up to High.
 */
package UIKit.app.data

enum class BatteryLevel { Unknown, Critical, Low, Medium, High }
