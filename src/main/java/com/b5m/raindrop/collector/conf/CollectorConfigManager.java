/*
 * Loads collector settings once, when the class is initialised, and uses them to register
 * aggregators with a CollectorManager. It reads collector.properties and falls back to
 * collector.xml only when that resource is absent. The key ct.metricses lists metric names
 * separated by commas. For each name, ct.aggregatores.<name> lists aggregator class names; each
 * class is loaded by reflection and built with the metric name. A blank list registers a
 * StandardAggregator instead, and a failed load leaves the properties empty, so initAggregators
 * then registers nothing.
 */
package com.b5m.raindrop.collector.conf;

import com.b5m.raindrop.collector.CollectorInfoAggregator;
import com.b5m.raindrop.collector.aggregator.StandardAggregator;
import com.b5m.raindrop.collector.daemon.CollectorManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *         属性获取类
 */
public final class CollectorConfigManager {
	private static Logger logger = LoggerFactory.getLogger(CollectorConfigManager.class);
	private static Properties properties = new Properties();
	private static final String PREFIX = "ct.";
	private static final String AGGREGATORES_PREFIX = PREFIX + "aggregatores.";
	private static final String METRICSES = PREFIX + "metricses";
	private static final String SEPARATION = ",";
	static {
		try {
			InputStream stream = CollectorConfigManager.class.getResourceAsStream("/collector.properties");
			if (stream != null) {
				// Try-with-resources closes the stream even when load throws.
				try (InputStream in = stream) {
					properties.load(in);
				}
			} else {
				// XML is consulted only when the properties resource is missing; if both are
				// missing the properties stay empty.
				stream = CollectorConfigManager.class.getResourceAsStream("/collector.xml");
				if (stream != null) {
					try (InputStream in = stream) {
						properties.loadFromXML(in);
					}
				}
			}
		} catch (InvalidPropertiesFormatException e) {
			// InvalidPropertiesFormatException extends IOException, so it must be caught before
			// the broader IOException clause.
			logger.error("", e);
		} catch (IOException e) {
			logger.error("", e);
		}
	}

	/**
	 * Private constructor: the class is used only through its static methods.
	 */
	private CollectorConfigManager() {
	}

	public static void initAggregators( CollectorManager cm ) {
		String metricsStr = properties.getProperty(METRICSES);
		metricsStr = StringUtils.trimToEmpty(metricsStr);
		if ( metricsStr.length() == 0 ) {
			return;
		}

		// Entries are not trimmed, so "a, b" yields the metric names "a" and " b", and " b"
		// becomes part of the aggregator key.
		String[] metricses = metricsStr.split(SEPARATION);
		// Splitting drops trailing empty strings, so a value like ",,," gives a zero-length array
		// and nothing is registered.
		if ( metricses.length == 0 ) {
			return;
		}

		for ( String metrics : metricses ) {
			initMetricsAggregatores(metrics, cm);
		}
	}

	public static void initMetricsAggregatores( String metrics, CollectorManager cm ) {
		String key = AGGREGATORES_PREFIX + metrics;
		String aggregatorStr = properties.getProperty(key);
		aggregatorStr = StringUtils.trimToEmpty(aggregatorStr);
		if ( aggregatorStr.length() == 0 ) {
			// A metric with no aggregator list still gets a StandardAggregator named after it.
			cm.registerAggregator( new StandardAggregator( metrics ) );
			return;
		}

		String[] aggregatores = aggregatorStr.split(SEPARATION);
		// A value such as "," splits to an empty array and falls back to StandardAggregator, just
		// like a blank value.
		if ( aggregatores.length == 0 ) {
			cm.registerAggregator( new StandardAggregator( metrics ) );
			return;
		}

		for ( String aggregator : aggregatores ) {
			initAggregator(metrics, aggregator, cm);
		}
	}

	public static void initAggregator( String metrics, String aggregator, CollectorManager cm ) {
		try {
			// An empty entry, such as the middle one in "a,,b", reaches here as "" and is logged
			// as a ClassNotFoundException.
			Class< ? > aggregatorClazz = Class.forName( aggregator );
			// Classes that do not implement CollectorInfoAggregator are skipped without any log
			// entry.
			if ( !CollectorInfoAggregator.class.isAssignableFrom( aggregatorClazz ) ) {
				return;
			}

			// Requires a public constructor taking a single String; getConstructor finds only
			// public ones.
			Constructor< ? > constructor = aggregatorClazz.getConstructor( String.class );
			CollectorInfoAggregator instance = (CollectorInfoAggregator) constructor.newInstance( metrics );
			cm.registerAggregator( instance );
		} catch ( ClassNotFoundException e ) {
			logger.warn( "", e );
		} catch ( SecurityException e ) {
			logger.warn( "", e );
		} catch ( NoSuchMethodException e ) {
			logger.warn( "", e );
		} catch ( IllegalArgumentException e ) {
			logger.warn( "", e );
		} catch ( InstantiationException e ) {
			logger.warn( "", e );
		} catch ( IllegalAccessException e ) {
			logger.warn( "", e );
		} catch ( InvocationTargetException e ) {
			logger.warn( "", e );
		}
	}
}
