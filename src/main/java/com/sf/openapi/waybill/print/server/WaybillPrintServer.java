/*
 * Runs an embedded Jetty server that hosts one web application. The port constructor copies a WAR
 * bundled on the classpath into a temp file. initialize then wires one connector, a handler
 * collection (contexts, default handler, request log) and a WebAppContext rooted at that WAR or at
 * a WebRoot directory. start launches the server and then deletes the temp copy; stop halts it.
 * getInstance shares a single instance, built with the first port it receives.
 */
package com.sf.openapi.waybill.print.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Handler;
import org.mortbay.jetty.NCSARequestLog;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.handler.ContextHandlerCollection;
import org.mortbay.jetty.handler.DefaultHandler;
import org.mortbay.jetty.handler.HandlerCollection;
import org.mortbay.jetty.handler.RequestLogHandler;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.webapp.WebAppContext;

public class WaybillPrintServer {
    
    private Server server;
    
    private int port;
    
    private final int DEFAULTPORT = 8080;
    
    // jetty Connector
    private Connector connector = new SelectChannelConnector();
    
    // handlers
    private HandlerCollection handlers = new HandlerCollection();
    
    private ContextHandlerCollection contexts = new ContextHandlerCollection();
    
    private RequestLogHandler requestLogHandler = new RequestLogHandler();
    
    private WebAppContext context; // the webapp
    
    private static WaybillPrintServer waybillPrintServer = null;
    
    private File tempFile;
    
    /**
     * Later calls return the existing instance and ignore their port; locking on the class ensures
     * concurrent first calls create only one server.
     */
    public static WaybillPrintServer getInstance(int port) throws Exception {
        
        synchronized (WaybillPrintServer.class) {
            if (waybillPrintServer == null) {
                waybillPrintServer = new WaybillPrintServer(port);
            }
        }
        
        return waybillPrintServer;
    }
    
    /**
     * webAppDir默认为当前工作目录下的WebRoot目录
     * @throws IOException 
     */
    public WaybillPrintServer() throws IOException {
        // Null and 0 make initialize use WebRoot under the working directory, port 8080, no host
        // binding and the default log file; the context path stays null.
        initialize(null, 0, null, null, null);
    }
    
    public WaybillPrintServer(int port) throws IOException {
        
        //从jar包中读取war包并写入临时文件
        final String warName = "/waybill-print-service.war";
        // The WAR must sit at the classpath root; otherwise in is null and the read loop below
        // throws NullPointerException.
        InputStream in = this.getClass().getResourceAsStream(warName);
        // The war is copied to a new file in the system temp directory, which also works when
        // running from a jar.
        tempFile = File.createTempFile("temp", ".war");
        if(!tempFile.exists()){
            tempFile.createNewFile();
        }
        OutputStream os = new FileOutputStream(tempFile);
        int bytesRead = 0;
        byte[] buffer = new byte[2048];
        // read returns -1 only at end of stream, and bytesRead limits each write to the bytes
        // actually filled in that chunk.
        while ((bytesRead = in.read(buffer, 0, 2048)) != -1) {
            os.write(buffer, 0, bytesRead);
        }

        os.flush();
        os.close();
        in.close();
        
        initialize(tempFile, port, "0.0.0.0", "/", null);
    }
    
    private void initialize(File webAppDir, int port, String host, String ctxPath,
            File logFile) throws IOException {
        webAppDir = webAppDir == null ? new File(new File("").getAbsoluteFile() , "WebRoot") : webAppDir;
        
        server = new Server();
        // Port 0 means default, so 0 becomes 8080; any other value is used as given.
        this.port = port == 0 ? DEFAULTPORT : port;
        connector.setPort(this.port);
        
        // A host is set only when longer than one character, so null or a one-character host
        // leaves the connector's default binding.
        if (host != null && host.length() > 1) {
            connector.setHost(host);
        }
        
        server.setConnectors(new Connector[] { connector });
        // Contexts get the request first, DefaultHandler answers what no context handled, and the
        // log handler records the request.
        handlers.setHandlers(new Handler[] { contexts, new DefaultHandler(),
                requestLogHandler });
        context = new WebAppContext(contexts, webAppDir.getAbsolutePath(),
                ctxPath);
        
        context.setTempDirectory(new File(System.getProperty("java.io.tmpdir")));
        server.addHandler(handlers);
        
        // The default log is jetty.log in the working directory; createNewFile leaves an existing
        // file untouched.
        logFile = logFile == null ? new File(new File("").getAbsoluteFile() ,
                "/jetty.log") : logFile;
        logFile.createNewFile();
        
        NCSARequestLog requestLog = new NCSARequestLog(logFile.getAbsolutePath());
        requestLog.setExtended(false);
        requestLogHandler.setRequestLog(requestLog);
        server.setSendServerVersion(true);
    }
    
    public void start() throws Exception {
        if (null != server && !server.isRunning()) {
            server.start();
        }
        // The temp WAR is removed only after server.start() returns, so the file exists while the
        // context deploys.
        if(null != tempFile && tempFile.exists()){
            tempFile.delete();
        }
    }
    
    public void stop() throws Exception {
        if (null != server && !server.isStopping()) {
            server.stop();
        }
    }
    
    public static void main(String[] args) throws IOException, Exception {
        if(null != args && args.length > 0){
            // The first argument is the port, and non-numeric text throws NumberFormatException;
            // with no arguments port 4040 is used.
            int port = Integer.valueOf(args[0]);
            new WaybillPrintServer(port).start();
        }else{
            new WaybillPrintServer(4040).start();
        }
    }
}
