package com.b5m.raindrop.collector.forward;

import com.b5m.raindrop.collector.MetricsHandler;
import com.b5m.raindrop.collector.metrics.Metrics;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends each batch to an OpenTSDB server as telnet-style put lines, tagged with this machine's host
 * name.
 */
public class OpenTSDBMetricsHandler implements MetricsHandler {

    private Logger logger = LoggerFactory.getLogger(getClass());
    private String host;
    private int port;

    public OpenTSDBMetricsHandler(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Runs on the manager's processor thread, so a failure is logged and the batch dropped, not
     * thrown.
     */
    @Override
    public void handlerMetrics(List<Metrics> metricses) {
        if (metricses.isEmpty()) {
            return;
        }
        try (Socket socket = new Socket(host, port);
                Writer writer = new OutputStreamWriter(socket.getOutputStream(), "UTF-8")) {
            String tag = " host=" + InetAddress.getLocalHost().getHostName() + "\n";
            for (Metrics metrics : metricses) {
                writer.write("put " + metrics.getName() + " " + metrics.getTimestamp() + " " + metrics.getValue() + tag);
            }
            writer.flush();
        } catch (IOException e) {
            logger.error(String.format("[%s:%d] sending %d metrics failed, batch dropped", host, port, metricses.size()), e);
        }
    }

    @Override
    public List<Metrics> listAll() {
        // Always a new empty list, never null, so callers can iterate it safely.
        return new LinkedList<>();
    }

}
