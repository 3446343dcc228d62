/*
 * Keeps launcher preferences in a properties file under a per-user directory. The file is loaded
 * once at construction and rewritten in full after every setter. Getters read the in-memory
 * Properties, trim values, and fall back to defaults when a key is missing, blank or unparsable.
 * Setters trim their input and remove the key when the result is empty, so clearing a value brings
 * its default back. Launch options are rebuilt from stored numbers and flags, and revert to
 * defaults wholesale if the record rejects them.
 */
package com.ct.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Stores non-secret CT Launcher state only; CT never copies access tokens here.
 */
public final class ClientSettings {

    public enum MicrosoftLoginMode {
        BUILT_IN,
        CUSTOM
    }

    private static final String MICROSOFT_CLIENT_ID = "microsoft.clientId";
    private static final String MICROSOFT_LOGIN_MODE = "microsoft.loginMode";
    private static final String BUILT_IN_MODE = "builtIn";
    private static final String CUSTOM_MODE = "custom";
    private static final String MINIMUM_MEMORY = "memory.minimumMb";
    private static final String MAXIMUM_MEMORY = "memory.maximumMb";
    private static final String CUSTOM_RESOLUTION = "resolution.custom";
    private static final String RESOLUTION_WIDTH = "resolution.width";
    private static final String RESOLUTION_HEIGHT = "resolution.height";
    private static final String OFFLINE_NAME = "offline.playerName";
    private static final String JAVA_EXECUTABLE = "java.executable";
    private static final String RECOMMENDED_JVM_FLAGS = "jvm.recommendedFlags";
    private static final String GAME_DIRECTORY = "game.directory";

    private final Properties properties = new Properties();
    private final Path settingsFile;

    /**
     * The directory is created first so that store() can later write the file; when no file exists
     * yet, properties stays empty and every getter returns its default.
     */
    public ClientSettings() throws IOException {
        Path directory = applicationDirectory();
        Files.createDirectories(directory);
        settingsFile = directory.resolve("settings.properties");
        if (Files.isRegularFile(settingsFile)) {
            try (InputStream input = Files.newInputStream(settingsFile)) {
                properties.load(input);
            }
        }
    }

    public static Path applicationDirectory() {
        return Path.of(System.getProperty("user.home"), ".ct-client").toAbsolutePath().normalize();
    }

    /** The CT_MICROSOFT_CLIENT_ID environment variable takes precedence over the stored client ID. */
    public String microsoftClientId() {
        // A blank environment variable is ignored, so the stored value, or the empty default,
        // applies instead.
        String environment = System.getenv("CT_MICROSOFT_CLIENT_ID");
        if (environment != null && !environment.isBlank()) {
            return environment.trim();
        }
        return text(MICROSOFT_CLIENT_ID, "");
    }

    public void setMicrosoftClientId(String clientId) throws IOException {
        setText(MICROSOFT_CLIENT_ID, clientId);
    }

    public MicrosoftLoginMode microsoftLoginMode() {
        // Any stored value other than exactly "custom", including a misspelling or different case,
        // yields BUILT_IN.
        return CUSTOM_MODE.equals(text(MICROSOFT_LOGIN_MODE, BUILT_IN_MODE))
                ? MicrosoftLoginMode.CUSTOM
                : MicrosoftLoginMode.BUILT_IN;
    }

    public void setMicrosoftLoginMode(MicrosoftLoginMode mode) throws IOException {
        setText(MICROSOFT_LOGIN_MODE, mode == MicrosoftLoginMode.CUSTOM ? CUSTOM_MODE : BUILT_IN_MODE);
    }

    public Path gameDirectory() {
        String configured = text(GAME_DIRECTORY, "");
        // A relative stored path is made absolute against the process working directory, not
        // against the application directory.
        Path directory = configured.isEmpty()
                ? applicationDirectory().resolve("game")
                : Path.of(configured);
        return directory.toAbsolutePath().normalize();
    }

