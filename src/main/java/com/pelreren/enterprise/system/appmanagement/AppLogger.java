/*
 * Application logger that takes its behaviour from CPLogger, typed as LoggerInterface.
 */
package com.pelreren.enterprise.system.appmanagement;

import com.pelreren.enterprise.core.logger.CPLogger;
import com.pelreren.enterprise.system.applicationinterface.LoggerInterface;

public class AppLogger extends CPLogger implements LoggerInterface{
	
	public AppLogger(String loggerName){
		// Passes the name to CPLogger unchanged.
		super(loggerName);
	}
}
