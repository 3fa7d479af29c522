/*
 * Tasks.await polls the task's status every 5 ms for up to 60 s. It idles the main looper each
 * round so the task's posted UI updates run while the task is still working.
 */
package ru.quademex.himbyttorg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

/** Waits for the app's AsyncTasks, which run on real background threads, and runs what they post to the UI. */
final class Tasks {
    private Tasks() {
    }

    static void await(AsyncTask<?, ?, ?> task) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // A final idle runs what the task posted last; the assertion fails if the 60 s ran out
        // first.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }
}
