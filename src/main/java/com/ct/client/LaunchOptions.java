package com.ct.client;

/** What a launch is started with: heap sizes, window size, demo mode, JVM flags and the version type shown in game. */
public record LaunchOptions(
        int minimumMemoryMb,
        int maximumMemoryMb,
        boolean customResolution,
        int width,
        int height,
        boolean demo,
        boolean recommendedJvmFlags,
        String versionType
) {
    public LaunchOptions {
        if (minimumMemoryMb <= 0 || maximumMemoryMb <= 0) {
            throw new IllegalArgumentException("Memory sizes must be positive numbers of megabytes.");
        }
        if (minimumMemoryMb > maximumMemoryMb) {
            throw new IllegalArgumentException("The minimum memory must not be above the maximum memory.");
        }
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("The window width and height must be positive numbers.");
        }
    }

    public static LaunchOptions defaults() {
        return new LaunchOptions(2048, 4096, false, 854, 480, false, true, "release");
    }
}
