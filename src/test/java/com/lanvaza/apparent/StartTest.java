/*
 * Checks the first launch: with no account signed in, the launcher screen resolves to login, and
 * starting the app saves this device's installation on the "parent" channel.
 */
package com.lanvaza.apparent;

import static org.junit.Assert.assertEquals;

import com.parse.ParseInstallation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void firstLaunchWithNoAccountLandsOnLogin() {
        assertEquals(LoginSignupActivity.class, Start.launch().getClass());
    }

    @Test
    public void theStartSavesTheInstallationOnChannelParent() throws Exception {
        Start.launch();
        JSONObject where = new JSONObject().put("installationId", ParseInstallation.getCurrentInstallation().getInstallationId());
        Start.waitFor(() -> {
            JSONArray found = Backend.find("_Installation", where);
            // The query repeats through waitFor until exactly one installation row exists and its
            // channels are exactly ["parent"].
            return found.length() == 1 && "[\"parent\"]".equals(String.valueOf(found.optJSONObject(0).optJSONArray("channels")));
        });
    }
}
