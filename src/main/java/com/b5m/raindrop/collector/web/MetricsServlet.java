/*
 * Exposes collected metrics over HTTP. init points the CollectorManager singleton at the
 * CacheMetricsHandler singleton and starts it. Each GET prints every metrics object the manager
 * returns, one per line, and destroy shuts the manager down.
 */
package com.b5m.raindrop.collector.web;

import com.b5m.raindrop.collector.cache.CacheMetricsHandler;
import com.b5m.raindrop.collector.daemon.CollectorManager;
import com.b5m.raindrop.collector.metrics.Metrics;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.concurrent.TimeoutException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MetricsServlet extends HttpServlet {

    private static final long serialVersionUID = -5672500884291005014L;

    private CollectorManager cm;

    @Override
    public void init() throws ServletException {
        cm = CollectorManager.getInstance();
        // The handler is set before cm.init() is called.
        cm.setMetricsHandler(CacheMetricsHandler.getInstance());
        cm.init();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        PrintWriter writer = resp.getWriter();
        try {
            // Can throw InterruptedException or TimeoutException, each answered with its own ERROR
            // line; any other exception, including one raised while printing, yields
            // "ERROR:Unknow" after whatever lines were already written.
            List<Metrics> metricses = cm.getAllMetricses();
            for (Metrics metrics : metricses) {
                writer.println(metrics);
            }
        } catch (InterruptedException e) {
            writer.println("ERROR:Interrupted");
            return;
        } catch (TimeoutException e) {
            writer.println("ERROR:Timeout");
            return;
        } catch (Exception e) {
            writer.println("ERROR:Unknow");
            return;
        } finally {
            // Runs on the normal path and after each early return, so partial output and error
            // lines are always flushed.
            writer.flush();
        }
    }

    @Override
    public void destroy() {
        cm.destroy();
    }
}
