/*
 * Exercises the installer, the command line and the game launcher end to end against the services
 * that StandInServices starts, with each test given a fresh temporary home and game directory.
 * Command-line tests run CommandLine.main and read what it prints by swapping System.out. Launch
 * tests start a real process, collect its output lines through a callback and wait for the
 * expected line with StandInServices.awaitLine. Fabric tests write a loader profile JSON into
 * versions/ by hand, so the installer treats it as installed, then check its libraries, what it
 * inherits from its parent and how a profile is chosen when mods are present.
 */
package com.ct.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

final class InstallAndLaunchTest {
    /**
     * Tests find this entry point in built commands and in process output, then check the
     * arguments on either side of it.
     */
    private static final String MAIN_CLASS = "net.minecraft.client.main.Main";

    /**
     * JUnit makes a new directory for each test, and it becomes user.home, so nothing one test
     * writes is seen by another.
     */
    @TempDir
    Path home;
    private Path gameDirectory;
    private MinecraftInstaller installer;

    @BeforeAll
    static void startServices() throws IOException {
        // The services start once; later calls from this or other classes return early, so every
        // test class shares one process.
        StandInServices.start();
    }

    @BeforeEach
    void useTemporaryHome() {
        // Set before each test so code that looks up the home directory works inside the temporary
        // one.
        System.setProperty("user.home", home.toString());
        gameDirectory = home.resolve("game");
        installer = new MinecraftInstaller(gameDirectory);
    }

    @Test
    void commandLineInstallsTheLatestReleaseThenPrintsItsLaunchCommand() throws Exception {
        // Catalog order as served: the first id, 1.21.1, is the one the install without --version
        // and the dry run below both end up using.
        assertEquals(List.of("1.21.1", "24w14a", "1.12.2"), installer.versionCatalog().versionIds());
        assertTrue(commandLine("--help").contains("--install-only"));

        String installed = commandLine("--install-only", "--game-dir", gameDirectory.toString());
        assertTrue(installed.contains("Installation verified."), installed);

        // A dry run prints the launch command without starting it; the surrounding spaces in the
        // -Xmx check prove 3072 became a whole argument of its own.
        String dryRun = commandLine("--dry-run", "--game-dir", gameDirectory.toString(),
                "--player", "Alex", "--memory-max", "3072");
        assertTrue(dryRun.contains("Minecraft 1.21.1 is already installed."), dryRun);
        assertTrue(dryRun.contains(" -Xmx3072M "), dryRun);
        assertTrue(dryRun.contains(MAIN_CLASS + " --username Alex --version 1.21.1 "), dryRun);
    }

    @Test
    void verifyReplacesAChangedClientJar() throws Exception {
        commandLine("--install-only", "--version", "24w14a", "--game-dir", gameDirectory.toString());
        Path clientJar = gameDirectory.resolve("versions/24w14a/24w14a.jar");
        byte[] original = Files.readAllBytes(clientJar);
        // Overwriting the jar with text changes its content, so only a hash or size check in
        // --verify can notice it.
        Files.writeString(clientJar, "damaged");

        String verified = commandLine("--verify", "--install-only", "--version", "24w14a",
                "--game-dir", gameDirectory.toString());
        assertTrue(verified.contains("Downloading versions/24w14a/24w14a.jar"), verified);
        // Comparing bytes proves the jar was restored to what was first downloaded, not merely
        // that a file exists again.
        assertArrayEquals(original, Files.readAllBytes(clientJar));
    }

    @Test
    void launchStartsTheGameWithTheWindowSizeRules() throws Exception {
        MinecraftInstaller.Installation installation = installer.install("latest", message -> { });
        // Custom resolution is on and demo is off, so the width and height flags must appear and
        // --demo must not.
        LaunchOptions options = new LaunchOptions(1024, 2048, true, 1280, 720, false, true, "release");
        // The callback may be called from another thread while awaitLine iterates, which
        // CopyOnWriteArrayList allows without a ConcurrentModificationException.
        List<String> output = new CopyOnWriteArrayList<>();

        Process process = new GameLauncher(gameDirectory, CTClient.CT_VERSION)
                .launch(installation, Account.offline("Steve"), options, output::add);

        assertEquals(0, process.waitFor());
        // Output can still be arriving after the process exits, so the line is polled for rather
        // than read at once.
        String line = StandInServices.awaitLine(output, "Stand-in game " + MAIN_CLASS + " started with:");
        assertTrue(line.contains("--username Steve --version 1.21.1 "), line);
        assertTrue(line.endsWith("--width 1280 --height 720"), line);
        assertFalse(line.contains("--demo"), line);
    }

    @Test
    void olderVersionExtractsNativesAndTakesTheLegacyArguments() throws Exception {
        MinecraftInstaller.Installation installation = installer.install("1.12.2", message -> { });
        // For 1.12.2, natives are unpacked into their own directory; .native files must be there
        // and the jar's META-INF must be left out.
        try (var extracted = Files.list(installation.nativesDirectory())) {
            List<String> names = extracted.map(path -> path.getFileName().toString()).toList();
            assertTrue(names.stream().anyMatch(name -> name.endsWith(".native")), names.toString());
            assertFalse(names.contains("META-INF"), names.toString());
        }

        List<String> command = new GameLauncher(gameDirectory, CTClient.CT_VERSION)
                .buildCommand(installation, Account.offline("Steve"), LaunchOptions.defaults());
        // If the main class were missing, indexOf gives -1 and the subList calls below throw,
        // failing the test.
        int mainClass = command.indexOf(MAIN_CLASS);
        // The three tokens just before the main class must be the library path, -cp and the
        // classpath, and the legacy game arguments start right after it with --username.
        assertEquals(List.of("-Djava.library.path=" + installation.nativesDirectory(), "-cp", installation.classpath()),
                command.subList(mainClass - 3, mainClass));
        assertEquals(List.of("--username", "Steve"), command.subList(mainClass + 1, mainClass + 3));
    }

