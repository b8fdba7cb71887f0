package de.drabero.kep;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.gcacace.signaturepad.views.SignaturePad;

/**
 * Captures a signature and passes it on through Globals rather than through an intent result.
 */
public class ZustellungSignatureActivity extends AppCompatActivity {

    private Globals g = Globals.getInstance();

    // View Object
    private SignaturePad mSignaturePad;
    private TextView mTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Initialize layout
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zustellung_signature);

        // Keep the layout stable while the system bars change
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        );

        // Set listener on signature pad
        mSignaturePad = findViewById(R.id.mSignaturePad);
        // All three callbacks are empty, so drawing or clearing changes nothing until save is
        // tapped.
        mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
                //Event triggered when the pad is touched
            }

            @Override
            public void onSigned() {
                //Event triggered when the pad is signed
            }

            @Override
            public void onClear() {
                //Event triggered when the pad is cleared
            }
        });
    }

    public void pushSave(View view) {
        // Stores whatever the pad holds, with no check that anything was drawn.
        Bitmap signatureBitmap = mSignaturePad.getSignatureBitmap();
        g.setSignatureBitmap(signatureBitmap);
        finish();
    }

    /**
     * Leaving this way keeps any previously stored signature in Globals.
     */
    public void goBack(View view) {
        finish();
    }
}
