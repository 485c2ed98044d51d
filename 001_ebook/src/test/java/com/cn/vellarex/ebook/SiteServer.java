/*
 * Starts stubs/Site.java as a separate Java process serving on a free loopback port, storing under
 * dir. It first writes the given users to site/users.txt, one per line in GBK. The constructor
 * returns once the port accepts a connection, and stop destroys the process.
 */
package com.cn.vellarex.ebook;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/** Runs the site stand-in stubs/Site.java on a free loopback port, storing in a folder of the test's. */
public class SiteServer {
	public final int port;
	public final File dir;
	private final Process process;

	public SiteServer(File dir, String... users) throws Exception {
		this.dir = dir;
		File site = new File(dir, "site");
		site.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(site, "users.txt"));
		for (String user : users) {
			out.write((user + "\n").getBytes("GBK"));
		}
		out.close();
		// Binding port 0 lets the system pick a free port. It is closed again so the child process
		// can bind it.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		File java = new File(System.getProperty("java.home"), "bin/java");
		File source = new File(System.getProperty("user.dir"), "../stubs/Site.java");
		process = new ProcessBuilder(java.getPath(), source.getPath(), "" + port, dir.getPath()).inheritIO().start();
		// Up to 200 attempts 100 ms apart, about 20 seconds, before the constructor gives up.
		for (int i = 0; i < 200; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("the site stand-in did not start");
	}

	/** the domain the app's setting "dimain" takes */
	public String domain() {
		return "127.0.0.1:" + port;
	}

	public void stop() {
		process.destroy();
	}
}
