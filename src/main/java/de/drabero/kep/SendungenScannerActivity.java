package de.drabero.kep;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scans parcel codes and adds the matching entry from the full shipment list to the global queue,
 * at most once per "Colli" value.
 */
public class SendungenScannerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {
    //
    // Add objects
    //
    private ZXingScannerView mScannerView;
    private CardView StatusView;
    private TextView StatusViewLabel;
    private RelativeLayout StatusViewContainer;
    private ProgressBar progressBar;

    // Allow us to access the methods stored within the Globals class
    private Globals g = Globals.getInstance();

    private String code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Initialize layout
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sendungen_scanner);

        // Keep the layout stable while the system bars change
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        );

        // Create the scanner
        mScannerView = new ZXingScannerView(this);

        // Show the scanner on the desired View
        final RelativeLayout relative = findViewById(R.id.ScannerView);

        // Change border settings
        mScannerView.setAspectTolerance(0.5f);
        mScannerView.setBorderColor(ContextCompat.getColor(this, R.color.accentColorPrimary));
        mScannerView.setLaserColor(ContextCompat.getColor(this, R.color.accentColorPrimary));
        mScannerView.setBorderCornerRadius(8);
        mScannerView.setBorderStrokeWidth(5);

        // Add our changes
        relative.addView(mScannerView);

        // Specify accepted formats
        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        // Codes in any other format are ignored by the scanner.
        formats.add(BarcodeFormat.QR_CODE);
        formats.add(BarcodeFormat.CODE_128);
        formats.add(BarcodeFormat.PDF_417);

        // Set formats
        mScannerView.setFormats(formats);

        // Get status view object references
        StatusViewLabel = findViewById(R.id.StatusViewLabel);
        StatusView = findViewById(R.id.StatusView);
        StatusViewContainer = findViewById(R.id.StatusViewContainer);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Register ourselves as a handler for scan results.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result result) {
        try {
            // The scanner pauses after each result until resumeCameraPreview runs. If checkCode
            // throws before it schedules the resume, the preview stays paused.
            checkCode(result.getText());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void checkCode(String code) throws JSONException {
        JSONArray ShipmentsAll = g.getShipmentsAll();
        JSONArray ShipmentsQueue = g.getShipmentsQueue();

        // A missing or empty queue is replaced by a new array. It reaches Globals only when a
        // parcel is actually added.
        if (ShipmentsQueue == null || ShipmentsQueue.length() == 0) {
            ShipmentsQueue = new JSONArray();
        }

        // Reference objects
        RelativeLayout StatusViewContainer = findViewById(R.id.StatusViewContainer);
        TextView StatusViewLabel = findViewById(R.id.StatusViewLabel);

        // 2 FOR LOOP for comparsion of every queue item with every order item in case a
        // queue item already exists in the queue
        for (int a = 0; a < ShipmentsAll.length(); a++) {
            JSONObject ShipmentsAllItem = ShipmentsAll.getJSONObject(a);
            String Skybill = ShipmentsAllItem.getString("Skybill");
            String Colli = ShipmentsAllItem.getString("Colli");
            Boolean isTheSame = false;

            // The scanned text is matched against "Colli", not "Skybill". The break means only the
            // first matching entry counts.
            if (Colli.equals(code)) {
                // Open status view
                StatusViewContainer.setVisibility(View.VISIBLE);

                // A parcel counts as already queued if any queue entry has the same "Colli".
                for (int f = 0; f < ShipmentsQueue.length(); f++) {
                    // Save the queue item to its own JSONObject to get access to the specific key/value paris
                    JSONObject Packstueck = ShipmentsQueue.getJSONObject(f);
                    String CurrentQueueItemRef = Packstueck.getString("Colli");

                    if (CurrentQueueItemRef.equals(code)) {
                        isTheSame = true;
                    }
                }

                if (!isTheSame) {
                    StatusView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorPositive)));
                    StatusViewLabel.setText("Packstück der Sendung " + Skybill + " wurde erfolgreich hinzugefügt.");

                    // Save objects to queue
                    ShipmentsQueue.put(ShipmentsAllItem);
                    g.setShipmentsQueue(ShipmentsQueue);
                } else {
                    StatusView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorNegative)));
                    StatusViewLabel.setText("Alle Packstücke der Sendung " + Skybill + " wurden bereits hinzugefügt.");
                }

                // Stops the loop so the "not found" text set by earlier non-matching entries is
                // overwritten only by this result. With an empty full list, no status is shown at
                // all.
                break;

            } else {
                StatusViewContainer.setVisibility(View.VISIBLE);
                // Color negative because this is just the prefill
                StatusView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorNegative)));
                StatusViewLabel.setText("Packstück "+code+" nicht gefunden.");
            }
        }

        // Resume camera preview and close status view after 2 seconds
        Handler handler = new Handler();
        // One scan schedules one resume and hide, 2000 ms later. Because the preview stays paused
        // until then, no second scan can arrive in between.
        final Runnable r = new Runnable() {
            public void run() {
                mScannerView.resumeCameraPreview(SendungenScannerActivity.this);
                StatusViewContainer.setVisibility(View.INVISIBLE);
            }
        };
        handler.postDelayed(r, 2000);
    }

    public void pushFlash(View view) {
        mScannerView.toggleFlash();
    }

    public void goBack(View view) {
        finish();
    }
}
