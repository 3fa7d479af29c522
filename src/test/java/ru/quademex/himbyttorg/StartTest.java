/*
 * Checks the first screen and the registration form. Each start() builds a new activity. The
 * preferences saved through one instance are seen by the next, because getPreferences uses a file
 * named after the activity class. The menu entries that show the saved details and the Android ID
 * are also checked.
 */
package ru.quademex.himbyttorg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void type(MainActivity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    @Test
    public void firstStartShowsRegistrationAndEmptyFieldsAreRefused() {
        MainActivity a = start();
        assertEquals(View.VISIBLE, a.findViewById(R.id.userDetails).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id._srchStr).getVisibility());

        // The organisation name is checked before the e-mail. A refused form shows no confirmation
        // panel and saves no confirmCode.
        a.findViewById(R.id.sendConfirmCode).performClick();
        assertEquals("Введите название Вашей организации.", ShadowToast.getTextOfLatestToast());
        type(a, R.id.orgName, "ООО Ромашка");
        a.findViewById(R.id.sendConfirmCode).performClick();
        assertEquals("Введите Ваш e-mail.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.confirmLayOut).getVisibility());
        assertFalse(a.getPreferences(0).contains("confirmCode"));
    }

    @Test
    public void savedEmailShowsSearchBarAndMyIdShowsDetails() {
        MainActivity first = start();
        first.getPreferences(0).edit().putString("email", "rep@client.example").putString("orgName", "ООО Ромашка").commit();
        MainActivity a = start();
        assertEquals(View.GONE, a.findViewById(R.id.userDetails).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id._srchStr).getVisibility());

        a.onContextItemSelected(new RoboMenuItem(4));
        assertEquals(View.VISIBLE, a.findViewById(R.id.userDetails).getVisibility());
        assertEquals("rep@client.example", ((TextView) a.findViewById(R.id.email)).getText().toString());
        // The panel is hidden and the e-mail cleared, so the myID menu item must refill both from
        // the saved preferences.
        a.findViewById(R.id.userDetails).setVisibility(View.GONE);
        ((TextView) a.findViewById(R.id.email)).setText("");

        shadowOf(a).clickMenuItem(R.id.myID);
        assertEquals(View.VISIBLE, a.findViewById(R.id.userDetails).getVisibility());
        assertEquals("ООО Ромашка", ((TextView) a.findViewById(R.id.orgName)).getText().toString());
        assertEquals("rep@client.example", ((TextView) a.findViewById(R.id.email)).getText().toString());
    }

    @Test
    public void imeiShowsAndroidId() {
        MainActivity a = start();
        // The ID is changed after start, so the dialog shows that the value is read when the menu
        // item is clicked.
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        shadowOf(a).clickMenuItem(R.id.imei);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ваш Android ID", shadowOf(dialog).getTitle().toString());
        assertEquals("device-42", shadowOf(dialog).getMessage().toString());
        a.onContextItemSelected(new RoboMenuItem(3));
        assertEquals("device-42", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