    public void setGameDirectory(Path directory) throws IOException {
        setText(GAME_DIRECTORY, directory == null ? "" : directory.toString());
    }

    public LaunchOptions launchOptions() {
        LaunchOptions defaults = LaunchOptions.defaults();
        int minimum = number(MINIMUM_MEMORY, defaults.minimumMemoryMb());
        int maximum = number(MAXIMUM_MEMORY, defaults.maximumMemoryMb());
        int width = number(RESOLUTION_WIDTH, defaults.width());
        int height = number(RESOLUTION_HEIGHT, defaults.height());
        try {
            // The sixth argument and the final "release" are fixed here because setLaunchOptions
            // does not store those fields. If the constructor rejects the combination of stored
            // values, every option reverts to its default, not just the offending one.
            return new LaunchOptions(
                    minimum,
                    maximum,
                    flag(CUSTOM_RESOLUTION, false),
                    width,
                    height,
                    false,
                    flag(RECOMMENDED_JVM_FLAGS, true),
                    "release");
        } catch (IllegalArgumentException invalidSetting) {
            return defaults;
        }
    }

    public void setLaunchOptions(LaunchOptions options) throws IOException {
        // All six fields are set before a single store(), so one write covers them; options must
        // not be null.
        properties.setProperty(MINIMUM_MEMORY, Integer.toString(options.minimumMemoryMb()));
        properties.setProperty(MAXIMUM_MEMORY, Integer.toString(options.maximumMemoryMb()));
        properties.setProperty(CUSTOM_RESOLUTION, Boolean.toString(options.customResolution()));
        properties.setProperty(RESOLUTION_WIDTH, Integer.toString(options.width()));
        properties.setProperty(RESOLUTION_HEIGHT, Integer.toString(options.height()));
        properties.setProperty(RECOMMENDED_JVM_FLAGS, Boolean.toString(options.recommendedJvmFlags()));
        store();
    }

    public String offlinePlayerName() {
        return text(OFFLINE_NAME, "");
    }

    public void setOfflinePlayerName(String name) throws IOException {
        setText(OFFLINE_NAME, name);
    }

    public Path javaExecutable() {
        String configured = text(JAVA_EXECUTABLE, "");
        // An empty value means nothing is configured, and the caller receives null.
        return configured.isEmpty() ? null : Path.of(configured).toAbsolutePath().normalize();
    }

    public void setJavaExecutable(Path executable) throws IOException {
        setText(JAVA_EXECUTABLE, executable == null ? "" : executable.toString());
    }

    private String text(String key, String fallback) {
        String value = properties.getProperty(key);
        // Whitespace-only values count as absent, so "   " returns the fallback.
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    private void setText(String key, String value) throws IOException {
        // Null and blank input both remove the key; for example, setOfflinePlayerName("  ") makes
        // offlinePlayerName() return "" again.
        String normalized = value == null ? "" : value.trim();
        if (normalized.isEmpty()) {
            properties.remove(key);
        } else {
            properties.setProperty(key, normalized);
        }
        store();
    }

    private int number(String key, int fallback) {
        try {
            // A missing key turns the fallback into a string and parses it back. A stored "4096 "
            // is trimmed to 4096, while "4g" throws and yields the fallback.
            return Integer.parseInt(text(key, Integer.toString(fallback)));
        } catch (NumberFormatException invalidSetting) {
            return fallback;
        }
    }

    private boolean flag(String key, boolean fallback) {
        // Only a case-insensitive "true" parses as true, so a garbled entry such as "yes" gives
        // false even when the fallback is true.
        return Boolean.parseBoolean(text(key, Boolean.toString(fallback)));
    }

    private void store() throws IOException {
        // The output stream replaces the file's previous contents with every key. If writing
        // fails, the exception reaches the setter after the in-memory change has already been
        // applied.
        try (OutputStream output = Files.newOutputStream(settingsFile)) {
            properties.store(output, "CT Client settings. Credentials and access tokens are never written here.");
        }
    }
}
