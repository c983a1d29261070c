/*
 * Times requests through the filter chain with a LatencyCollecter, switched on per filter by a
 * classpath properties file. init reads two keys named after the filter and enables timing only
 * when both are valid. doFilter then either brackets the chain with begin and commit or passes the
 * request straight through. destroy turns timing off.
 */
package com.b5m.raindrop.collector.web.filter;

import com.b5m.raindrop.collector.Collector;
import com.b5m.raindrop.collector.LatencyCollecter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Title: ServletMonitorFilter.java
 * </p>
 * <p>
 * Description:Monitor the latency of request
 * </p>
 */
public class ServletMonitorFilter implements Filter {

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Leading slash makes getResourceAsStream look it up from the classpath root, not this class's
     * package.
     */
    private static final String CONFIG_LOCATION = "/monitor.properties";
    private Collector collector;
    private boolean enabled;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        String name = filterConfig.getFilterName();
        Properties properties = new Properties();
        try (InputStream inputStream = this.getClass().getResourceAsStream(
                    CONFIG_LOCATION)) {
            // Without the file nothing is set, and requests pass through untimed.
            if (inputStream != null) {
                properties.load(inputStream);
            }

            // Keys are built from the filter name. For example, a filter named "api" reads
            // monitor.api.metrics and monitor.api.enable.
            String metrics = properties.getProperty("monitor." + name
                    + ".metrics");
            String enable = properties.getProperty("monitor." + name
                    + ".enable");
            // Timing is enabled only when enable equals "true" ignoring case and metrics is
            // non-blank. With enable=TRUE and metrics="  api.latency ", the collector is named
            // "api.latency". Any other combination leaves enabled false.
            if ("true".equalsIgnoreCase(enable)) {
                if (metrics != null && metrics.trim().length() > 0) {
                    collector = new LatencyCollecter(metrics.trim());
                    enabled = true;
                }
            }
        } catch (IOException e) {
            // A read failure is logged rather than thrown, so the filter still initializes and
            // passes requests through untimed.
            logger.error(String.format("[%s] load properties error!", name), e);
        }

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException {
        if (enabled) {
            try {
                collector.begin();
                chain.doFilter(request, response);
            } finally {
                // In finally so commit follows begin even when a later filter or the servlet
                // throws.
                collector.commit();
            }
        } else {
            chain.doFilter(request, response);
        }
    }

    @Override
    public void destroy() {
        // With enabled false, any later doFilter call skips the collector, which is then released.
        enabled = false;
        collector = null;
    }
}
