package com.zenvemex.iyc;

import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenvemex.iyc.model.database.entity.Jurisdiction;
import com.zenvemex.iyc.model.gson.GsonAuthenticationObject;
import com.zenvemex.iyc.service.JurisdictionService;
import com.zenvemex.iyc.service.ServiceUtils;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import open010.Open010Server;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test helpers: the Open010 stand-in server, waiting on the main looper, and loading the
 * seed jurisdiction.
 */
public final class TestSupport {

    private static Open010Server server;

    private TestSupport() {
    }

    /**
     * Starts a fresh server, seeded anew, on a free port (stopping the one started before) and
     * points the app's settings at it. Image loads still pending from an earlier test are dropped,
     * so none lands in that test's screens and lays them out against this test's database.
     */
    public static Open010Server startServer() throws IOException {
        ImageLoader.getInstance().stop();
        if (server != null) {
            server.stop();
        }
        server = Open010Server.start(0);
        ApplicationController.getDefaultData().setServer_url(server.getUrl());
        return server;
    }

    /**
     * Signs the user in as a Google login would: the server's access token for them is stored.
     */
    public static void signIn(String user) {
        GsonAuthenticationObject login = new GsonAuthenticationObject();
        login.access_token = server.accessTokenFor(user);
        ApplicationUser.updateLoginData(login);
    }

    /**
     * Idles the main looper until done, failing after 10 s.
     */
    public static void await(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out after 10 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Loads the settings' jurisdiction (details, then services) into the app's database, as
     * MainActivity does.
     */
    public static void loadJurisdiction() {
        assertTrue("jurisdiction details loaded", call(handler -> JurisdictionService.loadJurisdictionDetails(
                new Jurisdiction(ApplicationController.getDefaultData().getJurisdiction_id()), handler)));
        assertTrue("services loaded", call(handler -> JurisdictionService.loadServices(
                ApplicationController.getCurrentJurisdiction(), handler)));
    }

    /**
     * Makes a service call and waits for the first answer of its handler; gives its success.
     */
    public static boolean call(Consumer<ServiceUtils.CompletionHandlerWithError> serviceCall) {
        AtomicReference<Boolean> result = new AtomicReference<>();
        serviceCall.accept((success, error) -> result.compareAndSet(null, success));
        await(() -> result.get() != null);
        return result.get();
    }
}
