// STAND-IN FOR THE GAME CLIENT THAT THE LAUNCHER DOWNLOADS AS gameData.jar AND STARTS.
// WHEN RUN, IT APPENDS A LINE TO game.log IN ITS WORKING DIRECTORY AND ENDS.
import java.io.FileWriter;
import java.io.IOException;

public class Game {

	public static void main(String[] args) throws IOException {
		FileWriter log = new FileWriter("game.log", true);
		log.write("Game started\n");
		log.close();
	}

}
