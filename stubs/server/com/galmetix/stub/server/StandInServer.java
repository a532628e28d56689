/*
 * Stand-in for the servers the app talks to, which cannot be had here: its own backend (every
 * host in the *Api classes and InitConfig), the qiniu upload (upload.qiniu.com, http and https)
 * with the image domain it hands out, and the douban group pages (www.douban.com, http and https).
 * One small working server on this machine, reached as an HTTP proxy: the app's URLs stay as
 * written and pointJvmHere() sets the JVM's standard proxy settings to it. Plain requests arrive
 * in absolute form; https arrives as CONNECT, answered with TLS under a certificate for the hosts
 * the app calls with https, made with the JDK's keytool and trusted by pointJvmHere().
 * Replies are computed from the state in Backend and Douban.
 */
package com.galmetix.stub.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class StandInServer {

    static final String[] TLS_HOSTS = {"upload.qiniu.com", "www.douban.com", "img.photo-club.example",
            "www.galmetix.com", "www.app-host.example", "www.sample-site.example", "www.app-server.example",
            "www.photo-club.example"};
    private static final char[] PASSWORD = "standin".toCharArray();

    public final Backend backend;
    public final Douban douban;
    /** Every request that arrived, in order. */
    public final List<Http.Request> requests = new CopyOnWriteArrayList<Http.Request>();
    private final ServerSocket serverSocket;
    private final SSLContext sslContext;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "stand-in");
        thread.setDaemon(true);
        return thread;
    });

    public StandInServer(File workDir) throws Exception {
        workDir.mkdirs();
        douban = new Douban();
        backend = new Backend(new File(workDir, "sms.txt"), douban);
        // named after its hosts, so a certificate made for fewer hosts is not reused
        sslContext = makeSslContext(new File(workDir, "stand-in-" + Integer.toHexString(java.util.Arrays.hashCode(TLS_HOSTS)) + ".p12"));
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        pool.execute(this::acceptLoop);
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    /** The setting that points the app here: the JVM's proxy settings, and trust in the stand-in's certificate. */
    public void pointJvmHere() throws Exception {
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(port()));
        }
        System.setProperty("http.nonProxyHosts", "");
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    }

    private static SSLContext makeSslContext(File keystore) throws Exception {
        if (!keystore.exists()) {
            StringBuilder san = new StringBuilder("SAN=");
            for (String host : TLS_HOSTS) {
                san.append(san.length() > 4 ? "," : "").append("dns:").append(host);
            }
            Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=stand-in", "-ext", san.toString(), "-storetype", "PKCS12",
                    "-keystore", keystore.getPath(), "-storepass", new String(PASSWORD),
                    "-keypass", new String(PASSWORD)).inheritIO().start();
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                pool.execute(() -> serve(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Each connection carries one request, or one request inside a CONNECT tunnel, and is then
     * closed, whereas an HTTP/1.1 server normally keeps a connection open for further requests;
     * the Connection: close header sent by write() tells the client not to reuse it.
     */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            Http.Request request = read(in, "http", null);
            if (request == null) {
                return;
            }
            if ("CONNECT".equals(request.method)) {
                OutputStream out = s.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                String host = request.path.split(":")[0];
                SSLSocket tls = (SSLSocket) sslContext.getSocketFactory().createSocket(s, host, 443, false);
                tls.setUseClientMode(false);
                Http.Request inner = read(new BufferedInputStream(tls.getInputStream()), "https", host);
                if (inner != null) {
                    write(tls.getOutputStream(), route(inner));
                }
                tls.close();
            } else {
                write(s.getOutputStream(), route(request));
            }
        } catch (Exception e) {
            if (!serverSocket.isClosed()) {
                e.printStackTrace();
            }
        }
    }

    private Http.Response route(Http.Request request) {
        requests.add(request);
        try {
            if ("upload.qiniu.com".equals(request.host) || Backend.IMAGE_HOST.equals(request.host)) {
                return backend.images(request);
            }
            if ("www.douban.com".equals(request.host)) {
                return douban.handle(request);
            }
            return backend.handle(request);
        } catch (RuntimeException e) {
            e.printStackTrace();
            Http.Response response = Http.Response.html("<html><head><title>500</title></head></html>");
            response.status = 500;
            return response;
        }
    }

    private static Http.Request read(InputStream in, String scheme, String host) throws IOException {
        String line = readLine(in);
        if (line == null || line.isEmpty()) {
            return null;
        }
        String[] parts = line.split(" ");
        Http.Request request = new Http.Request();
        request.method = parts[0];
        request.scheme = scheme;
        String target = parts[1];
        for (String header = readLine(in); header != null && !header.isEmpty(); header = readLine(in)) {
            int colon = header.indexOf(':');
            request.headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
        }
        if (target.startsWith("http://") || target.startsWith("https://")) {
            int hostStart = target.indexOf("://") + 3;
            int pathStart = target.indexOf('/', hostStart);
            host = target.substring(hostStart, pathStart < 0 ? target.length() : pathStart);
            target = pathStart < 0 ? "/" : target.substring(pathStart);
        }
        request.host = host != null ? host : request.headers.getOrDefault("host", "");
        request.host = request.host.split(":")[0];
        int q = target.indexOf('?');
        request.path = q < 0 ? target : target.substring(0, q);
        Http.decodeQuery(q < 0 ? null : target.substring(q + 1), request.query);
        request.body = readBody(in, request);
        request.parseBody();
        return request;
    }

    private static byte[] readBody(InputStream in, Http.Request request) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Only chunked and Content-Length bodies are read, and after the last chunk a single line
        // is skipped, so trailer fields, which chunked coding allows, are not handled as a real
        // server would.
        if ("chunked".equalsIgnoreCase(request.headers.get("transfer-encoding"))) {
            for (int size = Integer.parseInt(readLine(in).trim(), 16); size > 0; size = Integer.parseInt(readLine(in).trim(), 16)) {
                body.write(in.readNBytes(size));
                readLine(in);
            }
            readLine(in);
        } else if (request.headers.containsKey("content-length")) {
            body.write(in.readNBytes(Integer.parseInt(request.headers.get("content-length"))));
        }
        return body.toByteArray();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return c == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
    }

    private static void write(OutputStream out, Http.Response response) throws IOException {
        // Every status other than 200 and 302 gets the reason phrase Error, where HTTP names each
        // one, such as Not Found for 404 and Internal Server Error for 500; clients are meant to
        // act on the number alone.
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(response.status)
                .append(response.status == 200 ? " OK" : response.status == 302 ? " Found" : " Error").append("\r\n")
                .append("Content-Type: ").append(response.contentType).append("\r\n")
                .append("Content-Length: ").append(response.body.length).append("\r\n")
                .append("Connection: close\r\n");
        if (response.location != null) {
            head.append("Location: ").append(response.location).append("\r\n");
        }
        for (String cookie : response.cookies) {
            head.append("Set-Cookie: ").append(cookie).append("\r\n");
        }
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        out.write(response.body);
        out.flush();
    }
}
