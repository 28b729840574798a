package velnerel.game.td_r_google;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import velnerel.server.GameServer;

/**
 * The start: runs ToyDefender in Robolectric on a landscape screen and takes the steps given on the
 * command line, writing the screen to target/play/NN.png after each and printing toast and dialog texts.
 * Steps: tap:X,Y (design coordinates, 900x600), type:TEXT, enter, ok (a dialog's OK), back, wait:MS.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w900dp-h600dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
	/** Gift codes the start's server accepts: "code=reward" for key 2 (currency), "3:code=reward" potions. */
	static final String GIFTS = "TOYGIFT=100,3:POTION5=5";

	public static void main(String[] args) {
		// Steps are joined with spaces and split again below. That is why type: takes '_' for a
		// space.
		System.setProperty("play.steps", String.join(" ", args));
		// Runs only the play method, so the Robolectric runner sets up the app as in the tests.
		Result result = new JUnitCore().run(Request.method(Play.class, "play"));
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		// The exit code is 0 only if the run passed, so scripts can check it.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void play() throws Exception {
		// The stand-in game server, in this run on a free loopback port, unless play.port names another.
		GameServer server = System.getProperty("play.port") != null ? null : new GameServer(0,
				new File(System.getProperty("play.server", "src/test/server")), System.getProperty("play.gifts", GIFTS));
		// With play.port set, no server is started here and the game connects to that port.
		GameHost host = new GameHost(server != null ? server.port() : Integer.getInteger("play.port"));
		host.start();
		int n = 0;
		show(host, n++, "start");
		host.run(2500);
		show(host, n++, "wait:2500");
		for (String step : System.getProperty("play.steps", "").trim().split("\\s+")) {
			if (step.isEmpty()) {
				continue;
			}
			String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
			if (step.startsWith("tap:")) {
				String[] xy = arg.split(",");
				host.tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
			} else if (step.startsWith("type:")) {
				host.type(arg.replace('_', ' '));
			} else if (step.equals("enter")) {
				host.key(KeyEvent.KEYCODE_ENTER);
			} else if (step.equals("ok")) {
				org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
			} else if (step.equals("back")) {
				host.key(KeyEvent.KEYCODE_BACK);
			} else if (step.startsWith("wait:")) {
				host.run(Long.parseLong(arg));
			} else {
				throw new IllegalArgumentException("unknown step " + step);
			}
			// Every step gets 500 ms more before the screen is saved.
			host.run(500);
			show(host, n++, step);
		}
		host.stop();
	}

	private static void show(GameHost host, int n, String step) throws Exception {
		// Two-digit names keep the shots in order: 00 at the start, 01 after the first wait.
		File file = new File(System.getProperty("play.out", "target/play"), String.format("%02d.png", n));
		host.saveScreen(file);
		System.out.println(file + " after " + step);
		System.out.print(host.messages());
	}
}
