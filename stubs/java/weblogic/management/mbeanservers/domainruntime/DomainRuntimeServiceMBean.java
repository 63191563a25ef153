/*
 * Stand-in for Oracle WebLogic Server's DomainRuntimeServiceMBean (not served by any registry): only the
 * member StopWLServer calls.
 */
package weblogic.management.mbeanservers.domainruntime;

import weblogic.management.runtime.ServerRuntimeMBean;

public interface DomainRuntimeServiceMBean {

	ServerRuntimeMBean lookupServerRuntime(String name);
}
