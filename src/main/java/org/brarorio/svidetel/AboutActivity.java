/*
 * Shows the about screen, with the build's version name from BuildConfig after a Russian "Version"
 * label.
 */
package org.brarorio.svidetel;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** The app's name and version. */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.fldAboutVersion)).setText("Версия " + BuildConfig.VERSION_NAME);
    }
}
