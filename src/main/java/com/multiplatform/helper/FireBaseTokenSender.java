/*
 * Asks for this install's messaging token when constructed and, once the token arrives, posts it
 * with the current user id to update_token on a worker thread. Construction is the only trigger.
 * If the token task fails, nothing is sent and nothing is reported. The task's true or false
 * result is unused, because it defines no onPostExecute.
 */
package com.multiplatform.helper;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.multiplatform.model.UserObject;

import org.json.JSONObject;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

// sends this install's push token with the signed-in user's id to update_token
public class FireBaseTokenSender {
    Context ctx;
    /**
     * Written in the completion callback before the send task starts, so postRequest reads the
     * received token.
     */
    String token = "";

    public FireBaseTokenSender(Context ctx) {
        this.ctx = ctx;
        try {
            // Any exception while requesting the token is swallowed, so constructing this object
            // never fails.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    if (!task.isSuccessful()) {
                        return;
                    }
                    // Task listeners added without an executor run on the main thread, so the send
                    // task is started from there.
                    token = task.getResult();
                    new asynctask_send_token().execute();
                }
            });
        } catch (Exception e) {
        }
    }

    //====================================================================================================================================
    public String postRequest(String links) {
        // Blocking call made from the worker: the JSON of user id and token is encrypted into the
        // form field param. It returns the answer body, or null on any exception.
        FormBody.Builder builder = new FormBody.Builder();
        JSONObject json = new JSONObject();
        try {
            // The stored user is read at send time, not at construction.
            json.put("user_id", UserObject.get_current_user(ctx).id);
            json.put("token", token);
        } catch (Exception e) {
        }
        builder.add("param", MultiplatformHelper.encrypt_string(json.toString()));
        try {
            Request request = new Request.Builder()
                    .url(Constant.get_webservice() + links)
                    .post(builder.build())
                    .build();
            Response responses = new OkHttpClient().newCall(request).execute();
            return responses.body().string();
        } catch (Exception e) {
        }
        return null;
    }

    //====================================================================================================================================
    public class asynctask_send_token extends NewAsyncTask<Boolean, Boolean, Boolean> {
        @Override
        protected Boolean doInBackground(Boolean... params) {
            String data = postRequest("update_token");
            if (data == null) {
                return false;
            }
            data = Parser.get_json(data);
            if (data == null || data.trim().equals("")) {
                return false;
            }
            try {
                // True only when the decrypted answer's result field is "true"; a missing field or
                // bad JSON gives false.
                return new JSONObject(data).getString("result").trim().equals("true");
            } catch (Exception e) {
                return false;
            }
        }
    }
    //====================================================================================================================================
}
