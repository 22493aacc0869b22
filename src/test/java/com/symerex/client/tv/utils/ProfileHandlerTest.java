package com.symerex.client.tv.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.symerex.client.tv.AppHost;
import com.symerex.client.tv.MainActivity;
import com.symerex.common.backend.DataServerBase;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.bo.BoAuthToken;
import com.symerex.common.utils.HttpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Date;

/** The token rule: a refresh the backend refuses with 403 drops the token and signs in anew. */
@RunWith(RobolectricTestRunner.class)
public class ProfileHandlerTest {

    @Test
    public void aRefreshRefusedWith403DropsTheTokenAndAuthenticatesAgain() throws Exception {
        MainActivity app = AppHost.launchOnNewDevice();
        String profile = app.getProfileId();
        BoAuthToken token = app.getToken();

        // the refresh token gets spent elsewhere, so the backend no longer knows it (one use each)
        String refresh = String.format("{\"grant_type\":\"refresh_token\", \"refresh_token\": \"%s\"}", token.refresh_token);
        assertNotNull(DataServerCommunication.getAuthToken(app, DataServerBase.BACKEND_AUTH_TOKEN, refresh,
                Collections.singletonList(new HttpUtil.Param("Content-Type", "application/json"))));
        // and the token's time is up
        token.expires = new Date(System.currentTimeMillis() - 1000);

        BoAuthToken renewed = app.getProfileHandler().getToken();
        assertNotEquals(token.refresh_token, renewed.refresh_token);
        assertTrue(renewed.expires.after(new Date()));
        assertTrue(app.getProfileHandler().isRealAuthenticationDone());
        assertEquals(profile, app.getProfileId());
        // the backend takes the new token for the profile's own calls
        assertNotNull(DataServerCommunication.getInstance().getPurchases(app, profile, "", true, true, renewed));
    }
}
