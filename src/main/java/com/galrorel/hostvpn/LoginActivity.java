/*
 * Posts the entered e-mail and password as a form to the account URL and, on a successful HTTP
 * status, stores the response body as the signed-in account before opening MainActivity. The
 * request runs asynchronously on OkHttp's thread, and both callbacks switch back to the UI thread
 * with runOnUiThread before touching toasts, preferences or activities. On a non-successful status
 * the server's body text is shown as the toast.
 */
package com.galrorel.hostvpn;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LoginActivity extends Activity {
    private EditText editEmail, editPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        editEmail = findViewById(R.id.edit_email);
        editPassword = findViewById(R.id.edit_password);
        findViewById(R.id.button_login).setOnClickListener(v -> login());
    }

    private void login() {
        // The e-mail is trimmed but the password is not, so spaces in a password are sent as
        // typed.
        final String email = editEmail.getText().toString().trim();
        String password = editPassword.getText().toString();
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            Toast.makeText(this, "Please enter your e-mail and password.", Toast.LENGTH_SHORT).show();
            return;
        }
        Request request = new Request.Builder().url(getString(R.string.account_url))
                .post(new FormBody.Builder().add("email", email).add("password", password).build())
                .build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> Toast.makeText(LoginActivity.this, "Sign in failed. Please try again later.", Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on the callback thread, before switching threads, since
                // string() blocks on the network; both values are captured as finals for the
                // lambda.
                final String body = response.body().string();
                final boolean success = response.isSuccessful();
                runOnUiThread(() -> {
                    if (!success) {
                        Toast.makeText(LoginActivity.this, body, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The e-mail key is suffixed with the stored AUTH_TYPE, defaulting to 100, so
                    // with no AUTH_TYPE saved the key becomes USER_EMAIL100.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
                    prefs.edit().putBoolean("IS_LOGGED_IN", true).putString("DATA_JSON", body)
                            .putString("USER_EMAIL" + prefs.getInt("AUTH_TYPE", 100), email).apply();
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    // Finishing removes the sign-in screen, so Back from MainActivity does not
                    // return to it.
                    finish();
                });
            }
        });
    }
}
