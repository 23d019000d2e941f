/*
 * Launchers for the core stand-ins: writes libxray.so and libsingbox.so into a folder that the tests make the app's
 * nativeLibraryDir. Each is a two-line shell script that execs this JVM on CoreStandIn (so Process.destroy stops it),
 * passing the avpn.backend setting as it is at install time.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class CoreBinaries {
    private CoreBinaries() {
    }

    public static void install(File nativeLibraryDir) throws IOException {
        nativeLibraryDir.mkdirs();
        String java = new File(System.getProperty("java.home"), "bin/java").getAbsolutePath();
        // The folder that holds standin/CoreStandIn.class (test classloaders may give no code source).
        String classes = new File(CoreStandIn.class.getResource("CoreStandIn.class").getPath()).getParentFile().getParentFile().getAbsolutePath();
        String backend = System.getProperty("avpn.backend", "");
        for (String name : new String[] {"xray", "singbox"}) {
            File launcher = new File(nativeLibraryDir, "lib" + name + ".so");
            String script = "#!/bin/sh\nexec '" + java + "' -XX:TieredStopAtLevel=1 -XX:+UseSerialGC -Xshare:auto"
                    + (backend.isEmpty() ? "" : " -Davpn.backend=" + backend)
                    + " -cp '" + classes + "' standin.CoreStandIn " + name + " \"$@\"\n";
            Files.write(launcher.toPath(), script.getBytes(StandardCharsets.UTF_8));
            launcher.setExecutable(true);
        }
    }
}
