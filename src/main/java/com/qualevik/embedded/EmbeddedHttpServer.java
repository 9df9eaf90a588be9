/*
 * Runs an embedded HTTP and/or HTTPS server that serves static files plus servlets found by
 * scanning for @WebServlet classes. start(ClassLoader) stops any running servers and reloads
 * server.properties. It may schedule an auto-shutdown, then instantiates, initializes and
 * registers each servlet by URL pattern in a map that every DelegateHttpHandler reads. One cached
 * thread pool serves as the executor for both servers and their handlers. stop() shuts the pool,
 * cancels the timer and stops both servers, while a JVM shutdown hook added once per instance
 * destroys each distinct registered servlet.
 */
package com.qualevik.embedded;

import com.qualevik.embedded.handler.DelegateHttpHandler;
import com.qualevik.embedded.handler.StaticHttpHandler;
import com.qualevik.embedded.httpserver.HttpServer;
import com.qualevik.embedded.httpserver.HttpsConfigurator;
import com.qualevik.embedded.httpserver.HttpsServer;
import com.qualevik.embedded.servlet.EmbeddedServletConfig;
import com.qualevik.logtrace4j.ErrorContextFactory;
import com.qualevik.message.MessageFormatter;
import com.qualevik.reflection4j.GlobalSystemMetadata;
import com.qualevik.reflection4j.MetaClass;
import com.qualevik.reflection4j.resource.ClassScanner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;

public class EmbeddedHttpServer {
    /**
     * Null means that protocol is not running; start and stop decide what to do from the nullness
     * of these two fields.
     */
    HttpServer httpServer;
    HttpsServer httpsServer;

    /**
     * Recreated on every start and handed to the servers and to every handler as their executor.
     */
    ExecutorService threadPool;
    /**
     * Only created when null; stop cancels and clears it, so a later start schedules a fresh one.
     */
    Timer timer;
    /**
     * Keeps restarts from adding a second shutdown hook for the same instance.
     */
    boolean shutdownHookAdded;

    /**
     * Cleared and refilled by initConfig on each start; when nothing is loaded, every lookup falls
     * back to its hard-coded default.
     */
    final Properties configs = new Properties();

    private Logger logger;
    /**
     * Keyed by URL pattern, so one servlet can appear under several keys; handlers hold this same
     * map object.
     */
    final Map<String, HttpServlet> servlets = new HashMap<String, HttpServlet>();
    /**
     * Keyed by servlet name, holding the patterns registered under that name.
     */
    final Map<String, Set<String>> urlPatterns = new HashMap<String, Set<String>>();

    /**
     * Shared instance used by getInstance(). It is null after destroy().
     */
    static EmbeddedHttpServer INSTANCE = new EmbeddedHttpServer();

    public EmbeddedHttpServer() {
        logger = Logger.getLogger(getClass().getName());
    }

    /**
     * Maps each pattern of the set to the servlet and records the set under the name; a pattern
     * already present is overwritten by the later servlet. Returns this for chaining.
     */
    EmbeddedHttpServer registerServlet(String name, Set<String> urlPatterns, HttpServlet servlet) {
        if (servlet == null) {
            throw new NullPointerException("servlet '" + name + "' is null");
        }
        if (this.servlets.containsKey(name)) {
            throw ErrorContextFactory.instance().message("exists servlet name '{}'", name).runtimeException();
        }
        this.urlPatterns.put(name, urlPatterns);
        for (String urlPattern : urlPatterns) {
            this.servlets.put(urlPattern, servlet);
        }
        return this;
    }

    /**
     * Copies the array into a LinkedHashSet, which keeps order and drops repeats, e.g.
     * {"/a","/b","/a"} becomes [/a, /b].
     */
    EmbeddedHttpServer registerServlet(String name, String[] urlPatterns, HttpServlet servlet) {
        Set<String> urlPatternSet = new LinkedHashSet<String>();
        for (String urlPattern : urlPatterns) {
            urlPatternSet.add(urlPattern);
        }
        return registerServlet(name, urlPatternSet, servlet);
    }

    public static EmbeddedHttpServer getInstance() {
        return INSTANCE;
    }

    /**
     * Only drops references and stops nothing, which is why start calls stop before it.
     */
    void _destroy() {
        this.httpServer = null;
        this.httpsServer = null;
        this.threadPool = null;
    }

    /**
     * Afterwards getInstance returns null; repeated calls do nothing.
     */
    public static void destroy() {
        if (EmbeddedHttpServer.INSTANCE != null) {
            EmbeddedHttpServer.INSTANCE._destroy();
            EmbeddedHttpServer.INSTANCE = null;
        }
    }

    /**
     * Passes the calling thread's context class loader to start(ClassLoader).
     */
    public void start() throws IOException {
        start(Thread.currentThread().getContextClassLoader());
    }

