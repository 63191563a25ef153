/*
 * Shuts down a named WebLogic server in one of several ways, each beginning with readProperties.
 * readProperties fills the shared static fields from the weblogic.RootDirectory and weblogic.Name
 * system properties and from a properties file one level above the domain directory. A password
 * whose value starts with {3DES} or {AES} is decrypted with a key read from a file next to that
 * properties file. stopServerWLSTInterpreter, which main calls, sends connect and shutdown
 * commands to an embedded WLST interpreter; stopServerCommandWLST writes and runs a Windows batch
 * file; stopServerJMX calls shutdown on the server runtime MBean; invokeCMD runs this class's main
 * in a new JVM.
 */
package com.pelreren.enterprise.core.logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;
import javax.naming.InitialContext;

import weblogic.management.jmx.MBeanServerInvocationHandler;
import weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean;
import weblogic.management.runtime.ServerRuntimeMBean;
import weblogic.management.scripting.utils.WLSTInterpreter;

public class StopWLServer {

	/**
	 * Parent of the domain directory; the bin and logs paths are built under it.
	 */
	static String cpRoot;

	static String domainRoot;

	static String serverName;

	static String toolsProp;

	static String adminHost;

	static String adminPort;

	static String classpath;

	static String wlUser;

	/**
	 * Holds the raw property value first and is replaced by the decrypted text when that value is
	 * prefixed.
	 */
	static String wlPassword;

	//add {3DES} to the front of the encrypted password
	private static final String DES3_ENCRIPTED_PASSWORD_PREFIX = "{3DES}";

	private static final String AES_ENCRIPTED_PASSWORD_PREFIX = "{AES}";	

	private static final String AES_ALGORYTM = "AES";

	private static final String DES3_ALGORITHM = "DESede";

