package UIKit.services

import UIKit.app.Screen

interface IEvsScreenService {
  /**
   * Non-null, unlike removeTopmostScreen, which returns null when there is nothing to remove.
   */
  fun getTopmostScreen(): Screen

  fun addScreen(screen: Screen)

  fun removeScreen(screen: Screen)

  fun removeTopmostScreen(): Screen?

  var renderingCenterY: Float

  /**
   * Rendering centre coordinates, in pixels.
   */
  var renderingCenterX: Float

  /**
   * When set to true, rendered content is trimmed not to exceed vertical or horizontal borders, depending on the
   * screen orientation. This reduces a trace or possible screen burn-out effects such  as seen in LCOS screens and
   * improves symmetry of the displayed contents. When set during an active time period, a refresh (clear) of the screen
   * is invoked if invisible parts of the image would require to be removed (ie. contained outside of these areas).
   */
  var enforceRenderingBorders: Boolean
}
