/*
 * Serves ServletMonitorFilter and MetricsServlet from embedded Jetty on a free port and drives
 * them with plain HTTP GETs. Three filter instances differ only in name, which selects their
 * settings; a fourth is a copy of the filter class that cannot see monitor.properties; a catch-all
 * servlet answers ok. The manager samples on its own timer here, so tests poll /metrics once per
 * sample interval until the expected web.latency count shows up.
 */
package com.b5m.raindrop.collector.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.b5m.raindrop.collector.MetricsHandler;
import com.b5m.raindrop.collector.daemon.CollectorManager;
import com.b5m.raindrop.collector.web.filter.ServletMonitorFilter;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Scanner;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The filters and the servlet in embedded Jetty; their settings are in the test monitor.properties.
 */
public class WebMonitorTest {

    private static Server server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        for (String name : new String[] { "timed", "off", "blank" }) {
            FilterHolder filter = new FilterHolder(ServletMonitorFilter.class);
            filter.setName(name);
            // REQUEST only, so each filter runs once per client request and not on forwards or
            // includes.
            context.addFilter(filter, "/" + name + "/*", EnumSet.of(DispatcherType.REQUEST));
        }
        context.addFilter(filterWithoutProperties(), "/missing/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.getWriter().print("ok");
            }
        }), "/*");
        ServletHolder metrics = new ServletHolder(MetricsServlet.class);
        // Loads at server start, so its init has run before the first request.
        metrics.setInitOrder(1);
        context.addServlet(metrics, "/metrics");
        server.setHandler(context);
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /**
     * ServletMonitorFilter loaded on its own, where /monitor.properties is not on the class path.
     */
    private static Class<? extends Filter> filterWithoutProperties() throws Exception {
        // The directory or jar the filter class was loaded from.
        URL classes = ServletMonitorFilter.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader loader = new URLClassLoader(new URL[] { classes }, WebMonitorTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Parent-first loading would return the test's copy of the filter; defining it
                // here makes its resource lookups go through getResource below, while every other
                // class, CollectorManager included, still comes from the parent and is shared.
                return name.equals(ServletMonitorFilter.class.getName()) ? findClass(name) : super.loadClass(name, resolve);
            }

            @Override
            public URL getResource(String name) {
                // Without a leading slash, the form Class.getResource passes on after stripping
                // one from /monitor.properties.
                return name.equals("monitor.properties") ? null : super.getResource(name);
            }
        };
        // asSubclass works because this loader takes Filter from the parent, the same Filter Jetty
        // uses.
        return loader.loadClass(ServletMonitorFilter.class.getName()).asSubclass(Filter.class);
    }

    private static String get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes the whole body a single token.
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }

    /**
     * GETs the servlet, one sample period apart, until the web.latency counts add up to count.
     */
    private static List<String> metricsLinesUntilCount(long count) throws Exception {
        List<String> lines = new ArrayList<String>();
        long seen = 0;
        // At most ten periods, stopping as soon as the count is reached.
        for (int i = 0; i < 10 && seen < count; i++) {
            // Waits one period of the manager's own timer before each read, since these tests
            // never trigger samples.
            Thread.sleep(CollectorManager.getInstance().getSampleInterval());
            for (String line : get("/metrics").split("\r?\n")) {
                if (line.startsWith("web.latency.count ")) {
                    // Lines are name, timestamp, value; counts from several periods add up, e.g. 1
                    // then 1 gives 2.
                    seen += Long.parseLong(line.split(" ")[2]);
                }
                if (line.length() > 0) {
                    lines.add(line);
                }
            }
        }
        // Also fails on too many, e.g. 3 when 2 were expected.
        assertEquals(count, seen);
        return lines;
    }

    @Test
    public void timedRequestsShowAtTheServlet() throws Exception {
        assertEquals("ok", get("/timed/a"));
        assertEquals("ok", get("/timed/b"));
        String lines = metricsLinesUntilCount(2).toString();
        assertTrue(lines, lines.contains("web.latency.max "));
        assertTrue(lines, lines.contains("web.latency.min "));
        assertTrue(lines, lines.contains("web.latency.avg "));
    }

    @Test
    public void untimedFiltersPassRequestsAndRecordNothing() throws Exception {
        assertEquals("ok", get("/off/a"));
        assertEquals("ok", get("/blank/a"));
        assertEquals("ok", get("/missing/a"));
        // A timed request last: once it shows, the ones before it have been sampled too.
        get("/timed/c");
        // A count of exactly 1 and only web.latency lines show that the three untimed paths added
        // nothing.
        for (String line : metricsLinesUntilCount(1)) {
            assertTrue(line, line.startsWith("web.latency."));
        }
    }

    @Test
    public void withoutHandlerTheServletPrintsAnErrorLine() throws Exception {
        CollectorManager cm = CollectorManager.getInstance();
        MetricsHandler handler = cm.getMetricsHandler();
        // With no handler the servlet gets no batch and prints the error line instead.
        cm.setMetricsHandler(null);
        try {
            assertEquals("ERROR:Timeout", get("/metrics").trim());
        } finally {
            // Restored in finally, so later tests still get metrics.
            cm.setMetricsHandler(handler);
        }
    }
}
