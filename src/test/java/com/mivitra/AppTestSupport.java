package com.mivitra;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mivitra.alfacomputer.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Starts the stub server, opens screens the way a user does and waits for their background work. */
public class AppTestSupport {

    public static StubServer startServer() throws Exception {
        StubServer server = new StubServer(0, new File("stubs/server/academy_data.json"));
        server.start();
        System.setProperty("api.base.url", "http://127.0.0.1:" + server.getPort());
        return server;
    }

    // Presses the MainActivity button and opens the screen it starts, for a user who has allowed
    // the permissions that the logins ask for
    public static <T extends Activity> T openFromMain(int buttonId, Class<T> screen) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(buttonId).performClick();
        return open(shadowOf(main).getNextStartedActivity(), screen);
    }

    public static <T extends Activity> T open(Intent intent, Class<T> screen) {
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(screen.getName()));
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    // A device's external storage stays in one place; Robolectric moves it for each test, so the
    // roots that FileProvider keeps from an earlier test are dropped
    public static void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    // The code that the Firebase Auth stand-in wrote to the log, as a user reads the SMS
    public static String lastVerificationCode() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAuthStub");
        String message = logs.get(logs.size() - 1).msg;
        return message.substring(message.length() - 6);
    }

    public static Bitmap qrBitmap(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 160, 160);
        int[] pixels = new int[160 * 160];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = matrix.get(i % 160, i / 160) ? Color.BLACK : Color.WHITE;
        }
        return Bitmap.createBitmap(pixels, 160, 160, Bitmap.Config.ARGB_8888);
    }
}
