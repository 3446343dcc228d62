/*
 * Turns an installed version, an account and launch options into a java command line, then starts
 * it. `buildCommand` first gathers the feature names that rules may test and a placeholder map
 * from `placeholders`. It then appends, in this order: the runtime, heap sizes, optional GC flags,
 * JVM arguments, the main class and the game arguments, and passes each argument through `fill`.
 * Arguments come either from the older single-string `minecraftArguments` form or from the `jvm`
 * and `game` lists that `addArguments` filters by rule. `launch` runs that command in the game
 * directory and hands each output line to a consumer on a background thread.
 */
package com.ct.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Builds the command that starts an installed Minecraft version or loader profile, and starts it. */
public final class GameLauncher {
    private static final String LAUNCHER_NAME = "CT Loader";
    private static final List<String> RECOMMENDED_JVM_FLAGS = List.of(
            "-XX:+UnlockExperimentalVMOptions",
            "-XX:+UseG1GC",
            "-XX:G1NewSizePercent=20",
            "-XX:G1ReservePercent=20",
            "-XX:MaxGCPauseMillis=50",
            "-XX:G1HeapRegionSize=32M");
    private static final List<String> LEGACY_JVM_ARGUMENTS =
            List.of("-Djava.library.path=${natives_directory}", "-cp", "${classpath}");
    /**
     * Matches `${name}` where the name is lowercase letters and underscores, so
     * `${auth_player_name}` captures `auth_player_name`.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([a-z_]+)}");

    private final Path gameDirectory;
    private final String launcherVersion;

    public GameLauncher(Path gameDirectory, String launcherVersion) {
        // The absolute, normalized path is used both as the process working directory and as the
        // `game_directory` value, so a relative start directory never leaks into the game
        // arguments.
        this.gameDirectory = gameDirectory.toAbsolutePath().normalize();
        this.launcherVersion = launcherVersion;
    }

    public List<String> buildCommand(
            MinecraftInstaller.Installation installation,
            Account account,
            LaunchOptions options
    ) {
        JsonObject version = installation.version();
        JsonObject arguments = version.has("arguments") ? version.getAsJsonObject("arguments") : new JsonObject();
        boolean legacyArguments = version.has("minecraftArguments");
        // Only these two feature names are ever offered, so a rule that requires any other feature
        // to be true never matches.
        Set<String> features = new HashSet<>();
        if (options.demo()) {
            features.add("is_demo_user");
        }
        if (options.customResolution()) {
            features.add("has_custom_resolution");
        }
        Map<String, String> values = placeholders(installation, account, options);

        List<String> command = new ArrayList<>();
        command.add(installation.runtimeExecutable().toString());
        command.add("-Xms" + options.minimumMemoryMb() + "M");
        command.add("-Xmx" + options.maximumMemoryMb() + "M");
        if (options.recommendedJvmFlags()) {
            command.addAll(RECOMMENDED_JVM_FLAGS);
        }
        // When the version uses the older string form, or has no `jvm` list, the native library
        // path and classpath must be added here. Otherwise they are left to the version's own
        // `jvm` list.
        if (legacyArguments || !arguments.has("jvm")) {
            LEGACY_JVM_ARGUMENTS.forEach(argument -> command.add(fill(argument, values)));
        }
        // A missing `jvm` member gives null, which `addArguments` treats as nothing to add. The
        // JVM options must come before the main class or java would pass them to the game.
        addArguments(arguments.get("jvm"), features, values, command);
        command.add(version.get("mainClass").getAsString());
        if (legacyArguments) {
            // Splits on runs of spaces, so "--username ${auth_player_name}  --version
            // ${version_name}" gives four tokens, each filled on its own.
            for (String argument : version.get("minecraftArguments").getAsString().split(" +")) {
                command.add(fill(argument, values));
            }
        }
        // For a version with no `arguments` object this adds nothing, because the legacy game
        // arguments were already appended above.
        addArguments(arguments.get("game"), features, values, command);
        return command;
    }

    public Process launch(
            MinecraftInstaller.Installation installation,
            Account account,
            LaunchOptions options,
            Consumer<String> output
    ) throws IOException {
        // The working directory must exist before `start`, or the process cannot be created there.
        Files.createDirectories(gameDirectory);
        // Merging stderr into stdout lets one thread drain everything. Draining it keeps the game
        // from blocking on a full output pipe.
        Process process = new ProcessBuilder(buildCommand(installation, account, options))
                .directory(gameDirectory.toFile())
                .redirectErrorStream(true)
                .start();
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = process.inputReader()) {
                lines.lines().forEach(output);
            } catch (IOException | UncheckedIOException closedByTheGame) {
                return;
            }
        }, "ct-client-game-output");
        // As a daemon, the reader never keeps the launcher's JVM alive after its other threads
        // end.
        reader.setDaemon(true);
        reader.start();
        return process;
    }

    private static void addArguments(JsonElement items, Set<String> features, Map<String, String> values,
                                     List<String> command) {
        if (items == null) {
            return;
        }
        for (JsonElement item : items.getAsJsonArray()) {
            // A plain string is unconditional and is always added.
            if (item.isJsonPrimitive()) {
                command.add(fill(item.getAsString(), values));
                continue;
            }
            JsonObject conditional = item.getAsJsonObject();
            // An object entry is added only when its rules allow it for this OS and the offered
            // features.
            if (!MinecraftInstaller.allowed(conditional.get("rules"), features)) {
                continue;
            }
            JsonElement value = conditional.get("value");
            // `value` may be one string or an array. Wrapping a single string in an array lets
            // both forms be appended by the same loop.
            JsonArray parts = value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
            if (!value.isJsonArray()) {
                parts.add(value);
            }
            parts.forEach(part -> command.add(fill(part.getAsString(), values)));
        }
    }

    private static String fill(String argument, Map<String, String> values) {
        Matcher matcher = PLACEHOLDER.matcher(argument);
        // An unknown name keeps its whole `${...}` text. `quoteReplacement` makes `$` and `\` in
        // values, such as Windows paths, literal rather than group references.
        return matcher.replaceAll(found -> Matcher.quoteReplacement(values.getOrDefault(found.group(1), found.group())));
    }

    private Map<String, String> placeholders(
            MinecraftInstaller.Installation installation,
            Account account,
            LaunchOptions options
    ) {
        JsonObject version = installation.version();
        String assetsRoot = gameDirectory.resolve("assets").toString();
        Map<String, String> values = new HashMap<>();
        values.put("auth_player_name", account.name());
        values.put("version_name", installation.versionId());
        values.put("game_directory", gameDirectory.toString());
        values.put("assets_root", assetsRoot);
        // Both the older `game_assets` name and `assets_root` point at the same assets directory.
        values.put("game_assets", assetsRoot);
        // The top-level `assets` id is preferred, and `assetIndex.id` is used only when it is
        // absent.
        values.put("assets_index_name", version.has("assets")
                ? version.get("assets").getAsString()
                : version.getAsJsonObject("assetIndex").get("id").getAsString());
        // The UUID without dashes is 32 hex characters.
        values.put("auth_uuid", account.uuid().toString().replace("-", ""));
        values.put("auth_access_token", account.accessToken());
        values.put("auth_session", account.accessToken());
        // These placeholders are filled with empty strings, so arguments that use them stay
        // present but empty.
        values.put("clientid", "");
        values.put("auth_xuid", "");
        values.put("user_type", account.userType());
        values.put("user_properties", "{}");
        values.put("version_type", options.versionType());
        values.put("resolution_width", Integer.toString(options.width()));
        values.put("resolution_height", Integer.toString(options.height()));
        values.put("natives_directory", installation.nativesDirectory().toString());
        values.put("launcher_name", LAUNCHER_NAME);
        values.put("launcher_version", launcherVersion);
        values.put("classpath", installation.classpath());
        values.put("library_directory", gameDirectory.resolve("libraries").toString());
        // `File.pathSeparator` is ";" on Windows and ":" elsewhere, matching how `classpath()`
        // joins entries.
        values.put("classpath_separator", File.pathSeparator);
        return values;
    }
}
