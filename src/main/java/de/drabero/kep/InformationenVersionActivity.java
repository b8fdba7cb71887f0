/*
 * Shows the version screen with a contact button that opens a mail chooser and a back button that
 * finishes the activity, returning to the screen that launched it.
 */
package de.drabero.kep;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class InformationenVersionActivity extends AppCompatActivity {

    private Globals g = Globals.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_informationen_version);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    public void pushContact(View v) {
        // ACTION_SENDTO with a mailto URI offers only mail apps; the subject is prefilled, the
        // body empty, and the chooser title blank.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","info@mailhost.example", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Kontaktanfrage");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        startActivity(Intent.createChooser(intent, ""));
    }

    public void goBack(View v) {
        // Removes this screen from the back stack.
        finish();
    }
}
