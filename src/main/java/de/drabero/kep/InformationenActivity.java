/*
 * Runs the information screen, whose buttons log out, open mail and web pages, open the version
 * screen and toggle a debug flag, plus a navigation drawer to the list screens. The debug flag
 * lives in the shared Globals singleton and is also persisted in default shared preferences under
 * "debug" as the string "true" or "false". The button label is set from the in-memory flag in
 * onCreate and updated by pushDebug on each toggle. Logout deletes the stored session, name, pw
 * and tour entries and restarts at the login screen in a fresh task.
 */
package de.drabero.kep;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

public class InformationenActivity extends AppCompatActivity {

    private DrawerLayout mDrawerLayout;
    /**
     * Shared singleton whose debug flag is read in onCreate and flipped in pushDebug.
     */
    private Globals g = Globals.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_informationen);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        // nav drawer
        mDrawerLayout = findViewById(R.id.ViewContainer);

        Button debugButton = findViewById(R.id.buttonDebug);
        // The label shows the current in-memory flag when the screen is built; later changes go
        // through pushDebug, which rewrites it.
        if(g.getDebug()) {
            debugButton.setText("Debug Modus (Aktiviert)");
        } else {
            debugButton.setText("Debug Modus (Deaktiviert)");
        }
    }

    public void pushLogout(View v) {
        // sharedPref init and del
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("session");
        editor.remove("name");
        editor.remove("pw");
        editor.remove("tour");
        // apply writes to disk in the background, but the in-memory preferences already lack these
        // keys, so the login screen started next sees them removed.
        editor.apply();

        // Start new, close current activity
        Intent i = new Intent(this, LoginActivity.class);
        // The two flags are distinct bits, so adding them equals OR-ing; together they start the
        // login screen in a new task and clear the old back stack, so Back cannot return to the
        // logged-out session's screens.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finish();
        startActivity(i);
    }

    public void pushHelp(View v) {
        // ACTION_SENDTO with a mailto URI limits the choices to mail apps; the subject is
        // prefilled and the body left empty.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","support@mailhost.example", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, "KEP App Kontakt");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        // The chooser is given an empty title.
        startActivity(Intent.createChooser(intent, ""));
    }

    public void pushPrivacy(View v) {
        // Opens the privacy page in whatever app handles ACTION_VIEW for web URLs.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.site.example/?q=content/datenschutz"));
        startActivity(intent);
    }

    public void pushImprint(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.site.example/?q=content/impressum"));
        startActivity(intent);
    }

    public void pushVersion(View v) {
        Intent intent = new Intent(this, InformationenVersionActivity.class);
        startActivity(intent);
    }

    public void pushBugReport(View v) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","support@mailhost.example", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, "KEP App: Fehler-Report");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        startActivity(Intent.createChooser(intent, ""));
    }

    public void pushWeb(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.site.example"));
        startActivity(intent);
    }

    /**
     * Toggles the Globals flag, the stored preference and the button label together so all three
     * stay in agreement.
     */
    public void pushDebug(View v) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        Button debugButton = findViewById(R.id.buttonDebug);
        if(g.getDebug()) {
            g.setDebug(false);
            editor.putString("debug", "false");
            debugButton.setText("Debug Modus (Deaktiviert)");
        } else {
            g.setDebug(true);
            editor.putString("debug", "true");
            debugButton.setText("Debug Modus (Aktiviert)");
        }
        // commit writes synchronously, unlike the apply used in pushLogout, so the new value is on
        // disk when this returns.
        editor.commit();
    }

    /* ----- NAV MENU ----- */
    // open menu
    public void openMenu(View v) {
        // Opens with Gravity.LEFT while the close calls use Gravity.START; both name the same edge
        // in left-to-right layouts.
        mDrawerLayout.openDrawer(Gravity.LEFT);
    }

    public void goToAlleSendungen(View v) {
        // The drawer is closed before navigating so it is already shut when the user comes back to
        // this screen.
        mDrawerLayout.closeDrawer(Gravity.START);
        Intent i = new Intent(this, AlleSendungenActivity.class);
        startActivity(i);
    }

    public void goToAbholungen(View v) {
        mDrawerLayout.closeDrawer(Gravity.START);
        Intent i = new Intent(this, AbholungenActivity.class);
        startActivity(i);
    }

    public void goToLieferungen(View v) {
        mDrawerLayout.closeDrawer(Gravity.START);
        Intent i = new Intent(this, LieferungenActivity.class);
        startActivity(i);
    }

    /**
     * This screen is already showing, so only the drawer is closed.
     */
    public void goToInformationen(View v) {
        mDrawerLayout.closeDrawer(Gravity.START);
    }
}
