/*
 * Checks that the main screen opens with the UserAccount fragment in its account frame, and that
 * each of four buttons starts its own screen. Each started intent must name the expected class,
 * and building that activity from the intent must succeed.
 */
package com.mivitra.alfacomputer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.mivitra.StudentSection.StudentLogin;
import com.mivitra.StudentSection.StudentLogin1;
import com.mivitra.TeacherSection.TeacherLogin;
import com.mivitra.UserAccount.UserAccount;
import com.mivitra.student_management.StudentRegistrationsFormGenerate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensWithTheAccountPanelAndEachButtonOpensItsScreen() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.accountFrame));
        assertEquals(UserAccount.class, activity.getSupportFragmentManager().findFragmentById(R.id.accountFrame).getClass());
        assertNotNull(activity.findViewById(R.id.logoutBT));

        // Buttons and the screen classes they should start are paired by index.
        int[] buttons = {R.id.studentLoginBT, R.id.studentLogin1BT, R.id.teacherLoginBT, R.id.registrationFormBT};
        Class<?>[] screens = {StudentLogin.class, StudentLogin1.class, TeacherLogin.class, StudentRegistrationsFormGenerate.class};
        for (int i = 0; i < buttons.length; i++) {
            View button = activity.findViewById(buttons[i]);
            button.performClick();
            // Each click is followed by reading the next started intent, so every round checks
            // only the activity that its own button started.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // the screen itself opens
            assertNotNull(Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), started).setup().get());
        }
    }
}
