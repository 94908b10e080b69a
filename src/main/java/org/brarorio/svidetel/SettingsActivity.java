/*
 * Fills three text fields from AppManager.user. On logout it clears the session through
 * AppManager.Logout and opens WelcomeActivity at PAGE_REGISTER.
 */
package org.brarorio.svidetel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** The registered user's data, and logout, after which registration starts again. */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ((TextView) findViewById(R.id.fldSettingsName)).setText(AppManager.user.name);
        ((TextView) findViewById(R.id.fldSettingsPhone)).setText(AppManager.user.phone);
        ((TextView) findViewById(R.id.fldSettingsEmail)).setText(AppManager.user.email);

        findViewById(R.id.btnLogout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logout runs before the welcome screen starts, so that screen's onCreate sees
                // isAutoLogon false and shows the registration page instead of jumping to the
                // incident list.
                AppManager.Logout();
                Intent i = new Intent(SettingsActivity.this, WelcomeActivity.class);
                i.putExtra("page", WelcomeActivity.PAGE_REGISTER);
                // NEW_TASK with CLEAR_TASK ends every activity in the task, so Back cannot return
                // to the logged-in screens.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                finish();
            }
        });
    }
}
