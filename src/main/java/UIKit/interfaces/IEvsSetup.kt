/*
 * Declares setup from an IEvsContext, returning a Boolean, and setters for nullable system and
 * general loggers.
 */
package UIKit.interfaces

import UIKit.app.interfaces.IEvsLogger
import UIKit.app.interfaces.IEvsSystemLogger

interface IEvsSetup
{
   fun setup(evsContext: IEvsContext): Boolean
   fun setSystemLogger(logger: IEvsSystemLogger?)
   fun setLogger(logger: IEvsLogger?)
}
