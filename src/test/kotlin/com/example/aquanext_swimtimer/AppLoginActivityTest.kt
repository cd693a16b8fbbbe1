/*
 * Robolectric tests of the login screen against a MockWebServer. Each test types into the form,
 * clicks login and then polls the main looper with waitUntil, since the request and its reply are
 * handled on OkHttp threads. Queued MockResponses are served in order, one per click. The tests
 * then check what was posted, the toast shown, the TOKEN saved in the APP preferences and the
 * activity that was started.
 */
package com.example.aquanext_swimtimer

import android.content.Context
import android.widget.Button
import android.widget.EditText
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppLoginActivityTest {

    /**
     * useApi runs as the field initialises, before any activity is built, so every login in this
     * class posts to this server.
     */
    private val server = MockWebServer().also { useApi(it) }

    @After
    fun stop() = server.shutdown()

    private fun login(id: String, password: String): AppLoginActivity {
        val activity = Robolectric.buildActivity(AppLoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.etLoginId).setText(id)
        activity.findViewById<EditText>(R.id.etPassword).setText(password)
        activity.findViewById<Button>(R.id.btnLogin).performClick()
        return activity
    }

    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("APP", Context.MODE_PRIVATE)

    @Test
    fun rightLoginStoresTokenAndOpensMenu() {
        server.enqueue(MockResponse().setBody("""{"success":true,"token":"tok-42"}"""))
        val activity = login("clerk", "secret")

        waitUntil { activity.isFinishing }
        val request = server.takeRequest()
        assertEquals("/app_api/app_login.php", request.path)
        // The form fields are expected in this order: login_id, then password.
        assertEquals("login_id=clerk&password=secret", request.body.readUtf8())
        assertEquals("tok-42", prefs().getString("TOKEN", null))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun emptyFieldSendsNothing() {
        // A password of a single space is expected to count as empty, so the screen must trim the
        // fields before checking them.
        login("clerk", " ")
        assertEquals("Please enter Login ID and Password", ShadowToast.getTextOfLatestToast())
        assertEquals(0, server.requestCount)
    }

    @Test
    fun refusedAndFailedRepliesKeepTheForm() {
        server.enqueue(MockResponse().setBody("""{"success":false}"""))
        // This reply carries success and a token but has status 500, so the token must be ignored
        // when the HTTP status fails.
        server.enqueue(MockResponse().setResponseCode(500).setBody("""{"success":true,"token":"x"}"""))
        val activity = login("clerk", "wrong")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Invalid login" }

        activity.findViewById<Button>(R.id.btnLogin).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Login failed" }
        assertNull(prefs().getString("TOKEN", null))
        assertTrue(!activity.isFinishing)
    }

    @Test
    fun storedTokenSkipsTheForm() {
        // commit, unlike apply, finishes before it returns, so onCreate already sees the token.
        prefs().edit().putString("TOKEN", "saved").commit()
        val activity = Robolectric.buildActivity(AppLoginActivity::class.java).setup().get()

        assertTrue(activity.isFinishing)
        assertNull(activity.findViewById(R.id.btnLogin))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertEquals(0, server.requestCount)
    }
}
