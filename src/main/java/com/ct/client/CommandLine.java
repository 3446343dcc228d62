/*
 * Runs the client from the command line by turning the arguments into a flag map, overriding the
 * stored ClientSettings with any flags given, and then installing, verifying or launching a
 * Minecraft version. MinecraftInstaller picks the version and makes sure its files exist.
 * GameLauncher builds the launch command from that installation, an offline Account and the launch
 * options. --help, --install-only and --dry-run each stop at a different point, and a real launch
 * waits for the game and exits with the game's exit code.
 */
package com.ct.client;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/** Command line entry point: installs, verifies, and launches a vanilla profile. */
public final class CommandLine {

    private static final String VERSION_FLAG = "--version";
    private static final String GAME_DIRECTORY_FLAG = "--game-dir";
    private static final String PLAYER_FLAG = "--player";
    private static final String MAXIMUM_MEMORY_FLAG = "--memory-max";
    private static final String INSTALL_ONLY_FLAG = "--install-only";
    private static final String VERIFY_FLAG = "--verify";
    private static final String DRY_RUN_FLAG = "--dry-run";
    private static final String HELP_FLAG = "--help";

    /**
     * Only these flags take the next argument as their value. Any other token starting with "--",
     * including an unknown one, is stored as the string "true".
     */
    private static final List<String> VALUE_FLAGS =
            List.of(VERSION_FLAG, GAME_DIRECTORY_FLAG, PLAYER_FLAG, MAXIMUM_MEMORY_FLAG);

    private CommandLine() {
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = parse(args);
        // Help is checked before anything else, so all other flags are ignored when it is present.
        if (options.containsKey(HELP_FLAG)) {
            printUsage();
            return;
        }

        String requestedVersion = options.get(VERSION_FLAG);
        ClientSettings settings = new ClientSettings();
        Path gameDirectory = options.containsKey(GAME_DIRECTORY_FLAG)
                ? Path.of(options.get(GAME_DIRECTORY_FLAG))
                : settings.gameDirectory();
        LaunchOptions launchOptions = settings.launchOptions();
        if (options.containsKey(MAXIMUM_MEMORY_FLAG)) {
            // A non-numeric value makes parseInt throw NumberFormatException and ends main.
            int maximum = Integer.parseInt(options.get(MAXIMUM_MEMORY_FLAG));
            // The minimum is lowered so it never exceeds the new maximum, e.g. a stored minimum of
            // 2048 with --memory-max 1024 gives 1024/1024. The other fields are carried over
            // except the sixth argument, which is set to false.
            launchOptions = new LaunchOptions(
                    Math.min(launchOptions.minimumMemoryMb(), maximum),
                    maximum,
                    launchOptions.customResolution(),
                    launchOptions.width(),
                    launchOptions.height(),
                    false,
                    launchOptions.recommendedJvmFlags(),
                    launchOptions.versionType());
        }

        MinecraftInstaller installer = new MinecraftInstaller(gameDirectory);
        // Without --version, the latest release from the installer's version catalog is used.
        String version = requestedVersion == null
                ? installer.versionCatalog().latestRelease()
                : requestedVersion;
        System.out.println("Game directory: " + installer.gameDirectory());
        MinecraftInstaller.Installation installation = installer.existing(version);
        // An installation is only reused when one exists and --verify is absent. Otherwise install
        // runs and logs progress through log.
        if (installation == null || options.containsKey(VERIFY_FLAG)) {
            installation = installer.install(version, CommandLine::log);
        } else {
            System.out.println("Minecraft " + version + " is already installed. Use --verify to re-check it.");
        }
        System.out.println("Client jar: " + installation.clientJar());
        System.out.println("Java runtime: " + installation.runtimeExecutable());
        System.out.println("Classpath entries: "
                + installation.classpath().split(
                        Pattern.quote(System.getProperty("path.separator"))).length);

        if (options.containsKey(INSTALL_ONLY_FLAG)) {
            System.out.println("Installation verified.");
            return;
        }

        Account account = Account.offline(options.getOrDefault(PLAYER_FLAG, "CTPlayer"));
        GameLauncher launcher = new GameLauncher(installer.gameDirectory(), CTClient.CT_VERSION);
        List<String> command = launcher.buildCommand(installation, account, launchOptions);
        // The command is built in either case, but a dry run only prints it, joined with single
        // spaces.
        if (options.containsKey(DRY_RUN_FLAG)) {
            System.out.println(String.join(" ", command));
            return;
        }

        System.out.println("Launching Minecraft " + version + " as " + account.label() + ".");
        Process process = launcher.launch(installation, account, launchOptions, CommandLine::log);
        // Blocks until the game process ends, then hands its exit code on to System.exit.
        int exitCode = process.waitFor();
        System.out.println("Minecraft exited with code " + exitCode + ".");
        System.exit(exitCode);
    }

    private static void log(String message) {
        System.out.println("[ct] " + message);
    }

    /**
     * Reads tokens left to right, and a repeated flag overwrites the earlier value. A value flag
     * takes the next token even if it starts with "--", so "--player --dry-run" sets the player
     * name to "--dry-run". A bare word or a value flag at the very end raises IOException.
     */
    private static Map<String, String> parse(String[] args) throws IOException {
        Map<String, String> options = new LinkedHashMap<>();
        List<String> remaining = new ArrayList<>(List.of(args));
        while (!remaining.isEmpty()) {
            String flag = remaining.remove(0);
            if (!flag.startsWith("--")) {
                throw new IOException("Unexpected argument: " + flag);
            }
            if (VALUE_FLAGS.contains(flag)) {
                if (remaining.isEmpty()) {
                    throw new IOException("Missing value for " + flag + ".");
                }
                options.put(flag, remaining.remove(0));
            } else {
                options.put(flag, "true");
            }
        }
        return options;
    }

    private static void printUsage() {
        System.out.println("""
                CT Loader command line mode

                  --version <id>        Any official Minecraft version ID; defaults to the latest release
                  --game-dir <path>     Game directory, default from CT settings
                  --player <name>       Offline profile name, default CTPlayer
                  --memory-max <mb>     Maximum heap size in megabytes
                  --verify              Re-check every installed file against the official SHA-1
                  --install-only        Install and verify the game, then stop
                  --dry-run             Print the launch command without starting the game
                  --help                Show this message
                """);
    }
}
