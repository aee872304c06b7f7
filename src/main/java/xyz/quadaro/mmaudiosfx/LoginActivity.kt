/*
 * Shows a login form and, when the button is pressed, checks both fields, sends them to the
 * backend login call off the main thread, and writes the outcome into one status line. The views
 * are bound in onCreate, so they must exist before login can run. Every result or failure is
 * written back on the main thread.
 */
package xyz.quadaro.mmaudiosfx

import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {

    private lateinit var etUsername: EditText
    private lateinit var etPassword: EditText
    private lateinit var tvStatus: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        etUsername = findViewById(R.id.etUsername)
        etPassword = findViewById(R.id.etPassword)
        tvStatus = findViewById(R.id.tvLoginStatus)
        findViewById<Button>(R.id.btnLogin).setOnClickListener { login() }
    }

    private fun login() {
        // The user name is trimmed, so a name made only of spaces counts as empty; the password is
        // sent exactly as typed.
        val username = etUsername.text.toString().trim()
        val password = etPassword.text.toString()
        if (username.isEmpty() || password.isEmpty()) {
            tvStatus.text = "Please enter user name and password."
            return
        }
        tvStatus.text = "Logging in..."

        // Runs in lifecycleScope, so the request is cancelled with the activity; nothing stops a
        // second press from starting another request while one is in flight.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.backendApi.login(username, password)
                val body = response.body()
                withContext(Dispatchers.Main) {
                    // Any 2xx with a parsed body shows the server's own message, even for a
                    // refused login; any other status, such as 500, shows "Login Failed. Server
                    // Error 500".
                    tvStatus.text = if (response.isSuccessful && body != null) body.message
                    else "Login Failed. Server Error ${response.code()}"
                }
            } catch (e: Exception) {
                // Network failures and body parsing errors thrown by the call land here.
                Log.e("Login", "Error: ${e.message}")
                withContext(Dispatchers.Main) {
                    tvStatus.text = "Connection Failed. Please check internet."
                }
            }
        }
    }
}
