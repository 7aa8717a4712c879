/*
 * Asks the camera app for a photo and reads a QR code from it with ZXing. onCreate launches the
 * capture only on a first start, not on recreation. onActivityResult takes the thumbnail from the
 * data extra and turns it into the result. decode converts the bitmap's ARGB pixels into a
 * luminance source and runs QRCodeReader on it.
 */
package com.mivitra.alfacomputer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Takes a photo with the camera app and reads the academy code from the QR code in it. Finishes
 * with RESULT_OK and the code in the "CODE" extra, or RESULT_CANCELED when there is none.
 */
public class AcademyCodeScanner extends AppCompatActivity {

    public final int cameraRequestCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the earlier camera request still delivers its result, so launching
        // again would open a second camera screen.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraRequestCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String code = null;
        // A cancel, a missing intent or no extras leave code null and fall into the cancelled
        // branch.
        if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            // ACTION_IMAGE_CAPTURE without an output URI returns a small thumbnail bitmap under
            // the data extra.
            Bitmap photo = (Bitmap) data.getExtras().get("data");
            if (photo != null) {
                code = decode(photo);
            }
        }
        if (code == null) {
            Toast.makeText(this, "No academy QR code found", Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("CODE", code));
        }
        finish();
    }

    public static String decode(Bitmap photo) {
        int width = photo.getWidth(), height = photo.getHeight();
        // One ARGB int per pixel, row-major, with the stride equal to the width.
        int[] pixels = new int[width * height];
        photo.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels)))).getText();
        } catch (Exception e) {
            return null;
        }
    }
}
