/*
 * Stand-in for Oracle WebLogic Server's weblogic.management.runtime.ServerRuntimeMBean (not served by any
 * registry): only the member StopWLServer calls.
 */
package weblogic.management.runtime;

public interface ServerRuntimeMBean {

	void shutdown();
}
