package com.renrorex.datamine.server;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Homes for mining servers in tests: the shipped server settings with free loopback ports, an empty
 * data directory and the Python stand-in linked in. A server in a process of its own is started as
 * ServerConsole -d and stopped as ServerConsole -x.
 */
public class TestServerHome {
	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * dir/name with config/serverconfig.xml (the server on port, its Python stand-in on pythonPort,
	 * the units given), data/ and python linked to home/python.
	 */
	public static File create(File dir, String name, int port, int pythonPort, String... units) throws IOException {
		File home = new File(dir, name);
		new File(home, "config").mkdirs();
		new File(home, "data").mkdirs();
		Files.createSymbolicLink(new File(home, "python").toPath(), new File("home/python").getCanonicalFile().toPath());
		String xml = new String(Files.readAllBytes(new File("home/config/serverconfig.xml").toPath()), "UTF-8");
		xml = xml.replaceAll("<Port>\\d+</Port>", "<Port>" + port + "</Port>")
				.replaceAll("<PythonModelPort>\\d+</PythonModelPort>", "<PythonModelPort>" + pythonPort + "</PythonModelPort>");
		if (units.length > 0) {
			StringBuilder sb = new StringBuilder("    <Units>\n");
			for (String unit : units) {
				sb.append("        <Unit>").append(unit).append("</Unit>\n");
			}
			xml = xml.replace("</Config>", sb.append("    </Units>\n</Config>").toString());
		}
		Files.write(new File(home, "config/serverconfig.xml").toPath(), xml.getBytes("UTF-8"));
		return home;
	}

	/**
	 * Runs ServerConsole -d on home in a JVM of its own (output in home/console.log) and waits
	 * until the server and its Python stand-in take connections.
	 */
	public static Process start(File home, int port, int pythonPort) throws Exception {
		Process p = java(home, "-d").start();
		long end = System.currentTimeMillis() + 60000;
		while (!accepts(port) || !accepts(pythonPort)) {
			if (!p.isAlive() || System.currentTimeMillis() > end) {
				stop(home, p);
				throw new IllegalStateException("server on " + home + " did not start:\n"
						+ new String(Files.readAllBytes(new File(home, "console.log").toPath()), "UTF-8"));
			}
			Thread.sleep(100);
		}
		return p;
	}

	/**
	 * Stops the server of home as ServerConsole -x does (its Python stand-in first), and the
	 * process p when it has not ended by then.
	 */
	public static void stop(File home, Process p) throws Exception {
		if (p == null) {
			return;
		}
		Process x = java(home, "-x").start();
		if (!x.waitFor(30, TimeUnit.SECONDS)) {
			x.destroyForcibly();
		}
		if (!p.waitFor(30, TimeUnit.SECONDS)) {
			p.destroyForcibly();
		}
	}

	private static ProcessBuilder java(File home, String option) {
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dstart.home=" + home.getAbsolutePath(), "-Dpython.home=/usr/bin/python3", "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				ServerConsole.class.getName(), option);
		pb.redirectErrorStream(true);
		pb.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(home, "console.log")));
		return pb;
	}

	private static boolean accepts(int port) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", port), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
