/*
 * Aspect that times every method executed on subclasses of Spring's Hibernate3 HibernateDaoSupport
 * and reports the latencies through a LatencyCollecter built for the given metric name. Timing is
 * off unless enable is true; when it is on, begin runs before each call and commit after.
 */
package com.b5m.raindrop.collector.db.hibernate;

import com.b5m.raindrop.collector.Collector;
import com.b5m.raindrop.collector.LatencyCollecter;

import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class DaoGeneralMonitor {
	private Collector latencyCollecter;
	private boolean enable;

	public DaoGeneralMonitor( String metrics ) {
		this( metrics, false );
	}

	/**
	 * The enable flag is fixed at construction; no setter exists.
	 */
	public DaoGeneralMonitor( String metrics, boolean enable ) {
		this.latencyCollecter = new LatencyCollecter( metrics );
		this.enable = enable;
	}

	/**
	 * "+" matches HibernateDaoSupport and all its subtypes; "*(..)" matches any method name with
	 * any arguments.
	 */
	@Pointcut( value = "execution(* org.springframework.orm.hibernate3.support.HibernateDaoSupport+.*(..))" )
	public void daoAllMethod() {
	}

	@Before( "daoAllMethod()" )
	public void before() {
		if ( enable ) {
			latencyCollecter.begin();
		}
	}

	/**
	 * Runs on normal return and on a thrown exception, so failed calls are timed too.
	 */
	@After( "daoAllMethod()" )
	public void after() {
		if ( enable ) {
			latencyCollecter.commit();
		}
	}
}
