/*
 * Stand-in for Oracle WebLogic Server's scripting shell, weblogic.management.scripting.utils.WLSTInterpreter,
 * which is not served by any registry: it runs no commands, it writes each command it is given to the
 * stream handed to setOut.
 */
package weblogic.management.scripting.utils;

import java.io.OutputStream;
import java.io.PrintStream;

public class WLSTInterpreter {

	private PrintStream out = System.out;

	public void setOut(OutputStream out) {
		this.out = new PrintStream(out, true);
	}

	public void exec(String command) {
		out.println("wls:/> " + command);
	}
}