	/**
	 * On failure the stack trace is printed and main returns without calling System.exit.
	 */
	public static void main(String args[]) {
		try {
			stopServerWLSTInterpreter();
			// System.exit ends the JVM even when non-daemon threads are still running.
			System.exit(0);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void stopServerWLSTInterpreter() throws Exception {
		WLSTInterpreter interpreter = null;
		try {
			log("Stop Server cmd class invoked");
			readProperties();

			interpreter = new WLSTInterpreter();
			log("WLST invoked");

			log("Connecting to DEServer");
			interpreter.setOut(System.out);

			String adminURL = "t3://" + adminHost + ":" + adminPort;
			String connectCommand = "connect('" + wlUser + "', " + "'"
			    + wlPassword + "', " + "'" + adminURL + "') ";
			// The connect call must run first, because the shutdown command that follows acts on
			// the session it opens.
			interpreter.exec(connectCommand);
			// ignoreSessions='true' lets the server stop without waiting for HTTP sessions to end.
			interpreter.exec("shutdown('" + serverName + "', 'Server', "
			    + "ignoreSessions='true')");
			log("shutdown issued");

		}
		catch (Exception e) {
			// The interpreter is still null when readProperties or the constructor failed, so the
			// stack dump is only tried once WLST exists.
			if (interpreter != null) {
				interpreter.exec("dumpStack()");
			}
			// Wraps the failure so callers get a plain Exception with the original as its cause.
			throw new Exception(e);
		}
	}

	/**
	 * Must run before any shutdown path reads the static fields. If weblogic.RootDirectory is
	 * unset, new File(null) throws NullPointerException.
	 */
	private static void readProperties() throws Exception {
		log("Reading properties ");

		domainRoot = System.getProperty("weblogic.RootDirectory");
		log("Domain Root: " + domainRoot);
		serverName = System.getProperty("weblogic.Name");
		log("Server Name: " + serverName);

		File domainDir = new File(domainRoot);

		// For a domain root C:\app\domains\mydomain, cpRoot is C:\app\domains and the file read is
		// C:\app\domains\bin\toolconnections.properties.
		cpRoot = domainDir.getParent();

		String propFile = cpRoot + File.separator + "bin" + File.separator
		    + "toolconnections.properties";
		log("Reading tools properties file  " + propFile);
		FileInputStream propsIn = new FileInputStream(propFile);
		Properties props = new Properties();
		props.load(propsIn);
		adminHost = props.getProperty("WEBLOGIC.ADMIN_SERVER_IP");
		adminPort = props.getProperty("WEBLOGIC.ADMIN_SERVER_PORT");

		wlUser = props.getProperty("WEBLOGIC.ADMIN_SERVER_USER");
		wlPassword = props.getProperty("WEBLOGIC.ADMIN_SERVER_PASSWORD");

		log("Admin Host: " + adminHost + "\t  Admin Port: " + adminPort);

		classpath = System.getProperty("java.class.path");
		// A password without a prefix is kept as read and no key file is needed; only prefixed
		// values go on to decryption.
		if (!isEncryptedValue(wlPassword)) {
      return;
    }

		log("fetching admin server connection info via key. ");

		File keyFile = new File(cpRoot + File.separator + "bin" + File.separator
		    + "toolsproperties.res");

		// Checked first so that a missing key produces a message naming the file instead of a
		// FileNotFoundException.
		if (!keyFile.exists()) {
      throw new Exception(
			    "Can't find key file toolsproperties.res to connect to Weblogic");
    }
		SecretKey toolsKey = readKey(keyFile);
		wlPassword = decryptWithKey(wlPassword, toolsKey);
	}

	private static void log(String msg) {
		System.out.println("StopWLServer:   " + msg);
	}

	/**
	 * Writes a batch file in the domain directory. The batch sets the environment, echoes connect
	 * and shutdown lines into shutdown_<server>.py, runs that script with weblogic.WLST and
	 * deletes it. The batch is then run through cmd and this method waits for it to finish.
	 */
	public static void stopServerCommandWLST() throws Exception {

		try {

			readProperties();
			File cmdFile = new File(domainRoot + File.separator + "CPWebStop"
			    + serverName + ".cmd");

			cmdFile.delete();
			cmdFile.createNewFile();
			PrintWriter out = new PrintWriter(cmdFile);
			out.println("CALL " + cpRoot + File.separator + "bin" + File.separator
			    + "CPWebSetEnv");
			String URL = "t3://" + adminHost + ":" + adminPort;
			// The carets escape the parentheses for cmd's echo, so the script line reads connect(
			// 'user', 'password' , 'url').
			out.println(" echo connect^( '" + wlUser + "', '" + wlPassword + "' , '"
			    + URL + "'^) > shutdown_" + serverName + ".py ");
			out.println(" echo shutdown^('" + serverName
			    + "','Server', ignoreSessions='true'^) >> shutdown_" + serverName
			    + ".py ");
			out.println("java weblogic.WLST shutdown_" + serverName + ".py >> shutdown_"
			    + serverName + ".log ");
			out.println("del shutdown_" + serverName + ".py");
			out.flush();
			out.close();
			log("Calling Stop Server Command File.");
			// 2>&1 points stderr at the pipe before 1> sends stdout to StopServer<server>.log, so
			// the reader below sees only error output.
			Process process = Runtime.getRuntime().exec(
			    "cmd /c " + cmdFile.getAbsolutePath() + "  2>&1 1>StopServer"
			        + serverName + ".log");
			BufferedReader br = new BufferedReader(new InputStreamReader(process
			    .getInputStream()));
			int returnCode = process.waitFor();
			// The batch file is removed once the process has finished.
			cmdFile.delete();
			System.out.println("Python Script or OS Return Code: "
			    + Integer.toString(returnCode));
			// Codes 2 and above are reported as OS errors; 0 and 1 pass without a message.
			if (returnCode >= 2) {
        System.out.println("OS Error: Unable to Find File or other OS error.");
      }
			// ready() turns false as soon as no buffered data is waiting, so only output already
			// in the pipe is printed.
			while (br.ready()) {
				String outputLine = br.readLine();
				System.out.println(outputLine);
			}
			log("Done.");

			return;

		}
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

	}

	/**
	 * Converts a hex string two characters at a time; for example, "0aff" gives {10, -1}. An
	 * odd-length string throws StringIndexOutOfBoundsException on its last pair, and a non-hex
	 * pair throws NumberFormatException.
	 */
	protected static byte[] unhex(String data) {

		byte[] result = new byte[data.length() / 2];
		for (int i = 0; i < data.length(); i += 2) {

			String pair = data.substring(i, i + 2);
			int ch = Integer.decode("0x" + pair).intValue();

			result[i / 2] = (byte) ch;
		}

		return result;
	}

	/**
	 * The local JNDI runtime MBean server is used only when the server name equals DEServerXX,
	 * ignoring case. Any other name connects over t3 to the admin server's domain runtime MBean
	 * server and uses a WebLogic proxy of DomainRuntimeServiceMBean.
	 */
	public static void stopServerJMX() throws Exception {
		try {
			readProperties();
			ObjectName service = new ObjectName(
			    "com.bea:Name=DomainRuntimeService,Type="
			        + "weblogic.management.mbeanservers.domainruntime."
			        + "DomainRuntimeServiceMBean");
			DomainRuntimeServiceMBean domainRuntimeServiceMBean = null;

			Hashtable h = new Hashtable();

			if (serverName.equalsIgnoreCase("DEServerXX")) {
				h.put(Context.SECURITY_PRINCIPAL, wlUser);
				h.put(Context.SECURITY_CREDENTIALS, wlPassword);

				InitialContext ctx = new InitialContext(h);

				MBeanServer server = (MBeanServer) ctx
				    .lookup("java:comp/env/jmx/runtime");
				log("connected to local admin DEServer as " + wlUser);
				domainRuntimeServiceMBean = (DomainRuntimeServiceMBean) server
				    .getObjectInstance(service);
				log("Accessing local domain runtime server.");
			}
			else {
				h.put(Context.SECURITY_PRINCIPAL, wlUser);
				h.put(Context.SECURITY_CREDENTIALS, wlPassword);
				h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES,
				    "weblogic.management.remote");
				String mserver = "/jndi/weblogic.management.mbeanservers.domainruntime";
				// Integer.parseInt throws NumberFormatException when the port property is missing
				// or not numeric.
				JMXServiceURL serviceURL = new JMXServiceURL("t3", adminHost, Integer
				    .parseInt(adminPort), mserver);
				MBeanServerConnection connection = JMXConnectorFactory.connect(
				    serviceURL, h).getMBeanServerConnection();
				log("connected to admin DEServer as " + wlUser);
				domainRuntimeServiceMBean = (DomainRuntimeServiceMBean) MBeanServerInvocationHandler
				    .newProxyInstance(connection, service);
				log("Accessing domain runtime server.");
			}
			ServerRuntimeMBean svrbean = domainRuntimeServiceMBean
			    .lookupServerRuntime(serverName);
			log("Shutting down " + serverName);
			svrbean.shutdown();

			log("Done.");
		}
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public static void stop() throws Exception {
		invokeCMD();
	}

	/**
	 * Starts this class's main in a child JVM with the same classpath and the two system
	 * properties that readProperties needs. The child repeats the property read and performs the
	 * WLST shutdown.
	 */
	public static void invokeCMD() throws Exception {
		try {
			readProperties();
			String cmd = "java -classpath " + classpath + " -Dweblogic.RootDirectory="
			    + domainRoot + " -Dweblogic.Name=" + serverName
			    + " com.pelreren.enterprise.core.logger.StopWLServer";
			log("Calling Stop Server Command File.");
			// For cpRoot C:\app and server S1, the child's stdout goes to C:\app\logs\StopS1.log
			// and its stderr to the pipe read below.
			cmd = "cmd /c " + cmd + "  2>&1 1> " + cpRoot + "\\logs\\Stop" + serverName
			    + ".log";
			log("invoked command " + cmd);
			Process process = Runtime.getRuntime().exec(cmd);
			BufferedReader br = new BufferedReader(new InputStreamReader(process
			    .getInputStream()));
			int returnCode = process.waitFor();
			System.out.println("Invoked command or OS Return Code: "
			    + Integer.toString(returnCode));
			if (returnCode >= 2) {
        System.out.println("OS Error: Unable to Find File or other OS error.");
      }
			while (br.ready()) {
				String outputLine = br.readLine();
				System.out.println(outputLine);
			}
			log("Done.");

			return;

		}
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

	}

	/**
	 * True only for non-empty values starting with {3DES} or {AES}; null and empty values count as
	 * plain.
	 */
	private static boolean isEncryptedValue(String value) {
		if (value == null || "".equals(value)) {
      return false;
    }

		return value.startsWith(DES3_ENCRIPTED_PASSWORD_PREFIX) ||
		value.startsWith(AES_ENCRIPTED_PASSWORD_PREFIX);
	}

	/**
	 * Files shorter than 30 bytes are treated as raw Triple DES key bytes; longer files are read
	 * as Base64 text of an AES key. For example, a 44-character Base64 file decodes to 32 key
	 * bytes.
	 */
	private static SecretKey readKey(File keyFile) throws IOException,
	    NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException {
		DataInputStream input = new DataInputStream(new FileInputStream(keyFile));

		byte[] rawkey = new byte[(int) keyFile.length()];
		input.readFully(rawkey); // reading the key from file
		input.close();

		// DESedeKeySpec needs at least 24 bytes, so files of 24 to 29 bytes are the usable short
		// case; shorter files throw InvalidKeyException.
		if (rawkey.length < 30) {
			DESedeKeySpec keyspec = new DESedeKeySpec(rawkey);
			SecretKeyFactory keyfactory = SecretKeyFactory
			    .getInstance(DES3_ALGORITHM);
			SecretKey key = keyfactory.generateSecret(keyspec);
			return key;
		}

		byte[] decodedKey = Base64.getDecoder().decode(rawkey);
		SecretKey key = new SecretKeySpec(decodedKey, AES_ALGORYTM); // here you create the secret key using the same
		// algorythm as in the decryption side.

		return key;
	}

	/**
	 * Returns "" for null or empty input and returns unprefixed input unchanged. {3DES} text is
	 * hex and is unhexed into ciphertext. {AES} text is passed on as its own bytes, because
	 * decrypt Base64-decodes it on that path.
	 */
	private static String decryptWithKey(String inPassword, SecretKey key)
	    throws Exception {

		String outPassword = null;
		if (inPassword == null || "".equals(inPassword)) {
      return "";
    }
		if (!isEncryptedValue(inPassword)) {
      return inPassword;
    }

		byte[] ciphertext;
		if (inPassword.startsWith(DES3_ENCRIPTED_PASSWORD_PREFIX)) {
			inPassword = inPassword.substring(DES3_ENCRIPTED_PASSWORD_PREFIX
			    .length());
			ciphertext = unhex(inPassword);
		}
		else {
			inPassword = 
					inPassword.substring(AES_ENCRIPTED_PASSWORD_PREFIX.length());
			ciphertext = inPassword.getBytes();
		}
		ByteArrayInputStream bis = new ByteArrayInputStream(ciphertext);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		decrypt(key, bis, bos);
		byte[] keyBytes = bos.toByteArray();

		// The decrypted bytes are turned into a String using the platform default charset.
		outPassword = new String(keyBytes);
		return outPassword;
	}

	/**
	 * Picks the cipher by the key's algorithm name. A DESede key streams through Triple DES in
	 * 2048-byte chunks. Any other key is treated as AES/CBC/PKCS5Padding: its input is collected
	 * in full, Base64-decoded and decrypted in one doFinal.
	 */
	protected static void decrypt(SecretKey key, InputStream in, OutputStream out)
	    throws Exception {

		if (key.getAlgorithm().equals(DES3_ALGORITHM)) {

			Cipher cipher = Cipher.getInstance(DES3_ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] buffer = new byte[2048];
			int bytesRead;
			while ((bytesRead = in.read(buffer)) != -1) {
				out.write(cipher.update(buffer, 0, bytesRead));
			}
			// doFinal emits the last block and checks the padding, so a wrong key usually fails
			// here with BadPaddingException.
			out.write(cipher.doFinal());
			out.flush();
			return;
		}

		IvParameterSpec iv = new IvParameterSpec(
		    "0102030405060708".getBytes());
		// Rebuilds the key from its encoded bytes under the AES name, so any SecretKey holding
		// AES-sized bytes can be used.
		SecretKeySpec spec = new SecretKeySpec(key.getEncoded(), AES_ALGORYTM);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, spec, iv);

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		int nRead;
		byte[] data = new byte[2048];

		// All input is gathered first because the Base64 text has to be decoded as one piece
		// before decryption.
		while ((nRead = in.read(data, 0, data.length)) != -1) {
			buffer.write(data, 0, nRead);
		}
		buffer.flush();

		byte[] byteArray = buffer.toByteArray();
		String outPassword = 
				new String(cipher.doFinal(Base64.getDecoder().decode(byteArray)));
		byte[] outBytes = outPassword.getBytes();
		out.write(outBytes, 0, outBytes.length);
		out.flush();
	}

}
