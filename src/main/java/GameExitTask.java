/*
 * Ends the whole launcher process when the updater's timer fires it.
 */
import java.util.TimerTask;

final class GameExitTask extends TimerTask {
	
	@Override
	public final void run() {
		System.exit(0);
	}

}
