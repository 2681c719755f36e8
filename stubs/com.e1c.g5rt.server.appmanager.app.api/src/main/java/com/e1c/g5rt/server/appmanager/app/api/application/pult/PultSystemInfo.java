package com.e1c.g5rt.server.appmanager.app.api.application.pult;

import com.e1c.annotations.Nullable;

/**
 * The machine the server runs on; a value that cannot be read is null.
 *
 * @param hostName the host name
 * @param osName the operating system's name
 * @param maxMemoryMb the memory the server may use, in megabytes
 * @param processors the number of processors
 * @param osType the kind of operating system
 * @param is64bit whether the system is 64-bit
 */
public record PultSystemInfo(@Nullable String hostName, @Nullable String osName, @Nullable Integer maxMemoryMb,
        @Nullable Integer processors, @Nullable PultOsType osType, boolean is64bit) {
}
