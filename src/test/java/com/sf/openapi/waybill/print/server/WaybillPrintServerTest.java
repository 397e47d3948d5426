package com.sf.openapi.waybill.print.server;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import org.junit.Test;

public class WaybillPrintServerTest {

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    // GET一个地址, 非200时抛出IOException
    private static String get(int port, String path) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        try (Scanner scanner = new Scanner(conn.getInputStream(), "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }

    @Test
    public void mainServesBundledWarAndLogsRequest() throws Exception {
        int port = freePort();
        WaybillPrintServer.main(new String[] { String.valueOf(port) });
        String path = "/index.html?main=" + System.nanoTime();
        assertTrue(get(port, path).contains("Waybill print service"));
        assertFalse(new File(getClass().getResource("/").getFile(), "temp.war").exists());
        String log = new String(Files.readAllBytes(new File("jetty.log").toPath()), "UTF-8");
        assertTrue(log.contains("GET " + path));
    }

    @Test
    public void getInstanceIsSharedAndStops() throws Exception {
        int port = freePort();
        WaybillPrintServer server = WaybillPrintServer.getInstance(port);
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
    public void defaultConstructorServesWebRootOn8080() throws Exception {
        WaybillPrintServer server = new WaybillPrintServer();
        server.start();
        try {
            assertTrue(get(8080, "/").contains("Waybill print service"));
        } finally {
            server.stop();
        }
    }
}
