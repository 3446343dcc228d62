/*
 * Builds the player identity a launch uses. `offline` accepts a trimmed name of 3 to 16 letters,
 * digits or underscores and gives it an empty access token, while `label` tags the name by its
 * user type.
 */
package com.ct.client;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Pattern;

/** The player a game starts as: an offline profile, or a Microsoft account signed in through MicrosoftAuthenticator. */
public record Account(String name, UUID uuid, String accessToken, String userType) {
    static final String MICROSOFT_USER_TYPE = "msa";
    private static final String OFFLINE_USER_TYPE = "legacy";
    private static final Pattern OFFLINE_NAME = Pattern.compile("[A-Za-z0-9_]{3,16}");

    public static Account offline(String name) {
        String trimmed = name == null ? "" : name.trim();
        if (!OFFLINE_NAME.matcher(trimmed).matches()) {
            throw new IllegalArgumentException(
                    "Enter an offline profile name of 3 to 16 letters, digits or underscores.");
        }
        // `nameUUIDFromBytes` hashes the prefixed name, so the same trimmed name always gives the
        // same UUID on every run.
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + trimmed).getBytes(StandardCharsets.UTF_8));
        return new Account(trimmed, uuid, "", OFFLINE_USER_TYPE);
    }

    public String label() {
        return MICROSOFT_USER_TYPE.equals(userType) ? name + " (Microsoft)" : name + " (offline)";
    }
}
