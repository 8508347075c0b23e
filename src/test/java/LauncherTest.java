/*
 * TESTS THE LAUNCHER END TO END AGAINST A LOCAL HTTP SERVER THAT SERVES VERSION.TXT,
 * VERSION_HISTORY.TXT AND A GAME JAR COMPILED ONCE FROM STUBS/GAME/GAME.JAVA. MOST TESTS RUN
 * UPDATER AS A SEPARATE JVM IN A TEMP DIRECTORY, PASSING THE SERVER URL AS updates.url. THEY THEN
 * CHECK LIBS/GAMEDATA.JAR, LIBS/CLIENT.XML AND WHETHER GAME.LOG APPEARED. THE WINDOW TEST INSTEAD
 * SETS Updater.updatesUrl IN THIS JVM AND READS THE TEXT SHOWN IN Updater.frame.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class LauncherTest {
	/**
	 * THE WINDOW MUST SHOW THIS TEXT EXACTLY, TRAILING NEWLINE INCLUDED.
	 */
	private static final String	HISTORY = "Version 3: new map\nVersion 2: faster loading\n";
	/**
	 * TOOLS ARE TAKEN FROM THE RUNNING JAVA HOME, SO JAVAC AND JAR MUST EXIST THERE.
	 */
	private static final String	BIN 	= System.getProperty("java.home") + "/bin/";
	private static byte[] 		gameJar;
	/**
	 * REQUEST PATH TO RESPONSE BODY; REMOVING AN ENTRY MAKES THE SERVER ANSWER 404.
	 */
	private final Map<String, byte[]> files = new HashMap<>();
	/**
	 * SERVER THREADS APPEND WHILE THE TEST THREAD READS, HENCE A CONCURRENT LIST.
	 */
	private final List<String> 	requested = new CopyOnWriteArrayList<>();
	private HttpServer 			server;

	@BeforeClass
	public static void buildGame() throws Exception {
		Path classes = Files.createTempDirectory("game");
		Path jar = classes.resolve("gameData.jar");
		assertEquals(0, new ProcessBuilder(BIN + "javac", "-d", classes.toString(), "stubs/game/Game.java").inheritIO().start().waitFor());
		// "E" WRITES GAME AS THE MANIFEST ENTRY POINT.
		assertEquals(0, new ProcessBuilder(BIN + "jar", "cfe", jar.toString(), "Game", "-C", classes.toString(), "Game.class").inheritIO().start().waitFor());
		gameJar = Files.readAllBytes(jar);
	}

	// UPDATE SERVER AT VERSION 3
	@Before
	public void serve() throws IOException {
		files.put("/version.txt", "3\n".getBytes());
		files.put("/version_history.txt", HISTORY.getBytes());
		files.put("/gameData.jar", gameJar);
		// PORT 0 LETS THE SYSTEM PICK A FREE PORT; updatesUrl READS IT BACK.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requested.add(exchange.getRequestURI().getPath());
			byte[] body = files.get(exchange.getRequestURI().getPath());
			// LENGTH -1 SENDS A 404 WITH NO BODY.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stop() {
		// STOPS AT ONCE SO THE NEXT TEST GETS A FRESH SERVER.
		server.stop(0);
	}

	private String updatesUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@Test
	public void windowShowsServedHistoryOrError() throws Exception {
		assertEquals(HISTORY, historyShown(updatesUrl()));
		// NOTHING IS EXPECTED TO LISTEN ON PORT 1, SO LOADING FAILS AND THE ERROR TEXT IS SHOWN.
		assertEquals("Error loading version history.", historyShown("http://127.0.0.1:1/"));
	}

	private static String historyShown(String updatesUrl) throws Exception {
		Updater.updatesUrl = updatesUrl;
		// WAITS FOR THE EVENT THREAD, SO THE FRAME IS BUILT BEFORE IT IS READ.
		SwingUtilities.invokeAndWait(new LauncherWindow());
		String shown = null;
		// THE LAST SCROLL PANE WINS; NULL IS RETURNED IF THERE IS NONE.
		for (Component c : Updater.frame.getContentPane().getComponents())
			if (c instanceof JScrollPane) shown = ((JTextArea) ((JScrollPane) c).getViewport().getView()).getText();
		Updater.frame.dispose();
		return shown;
	}

	// A DOWNLOAD THAT CAN'T START LEAVES THE INSTALLED GAME; THE NEXT ONE REPLACES IT
	@Test
	public void updateDownloadsRecordsVersionAndStartsGame() throws Exception {
		Path dir = Files.createTempDirectory("launcher");
		Files.createDirectory(dir.resolve("libs"));
		Files.writeString(dir.resolve("libs/gameData.jar"), "old game");
		files.remove("/gameData.jar");
		Process failing = startUpdater(dir);
		// POLLS UP TO 600 TIMES 100 MS, 60 S, UNTIL THE JAR IS ASKED FOR, THEN KILLS THE LAUNCHER.
		for (int i = 0; i < 600 && !requested.contains("/gameData.jar"); i++) Thread.sleep(100);
		failing.destroy();
		assertEquals("old game", Files.readString(dir.resolve("libs/gameData.jar")));
		files.put("/gameData.jar", gameJar);
		runUpdater(dir);
		assertArrayEquals(gameJar, Files.readAllBytes(dir.resolve("libs/gameData.jar")));
		assertTrue(Files.readString(dir.resolve("libs/client.xml")).contains("<version>3</version>"));
	}

	// UP TO DATE, OR THE SERVER'S VERSION CAN'T BE READ: THE INSTALLED GAME STARTS AS IT IS
	@Test
	public void upToDateOrUncheckedStartsGameWithoutDownload() throws Exception {
		Path dir = Files.createTempDirectory("launcher");
		Files.createDirectory(dir.resolve("libs"));
		Files.write(dir.resolve("libs/gameData.jar"), gameJar);
		Files.writeString(dir.resolve("libs/client.xml"), "<?xml version=\"1.0\"?>\n<client>\n<version>3</version>\n</client>\n");
		runUpdater(dir);
		// SERVER AND CLIENT.XML BOTH SAY 3, SO ONLY THE VERSION WAS FETCHED.
		assertTrue(requested.contains("/version.txt"));
		files.remove("/version.txt");
		// FORCES THE SECOND RUN TO WRITE ITS OWN GAME.LOG.
		Files.delete(dir.resolve("game.log"));
		runUpdater(dir);
		// REQUESTED COVERS BOTH RUNS, SO NEITHER DOWNLOADED THE JAR.
		assertFalse(requested.contains("/gameData.jar"));
	}

	// RUNS THE LAUNCHER AS ITS OWN PROCESS IN dir; IT MUST END BY ITSELF AFTER THE GAME RAN
	private void runUpdater(Path dir) throws Exception {
		Process updater = startUpdater(dir);
		assertTrue("launcher ended", updater.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, updater.exitValue());
		Path log = dir.resolve("game.log");
		// THE GAME MAY STILL BE RUNNING AFTER THE LAUNCHER EXITS, SO WAIT UP TO 10 S FOR ITS LOG.
		for (int i = 0; i < 100 && !Files.exists(log); i++) Thread.sleep(100);
		assertTrue("game ran", Files.exists(log));
	}

	private Process startUpdater(Path dir) throws IOException {
		// THE CHILD JVM SHARES THIS CLASSPATH TO FIND UPDATER; ITS OUTPUT GOES TO UPDATER.LOG IN
		// DIR.
		return new ProcessBuilder(BIN + "java", "-cp", System.getProperty("java.class.path"),
				"-Dupdates.url=" + updatesUrl(), "Updater")
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("updater.log").toFile()).start();
	}

}
