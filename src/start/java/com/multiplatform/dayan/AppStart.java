package com.multiplatform.dayan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

// The start: the stand-in server on a free port, then SplashActivity under Robolectric; follows the
// screens it opens and prints each one's name and visible texts, until a screen waits for the user.
public class AppStart extends AppTestBase {
    @Test
    public void start() {
        System.out.println("stand-in server at http://127.0.0.1:" + server.port() + "/api/");
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        while (activity != null) {
            waitFor(() -> false, 3000);
            System.out.println("== " + activity.getClass().getSimpleName());
            for (String text : texts(activity.getWindow().getDecorView())) {
                System.out.println("   " + text);
            }
            Intent[] next = new Intent[1];
            Activity current = activity;
            activity = waitFor(() -> (next[0] = shadowOf(current).getNextStartedActivity()) != null, 5000)
                    ? launch(next[0]) : null;
        }
    }
}
