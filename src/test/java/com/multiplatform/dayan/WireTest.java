/*
 * Checks encryption in both directions of the wire. After signed_in, it finds the server's
 * recorded register request that carries the number, and asserts that the body as sent differs
 * from its plaintext, EasyAES-decrypts to it, and holds that mobile. It then posts an encrypted
 * get_city body straight to the web service and asserts three things: the reply is not plain JSON,
 * it decrypts to result true, and Parser.get_json returns the same decryption.
 */
package com.multiplatform.dayan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.multiplatform.helper.Constant;
import com.multiplatform.helper.EasyAES;
import com.multiplatform.helper.Parser;

import org.json.JSONObject;
import org.junit.Test;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class WireTest extends AppTestBase {
    @Test
    public void requests_and_answers_are_encrypted_with_the_native_key() throws Exception {
        signed_in("09121000003", "2");
        String[] register = null;
        // Holds the list's lock while walking it. If several register requests match, the last one
        // wins; if none match, register stays null and the next line fails with a
        // NullPointerException.
        synchronized (server.requests) {
            for (String[] request : server.requests) {
                if (request[0].equals("register") && request[2].contains("09121000003")) register = request;
            }
        }
        assertNotEquals(register[2], register[1]);
        assertEquals(register[2], EasyAES.decryptString(register[1]));
        assertEquals("09121000003", new JSONObject(register[2]).getString("mobile"));

        String answer = new OkHttpClient().newCall(new Request.Builder().url(Constant.get_webservice() + "get_city")
                .post(new FormBody.Builder().add("param", EasyAES.encryptString("{}")).build()).build()).execute().body().string();
        assertFalse(answer.startsWith("{"));
        assertEquals("true", new JSONObject(EasyAES.decryptString(answer)).getString("result"));
        assertEquals(EasyAES.decryptString(answer), Parser.get_json(answer));
    }
}
