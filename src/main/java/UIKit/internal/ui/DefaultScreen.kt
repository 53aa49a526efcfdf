/*
 * Screen with only the name DefaultScreen and no added behaviour.
 */
package UIKit.internal.ui

import UIKit.app.Screen

internal class DefaultScreen : Screen(name = "DefaultScreen")
