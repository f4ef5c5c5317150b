/*
 * Runs mypack.Update in its own JVM inside a fresh temp directory, then checks its exit code and
 * the files it leaves. One update server process, started before all tests from
 * stubs/UpdateServer.java, offers version 2.0 with the JAR bytes. Its process and port are shared
 * through static fields. Tests differ only in the installed version and the port they write into
 * assets.
 */
package mypack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class UpdateTest
{
	private static final String JAVA = System.getProperty("java.home") + "/bin/java";
	private static final byte[] JAR = "new application jar".getBytes();
	private static Process server;
	private static String port;

	@BeforeClass
	public static void startServer() throws Exception
	{
		Path jar = Files.createTempFile("served", ".jar");
		Files.write(jar, JAR);
		// Port 0 makes the server bind any free port, which it then prints.
		server = new ProcessBuilder(JAVA, "-cp", "target/classes", "stubs/UpdateServer.java", "0", "2.0", jar.toString()).start();
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		// Takes the text after the last space of the first output line, so "Update server on port
		// 41234" gives 41234.
		port = line.substring(line.lastIndexOf(' ') + 1);
	}

	@AfterClass
	public static void stopServer()
	{
		server.destroy();
	}

	private static Path runUpdate(String serverPort, String installed, int exitCode) throws Exception
	{
		Path dir = Files.createTempDirectory("update");
		Files.createDirectory(dir.resolve("assets"));
		Files.write(dir.resolve("assets/server.txt"), ("localhost," + serverPort).getBytes());
		Files.write(dir.resolve("assets/version.txt"), installed.getBytes());
		// The classpath is absolute because the working directory is switched to the temp
		// directory.
		Process update = new ProcessBuilder(JAVA, "-cp", new File("target/classes").getAbsolutePath(), "mypack.Update")
			.directory(dir.toFile()).inheritIO().start();
		boolean ended = update.waitFor(60, TimeUnit.SECONDS);
		// Stops a child that is still running after the 60-second wait.
		update.destroyForcibly();
		assertTrue(ended);
		assertEquals(exitCode, update.exitValue());
		return dir;
	}

	@Test
	public void newerVersionIsDownloaded() throws Exception
	{
		Path dir = runUpdate(port, "1.0", 1);
		assertArrayEquals(JAR, Files.readAllBytes(dir.resolve("chatterBox.jar")));
		assertEquals("2.0", Files.readString(dir.resolve("assets/version.txt")));
	}

	@Test
	public void sameVersionWritesNothing() throws Exception
	{
		Path dir = runUpdate(port, "2.0", 1);
		assertFalse(Files.exists(dir.resolve("chatterBox.jar")));
		assertEquals("2.0", Files.readString(dir.resolve("assets/version.txt")));
	}

	@Test
	public void unreachableServerEndsWithFailure() throws Exception
	{
		// Binding and then closing a free port gives a port that most likely has no listener, so
		// the connection is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		Path dir = runUpdate(String.valueOf(closed.getLocalPort()), "1.0", 2);
		assertFalse(Files.exists(dir.resolve("chatterBox.jar")));
		assertEquals("1.0", Files.readString(dir.resolve("assets/version.txt")));
	}
}
