/*
 * Builds a QR code image from the user_code preference and shows it in a dialog as soon as the
 * object is constructed. The code is encoded as a 400 by 400 matrix and copied pixel by pixel into
 * an ARGB bitmap. The dialog uses the code itself as its title.
 */
package com.mivitra.alfacomputer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Shows the academy code ("user_code") as a QR code in a dialog, for students to scan.
 */
public class AcademyQrCode {

    public AcademyQrCode(Context context) {
        String code = context.getSharedPreferences("TuitionClassManagementSystem", Context.MODE_PRIVATE)
                .getString("user_code", "");
        BitMatrix matrix;
        try {
            // QRCodeWriter throws IllegalArgumentException on empty contents, so an unset
            // user_code ends the constructor without a dialog.
            matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 400, 400);
        } catch (Exception e) {
            // No academy code to show
            return;
        }
        int width = matrix.getWidth(), height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixel (x, y) goes to index y * width + x; set modules become black and the rest
                // white.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        ImageView qrImage = new ImageView(context);
        qrImage.setImageBitmap(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
        new AlertDialog.Builder(context)
                .setTitle(code)
                .setView(qrImage)
                .setPositiveButton("OK", null)
                .show();
    }
}
