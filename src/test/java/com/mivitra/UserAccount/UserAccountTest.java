/*
 * Robolectric tests that drive the account panel of the main screen through its buttons, dialogs
 * and menu, and check each outcome: shared preferences, files under external storage, the
 * clipboard, toasts and the intents the activity starts. Before each test, stored preferences
 * describe a signed-in academy, and every test sets up a fresh MainActivity that reads them. Small
 * helpers read a TextView, click a button and take the dialog it shows, and press a dialog button
 * and then run the main looper.
 */
package com.mivitra.UserAccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mivitra.alfacomputer.AcademyCodeScanner;
import com.mivitra.alfacomputer.MainActivity;
import com.mivitra.alfacomputer.PlaystoreActivity;
import com.mivitra.AppTestSupport;
import com.mivitra.alfacomputer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;

@RunWith(RobolectricTestRunner.class)
public class UserAccountTest {

    /**
     * Tests and the app share this preference file, opened in private mode (0); the setup method
     * writes to it before each test's activity is created.
     */
    Context context = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = context.getSharedPreferences("TuitionClassManagementSystem", 0);

    /**
     * Seeds a signed-in session with every account field the panel shows; commit() writes
     * synchronously, so the values are stored before any activity reads them.
     */
    @Before
    public void signedInAcademy() throws Exception {
        AppTestSupport.forgetFileProviderRoots();
        prefs.edit().putBoolean("my_account_session", true).putString("user_code", "SAMPLEACADEMY")
                .putString("user_academy_name", "Sample Academy").putString("user_name", "Ravi Kumar")
                .putString("use_mail", "office@sampleacademy.example").putString("user_mobile", "9000000011")
                .putString("user_academy_address", "12 Station Road, Pune").putString("user_plan_name", "Gold")
                .putString("user_plan_start_date", "2026-01-01").putString("user_plan_end_date", "2026-12-31").commit();
    }

