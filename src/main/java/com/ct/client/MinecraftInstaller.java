/*
 * Installs and verifies game versions under the game directory, using the layout versions/<id>/,
 * libraries/ and assets/. `install` resolves an ID, or "latest", through the freshly downloaded
 * manifest. It then fetches the version JSON, client jar, libraries and assets in that order,
 * extracting native jars and putting the rest on the library list. Every download goes through
 * `fetch`, which skips a file whose SHA-1 already matches. `existing` rebuilds an installation
 * from disk alone, and `existingModLoaderProfile` merges a profile that has `inheritsFrom` onto
 * its installed parent. `allowed` evaluates the rule lists that both library selection here and
 * argument selection in GameLauncher use.
 */
package com.ct.client;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Installs official Minecraft versions into a game directory in the official launcher's layout,
 * checking every file against its SHA-1, and reads the loader profiles installed there.
 */
public final class MinecraftInstaller {
    private static final String VERSION_MANIFEST_URL =
            "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";
    private static final String LIBRARIES_URL = "https://libraries.minecraft.net/";
    private static final String RESOURCES_URL = "https://resources.download.minecraft.net/";
    private static final String LATEST_VERSION = "latest";
    private static final String FABRIC_LOADER_LIBRARY = "net.fabricmc:fabric-loader:";
    /**
     * Computed once when the class loads. Any `os.arch` containing "64", such as amd64 or aarch64,
     * gives "64", and anything else gives "32".
     */
    private static final String OS_NAME = operatingSystemName();
    private static final String ARCHITECTURE_BITS = System.getProperty("os.arch").contains("64") ? "64" : "32";

    private final Path gameDirectory;

    public MinecraftInstaller(Path gameDirectory) {
        this.gameDirectory = gameDirectory.toAbsolutePath().normalize();
    }

    /** The official version list: the latest release and every version ID, newest first. */
    public record VersionCatalog(String latestRelease, List<String> versionIds) {
    }

    /** An installed version, or a loader profile joined with its parent, ready for GameLauncher. */
    public record Installation(
            String versionId,
            Path gameDirectory,
            Path clientJar,
            Path runtimeExecutable,
            List<Path> libraries,
            Path nativesDirectory,
            JsonObject version
    ) {
        /**
         * Libraries come in list order and the client jar comes last. For loader profiles, this
         * puts the profile's libraries ahead of the parent's.
         */
        public String classpath() {
            List<String> entries = new ArrayList<>();
            libraries.forEach(library -> entries.add(library.toString()));
            entries.add(clientJar.toString());
            return String.join(File.pathSeparator, entries);
        }

        /**
         * Returns a new Installation that is identical except for the java executable, since the
         * record cannot be changed.
         */
        public Installation withRuntimeExecutable(Path executable) {
            return new Installation(versionId, gameDirectory, clientJar, executable, libraries, nativesDirectory,
                    version);
        }
    }

    /**
     * `sha1` is null for a Maven-style library with no declared hash, which makes `fetch` accept
     * any existing file. `natives` marks a classifier jar that is extracted rather than put on the
     * classpath.
     */
    private record LibraryFile(String groupAndArtifact, String url, Path path, String sha1, boolean natives,
                               List<String> extractExcludes) {
    }

    public Path gameDirectory() {
        return gameDirectory;
    }

    public VersionCatalog versionCatalog() throws IOException {
        JsonObject manifest = manifest();
        List<String> versionIds = new ArrayList<>();
        for (JsonElement version : manifest.getAsJsonArray("versions")) {
            versionIds.add(version.getAsJsonObject().get("id").getAsString());
        }
        return new VersionCatalog(latestRelease(manifest), List.copyOf(versionIds));
    }

