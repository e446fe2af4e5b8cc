/*
 * Signs the user out: it wipes the init preferences, opens the splash screen, then closes the
 * calling activity and the activities below it in the same task with the same affinity.
 */
package com.multiplatform.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.ActivityCompat;

import com.multiplatform.dayan.SplashActivity;

public class LoginChecker {
    Context ctx;

    public LoginChecker(Context ctx) {
        this.ctx = ctx;
    }

    //====================================================================================================================================
    // forgets the signed-in user and starts again from the splash screen
    public void logout() {
        // commit writes synchronously, so the preferences are empty before the splash screen
        // starts and reads them.
        ctx.getSharedPreferences("init", Context.MODE_PRIVATE).edit().clear().commit();
        ctx.startActivity(new Intent(ctx, SplashActivity.class));
        // ctx must be an Activity, or the cast throws.
        ActivityCompat.finishAffinity((Activity) ctx);
    }
    //====================================================================================================================================
}
