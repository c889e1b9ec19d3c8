/*
 * Wraps a Sardine WebDAV client rooted at one directory URL on a server. The constructor
 * normalises the server and directory into URLs ending in "/" and gives the client a TLS socket
 * factory built on the platform's default SSL socket factory. connect checks the credentials,
 * ensureDirectoryExists creates the directory, and putFile, deleteFile and getAllFiles address
 * each file as directoryUrl plus its encoded name. getAllFiles first lists and filters the
 * directory, then streams each file into a local folder, reporting progress before each one.
 */
package bravevex.android.sdk.webdav;

import com.github.sardine.DavResource;
import com.github.sardine.Sardine;
import com.github.sardine.impl.SardineImpl;

import org.apache.http.HttpHost;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * 一个 WebDAV 服务器上的目录，读写由 Sardine 客户端完成
 */
public class WebDavFileSystem {

    /**
     * Called with the 1-based number of the file about to be downloaded and the total count.
     */
    public interface ProgressListener {
        void onProgress(int progress, int max);
    }

    private final String serverUrl;
    private final String directoryUrl;
    private final Sardine sardine;

    /**
     * @param server    服务器地址
     * @param username  用户名
     * @param password  密码
     * @param directory 服务器上的目录，相对于服务器地址
     */
    public WebDavFileSystem(String server, String username, String password, String directory) {
        this.serverUrl = server.endsWith("/") ? server : server + "/";
        // Strips leading and trailing slashes, so "/a/b/" becomes "a/b"; null or "///" gives "",
        // which roots the directory at the server itself.
        String dir = directory == null ? "" : directory.replaceAll("^/+|/+$", "");
        // encode turns "%2F" back into "/", so a nested directory such as "a/b" keeps its
        // separators.
        this.directoryUrl = dir.isEmpty() ? serverUrl : serverUrl + encode(dir) + "/";
        this.sardine = new SardineImpl(username, password) {
            @Override
            protected ConnectionSocketFactory createDefaultSecureSocketFactory() {
                return new PlatformTlsSocketFactory();
            }
        };
    }

    /**
     * TLS through the platform's own socket factory. The client library's SSLConnectionSocketFactory
     * cannot load where the platform ships its own older org.apache.http.conn.ssl classes.
     */
    private static final class PlatformTlsSocketFactory implements LayeredConnectionSocketFactory {
        /**
         * Returns an unconnected plain socket; TLS is added only after connecting, in
         * createLayeredSocket.
         */
        @Override
        public Socket createSocket(HttpContext context) {
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                                    InetSocketAddress localAddress, HttpContext context) throws IOException {
            // Reuses the socket handed in by the connection manager if there is one, binds it when
            // a local address is asked for, and connects it within the timeout before wrapping it
            // in TLS for the host name.
            Socket plain = socket != null ? socket : createSocket(context);
            if (localAddress != null) {
                plain.bind(localAddress);
            }
            plain.connect(remoteAddress, connectTimeout);
            return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            // autoClose is true, so closing the TLS socket also closes the plain socket beneath
            // it.
            SSLSocket sslSocket = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(socket, target, port, true);
            // The server's certificate must name the host.
            SSLParameters parameters = sslSocket.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(parameters);
            // The explicit handshake makes certificate or protocol failures surface here as an
            // IOException, not on the first read or write.
            sslSocket.startHandshake();
            return sslSocket;
        }
    }

    /**
     * URLEncoder uses form encoding, so spaces come out as "+" and are changed to "%20"; "my
     * file.db" becomes "my%20file.db". UTF-8 is a required charset, so the catch only rewraps the
     * checked exception.
     */
    private static String encode(String name) {
        try {
            return URLEncoder.encode(name, "UTF-8").replace("+", "%20").replace("%2F", "/");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 以给定的用户名和密码访问服务器地址，失败时抛出异常
     */
    public void connect() throws IOException {
        // Depth 0 lists only the root resource itself; bad credentials or an unreachable server
        // throw.
        sardine.list(serverUrl, 0);
    }

    public void ensureDirectoryExists() throws IOException {
        // An existing directory is left untouched; only the collection at directoryUrl itself is
        // created.
        if (!sardine.exists(directoryUrl)) {
            sardine.createDirectory(directoryUrl);
        }
    }

    public void putFile(File file) throws IOException {
        // Rejects directories and missing files before any request is sent.
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        sardine.put(directoryUrl + encode(file.getName()), file, "application/octet-stream");
    }

    public void deleteFile(String name) throws IOException {
        sardine.delete(directoryUrl + encode(name));
    }

    /**
     * 下载目录中被 filter 接受的全部文件到 localDir；目录不存在时什么也不下载
     */
    public void getAllFiles(File localDir, FilenameFilter filter, ProgressListener listener) throws IOException {
        // Creates localDir when it is absent; if it neither exists nor can be made, this throws
        // before any network call.
        if (!localDir.exists() && !localDir.mkdirs()) {
            throw new FileNotFoundException(localDir.getPath());
        }
        // A missing remote directory returns without downloading anything and without calling the
        // listener.
        if (!sardine.exists(directoryUrl)) {
            return;
        }

        List<DavResource> files = new ArrayList<>();
        // A depth-1 listing includes the directory itself, which isDirectory skips along with any
        // subdirectories; the filter is passed localDir as its directory argument.
        for (DavResource resource : sardine.list(directoryUrl, 1)) {
            if (!resource.isDirectory() && (filter == null || filter.accept(localDir, resource.getName()))) {
                files.add(resource);
            }
        }

        // Collecting first gives the total count for progress: three files give (1,3), (2,3),
        // (3,3).
        for (int i = 0; i < files.size(); i++) {
            if (listener != null) {
                listener.onProgress(i + 1, files.size());
            }
            String name = files.get(i).getName();
            InputStream in = sardine.get(directoryUrl + encode(name));
            try {
                // Writes to a local file of the same name, replacing any file already there; the
                // nested finally blocks close output, then input, even when the copy fails.
                OutputStream out = new FileOutputStream(new File(localDir, name));
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        }
    }
}