    public Installation install(String versionId, Consumer<String> progress) throws IOException {
        JsonObject manifest = manifest();
        // "latest" is replaced by the manifest's current release before the lookup, so the
        // returned Installation carries the concrete ID.
        String id = LATEST_VERSION.equals(versionId) ? latestRelease(manifest) : versionId;
        JsonObject listed = null;
        // The loop does not stop at a match, so if an ID were listed twice, the last entry would
        // be used.
        for (JsonElement version : manifest.getAsJsonArray("versions")) {
            if (id.equals(version.getAsJsonObject().get("id").getAsString())) {
                listed = version.getAsJsonObject();
            }
        }
        if (listed == null) {
            throw new IOException("Minecraft " + id + " is not in the official version list. "
                    + "Check the version ID and click Refresh versions.");
        }

        progress.accept("Checking Minecraft " + id + "...");
        Path versionFile = versionFile(id);
        // The version JSON is fetched against the manifest's hash before it is read, so every URL
        // and hash used below comes from verified content.
        fetch(listed.get("url").getAsString(), versionFile, listed.get("sha1").getAsString(), progress);
        JsonObject version = readJson(versionFile);
        JsonObject client = version.getAsJsonObject("downloads").getAsJsonObject("client");
        Path clientJar = clientJar(id);
        fetch(client.get("url").getAsString(), clientJar, client.get("sha1").getAsString(), progress);

        Path nativesDirectory = nativesDirectory(id);
        List<Path> libraries = new ArrayList<>();
        for (LibraryFile library : libraryFiles(version)) {
            fetch(library.url(), library.path(), library.sha1(), progress);
            if (library.natives()) {
                // Native jars are unpacked into versions/<id>/natives and kept off the classpath.
                extract(library, nativesDirectory);
            } else {
                libraries.add(library.path());
            }
        }
        installAssets(version.getAsJsonObject("assetIndex"), progress);
        progress.accept("Minecraft " + id + " is installed and verified.");
        // The runtime defaults to the Java running this program; callers can swap it with
        // `withRuntimeExecutable`.
        return new Installation(id, gameDirectory, clientJar, defaultRuntime(), List.copyOf(libraries),
                nativesDirectory, version);
    }

    /**
     * Works offline and only checks that files exist, without checking their hashes or the natives
     * directory. It returns null when the version JSON, client jar or any selected library is
     * missing, but throws if the JSON cannot be parsed.
     */
    public Installation existing(String versionId) throws IOException {
        Path versionFile = versionFile(versionId);
        Path clientJar = clientJar(versionId);
        if (!Files.isRegularFile(versionFile) || !Files.isRegularFile(clientJar)) {
            return null;
        }
        JsonObject version = readJson(versionFile);
        List<Path> libraries = new ArrayList<>();
        for (LibraryFile library : libraryFiles(version)) {
            if (!Files.isRegularFile(library.path())) {
                return null;
            }
            if (!library.natives()) {
                libraries.add(library.path());
            }
        }
        return new Installation(versionId, gameDirectory, clientJar, defaultRuntime(), List.copyOf(libraries),
                nativesDirectory(versionId), version);
    }

    public List<String> installedModLoaderProfiles() throws IOException {
        Path versions = gameDirectory.resolve("versions");
        if (!Files.isDirectory(versions)) {
            return List.of();
        }
        List<String> profiles = new ArrayList<>();
        try (Stream<Path> directories = Files.list(versions)) {
            // Sorting by path gives a stable, alphabetical profile order.
            for (Path directory : directories.sorted().toList()) {
                String id = directory.getFileName().toString();
                // A directory counts only when it holds its own <id>.json with an `inheritsFrom`
                // member.
                if (Files.isRegularFile(versionFile(id)) && readJson(versionFile(id)).has("inheritsFrom")) {
                    profiles.add(id);
                }
            }
        }
        return profiles;
    }

    public String profileParent(String profileId) throws IOException {
        return readJson(versionFile(profileId)).get("inheritsFrom").getAsString();
    }

