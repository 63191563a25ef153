/*
 * Stand-in for Oracle WebLogic Server's t3 JMX client (weblogic.management.remote.t3.ClientProvider), which
 * is not served by any registry, and for the admin server it reaches: a plain in-process admin server, an
 * MBean server holding the DomainRuntimeService, whose server runtimes say on standard output that they
 * are shut down, and by the principal the connection gave.
 */
package weblogic.management.remote.t3;

import java.io.IOException;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerFactory;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;
import javax.security.auth.Subject;

import weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean;

public class ClientProvider implements JMXConnectorProvider, JMXConnector {

	private JMXServiceURL url;

	private MBeanServer adminServer;

	public JMXConnector newJMXConnector(JMXServiceURL url, Map<String, ?> environment) {
		ClientProvider connector = new ClientProvider();
		connector.url = url;
		return connector;
	}

	/**
	 * Each call makes a new in-process MBean server and never contacts the URL, unlike a real t3
	 * connector, which connects over the network.
	 */
	public void connect(Map<String, ?> environment) throws IOException {
		try {
			adminServer = MBeanServerFactory.newMBeanServer();
			Object user = (environment == null) ? null : environment.get(Context.SECURITY_PRINCIPAL);
			DomainRuntimeServiceMBean service = name -> () -> System.out
			    .println("Admin server " + url + ": server " + name + " is shut down by " + user);
			adminServer.registerMBean(new StandardMBean(service, DomainRuntimeServiceMBean.class),
			    new ObjectName("com.bea:Name=DomainRuntimeService,Type="
			        + DomainRuntimeServiceMBean.class.getName()));
		}
		catch (Exception e) {
			throw new IOException(e);
		}
	}

	public void connect() throws IOException {
		connect(null);
	}

	public MBeanServerConnection getMBeanServerConnection() {
		return adminServer;
	}

	public MBeanServerConnection getMBeanServerConnection(Subject delegationSubject) {
		return adminServer;
	}

	public void close() {
		adminServer = null;
	}

	public void addConnectionNotificationListener(NotificationListener listener,
	    NotificationFilter filter, Object handback) {
	}

	public void removeConnectionNotificationListener(NotificationListener listener) {
	}

	public void removeConnectionNotificationListener(NotificationListener l,
	    NotificationFilter f, Object handback) {
	}

	public String getConnectionId() {
		return "t3-" + url.getHost() + ":" + url.getPort();
	}
}
