/*
 * Helpers shared by the Robolectric tests. registered() writes the device ID and login preferences
 * before the activity is created. load() and contextLoad() start a task and block in Tasks.await.
 * column() flattens query results into one string so that assertions can compare them directly.
 */
package ru.quademex.himbyttorg;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** Starts MainActivity as a registered user on a device with the given Android ID, and runs its server jobs. */
final class Shop {
    private Shop() {
    }

    static ActivityController<MainActivity> registered(String androidId, String email) {
        // The app sends this Android ID to the server as IMEI, and the server uses it to decide
        // whether the device belongs to a manager.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class);
        // Preferences are committed synchronously on the built but not yet created activity, so
        // onCreate already finds a saved e-mail.
        app.get().getPreferences(0).edit().putString("email", email).putString("orgName", "ООО Ромашка").commit();
        return app.setup();
    }

    /** Picks a menu item that runs the download or the sending task, and waits for it. */
    static void load(MainActivity a, int menuItem) throws InterruptedException {
        shadowOf(a).clickMenuItem(menuItem);
        // The menu click must have set LoadTask. Otherwise await receives whatever task was stored
        // before.
        Tasks.await(a.LoadTask);
    }

    /** The first column of a query's rows, joined with commas. */
    static String column(SQLiteDatabase db, String sql) {
        StringBuilder s = new StringBuilder();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) s.append(s.length() == 0 ? "" : ",").append(c.getString(0));
        }
        return s.toString();
    }

    /** The same through the context menu of the menu button: item 1 sends, 2 downloads, 6 reloads. */
    static void contextLoad(MainActivity a, int contextItem) throws InterruptedException {
        a.onContextItemSelected(new RoboMenuItem(contextItem));
        Tasks.await(a.LoadTask);
    }
}