    /**
     * Reads the file path named by the server.properties system property, or else the
     * server.properties resource from this class's loader. If the resource is absent it logs and
     * returns with configs empty. Read errors are wrapped in a RuntimeException, and close errors
     * are ignored.
     */
    void initConfig() {
        configs.clear();
        Properties systemProp = System.getProperties();
        String serverFile = systemProp.getProperty("server.properties");
        InputStream is = null;
        try {
            if (serverFile != null) {
                File file = new File(serverFile);
                is = new FileInputStream(file);
            } else {
                URL url = getClass().getClassLoader().getResource("server.properties");
                if (url == null) {
                    error("not found httpServer.properties");
                    return;
                }
                is = url.openStream();
            }

            configs.load(is);
        } catch (IOException e) {
            throw new RuntimeException("cannot read server.properties", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {

                }
            }
        }
        // Logs every loaded entry at WARNING level, masking the value of any key containing
        // "password" in any case, e.g. server.https.ssl.cert.password.
        for (Object key : configs.keySet()) {
            Object value = configs.get(key);
            // keep passwords out of the log
            if (key.toString().toLowerCase().contains("password")) {
                value = "******";
            }
            error("config key {}:'{}'", key, value);
        }
    }


    /**
     * Packages are semicolon-separated and default to com.qualevik.embedded. Subpackage scanning
     * is on by default; Boolean.valueOf turns it off for any value other than "true", ignoring
     * case.
     */
    void initServlet() {
        String scanPackagesProp = configs.getProperty("server.servlet.packages", "com.qualevik.embedded");
        info("scan package'{}'", scanPackagesProp);
        String[] scanPackages = scanPackagesProp.split(";");
        String scanSubPackageProp = configs.getProperty("server.servlet.scan.subpackage", "true");
        info("scan subpackage '{}'", scanSubPackageProp);

        ClassScanner classScanner = new ClassScanner(getClass().getClassLoader(), Boolean.valueOf(scanSubPackageProp));
        for (String scanPackage : scanPackages) {
            classScanner.scan(scanPackage, new ClassScanner.AnnotatedWithFilter(WebServlet.class));
        }
        // Each scanned class is instantiated through its MetaClass and cast to HttpServlet, then
        // initialized with a fresh config. An init failure aborts the whole start.
        for (Class<?> servletClass : classScanner.getClasses()) {
            WebServlet webServletAnn = servletClass.getAnnotation(WebServlet.class);
            MetaClass metaClass = GlobalSystemMetadata.forClass(servletClass);
            HttpServlet servlet = (HttpServlet) metaClass.newInstance();
            EmbeddedServletConfig config = new EmbeddedServletConfig();

            try {
                servlet.init(config);
            } catch (ServletException e) {
                throw new RuntimeException("初始化Servlet发生失败", e);
            }
            // Merges value and urlPatterns in order without repeats, e.g. value {"/x"} and
            // urlPatterns {"/x","/y"} give [/x, /y].
            Set<String> urlPatternSet = new LinkedHashSet<String>();
            for (String urlPattern : webServletAnn.value()) {
                urlPatternSet.add(urlPattern);
            }
            for (String urlPattern : webServletAnn.urlPatterns()) {
                urlPatternSet.add(urlPattern);
            }
            this.registerServlet(webServletAnn.name(), urlPatternSet, servlet);
        }
    }

