/*
 * Skips straight to MainActivity when a token is already stored; otherwise it shows a login form
 * that posts the ID and password to the login endpoint. OkHttp runs its callbacks off the main
 * thread, so each outcome switches back with runOnUiThread before it touches the button or shows a
 * toast. A reply with success true stores its token under "TOKEN" in the "APP" preferences, the
 * same key the startup check reads. It then opens MainActivity and finishes, so back does not
 * return to the form.
 */
package com.example.aquanext_swimtimer

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class AppLoginActivity : AppCompatActivity() {

    private val client = OkHttpClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prefs = getSharedPreferences("APP", MODE_PRIVATE)
        val token = prefs.getString("TOKEN", null)
        // Any non-null token counts as logged in, even an empty one. The early return means the
        // login layout is never set.
        if (token != null) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_login)

        val etLoginId: EditText = findViewById(R.id.etLoginId)
        val etPassword: EditText = findViewById(R.id.etPassword)
        val btnLogin: Button = findViewById(R.id.btnLogin)

        btnLogin.setOnClickListener {
            val loginId = etLoginId.text.toString().trim()
            val password = etPassword.text.toString().trim()

            if (loginId.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "Please enter Login ID and Password", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Disabling the button stops a second tap from sending another request while this one
            // is pending. Both callbacks turn it back on.
            btnLogin.isEnabled = false

            val body = FormBody.Builder()
                .add("login_id", loginId)
                .add("password", password)
                .build()

            // The base URL comes from the "poolclock.api" system property, with the hard-coded
            // address used only when that property is unset.
            val request = Request.Builder()
                .url(System.getProperty("poolclock.api", "https://www.poolclock.example/app_api") + "/app_login.php")
                .post(body)
                .build()

            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread {
                        btnLogin.isEnabled = true
                        Toast.makeText(this@AppLoginActivity, "Network error", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // The body is read here on the callback thread, because string() does blocking
                    // I/O that must not run on the UI thread.
                    val resp = response.body?.string()
                    runOnUiThread {
                        btnLogin.isEnabled = true
                        if (!response.isSuccessful || resp == null) {
                            Toast.makeText(this@AppLoginActivity, "Login failed", Toast.LENGTH_SHORT).show()
                            return@runOnUiThread
                        }
                        try {
                            val json = JSONObject(resp)
                            // A missing "success" or "token" key makes getBoolean or getString
                            // throw, so the catch below shows "Response error".
                            if (json.getBoolean("success")) {
                                val token = json.getString("token")
                                prefs.edit().putString("TOKEN", token).apply()
                                startActivity(Intent(this@AppLoginActivity, MainActivity::class.java))
                                finish()
                            } else {
                                Toast.makeText(this@AppLoginActivity, "Invalid login", Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            Toast.makeText(this@AppLoginActivity, "Response error", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })
        }
    }
}