    /** A loader profile joined with its installed parent; the profile's missing libraries are fetched. */
    public Installation existingModLoaderProfile(String profileId) throws IOException {
        JsonObject profile = readJson(versionFile(profileId));
        String parentId = profile.get("inheritsFrom").getAsString();
        // The parent must already be installed, because it is never downloaded here; only the
        // profile's own libraries are fetched.
        Installation parent = existing(parentId);
        if (parent == null) {
            throw new IOException("Minecraft " + parentId + ", which " + profileId
                    + " builds on, is not installed. Click Install / Verify first.");
        }

        List<Path> libraries = new ArrayList<>();
        Set<String> profileArtifacts = new HashSet<>();
        for (LibraryFile library : libraryFiles(profile)) {
            // Progress for these downloads is discarded. Every profile library goes on the
            // classpath, and its group and artifact are recorded.
            fetch(library.url(), library.path(), library.sha1(), message -> { });
            libraries.add(library.path());
            profileArtifacts.add(library.groupAndArtifact());
        }
        for (LibraryFile library : libraryFiles(parent.version())) {
            // Parent libraries are skipped when the profile supplies the same group and artifact.
            // For example, with "a.b:c:2.0" in the profile and "a.b:c:1.0" in the parent, only 2.0
            // is used.
            if (!library.natives() && !profileArtifacts.contains(library.groupAndArtifact())) {
                libraries.add(library.path());
            }
        }

        // A deep copy keeps the merge from changing the JSON held by the parent Installation.
        JsonObject version = parent.version().deepCopy();
        for (Map.Entry<String, JsonElement> entry : profile.entrySet()) {
            // `jvm` and `game` lists are concatenated, parent entries first and then the
            // profile's, so the profile's arguments come later on the command line.
            if (entry.getKey().equals("arguments")) {
                JsonObject arguments = version.has("arguments") ? version.getAsJsonObject("arguments") : new JsonObject();
                for (Map.Entry<String, JsonElement> kind : entry.getValue().getAsJsonObject().entrySet()) {
                    JsonArray joined = arguments.has(kind.getKey()) ? arguments.getAsJsonArray(kind.getKey()) : new JsonArray();
                    joined.addAll(kind.getValue().getAsJsonArray());
                    arguments.add(kind.getKey(), joined);
                }
                version.add("arguments", arguments);
            } else if (!entry.getKey().equals("libraries") && !entry.getKey().equals("inheritsFrom")) {
                version.add(entry.getKey(), entry.getValue());
            }
        }
        // The profile reuses the parent's client jar and natives directory.
        return new Installation(profileId, gameDirectory, parent.clientJar(), defaultRuntime(),
                List.copyOf(libraries), parent.nativesDirectory(), version);
    }