    @Test
    void fabricProfileLaunchesThroughItsParent() throws Exception {
        // The parent is installed first because the profile written next inherits from 1.21.1.
        MinecraftInstaller.Installation parent = installer.install("1.21.1", message -> { });
        String profileId = writeFabricProfile("0.16.9");
        assertEquals(List.of(profileId), installer.installedModLoaderProfiles());

        MinecraftInstaller.Installation profile = installer.existingModLoaderProfile(profileId);
        Path libraries = gameDirectory.resolve("libraries");
        // Each Maven name becomes a path under libraries: org.ow2.asm:asm:9.6 becomes
        // org/ow2/asm/asm/9.6/asm-9.6.jar, kept in the profile's order.
        assertEquals(List.of(
                libraries.resolve("org/ow2/asm/asm/9.6/asm-9.6.jar"),
                libraries.resolve("net/fabricmc/fabric-loader/0.16.9/fabric-loader-0.16.9.jar")),
                profile.libraries());
        // The profile has no jar of its own, so it uses the parent's client jar.
        assertEquals(parent.clientJar(), profile.clientJar());

        List<String> output = new CopyOnWriteArrayList<>();
        Process process = new GameLauncher(gameDirectory, CTClient.CT_VERSION)
                .launch(profile, Account.offline("Steve"), LaunchOptions.defaults(), output::add);
        assertEquals(0, process.waitFor());
        // The profile's mainClass replaces the parent's, and --version carries the profile id
        // rather than 1.21.1.
        String line = StandInServices.awaitLine(output, "Stand-in game net.fabricmc.loader.impl.launch.knot.KnotClient");
        assertTrue(line.contains("--version " + profileId + " "), line);
        // JVM arguments from the profile JSON must reach the built command.
        assertTrue(new GameLauncher(gameDirectory, CTClient.CT_VERSION)
                .buildCommand(profile, Account.offline("Steve"), LaunchOptions.defaults())
                .contains("-DFabricMcEmu=" + MAIN_CLASS));
    }

    @Test
    void fabricModsNeedExactlyOneFabricProfileForTheSelectedVersion() throws Exception {
        Files.createDirectories(gameDirectory.resolve("mods"));
        // A jar containing fabric.mod.json in mods/ is what makes a Fabric profile necessary.
        try (ZipOutputStream mod = new ZipOutputStream(Files.newOutputStream(gameDirectory.resolve("mods/example.jar")))) {
            mod.putNextEntry(new ZipEntry("fabric.mod.json"));
            mod.write("{\"id\":\"example\"}".getBytes(StandardCharsets.UTF_8));
        }

        // With a Fabric mod present and no Fabric profile, plain 1.21.1 cannot be launched.
        assertThrows(IOException.class, () -> resolve("1.21.1"));
        String profileId = writeFabricProfile("0.16.9");
        assertEquals(profileId, resolve("1.21.1"));
        writeFabricProfile("0.16.10");
        // Two loader versions for the same game version make the choice ambiguous, so resolution
        // fails instead of picking one.
        IOException twoProfiles = assertThrows(IOException.class, () -> resolve("1.21.1"));
        assertTrue(twoProfiles.getMessage().startsWith("Multiple Fabric Loader profiles"), twoProfiles.getMessage());
        // Naming a profile id directly still works while two exist.
        assertEquals(profileId, resolve(profileId));
    }

    private String resolve(String selected) throws IOException {
        // The profile list is read at each call, so every call sees the profiles written so far.
        return CTClient.resolveLaunchProfileId(installer, selected, installer.installedModLoaderProfiles());
    }

    private String writeFabricProfile(String loaderVersion) throws IOException {
        // For loader 0.16.9 the id is fabric-loader-0.16.9-1.21.1, stored as
        // versions/<id>/<id>.json.
        String id = "fabric-loader-" + loaderVersion + "-1.21.1";
        Path profile = gameDirectory.resolve("versions").resolve(id).resolve(id + ".json");
        Files.createDirectories(profile.getParent());
        Files.writeString(profile, """
                {"id":"%s","inheritsFrom":"1.21.1","type":"release",
                "mainClass":"net.fabricmc.loader.impl.launch.knot.KnotClient",
                "arguments":{"game":[],"jvm":["-DFabricMcEmu=net.minecraft.client.main.Main"]},
                "libraries":[{"name":"org.ow2.asm:asm:9.6","url":"https://maven.fabricmc.net/"},
                {"name":"net.fabricmc:fabric-loader:%s","url":"https://maven.fabricmc.net/"}]}
                """.formatted(id, loaderVersion));
        return id;
    }

    private static String commandLine(String... arguments) throws Exception {
        PrintStream original = System.out;
        OutputStream captured = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer at once; the finally block puts System.out
        // back even when main throws.
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            CommandLine.main(arguments);
        } finally {
            System.setOut(original);
        }
        return captured.toString();
    }
}
