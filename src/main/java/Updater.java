/*
 * Decides whether to download the game archive or to start it directly, then starts it as a
 * separate java process and exits. main first builds the window through LauncherWindow, then reads
 * the installed version from libs/client.xml and the server's version number from version.txt. If
 * libs/gameData.jar exists and both numbers match, launchGame runs at once. Otherwise downloadFile
 * fetches the jar into libs, rewrites client.xml with the server's number and then calls
 * launchGame. Status and progress are shown through the static components that LauncherWindow
 * fills.
 */
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Updater extends JFrame{
	/**
	 * Overridable with the updates.url system property; file names are appended directly, so the
	 * value needs a trailing '/'.
	 */
	static String				updatesUrl 	   	   = System.getProperty("updates.url", "https://updates.example/");
	/**
	 * Built once at class load from updatesUrl, so the property must be set before the JVM starts.
	 */
	private static String		gameDataUrl 	   = updatesUrl + "gameData.jar";
	private static String		libsDirectory 	   = "libs/";
	private static int 			localVersion       = 0;
	private static int 			remoteVersion      = 0;
	/**
	 * Running byte count kept across calls and never reset, divided by fileSize for the progress
	 * percentage.
	 */
	private static int 			downloadedBytes    = 0;
	/**
	 * Taken from the download connection's content length before the copy loop starts.
	 */
	private static int			fileSize 	       = 0;
	static JProgressBar 		progressBar;
	private static Timer 		updateTimer;
    static JFrame 				frame; 
    static JLabel 				statusLabel;

	/* AUTOMATIC UPDATER METHODS */
	private static void downloadFile(final String	urlPath,
									 final String	destDir ) {

		statusLabel.setText("     Updating client...");
		
		int slashIndex = urlPath.lastIndexOf('/');
		int periodIndex = urlPath.lastIndexOf('.');
		String fileName = urlPath.substring( slashIndex + 1 );
		
		// For a URL ending in /gameData.jar, fileName becomes gameData.jar and the download goes
		// ahead; a URL with no '/' or one ending in '/' takes the else branch instead.
		if (periodIndex >= 1 && slashIndex >= 0
				&& slashIndex < urlPath.length() - 1) {
		
			BufferedOutputStream bout = null;
            URLConnection urlc = null;

            InputStream in = null;
			try {
				
                System.out.println("Updating client...");
				int BUFFER_SIZE = 1024;
				byte[] buf = new byte[BUFFER_SIZE];
				int byteRead = 0;
				int byteWritten = 0;
				URL url = new URL(urlPath);
				
                urlc = url.openConnection();
                // DOWNLOAD FILE
                in = urlc.getInputStream();
				// destDir plus fileName gives libs/gameData.jar here, the same path that main
				// checks and launchGame runs.
				bout = new BufferedOutputStream(new FileOutputStream(destDir
						+ fileName));

                // FILE SIZE FROM THE SAME CONNECTION
                fileSize = urlc.getContentLength();
                System.out.println("FILE SIZE: " + fileSize);
                
				while ((byteRead = in.read(buf)) != -1) {
					bout.write(buf, 0, byteRead);
					byteWritten += byteRead;
					
					downloadedBytes += byteRead;
					// For example, 512000 of 1024000 bytes gives 0.5 × 100, so the bar shows 50.
					progressBar.setValue(Math.round(((float)downloadedBytes / fileSize) * 100)); // PROGRESS PERCENTAGE
				}
				bout.close();
				
				statusLabel.setText(" Download successful!");
				System.out.println("Downloaded Successfully.");
				System.out.println("File name:\"" + fileName
						+ "\"\nNo ofbytes :" + byteWritten);
				
                // UPDATE LOCAL VERSION NUMBER
                System.out.println("Updating local version nr");
                // Written only after the jar is complete, so the next run reads remoteVersion as
                // its local version and skips the download if the server number hasn't changed; a
                // failure before this keeps the old file and forces another download.
                PrintWriter saveVer = new PrintWriter("libs/client.xml");
                saveVer.println("<?xml version=\"1.0\"?>");
                saveVer.println("<client>");
                saveVer.println("<version>" + remoteVersion + "</version>");
                saveVer.println("</client>");
                saveVer.close();
                
                // LAUNCH GAME
                launchGame();

			} catch (Exception e) {
				// Any failure while connecting, copying or writing the version file lands here,
				// and the game is not started.
				e.printStackTrace();
				statusLabel.setText("       Update failed!");
			} finally {
				try {
					if (in != null) {
						in.close();
					}
					if (bout != null) {
						bout.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			System.err.println("path or file name.");
		}

	} // downloadFile

	
	public static void main(String[] args) throws Exception {

        // Created first so that launchGame can schedule the exit task on it.
        updateTimer = new Timer();
		
        // Blocks until the window, including the changelog fetch, is built, so statusLabel and
        // progressBar are set before use.
        SwingUtilities.invokeAndWait(new LauncherWindow());


        // READ LOCAL VERSION NUMBER
        
        try {

			File clientFile = new File("libs/client.xml");
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// THE VERSION FILE NEEDS NO DOCTYPE; REJECTING IT BLOCKS EXTERNAL ENTITIES
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			// Expects <client><version>N</version></client>, the shape downloadFile writes.
			Document doc = dBuilder.parse(clientFile);

			doc.getDocumentElement().normalize();
		
		    NodeList nodes = doc.getDocumentElement().getElementsByTagName("version");
		   
		    Node versionNode = nodes.item(0); 
		    
		    localVersion = Integer.parseInt(versionNode.getTextContent());
		    System.out.println("Local version nr : " + localVersion);
          
        } catch (Exception e) {
            // A missing or unreadable client.xml leaves localVersion at 0, which forces a download
            // whenever the server reports any other number.
            e.printStackTrace();
        }
        
        // CHECK ONLINE VERSION
        try {

            URL url = new URL(updatesUrl + "version.txt");
            BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
            String inputLine;
            while ((inputLine = in.readLine()) != null)  {
                // The last non-blank line wins, so "7\n\n" gives 7.
                if (!inputLine.isBlank()) remoteVersion = Integer.parseInt(inputLine.strip());
            }
            in.close();

        } catch (MalformedURLException e) {
        	remoteVersion = localVersion; // NO CHECK POSSIBLE: KEEP THE INSTALLED VERSION
        } catch (IOException e) {
        	// With the server unreachable the versions count as equal, so an installed jar is
        	// started; if the jar is missing, downloadFile is still tried.
        	remoteVersion = localVersion;
        }
        
        System.out.println("Online version nr: " + remoteVersion);
        
        // COMPARE VERSIONS
        File gameFile = new File("libs/gameData.jar");
        // Example: local 4 and remote 5, or a missing jar, takes the download branch.
        if(gameFile.exists() && remoteVersion == localVersion) {
			// FILE ALREADY EXISTS, NO UPDATE REQUIRED
			launchGame();
        } else {
			// MISSING FILE/DIFFERENT VERSION: WE NEED NEW UPDATE
			downloadFile(gameDataUrl, libsDirectory);
        }

	}
	
	// LAUNCH GAME
	private static void launchGame() {
		
		statusLabel.setText("      Starting game...");
		
    	Runtime rt = Runtime.getRuntime();
		try {
			// Starts the game as a separate process and returns without waiting for it.
			rt.exec("java -jar libs/gameData.jar");
		} catch (IOException e) {
			e.printStackTrace();
			statusLabel.setText(" Could not start game!");
			// Returns before scheduling the exit, so the launcher stays open with the error shown.
			return;
		}
		// GameExitTask then calls System.exit(0), closing the launcher one second after the game
		// process is started.
		updateTimer.schedule(new GameExitTask(), 1000); // ONE SECOND DELAY BEFORE CLOSING THIS APP

	}

}
