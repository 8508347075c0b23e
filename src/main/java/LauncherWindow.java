/*
 * Builds the launcher window on the Swing event thread and publishes its frame, status label and
 * progress bar through Updater's static fields, which Updater writes to later while downloading
 * and launching. Images are loaded from libs/launcher and placed at fixed SpringLayout offsets
 * from the content pane's top-left corner. An image that fails to load prints its stack trace and
 * is left out, and the window is built without it. Before the frame is shown, the version history
 * is fetched from the updates server into a read-only scrolling text area, so the window appears
 * only after that fetch has finished or failed.
 */
import java.awt.Color;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SpringLayout;

final class LauncherWindow implements Runnable {
	
    @Override
    public final void run() {
        
  	  Updater.frame = new JFrame();		  
  	  Updater.frame.setTitle("Blue Saga Launcher");
  	  Updater.frame.setSize(405, 390);
  	  Updater.frame.setLocationRelativeTo(null);
  	  // Closing the window ends the JVM, which also stops a running download or a pending exit
  	  // timer.
  	  Updater.frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
  	  SpringLayout springLayout = new SpringLayout();
	  // Children below get only NORTH and WEST constraints, so SpringLayout sizes each one from
	  // its preferred size.
	  Updater.frame.getContentPane().setLayout(springLayout);
  	  
	  // DRAWING LOGO
	  File logoImage = new File("libs/launcher/gamelogo.png");
	  BufferedImage img;
	  try {
		// ImageIO.read throws an IOException for a missing or unreadable file, which the catch
		// below handles.
		img = ImageIO.read(logoImage);
		JLabel logoLabel = new JLabel(new ImageIcon(img));
		springLayout.putConstraint(SpringLayout.NORTH, logoLabel, 10, SpringLayout.NORTH, Updater.frame.getContentPane());
		springLayout.putConstraint(SpringLayout.WEST, logoLabel, 10, SpringLayout.WEST, Updater.frame.getContentPane());
		
		Updater.frame.getContentPane().add(logoLabel);
	  } catch (IOException e) {e.printStackTrace();}
		
	  // DRAWING SCROLL
	  File scrollImage = new File("libs/launcher/scroll.png");
	  try {
		img = ImageIO.read(scrollImage);
		JLabel scrollLabel = new JLabel(new ImageIcon(img));
		springLayout.putConstraint(SpringLayout.NORTH, scrollLabel, 242, SpringLayout.NORTH, Updater.frame.getContentPane());
		springLayout.putConstraint(SpringLayout.WEST, scrollLabel, 377, SpringLayout.WEST, Updater.frame.getContentPane());
		
		Updater.frame.getContentPane().add(scrollLabel);
	  } catch (IOException e) {e.printStackTrace();}
	  
	  // STATUS LABEL
	  Updater.statusLabel = new JLabel("Checking for updates...");
	  Updater.statusLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
      Updater.statusLabel.setForeground(new Color(255,255,255));
		springLayout.putConstraint(SpringLayout.NORTH, Updater.statusLabel, 200, SpringLayout.NORTH, Updater.frame.getContentPane());
		springLayout.putConstraint(SpringLayout.WEST, Updater.statusLabel, 125, SpringLayout.WEST, Updater.frame.getContentPane());
		Updater.frame.getContentPane().add(Updater.statusLabel);
		
	  // PROGRESS BAR
	  Updater.progressBar = new JProgressBar(0, 100);
      Updater.progressBar.setSize(300, 20);
      Updater.progressBar.setValue(0);
      Updater.progressBar.setStringPainted(true);
      springLayout.putConstraint(SpringLayout.NORTH, Updater.progressBar, 170, SpringLayout.NORTH, Updater.frame.getContentPane());
      springLayout.putConstraint(SpringLayout.WEST, Updater.progressBar, 125, SpringLayout.WEST, Updater.frame.getContentPane());
      // JFrame.add forwards to the content pane, so the SpringLayout constraints above apply here
      // as they do for the other children.
      Updater.frame.add(Updater.progressBar);
	  
	  // DRAWING PROGRESS BAR BACKGROUND
	  File progressBoxImage = new File("libs/launcher/progress_box.png");
	  try {
		img = ImageIO.read(progressBoxImage);
		JLabel progressBoxLabel = new JLabel(new ImageIcon(img));
		// Sits 15 px left of and 10 px above the progress bar (110 against 125, 160 against 170),
		// so the image frames the bar.
		springLayout.putConstraint(SpringLayout.NORTH, progressBoxLabel, 160, SpringLayout.NORTH, Updater.frame.getContentPane());
		springLayout.putConstraint(SpringLayout.WEST, progressBoxLabel, 110, SpringLayout.WEST, Updater.frame.getContentPane());
		
		Updater.frame.getContentPane().add(progressBoxLabel);
	  } catch (IOException e) {e.printStackTrace();}
	  
	  // DRAWING BACKGROUND
	  File backgroundImage = new File("libs/launcher/bg.png");
	  try {
		// Swing paints earlier-added children above later ones, so this background lies beneath
		// the logo, scroll image, status label and progress bar that were added before it.
		img = ImageIO.read(backgroundImage);
		JLabel backgroundLabel = new JLabel(new ImageIcon(img));
		springLayout.putConstraint(SpringLayout.NORTH, backgroundLabel, 0, SpringLayout.NORTH, Updater.frame.getContentPane());
		springLayout.putConstraint(SpringLayout.WEST, backgroundLabel, 0, SpringLayout.WEST, Updater.frame.getContentPane());
		
		Updater.frame.getContentPane().add(backgroundLabel);
	  } catch (IOException e) {e.printStackTrace();}
		
	  // CHANGELOG TEXTAREA
	  JTextArea textArea = new JTextArea(5, 28);
	  textArea.setLineWrap(true);
	  textArea.setText("Loading version history...");
	  textArea.setEditable(false);
	  textArea.setMargin(new Insets(10, 15, 20, 15));
	  JScrollPane scroll = new JScrollPane (textArea,
	   JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
	   JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	  springLayout.putConstraint(SpringLayout.NORTH, scroll, 240, SpringLayout.NORTH, Updater.frame.getContentPane());
	  springLayout.putConstraint(SpringLayout.WEST, scroll, 10, SpringLayout.WEST, Updater.frame.getContentPane());
	  Updater.frame.getContentPane().add(scroll);
	  
	  Updater.frame.setResizable(false);
	  
	  // LOAD CHANGELOG FROM SERVER
	  String fileContent = "Error loading version history.";
      try {
		URL versionHistoryUrl = new URL(Updater.updatesUrl + "version_history.txt");
	    try {
	    	URLConnection yc = versionHistoryUrl.openConnection();
	    	InputStream in = yc.getInputStream();
	    	// Cleared only once the stream is open, so a failure partway through the read leaves
	    	// the lines read so far.
	    	fileContent = "";
	        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
	        String line;
	        while ((line = reader.readLine()) != null) {
	        	// readLine strips line terminators, so each line gets "\n" back to keep the
	        	// history's line breaks.
	        	fileContent += line + "\n";
	        }
	        reader.close();
	    } catch (IOException e) {e.printStackTrace();}
      } catch (MalformedURLException e) {e.printStackTrace();}
      
      textArea.setText(fileContent);
      // Puts the caret at the start so the scroll pane shows the top of the history.
      textArea.setCaretPosition(0);
      scroll.revalidate();
 	  
  	  // Shown only after the changelog fetch, so a slow server delays the window's appearance.
  	  Updater.frame.setVisible(true);
    } // run
    
}
