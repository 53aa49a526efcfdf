/*
 * Keeps screens in a stack whose bottom is a default screen, and tracks which screen is on top.
 * push and tryRemoveItem both refuse the default screen, so it is never stacked twice or removed.
 * This lets the top fall back to it and lets terminate stop popping when it reaches it.
 */
package UIKit.internal.render

import UIKit.app.EvsApp
import UIKit.app.Screen
import UIKit.app.global.os
import UIKit.app.global.sdkInstance
import UIKit.internal.helpers.Stack
import UIKit.internal.ui.DefaultScreen

internal class ScreensStack {
    private var backStack:Stack<Screen> = Stack<Screen>()
    private var defaultScreen = DefaultScreen()
    private val TAG = "ScreenService"

    var topMostScreen: Screen
        private set

    init {
        backStack.push(defaultScreen)
        topMostScreen = defaultScreen
        os.logger?.log(TAG, "stack:init $topMostScreen")
    }

    fun isDefaultScreen(screen:Screen): Boolean {
        return screen == defaultScreen
    }

    /**
     * Attempt to remove a screen from the backstack.
     * @param screen
     * @return true if removed
     */
    fun tryRemoveItem(screen: Screen): Boolean {
        if (screen == defaultScreen)
            return false
        val result = backStack.tryRemoveItem(screen)
        if(result)
            os.logger?.log(TAG, "stack:removed $screen")
        if(result && screen == topMostScreen) {
            // The stack cannot be empty here because the default screen is never removed, so its
            // new top becomes topMostScreen.
            topMostScreen = backStack.peek()!!
            os.logger?.log(TAG, "stack: topMostScreen=$topMostScreen")
        }
        return result
    }

    /**
     * The default screen stays at the bottom and is never pushed again.
     */
    fun push(screen: Screen) {
        if(screen == defaultScreen)
            return
        os.logger?.log(TAG, "stack:adding $screen")
        backStack.push(screen)
        topMostScreen = screen
    }


    fun terminate() {
        os.logger?.log(TAG, "stack:terminating")
        // Every pushed screen is paused and then destroyed in pop order, while the default screen
        // stays as the bottom entry.
        while (backStack.peek() != defaultScreen) {
            val screen = backStack.pop()
            screen?.pause()
            screen?.destroy()
        }
        // The default screen is paused and destroyed too but not popped, and pending resource
        // uploads are cancelled and cleared afterwards.
        defaultScreen.pause()
        defaultScreen.destroy()
        topMostScreen = defaultScreen
        (sdkInstance as EvsApp).uploadManager.resourceUploadCancel()
        (sdkInstance as EvsApp).uploadManager.clear()
    }
}