    public void start(ClassLoader classLoader) throws IOException {
        // A running instance is stopped and its references cleared before settings are reloaded.
        if (httpServer != null || httpsServer != null) {
            stop();
            _destroy();
        }

        initConfig();

        if (timer == null) {
            // The default of -1 disables the timer. For example, 30 schedules stop() and
            // System.exit(0) after 30 * 1000 = 30000 ms, on a daemon thread that does not keep the
            // JVM alive.
            final int autoShutdownSeconds = Integer.valueOf(configs.getProperty("server.shutdown.auto.seconds", "-1"));
            if (autoShutdownSeconds > 0) {
                info("auto shutdown timer '{}'", autoShutdownSeconds);
                timer = new Timer("auto shutdown timer", true);
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        info("auto shutdown");
                        EmbeddedHttpServer.this.stop();
                        System.exit(0);
                    }
                }, autoShutdownSeconds * 1000);
            }
        }

        // Servlets must be registered and the pool created before startHttp/startHttps, since
        // those create one context per key of servlets at that moment and pass threadPool to the
        // handlers.
        initServlet();
        threadPool = Executors.newCachedThreadPool();
        String enableHttp = configs.getProperty("server.http.enable", "true");
        String enableHttps = configs.getProperty("server.https.enable", "false");


        // HTTP is on and HTTPS off by default; both can run at once on their own ports.
        if (Boolean.valueOf(enableHttp)) {
            startHttp();
        }

        if (Boolean.valueOf(enableHttps)) {
            startHttps();
        }

        if (!shutdownHookAdded) {
            shutdownHookAdded = true;
            Runtime.getRuntime().addShutdownHook(

                    new Thread(new Runnable() {
                        public void run() {
                            System.out.println("Execute Hook.....");
                            // Copying into a HashSet collapses a servlet mapped under several
                            // patterns, so each instance is destroyed once.
                            for (Servlet servlet : new HashSet<Servlet>(servlets.values())) {
                                servlet.destroy();
                            }
                        }
                    })
            );
        }
    }

    public void stop() {
        // Does nothing unless at least one server is running.
        if (httpServer == null && httpsServer == null) {
            return;
        }

        System.out.println("Server just now shutdown!");
        // shutdown() lets tasks already submitted finish but rejects new ones.
        threadPool.shutdown();
        if (timer != null) {
            timer.cancel();
        }
        timer = null;

        if (httpServer != null) {
            httpServer.stop(3);
        }
        if (httpsServer != null) {
            httpsServer.stop(3);
        }
    }

    /**
     * Defaults to port 80. "/" goes to a StaticHttpHandler serving server.webapp.dir, and each
     * servlet pattern gets its own context bound to one shared DelegateHttpHandler.
     */
    void startHttp() throws IOException {
        int port = Integer.valueOf(configs.getProperty("server.http.port", "80"));
        httpServer = HttpServer.create(new InetSocketAddress(port), 0);
        httpServer.setExecutor(threadPool);
        boolean forceHttps = Boolean.valueOf(configs.getProperty("server.force.https", "false"));
        String webapp = configs.getProperty("server.webapp.dir", "webapp");

        DelegateHttpHandler delegateHttpHandler = new DelegateHttpHandler(getClass().getClassLoader(), threadPool, servlets, forceHttps);
        httpServer.createContext("/", new StaticHttpHandler(getClass().getClassLoader(), threadPool, forceHttps, webapp));
        for (String urlPattern : this.servlets.keySet()) {
            info("context '{}'", urlPattern);
            httpServer.createContext(urlPattern, delegateHttpHandler);
        }

        httpServer.start();
        System.out.println("Server is listening on port " + port);
    }

    /**
     * Same wiring as startHttp on port 443 by default, with an SSL context loaded first. Any load
     * failure is rethrown as a runtime exception, and the error context is reset in finally
     * whether or not loading succeeded.
     */
    void startHttps() throws IOException {
        int port = Integer.valueOf(configs.getProperty("server.https.port", "443"));
        httpsServer = HttpsServer.create(new InetSocketAddress(port), 0);
        httpsServer.setExecutor(threadPool);

        SSLContext sslContext = null;
        ErrorContextFactory.instance().activity("启动HTTPS服务");
        try {
            // The certificate defaults to the class-path resource ssl.cert with an empty password.
            sslContext = loadSslFile(configs.getProperty("server.https.ssl.cert.file", "ssl.cert"), configs.getProperty("server.https.ssl.cert.password", ""));
        } catch (Exception e) {
            throw ErrorContextFactory.instance().message("加载证书发生错误").cause(e).runtimeException();
        } finally {
            ErrorContextFactory.instance().reset();
        }
        HttpsConfigurator conf = new HttpsConfigurator(sslContext);
        httpsServer.setHttpsConfigurator(conf);

        boolean forceHttps = Boolean.valueOf(configs.getProperty("server.force.https", "false"));
        String webapp = configs.getProperty("server.webapp.dir", "webapp");
        DelegateHttpHandler delegateHttpHandler = new DelegateHttpHandler(getClass().getClassLoader(), threadPool, servlets, forceHttps);
        httpsServer.createContext("/", new StaticHttpHandler(getClass().getClassLoader(), threadPool, forceHttps, webapp));
        for (String urlPattern : this.servlets.keySet()) {
            info("context '{}'", urlPattern);
            httpsServer.createContext(urlPattern, delegateHttpHandler);
        }

        httpsServer.start();
        System.out.println("Server is listening on port " + port);
    }

    /**
     * Loads a JKS keystore from a class-path resource and uses the same password to open the store
     * and to recover its keys. Null trust managers and null random make SSLContext.init use the
     * platform defaults.
     */
    SSLContext loadSslFile(String httpsCertFile, String password) throws KeyStoreException, IOException, NoSuchAlgorithmException,
            CertificateException, UnrecoverableKeyException, KeyManagementException, URISyntaxException {
        KeyStore ks = KeyStore.getInstance("JKS");
        URL certURL = getClass().getClassLoader().getResource(httpsCertFile);
        // A missing resource fails before any stream is opened.
        if (certURL == null) {
            throw ErrorContextFactory.instance().message("https SSL cert '{}' not found", httpsCertFile).runtimeException();
        }
        InputStream is = null;
        try {
            is = certURL.openStream();
            ks.load(is, password.toCharArray());
        } finally {
            if (is != null) {
                is.close();
            }
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, password.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);
        return sslContext;
    }

    /**
     * Logs at WARNING; debug and info below log at FINER and INFO. All three fill {} placeholders
     * through MessageFormatter.
     */
    public void error(String format, Object... args) {
        logger.log(Level.WARNING, MessageFormatter.format(format, args));
    }

    public void debug(String format, Object... args) {
        logger.log(Level.FINER, MessageFormatter.format(format, args));
    }

    public void info(String format, Object... args) {
        logger.log(Level.INFO, MessageFormatter.format(format, args));
    }

}
