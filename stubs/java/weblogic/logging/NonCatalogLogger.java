/*
 * Stand-in for Oracle WebLogic Server's weblogic.logging.NonCatalogLogger, which is not served by any
 * registry: it writes to the server log, which here is standard output, each line with its severity and
 * the name the logger was made with, and the stack trace where there is one.
 */
package weblogic.logging;

public class NonCatalogLogger {

	private final String name;

	public NonCatalogLogger(String name) {
		this.name = name;
	}

	public void notice(String msg) {
		System.out.println(("<Notice> <" + name + "> " + msg).trim());
	}

	public void error(String msg, Throwable t) {
		System.out.println(("<Error> <" + name + "> " + msg).trim());
		if (t != null) {
			t.printStackTrace(System.out);
		}
	}
}
