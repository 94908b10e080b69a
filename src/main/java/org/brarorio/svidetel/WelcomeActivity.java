/*
 * Steps one counter, iPage, through the welcome fragments. Values below PAGE_REGISTER show a
 * FragmentSpr help page, PAGE_REGISTER shows the first registration form and anything higher shows
 * the second. At PAGE_VERIFY an advance stores the user's data with InitPreferences and opens
 * IncidentsListActivity instead. iPage is saved across recreation.
 */
package org.brarorio.svidetel;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.brarorio.svidetel.WelcomeFrg.FragmentSpr;
import org.brarorio.svidetel.WelcomeFrg.FragmentWelcome2;
import org.brarorio.svidetel.WelcomeFrg.FragmentWelcome3;

/**
 * The launcher. A registered user goes straight to the incident list; everyone else walks the
 * help pages 1..10, then registration step 1 and step 2. Each page's onFragmentInteraction(1)
 * moves on. The extra "page" starts elsewhere (logout starts at registration).
 */
public class WelcomeActivity extends AppCompatActivity implements FragmentToActivityEventProcessor {

    public static final int PAGE_REGISTER = 11;
    public static final int PAGE_VERIFY = 12;
    int iPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppManager.isAutoLogon) {
            openIncidentsList();
            return;
        }
        setContentView(R.layout.activity_welcome);
        // After recreation only iPage is restored and showPage is skipped: the fragment manager
        // brings back the fragment already shown, and replacing it would lose its state.
        if (savedInstanceState != null) {
            iPage = savedInstanceState.getInt("page");
        } else {
            iPage = getIntent().getIntExtra("page", 1);
            showPage();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("page", iPage);
    }

    @Override
    public void onFragmentInteraction(int action) {
        // Any other action code is ignored, so a page can only move the walk forward.
        if (action != 1) return;
        if (iPage == PAGE_VERIFY) {
            AppManager.InitPreferences(AppManager.user.phone, AppManager.user.name, AppManager.user.email, AppManager.user.password);
            openIncidentsList();
        } else {
            iPage++;
            showPage();
        }
    }

    void showPage() {
        Fragment frag;
        // Example: an advance from page 10 makes iPage 11, which equals PAGE_REGISTER and shows
        // FragmentWelcome2; one more gives 12 and FragmentWelcome3.
        if (iPage < PAGE_REGISTER) frag = FragmentSpr.newInstance(iPage);
        else if (iPage == PAGE_REGISTER) frag = FragmentWelcome2.newInstance("", "");
        else frag = FragmentWelcome3.newInstance("", "");
        getFragmentManager().beginTransaction().replace(R.id.frgmWelcome, frag).commit();
    }

    void openIncidentsList() {
        startActivity(new Intent(this, IncidentsListActivity.class));
        // finish removes the welcome screen, so Back from the list does not return to it.
        finish();
    }
}
