/*
 * Forwards log4j events to WebLogic's server log through a NonCatalogLogger, formatting each event
 * with the current layout and writing it at notice level.
 */
package com.pelreren.enterprise.core.logger;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

import weblogic.logging.NonCatalogLogger;

public class WeblogicAppender extends AppenderSkeleton {

	private Layout layout = new PatternLayout();

	private NonCatalogLogger appLogger;

	/**
	 * Instantiate appender
	 * 
	 */
	public WeblogicAppender() {
		init();
		this.setName("WeblogicAppender");
	}

	/* (non-Javadoc)
	 * @see org.apache.log4j.AppenderSkeleton#append(org.apache.log4j.spi.LoggingEvent)
	 */
	public void append(LoggingEvent event) {

		// Any exception from formatting or writing is dropped so the logging call returns
		// normally. This includes the NullPointerException raised after close() nulls both fields.
		try {
			String msg = layout.format(event);

			appLogger.notice(msg);

		}
		catch (Exception e) {

		}
	}

	/* (non-Javadoc)
	 * @see org.apache.log4j.AppenderSkeleton#requiresLayout()
	 */
	public boolean requiresLayout() {
		// Returns false because a PatternLayout is already set when the appender is constructed.
		return false;
	}

	/* (non-Javadoc)
	 * @see org.apache.log4j.AppenderSkeleton#setLayout(org.apache.log4j.Layout)
	 */
	@Override
	public void setLayout(Layout layout) {
		// Keeps its own reference so that append formats with the same layout the base class
		// holds.
		this.layout = layout;
		super.setLayout(layout);

	}

	@Override
	public void close() {

		layout = null;
		appLogger = null;

	}

	private void init() {
		appLogger = new NonCatalogLogger("CostpointWeb");
	}
}