    String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks a button and returns the latest dialog shown, which is the one that click opened; the
     * cast assumes that dialog is an AlertDialog.
     */
    AlertDialog clickForDialog(MainActivity main, int buttonId) {
        main.findViewById(buttonId).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idling the main looper after the click runs work the click posted, such as starting an
     * activity, before the test checks for it.
     */
    void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheAccountDetailsAndTheAcademyImage() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals("SAMPLEACADEMY", text(main, R.id.academyCodeET));
        assertEquals("Sample Academy", text(main, R.id.academyNameET));
        assertEquals("Ravi Kumar", text(main, R.id.userNameET));
        assertEquals("office@sampleacademy.example", text(main, R.id.emailIdET));
        assertEquals("9000000011", text(main, R.id.mobileNumberET));
        assertEquals("12 Station Road, Pune", text(main, R.id.addressET));
        assertEquals("Gold", text(main, R.id.planNameET));
        // The plan dates are stored as year-month-day strings and are expected in the short
        // month/day/year form, joined by TO.
        assertEquals("1/1/26 TO 12/31/26", text(main, R.id.planDateET));
        // With no academy image on storage, the image view holds a plain ColorDrawable.
        assertTrue(((ImageView) main.findViewById(R.id.medicineImageIMB)).getDrawable() instanceof ColorDrawable);

        // Writes an 8x8 JPEG to TCMS/Academy/academy.jpg on external storage so that the next
        // activity finds an academy image.
        File folder = new File(Environment.getExternalStorageDirectory(), "TCMS/Academy");
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "academy.jpg"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A new activity is set up because the image is read during setup; after that the view
        // holds a BitmapDrawable.
        main = Robolectric.setupActivity(MainActivity.class);
        assertTrue(((ImageView) main.findViewById(R.id.medicineImageIMB)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void logoutYesEndsTheSessionAndNoChangesNothing() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The negative button leaves the session flag true and starts nothing.
        press(clickForDialog(main, R.id.logoutBT), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(prefs.getBoolean("my_account_session", false));
        assertNull(shadowOf(main).getNextStartedActivity());

        // The positive button clears the session flag, restarts MainActivity in a cleared task and
        // finishes the current one.
        press(clickForDialog(main, R.id.logoutBT), DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.getBoolean("my_account_session", true));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());
        assertTrue(main.isFinishing());
    }

    @Test
    public void visitingCardIsSavedAndShared() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // One click writes the card image to storage and starts a share chooser.
        main.findViewById(R.id.visitingCardBT).performClick();
        File card = new File(Environment.getExternalStorageDirectory(), "TCMS/Academy/VisitingCard.jpg");
        assertTrue(card.length() > 0);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND intent whose stream is a content URI under the app's
        // provider authority that points at the saved card.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.mivitra.alfacomputer.provider", image.getAuthority());
        assertTrue(image.getPath().endsWith("TCMS/Academy/VisitingCard.jpg"));
    }

    @Test
    public void academyQrCopiesTheCodeAndShowsItAsQrCode() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The QR button copies the academy code, shows a toast and opens a dialog holding the QR
        // image.
        AlertDialog dialog = clickForDialog(main, R.id.academyQRBT);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("SAMPLEACADEMY", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Academy code copied to clipboard!", ShadowToast.getTextOfLatestToast());
        // The dialog's image is located by walking its view tree; decoding its bitmap must give
        // the academy code back.
        ImageView qrImage = findImage(dialog.getWindow().getDecorView());
        assertEquals("SAMPLEACADEMY", AcademyCodeScanner.decode(((BitmapDrawable) qrImage.getDrawable()).getBitmap()));
    }

    /**
     * Depth-first search that returns the first ImageView holding a BitmapDrawable, or null if
     * there is none; the instanceof test in the loop condition makes a view that is not a group
     * end the loop at once.
     */
    static ImageView findImage(View view) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            return (ImageView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ImageView found = findImage(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void changeAcademyIdOpensTheChatAppOnlyWhenInstalledAndOnYes() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // With no chat app installed, even the positive answer starts nothing.
        press(clickForDialog(main, R.id.changeAcademyIDBT), DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(main).getNextStartedActivity());

        // Registers a chat activity together with an https VIEW filter in the default category, so
        // that a VIEW intent aimed at that package resolves.
        ComponentName chat = new ComponentName("com.whatsapp", "com.whatsapp.Conversation");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(chat);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("https");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(chat, filter);
        // Once the app is installed, the negative answer still starts nothing.
        press(clickForDialog(main, R.id.changeAcademyIDBT), DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(main).getNextStartedActivity());

        // The positive answer starts an intent aimed at the chat app's package; its query, once
        // URL-decoded, carries a preset message with the current academy code.
        press(clickForDialog(main, R.id.changeAcademyIDBT), DialogInterface.BUTTON_POSITIVE);
        Intent chatIntent = shadowOf(main).getNextStartedActivity();
        assertEquals("com.whatsapp", chatIntent.getPackage());
        String message = URLDecoder.decode(chatIntent.getData().getEncodedQuery(), "UTF-8");
        assertTrue(message, message.contains("ACADEMY ID : SAMPLEACADEMY\nHello Developer\nWant to change academy id\nNEW ACADEMY ID : "));
    }

    @Test
    public void getYourOwnAppOpensTheStorePage() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The button starts the store activity; that activity is then built from the started
        // intent and is expected to open the playstore_link string with ACTION_VIEW and then
        // finish.
        main.findViewById(R.id.getYourOwnappBT).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        PlaystoreActivity store = Robolectric.buildActivity(PlaystoreActivity.class, started).setup().get();
        Intent view = shadowOf(store).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(context.getString(R.string.playstore_link), view.getDataString());
        assertTrue(store.isFinishing());
    }

    @Test
    public void eachLinkIconOpensItsLinkAndAnEmptyLinkIsHidden() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Icons and link strings are paired by index; each visible icon must open its own string
        // with ACTION_VIEW.
        int[] icons = {R.id.websiteIMG, R.id.facebookIMG, R.id.instaIMG, R.id.youtubeIMG};
        int[] links = {R.string.website_link, R.string.facebook_link, R.string.insta_link, R.string.youtube_link};
        for (int i = 0; i < icons.length; i++) {
            assertEquals(View.VISIBLE, main.findViewById(icons[i]).getVisibility());
            main.findViewById(icons[i]).performClick();
            Intent view = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(context.getString(links[i]), view.getDataString());
        }
        // The payment link resource is empty, and an empty link is expected to hide its icon with
        // GONE.
        assertEquals("", context.getString(R.string.payment_link));
        assertEquals(View.GONE, main.findViewById(R.id.paymentIMG).getVisibility());
    }

    @Test
    public void editAccountSavesTheValuesAndTheAccountShowsThem() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The edit menu item starts UpdateAccountActivity for a result with request code 10; that
        // activity is built from the same intent so it sees what the panel passed.
        shadowOf(main).clickMenuItem(R.id.edit_account);
        ShadowActivity.IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(10, edit.requestCode);
        UpdateAccountActivity update = Robolectric.buildActivity(UpdateAccountActivity.class, edit.intent).setup().get();
        assertEquals("Ravi Kumar", update.userNameField.getText().toString());

        // An empty name sets an error on the field and keeps the activity open.
        update.userNameField.setText("");
        update.findViewById(R.id.saveBT).performClick();
        assertEquals("Enter your name", update.userNameField.getError().toString());
        assertFalse(update.isFinishing());

        // With valid values the activity finishes; its result code and intent are then sent back
        // to the main activity by hand.
        update.userNameField.setText("Priya Kumar");
        update.academyNameField.setText("Sample Academy Pune");
        update.findViewById(R.id.saveBT).performClick();
        assertTrue(update.isFinishing());
        shadowOf(main).receiveResult(edit.intent, shadowOf(update).getResultCode(), shadowOf(update).getResultIntent());
        // Running the looper lets the main activity handle the result, after which the panel shows
        // the new name and academy name.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Priya Kumar", text(main, R.id.userNameET));
        assertEquals("Sample Academy Pune", text(main, R.id.academyNameET));
    }
}