    public boolean hasFabricMods() throws IOException {
        Path mods = gameDirectory.resolve("mods");
        if (!Files.isDirectory(mods)) {
            return false;
        }
        try (Stream<Path> files = Files.list(mods)) {
            // Only files ending in ".jar" are opened. It returns true at the first jar with
            // `fabric.mod.json` at its root, and a jar that cannot be opened as a zip throws.
            for (Path jar : files.filter(file -> file.toString().endsWith(".jar")).toList()) {
                try (ZipFile zip = new ZipFile(jar.toFile())) {
                    if (zip.getEntry("fabric.mod.json") != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public List<String> installedFabricProfiles(String gameVersion) throws IOException {
        List<String> fabricProfiles = new ArrayList<>();
        for (String profileId : installedModLoaderProfiles()) {
            JsonObject profile = readJson(versionFile(profileId));
            boolean fabricLoader = false;
            for (JsonElement library : array(profile, "libraries")) {
                // The profile counts as Fabric when any library name starts with the fabric-loader
                // coordinates, whatever the version after the colon.
                fabricLoader |= library.getAsJsonObject().get("name").getAsString().startsWith(FABRIC_LOADER_LIBRARY);
            }
            // The parent ID must equal `gameVersion` exactly.
            if (fabricLoader && gameVersion.equals(profile.get("inheritsFrom").getAsString())) {
                fabricProfiles.add(profileId);
            }
        }
        return fabricProfiles;
    }

    /** Whether rules allow something on this OS with the given features offered; formats.md has the rules. */
    static boolean allowed(JsonElement rules, Set<String> offeredFeatures) {
        if (rules == null) {
            return true;
        }
        // Rules apply in order and the last matching rule decides, while no match means not
        // allowed. For example, [allow, disallow with os osx] gives false on osx and true on
        // linux.
        boolean allowed = false;
        for (JsonElement element : rules.getAsJsonArray()) {
            JsonObject rule = element.getAsJsonObject();
            if (operatingSystemMatches(rule.getAsJsonObject("os"))
                    && featuresMatch(rule.getAsJsonObject("features"), offeredFeatures)) {
                allowed = "allow".equals(rule.get("action").getAsString());
            }
        }
        return allowed;
    }

    private static boolean operatingSystemMatches(JsonObject os) {
        if (os == null) {
            return true;
        }
        if (os.has("name") && !OS_NAME.equals(os.get("name").getAsString())) {
            return false;
        }
        // Architecture is compared against the raw `os.arch` string exactly, unlike the bit count
        // used for native classifiers.
        if (os.has("arch") && !System.getProperty("os.arch").equals(os.get("arch").getAsString())) {
            return false;
        }
        // The version value is a regex that only needs to be found somewhere in `os.version`.
        return !os.has("version")
                || Pattern.compile(os.get("version").getAsString()).matcher(System.getProperty("os.version")).find();
    }

    private static boolean featuresMatch(JsonObject features, Set<String> offeredFeatures) {
        if (features == null) {
            return true;
        }
        for (Map.Entry<String, JsonElement> feature : features.entrySet()) {
            // A feature set to true must be offered, and one set to false must not be.
            if (offeredFeatures.contains(feature.getKey()) != feature.getValue().getAsBoolean()) {
                return false;
            }
        }
        return true;
    }

    private List<LibraryFile> libraryFiles(JsonObject version) {
        Path librariesDirectory = gameDirectory.resolve("libraries");
        List<LibraryFile> files = new ArrayList<>();
        for (JsonElement element : array(version, "libraries")) {
            JsonObject library = element.getAsJsonObject();
            // Libraries are judged with no features offered, so a library rule that requires a
            // feature to be true excludes that library.
            if (!allowed(library.get("rules"), Set.of())) {
                continue;
            }
            // Coordinates are group:artifact:version with an optional classifier. Only group and
            // artifact identify a library when merging profiles.
            String[] coordinates = library.get("name").getAsString().split(":");
            String groupAndArtifact = coordinates[0] + ":" + coordinates[1];
            JsonObject downloads = library.getAsJsonObject("downloads");
            if (downloads == null) {
                // Maven repository layout: "a.b:c:1.0" gives a/b/c/1.0/c-1.0.jar, and a fourth
                // part "x" gives c-1.0-x.jar. That same relative path is used both in the URL and
                // under libraries/.
                String path = coordinates[0].replace('.', '/') + "/" + coordinates[1] + "/" + coordinates[2] + "/"
                        + coordinates[1] + "-" + coordinates[2] + (coordinates.length > 3 ? "-" + coordinates[3] : "")
                        + ".jar";
                // The default repository is used when there is no `url`, and a trailing slash is
                // added when the base lacks one.
                String base = library.has("url") ? library.get("url").getAsString() : LIBRARIES_URL;
                files.add(new LibraryFile(groupAndArtifact, (base.endsWith("/") ? base : base + "/") + path,
                        librariesDirectory.resolve(path), library.has("sha1") ? library.get("sha1").getAsString() : null,
                        false, List.of()));
                continue;
            }
            // One library can contribute both a classpath artifact and a natives jar.
            if (downloads.has("artifact")) {
                files.add(downloadedLibrary(groupAndArtifact, downloads.getAsJsonObject("artifact"), false, List.of()));
            }
            JsonObject natives = library.getAsJsonObject("natives");
            JsonObject classifiers = downloads.getAsJsonObject("classifiers");
            // The natives map is keyed by OS name, and `${arch}` becomes the bit count, so
            // "natives-windows-${arch}" becomes "natives-windows-64" on a 64-bit JVM.
            String classifier = natives != null && natives.has(OS_NAME)
                    ? natives.get(OS_NAME).getAsString().replace("${arch}", ARCHITECTURE_BITS)
                    : null;
            if (classifier != null && classifiers != null && classifiers.has(classifier)) {
                List<String> excludes = new ArrayList<>();
                if (library.has("extract")) {
                    array(library.getAsJsonObject("extract"), "exclude").forEach(prefix -> excludes.add(prefix.getAsString()));
                }
                files.add(downloadedLibrary(groupAndArtifact, classifiers.getAsJsonObject(classifier), true, excludes));
            }
        }
        return files;
    }

    private LibraryFile downloadedLibrary(String groupAndArtifact, JsonObject artifact, boolean natives,
                                          List<String> extractExcludes) {
        return new LibraryFile(groupAndArtifact, artifact.get("url").getAsString(),
                gameDirectory.resolve("libraries").resolve(artifact.get("path").getAsString()),
                artifact.get("sha1").getAsString(), natives, extractExcludes);
    }

    private void installAssets(JsonObject assetIndex, Consumer<String> progress) throws IOException {
        Path assets = gameDirectory.resolve("assets");
        Path indexFile = assets.resolve("indexes").resolve(assetIndex.get("id").getAsString() + ".json");
        fetch(assetIndex.get("url").getAsString(), indexFile, assetIndex.get("sha1").getAsString(), progress);
        JsonObject objects = readJson(indexFile).getAsJsonObject("objects");
        progress.accept("Checking " + objects.size() + " assets...");
        for (Map.Entry<String, JsonElement> object : objects.entrySet()) {
            String hash = object.getValue().getAsJsonObject().get("hash").getAsString();
            // Objects are stored under the first two hex characters of their hash, so "ab12…"
            // lives at ab/ab12…. That location serves as both the URL suffix and the file path.
            String location = hash.substring(0, 2) + "/" + hash;
            // The asset's hash is its SHA-1, so `fetch` verifies each object against it.
            fetch(RESOURCES_URL + location, assets.resolve("objects").resolve(location), hash, progress);
        }
    }

    private static void extract(LibraryFile library, Path nativesDirectory) throws IOException {
        Files.createDirectories(nativesDirectory);
        try (ZipFile zip = new ZipFile(library.path().toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                Path target = nativesDirectory.resolve(entry.getName());
                // Directory entries are skipped because parent directories are created as needed.
                // Entries whose name starts with an exclude prefix, such as "META-INF/", are
                // skipped too.
                if (entry.isDirectory() || library.extractExcludes().stream().anyMatch(entry.getName()::startsWith)) {
                    continue;
                }
                Files.createDirectories(target.getParent());
                try (InputStream input = zip.getInputStream(entry)) {
                    // Existing files are overwritten, so reinstalling refreshes the natives.
                    Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private void fetch(String url, Path target, String sha1, Consumer<String> progress) throws IOException {
        // An existing file is kept when its hash matches, or whenever no hash is known. The whole
        // file is read into memory to hash it.
        if (Files.isRegularFile(target) && (sha1 == null || sha1.equalsIgnoreCase(sha1(Files.readAllBytes(target))))) {
            return;
        }
        // `relativize` assumes the target is under the game directory, which holds because every
        // target is built from it.
        progress.accept("Downloading " + gameDirectory.relativize(target));
        byte[] content = ServiceClient.download(url);
        // A mismatching download is never written, so a good file already on disk is not replaced
        // by bad content.
        if (sha1 != null && !sha1.equalsIgnoreCase(sha1(content))) {
            throw new IOException("The download of " + target.getFileName() + " does not match its official SHA-1. "
                    + "Try Install / Verify again.");
        }
        Files.createDirectories(target.getParent());
        Files.write(target, content);
    }

    private JsonObject manifest() throws IOException {
        // The manifest is downloaded again on every call; nothing is cached.
        return ServiceClient.parseJson(ServiceClient.download(VERSION_MANIFEST_URL), "The official version list");
    }

    private static String latestRelease(JsonObject manifest) {
        return manifest.getAsJsonObject("latest").get("release").getAsString();
    }

    private Path versionFile(String versionId) {
        return gameDirectory.resolve("versions").resolve(versionId).resolve(versionId + ".json");
    }

    private Path clientJar(String versionId) {
        return gameDirectory.resolve("versions").resolve(versionId).resolve(versionId + ".jar");
    }

    private Path nativesDirectory(String versionId) {
        return gameDirectory.resolve("versions").resolve(versionId).resolve("natives");
    }

    private static JsonObject readJson(Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            throw new IOException(file + " is missing. Install the version or profile again.");
        }
        return ServiceClient.parseJson(Files.readAllBytes(file), file.toString());
    }

    private static JsonArray array(JsonObject object, String member) {
        return object.has(member) ? object.getAsJsonArray(member) : new JsonArray();
    }

    private static Path defaultRuntime() {
        // The runtime is java, or java.exe on Windows, in the bin directory of the running JVM's
        // home.
        return Path.of(System.getProperty("java.home"), "bin", OS_NAME.equals("windows") ? "java.exe" : "java");
    }

    private static String operatingSystemName() {
        String name = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        // "win" is checked before "mac", and anything matching neither is treated as "linux".
        return name.contains("win") ? "windows" : name.contains("mac") ? "osx" : "linux";
    }

    private static String sha1(byte[] content) {
        try {
            // Produces lowercase hex, which `fetch` compares without regard to case.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(content));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("This Java runtime has no SHA-1.", exception);
        }
    }
}
