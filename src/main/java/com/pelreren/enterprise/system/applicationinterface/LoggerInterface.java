/*
 * Application-level logger contract that adds nothing beyond SysLoggerInterface's inherited
 * members.
 */
package com.pelreren.enterprise.system.applicationinterface;

import com.pelreren.enterprise.core.logger.SysLoggerInterface;

public interface LoggerInterface extends SysLoggerInterface{
}
