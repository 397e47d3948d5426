/*
 * Integration tests that start WaybillPrintServer in four ways (main, the shared getInstance, the
 * port constructor under a jar-like class loader, and the default constructor) and check that each
 * answers HTTP requests with the bundled page. Tests share the system temp directory, the
 * jetty.log file in the working directory, and port 8080.
 */
package com.sf.openapi.waybill.print.server;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Scanner;

import org.junit.Test;

public class WaybillPrintServerTest {

    /**
     * Binding port 0 lets the OS pick a free port; the socket is closed before returning, so the
     * server can bind that number afterwards.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    // GET一个地址, 非200时抛出IOException
    private static String get(int port, String path) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        try (Scanner scanner = new Scanner(conn.getInputStream(), "UTF-8")) {
            // The "\\A" delimiter matches only at the start of input, so next() returns the whole
            // response body.
            return scanner.useDelimiter("\\A").next();
        }
    }

    private static final File TMP = new File(System.getProperty("java.io.tmpdir"));

    private static int tempWars() {
        return TMP.list((dir, name) -> name.startsWith("temp") && name.endsWith(".war")).length;
    }

    @Test
    public void mainServesBundledWarAndLogsRequest() throws Exception {
        int port = freePort();
        // Counting temp*.war files before and after main checks that starting the server leaves no
        // extra extracted war file behind.
        int wars = tempWars();
        WaybillPrintServer.main(new String[] { String.valueOf(port) });
        // The nanoTime query makes the path unique, so the log check below can only match this
        // request.
        String path = "/index.html?main=" + System.nanoTime();
        assertTrue(get(port, path).contains("Waybill print service"));
        assertEquals(wars, tempWars());
        // war解压到系统临时目录, 而不是根目录
        assertTrue(new File(TMP, "webapp/index.html").exists());
        // 请求日志在响应发出之后才写入, 稍等片刻
        String log = "";
        // Polls up to 50 times at 100 ms intervals, which waits about five seconds at most.
        for (int i = 0; i < 50 && !log.contains("GET " + path); i++) {
            Thread.sleep(100);
            log = new String(Files.readAllBytes(new File("jetty.log").toPath()), "UTF-8");
        }
        assertTrue(log.contains("GET " + path));
    }

    @Test
    public void getInstanceIsSharedAndStops() throws Exception {
        int port = freePort();
        WaybillPrintServer server = WaybillPrintServer.getInstance(port);
        // A second call with a different port still returns the first instance.
        assertSame(server, WaybillPrintServer.getInstance(freePort()));
        server.start();
        assertTrue(get(port, "/").contains("Waybill print service"));
        server.stop();
        try {
            get(port, "/");
            fail("server still answers after stop");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void portConstructorWorksFromJar() throws Exception {
        // 与jar包中运行时一样, 类路径根目录getResource("")返回null
        String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[entries.length];
        for (int i = 0; i < entries.length; i++) {
            urls[i] = new File(entries[i]).toURI().toURL();
        }
        // A null parent stops delegation to the application loader, so the server class is loaded
        // afresh and must be driven through reflection.
        ClassLoader loader = new URLClassLoader(urls, null) {
            @Override
            public URL getResource(String name) {
                return name.isEmpty() ? null : super.getResource(name);
            }
        };
        int port = freePort();
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        // The context loader is swapped so code reading it sees the jar-like loader; the finally
        // block restores it for later tests.
        Thread.currentThread().setContextClassLoader(loader);
        try {
            Object server = loader.loadClass(WaybillPrintServer.class.getName()).getConstructor(int.class).newInstance(port);
            server.getClass().getMethod("start").invoke(server);
            assertTrue(get(port, "/").contains("Waybill print service"));
            server.getClass().getMethod("stop").invoke(server);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    @Test
    public void defaultConstructorServesWebRootOn8080() throws Exception {
        WaybillPrintServer server = new WaybillPrintServer();
        server.start();
        try {
            assertTrue(get(8080, "/").contains("Waybill print service"));
        } finally {
            // Stopping in finally frees port 8080 even when the assertion fails.
            server.stop();
        }
    }
}
