/*
 * Base for internal services: start() keeps the options and sets wasStarted, stop() clears it, and
 * the lifecycle hooks do nothing unless a subclass overrides them.
 */
package UIKit.internal.services

import java.util.HashSet

abstract class BaseService {
    protected var options: HashSet<String> = HashSet()

    internal var wasStarted: Boolean = false
        private set

    internal open fun start(options: HashSet<String>) {
        wasStarted = true
        this.options = options
    }

    internal open fun stop() {
        wasStarted = false
    }

    internal open fun onReady(readyTs: Long) {

    }

    internal open fun onFailedToConnect() {
    }

    internal open fun onDisconnected() {

    }


    internal open fun onSystemTick(timestamp: Long) {

    }

    internal open fun onNewSystemStatus(timestamp: Long) {

    }
}
