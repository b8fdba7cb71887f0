/*
 * Drives the scanner screen by handing decoded codes straight to handleResult, without real camera
 * frames. The first tap on Scannen only requests CAMERA; once it is granted, the scanner opens.
 * Each code is then reported as found, already added or not found through the status label and the
 * status card's tint. Each code found is added to the queue in Globals.
 */
package de.drabero.kep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The scanner, with the camera permission and the found, already and not found codes. */
@RunWith(RobolectricTestRunner.class)
public class SendungenScannerActivityTest extends AppScreens {

    @Test
    public void scannerAsksForTheCameraThenQueuesScannedParcels() throws Exception {
        AlleSendungenActivity alle = login("101");
        // Without the permission, the tap starts only the permission request, not the scanner.
        click(alle, "Scannen");
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(alle).getNextStartedActivity().getAction());
        assertEquals(Manifest.permission.CAMERA, shadowOf(alle).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(alle, "Scannen");
        SendungenScannerActivity scanner = next(alle, SendungenScannerActivity.class);
        // The camera view is added in code as the first child of the ScannerView container.
        ZXingScannerView camera = (ZXingScannerView) ((RelativeLayout) scanner.findViewById(R.id.ScannerView)).getChildAt(0);

        scan(scanner, "340000000021");
        assertEquals("Packstück der Sendung R101-02 wurde erfolgreich hinzugefügt.", text(scanner, R.id.StatusViewLabel));
        // The scanned parcel is added to the shared queue in Globals.
        assertEquals(1, Globals.getShipmentsQueue().length());

        // the library opens the camera on its own thread and sets up the preview afterwards
        await(() -> camera.getChildCount() > 0);
        click(scanner, "Blitz");
        // Only checked once the preview exists (see the wait above); the flash is set on the
        // camera view itself.
        assertTrue(camera.getFlash());
        click(scanner, "Zurück");
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void sameCodeIsAddedOnceAndUnknownCodesAreNotFound() {
        // Granted before login, so the first tap opens the scanner directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AlleSendungenActivity alle = login("101");
        click(alle, "Scannen");
        SendungenScannerActivity scanner = next(alle, SendungenScannerActivity.class);

        scan(scanner, "340000000011");
        scan(scanner, "340000000011");
        assertEquals("Alle Packstücke der Sendung R101-01 wurden bereits hinzugefügt.", text(scanner, R.id.StatusViewLabel));
        // A repeated code is refused and the status card turns to the negative color.
        assertEquals(scanner.getColor(R.color.accentColorNegative), tint(scanner));
        // the second parcel of the same shipment is a parcel of its own
        scan(scanner, "340000000012");
        // The new parcel is accepted and the card turns back to the positive color.
        assertEquals(scanner.getColor(R.color.accentColorPositive), tint(scanner));
        scan(scanner, "999");
        assertEquals("Packstück 999 nicht gefunden.", text(scanner, R.id.StatusViewLabel));
        // Two entries for the two distinct parcels; the repeated code and the unknown one add
        // nothing.
        assertEquals(2, Globals.getShipmentsQueue().length());
    }

    private static void scan(SendungenScannerActivity scanner, String code) {
        // The raw bytes and result points are null; the screen is given only the text and the
        // format.
        scanner.handleResult(new Result(code, null, null, BarcodeFormat.CODE_128));
    }

    private static int tint(SendungenScannerActivity scanner) {
        return ((CardView) scanner.findViewById(R.id.StatusView)).getBackgroundTintList().getDefaultColor();
    }
}
