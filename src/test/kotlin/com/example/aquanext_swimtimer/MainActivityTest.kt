/*
 * Robolectric checks of navigation: each role button on the menu starts its screen, and the app's
 * launcher entry is the login screen rather than the menu.
 */
package com.example.aquanext_swimtimer

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun eachRoleButtonOpensItsScreen() {
        val menu = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        mapOf(
            R.id.btnStarter to StarterLoginActivity::class.java,
            R.id.btnTimekeeper to LaneLoginActivity::class.java,
            R.id.btncoc to HeatlistActivity::class.java
        ).forEach { (button, screen) ->
            menu.findViewById<Button>(button).performClick()
            // nextStartedActivity removes the intent it returns, so each pass sees only its own
            // button's launch.
            assertEquals(screen.name, shadowOf(menu).nextStartedActivity.component?.className)
        }
    }

    @Test
    fun launcherIsTheLoginScreen() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // getLaunchIntentForPackage resolves the manifest's main launcher activity.
        assertEquals(AppLoginActivity::class.java.name, launch?.component?.className)
    }
}
