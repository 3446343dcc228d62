/*
 * Runs both Microsoft sign-in paths against the services that StandInServices starts, and checks
 * that each ends with an Account for the profile those services report. The built-in path also
 * reports its device-code instructions through the status callback, and the first message must
 * carry them.
 */
package com.ct.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

final class SignInTest {
    /**
     * The profile name the services return from sign-in.
     */
    private static final String STAND_IN_PROFILE = "CTStandIn";

    @BeforeAll
    static void startServices() throws IOException {
        StandInServices.start();
    }

    @Test
    void builtInSignInReturnsTheMinecraftProfile() throws Exception {
        List<String> status = new CopyOnWriteArrayList<>();
        // Status messages go through a callback, so the list must allow adds and reads from
        // different threads.
        Account account = new MicrosoftAuthenticator().signInDirect(status::add);

        assertEquals(STAND_IN_PROFILE, account.name());
        assertEquals("msa", account.userType());
        assertTrue(account.accessToken().startsWith("minecraft-"), account.accessToken());
        assertTrue(status.get(0).startsWith("To sign in, open https://www.microsoft.com/link and enter the code "),
                status.toString());
    }

    @Test
    void customClientIdSignInReturnsTheMinecraftProfile() throws Exception {
        // Signing in with a given client id must reach the same profile as the built-in path.
        Account account = new MicrosoftAuthenticator().signIn("azure-client-for-tests", message -> { });

        assertEquals(STAND_IN_PROFILE, account.name());
        assertTrue(account.accessToken().startsWith("minecraft-"), account.accessToken());
    }
}
