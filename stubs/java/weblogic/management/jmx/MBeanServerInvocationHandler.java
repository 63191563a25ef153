/*
 * Stand-in for Oracle WebLogic Server's weblogic.management.jmx.MBeanServerInvocationHandler (not served by
 * any registry): a proxy of the MBean's own interface, named by the Type key of its ObjectName, over the
 * connection; the JDK's JMX.newMBeanProxy does the work.
 */
package weblogic.management.jmx;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class MBeanServerInvocationHandler {

	public static Object newProxyInstance(MBeanServerConnection connection, ObjectName name)
	    throws ClassNotFoundException {
		return JMX.newMBeanProxy(connection, name, Class.forName(name.getKeyProperty("Type")));
	}
}
