/*
 * Funnels collected data through one Disruptor ring buffer of 8192 slots to a single consumer
 * thread, where all aggregation and sampling happens. Producers publish three event types: DATA
 * records from addCollectorInfo, SECOND_SIGNAL events from a daemon timer every sampleInterval ms,
 * and FETCH_METRICS requests from getAllMetricses. getAllMetricses then polls up to 500 ms for the
 * consumer to fill in the answer. On each signal the consumer gathers values from every registered
 * aggregator and the default one, resets them, and passes the list to the MetricsHandler. init
 * must create the buffer before any publishing method runs.
 */
package com.b5m.raindrop.collector.daemon;

import com.b5m.raindrop.collector.CollectorInfo;
import com.b5m.raindrop.collector.CollectorInfoAggregator;
import com.b5m.raindrop.collector.CollectorInfoEvent;
import com.b5m.raindrop.collector.CollectorInfoEvent.Type;
import com.b5m.raindrop.collector.MetricsHandler;
import com.b5m.raindrop.collector.aggregator.DefaultAggregator;
import com.b5m.raindrop.collector.conf.CollectorConfigManager;
import com.b5m.raindrop.collector.metrics.Metrics;
import com.b5m.raindrop.collector.metrics.MetricsResultSet;
import com.lmax.disruptor.BatchEventProcessor;
import com.lmax.disruptor.EventHandler;
import com.lmax.disruptor.MultiThreadedClaimStrategy;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.Sequence;
import com.lmax.disruptor.SequenceBarrier;
import com.lmax.disruptor.SleepingWaitStrategy;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CollectorManager {
	private Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Lazily created by getInstance; creating it does not call init.
	 */
	private static CollectorManager _instance;
	private RingBuffer<CollectorInfoEvent> collectorInfoBuffer;
	private SequenceBarrier collectorInfoBarrier;
	private BatchEventProcessor<CollectorInfoEvent> processor;
	private MetricsHandler metricsHandler;
	/**
	 * Keyed by aggregator name, which the config loader sets to the metric name; registrations can
	 * arrive while the consumer thread reads the map.
	 */
	private ConcurrentHashMap<String, Set<CollectorInfoAggregator>> mapAggregators = new ConcurrentHashMap<String, Set<CollectorInfoAggregator>>(0);
	/**
	 * Receives every DATA record whose metric name has no registered aggregator set.
	 */
	private CollectorInfoAggregator defaultAggregator = new DefaultAggregator();

	/**
	 * In milliseconds; it is read only when init schedules the timer, so changing it after init
	 * has no effect.
	 */
	private long sampleInterval = 1000;

	/**
	 * Volatile so that threads calling addCollectorInfo see the value written by init or destroy.
	 */
	private volatile boolean started;

	private Timer timer;

	private CollectorManager() {
	}

	public synchronized void init() {
		// Runs before the started check, so a repeated call registers the configured aggregators
		// again; registerAggregator drops only those equal to an existing entry.
		CollectorConfigManager.initAggregators(this);
		if ( started ) {
			return;
		}

		// Multi-threaded claiming is needed because callers and the timer thread publish
		// concurrently; once 8192 events are unconsumed, producers wait in next().
		collectorInfoBuffer = new RingBuffer<CollectorInfoEvent>( CollectorInfoEvent.EVENT_FACTORY,
			new MultiThreadedClaimStrategy( 8192 ), new SleepingWaitStrategy() );
		// The barrier has no upstream dependencies, so the processor follows only the publishers'
		// cursor.
		collectorInfoBarrier = collectorInfoBuffer.newBarrier( new Sequence[] {} );
		processor = new BatchEventProcessor<CollectorInfoEvent>( collectorInfoBuffer, collectorInfoBarrier, new EventHandler<CollectorInfoEvent>() {
			@Override
			public void onEvent( CollectorInfoEvent event, long sequence, boolean endOfBatch ) throws Exception {
				// Logs only every 100000th sequence (0, 100000, 200000, and so on) to keep debug
				// output small.
				if ( logger.isDebugEnabled() && ( sequence % 100000 == 0 ) ) {
					logger.debug( "当前sequence：{}", sequence );
				}
				if ( Type.DATA.equals( event.getType() ) ) {
					aggregate( event, sequence, endOfBatch );
				} else if ( Type.SECOND_SIGNAL.equals( event.getType() ) ) {
					sample( event, sequence, endOfBatch );
				} else if ( Type.FETCH_METRICS.equals( event.getType() ) ) {
					fetch( event, sequence, endOfBatch );
				}
			}

			private void aggregate( CollectorInfoEvent event, long sequence, boolean endOfBatch ) {
				CollectorInfo collectorInfo = event.getCollectorInfo();
				// Clears the slot's reference because ring slots are reused and would otherwise
				// keep the record alive.
				event.setCollectorInfo( null );
				// 将封装好的collectorInfo交给对应的Aggregator
				String name = collectorInfo.getMetricsName();
				Set<CollectorInfoAggregator> aggregators = mapAggregators.get( name );
				if ( aggregators == null ) {
					defaultAggregator.process( collectorInfo );
				} else {
					for ( CollectorInfoAggregator aggregator : aggregators ) {
						aggregator.process( collectorInfo );
					}
				}
			}

			private void sample( CollectorInfoEvent event, long sequence, boolean endOfBatch ) {
				Collection<Set<CollectorInfoAggregator>> collection = mapAggregators.values();
				// Without a handler, aggregators are not read or reset, so their data keeps
				// accumulating until a handler is set.
				if ( metricsHandler == null ) {
					return;
				}

				List<Metrics> result = new LinkedList<Metrics>();
				for ( Set<CollectorInfoAggregator> aggregators : collection ) {
					for ( CollectorInfoAggregator aggregator : aggregators ) {
						List<Metrics> values = aggregator.getValues( "", event.getTimestamp() );
						if ( values != null && values.size() > 0 ) {
							result.addAll( values );
						}
						// Each period reports only what was recorded since the previous sample.
						aggregator.reset();
					}
				}

				List<Metrics> values = defaultAggregator.getValues( "", event.getTimestamp() );
				if ( values != null && values.size() > 0 ) {
					result.addAll( values );
				}
				defaultAggregator.reset();
				// The default aggregator's values come last in the list passed to the handler.
				metricsHandler.handlerMetrics( result );
			}

			private void fetch( CollectorInfoEvent event, long sequence, boolean endOfBatch ) {
				MetricsResultSet resultSet = event.getMetricsResultSet();
				event.setMetricsResultSet( null );

				// With no handler, the result stays null and the waiting getAllMetricses call ends
				// in a TimeoutException.
				if ( metricsHandler == null ) {
					return;
				}
				// Returns whatever the handler has stored, not the aggregators' live values.
				resultSet.setResult( metricsHandler.listAll() );
			}
		} );
		// Gating on the processor's sequence stops producers from overwriting slots it has not yet
		// consumed; it must be set before anything is published.
		collectorInfoBuffer.setGatingSequences( new Sequence[] { processor.getSequence() } );
		new Thread( processor, "CollectorProcessor" ).start();

		// 启动定时 Sample Signal 触发
		timer = new Timer( "CollectorSignalTimer", true );
		// The first signal fires at once (delay 0), then every sampleInterval ms.
		timer.schedule( new TimerTask() {
			@Override
			public void run() {
				triggerSampleSignal();
			}
		}, 0, sampleInterval );

		// Set last, so addCollectorInfo and getAllMetricses publish only after the buffer,
		// processor and timer exist.
		started = true;
	}

	/**
	 * Does not clear the buffer or processor fields; a later init would build new ones, because
	 * started is false again.
	 */
	public synchronized void destroy() {
		// Cleared first, so new addCollectorInfo and getAllMetricses calls stop publishing before
		// the timer and processor are halted.
		started = false;
		if ( timer != null ) {
			timer.cancel();
		}
		if ( processor != null ) {
			processor.halt();
		}
	}

	/**
	 * Records are silently dropped before init and after destroy.
	 */
	public void addCollectorInfo( CollectorInfo collectorInfo ) {
		if ( !started ) {
			return;
		}
		if ( logger.isDebugEnabled() ) {
			logger.debug( collectorInfo.toString() );
		}
		// Claim, fill, then publish: a claimed sequence must be published, or the consumer never
		// moves past it.
		long sequence = collectorInfoBuffer.next();
		CollectorInfoEvent event = collectorInfoBuffer.get( sequence );
		event.setCollectorInfo( collectorInfo );
		event.setType( Type.DATA );
		collectorInfoBuffer.publish( sequence );
	}

	public List<Metrics> getAllMetricses() throws InterruptedException, TimeoutException {
		if ( !started ) {
			// A fresh empty list is returned instead of waiting when the manager is not running.
			return new LinkedList<Metrics>();
		}

		long nanosTimeout = TimeUnit.MILLISECONDS.toNanos( 500 );
		long lastTime = System.nanoTime();
		MetricsResultSet resultSet = new MetricsResultSet();

		long sequence = collectorInfoBuffer.next();
		CollectorInfoEvent event = collectorInfoBuffer.get( sequence );
		event.setMetricsResultSet( resultSet );
		event.setType( Type.FETCH_METRICS );
		collectorInfoBuffer.publish( sequence );

		// Polls every 10 ms and charges real elapsed time from nanoTime. For example, about fifty
		// 10 ms sleeps use up the 500 ms, and the next check throws.
		while ( true ) {
			if ( resultSet.getResult() != null ) {
				return resultSet.getResult();
			}
			if ( nanosTimeout <= 0 ) {
				throw new TimeoutException();
			}
			TimeUnit.MILLISECONDS.sleep( 10 );
			long now = System.nanoTime();
			nanosTimeout -= now - lastTime;
			lastTime = now;
			// Thread.interrupted also clears the interrupt flag before the exception is thrown.
			if ( Thread.interrupted() ) {
				throw new InterruptedException();
			}
		}
	}

	/**
	 * Also called by the timer every interval; needs init to have created the buffer.
	 */
	public void triggerSampleSignal() {
		long sequence = collectorInfoBuffer.next();
		CollectorInfoEvent event = collectorInfoBuffer.get( sequence );
		event.setTimestamp( System.currentTimeMillis() );
		event.setType( Type.SECOND_SIGNAL );
		collectorInfoBuffer.publish( sequence );
	}

	/**
	 * Synchronized, so the check-then-put on the map cannot create two sets for one name;
	 * CopyOnWriteArraySet lets the consumer iterate while aggregators are added.
	 */
	public synchronized void registerAggregator( CollectorInfoAggregator aggregator ) {
		logger.debug( "registerAggregator[{}] for {}", aggregator.getClass(), aggregator.getName() );
		String name = aggregator.getName();
		Set<CollectorInfoAggregator> set = mapAggregators.get( name );
		if ( set == null ) {
			set = new CopyOnWriteArraySet<CollectorInfoAggregator>();
			mapAggregators.put( name, set );
		}
		// Duplicates are detected by equals, so only an aggregator equal to one already in the set
		// is ignored.
		if ( !set.contains( aggregator ) ) {
			set.add( aggregator );
		}
	}
	
	public static synchronized CollectorManager getInstance(){
		if ( null == _instance ){
			_instance = new CollectorManager();
		}
		return _instance;
	}

	public MetricsHandler getMetricsHandler() {
		return metricsHandler;
	}

	/**
	 * The consumer reads this field on each signal and fetch; null makes both return without
	 * calling a handler.
	 */
	public void setMetricsHandler( MetricsHandler metricsHandler ) {
		this.metricsHandler = metricsHandler;
	}

	public long getSampleInterval() {
		return sampleInterval;
	}

	/**
	 * Must be called before init to affect the timer period.
	 */
	public void setSampleInterval( long sampleInterval ) {
		this.sampleInterval = sampleInterval;
	}
}
