package bravevex.lonicera.backup;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The WebDAV server of the backup tests: the one that LONICERA_WEBDAV_URL names (with LONICERA_WEBDAV_USER and
 * LONICERA_WEBDAV_PASSWORD), else Debian's lighttpd with .ci/webdav.conf, started here on a free loopback port
 * with a new root under target/ and the user of .ci/webdav.users, and stopped when the tests end.
 */
final class WebDav {
    static String user;
    static String password;
    private static String url;

    private WebDav() {
    }

    /** The server's address; the first call starts lighttpd when LONICERA_WEBDAV_URL is unset. */
    static synchronized String url() throws Exception {
        if (url == null && System.getenv("LONICERA_WEBDAV_URL") != null) {
            user = System.getenv("LONICERA_WEBDAV_USER");
            password = System.getenv("LONICERA_WEBDAV_PASSWORD");
            url = System.getenv("LONICERA_WEBDAV_URL");
        } else if (url == null) {
            String[] login = new String(Files.readAllBytes(Paths.get(".ci/webdav.users"))).trim().split(":", 2);
            int port;
            try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                port = free.getLocalPort();
            }
            Files.createDirectories(Paths.get("target"));
            String root = Files.createTempDirectory(Paths.get("target").toAbsolutePath(), "webdav").toString();
            ProcessBuilder builder = new ProcessBuilder("lighttpd", "-D", "-f", ".ci/webdav.conf").redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(root + ".log")));
            builder.environment().put("WEBDAV_ROOT", root);
            builder.environment().put("WEBDAV_USERS", new File(".ci/webdav.users").getAbsolutePath());
            builder.environment().put("WEBDAV_PORT", String.valueOf(port));
            Process server = builder.start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            for (int tries = 1; ; tries++) {
                try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                    break;
                } catch (IOException notYet) {
                    if (!server.isAlive() || tries == 100) {
                        throw new IllegalStateException("lighttpd did not start, see " + root + ".log", notYet);
                    }
                    Thread.sleep(100);
                }
            }
            user = login[0];
            password = login[1];
            url = "http://127.0.0.1:" + port + "/";
        }
        return url;
    }
}
