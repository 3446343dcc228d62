/*
 * Checks that ClientSettings keeps its values on disk in the temporary home, so a new instance
 * reads back what an earlier one set, and that stored launch options which could not be built fall
 * back to the defaults. Also checks that offline accounts trim the name, derive a name-based UUID,
 * carry an empty access token and reject invalid names.
 */
package com.ct.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

final class SettingsAndAccountTest {
    @TempDir
    Path home;

    @BeforeEach
    void useTemporaryHome() {
        System.setProperty("user.home", home.toString());
    }

    @Test
    void settingsAreKeptAcrossStarts() throws Exception {
        // These options differ from the defaults in several fields, so equality shows they were
        // read back rather than defaulted.
        LaunchOptions options = new LaunchOptions(1024, 3072, true, 1280, 720, false, false, "release");
        Path java = home.resolve("jdk/bin/java");
        ClientSettings first = new ClientSettings();
        first.setLaunchOptions(options);
        first.setJavaExecutable(java);
        first.setMicrosoftLoginMode(ClientSettings.MicrosoftLoginMode.CUSTOM);
        first.setOfflinePlayerName("Steve");

        // A second instance shares nothing in memory with the first, so it can only see these
        // values if they were written out.
        ClientSettings second = new ClientSettings();
        assertEquals(options, second.launchOptions());
        assertEquals(java, second.javaExecutable());
        assertEquals(ClientSettings.MicrosoftLoginMode.CUSTOM, second.microsoftLoginMode());
        assertEquals("Steve", second.offlinePlayerName());
    }

    @Test
    void storedLaunchOptionsThatCannotLaunchFallBackToTheDefaults() throws Exception {
        Files.createDirectories(ClientSettings.applicationDirectory());
        // A minimum of 8192 above a maximum of 1024 makes the LaunchOptions constructor throw; the
        // settings must return the defaults instead.
        Files.writeString(ClientSettings.applicationDirectory().resolve("settings.properties"),
                "memory.minimumMb=8192\nmemory.maximumMb=1024\n");

        assertEquals(LaunchOptions.defaults(), new ClientSettings().launchOptions());
    }

    @Test
    void offlineProfilesFollowMinecraftsNameRules() {
        Account steve = Account.offline(" Steve ");
        assertEquals("Steve", steve.name());
        // The UUID is the type 3 name-based UUID of "OfflinePlayer:" followed by the trimmed name.
        assertEquals(UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8)), steve.uuid());
        assertEquals("", steve.accessToken());

        assertThrows(IllegalArgumentException.class, () -> Account.offline(""));
        // A name with a space is rejected just like an empty one.
        assertThrows(IllegalArgumentException.class, () -> Account.offline("two words"));
    }
}
