package support;

import com.sun.net.httpserver.HttpServer;

import common.ServerUrls;

import config.RemoteConfig;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * For the tests: starts the stand-in service, serves fixed answers for the header mapping tests,
 * makes media with ffmpeg and answers modal dialogs.
 */
public final class StandIn {
	private static final Map<String, String> started = new HashMap<>();
	private static String fixture;

	/** Headers (name, value, ...) and body of every answer of the fixture */
	public static volatile String[] answer = {};
	/**
	 * Both are read on the fixture's server thread, hence volatile. A test sets them before each
	 * request.
	 */
	public static volatile String answerBody = "";

	/** Starts java stubs/CloudStub.java once per option and returns its address. */
	public static synchronized String start(String option) throws Exception {
		if (!started.containsKey(option)) {
			int port;
			// Port 0 lets the system choose a free port. The socket is closed so the child process
			// can bind it.
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			// Runs the service from source with this JVM's java. The relative path needs the
			// project root as working folder. Output is dropped, errors are shown.
			Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CloudStub.java", Integer.toString(port), option).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			// Ends the process when the test JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
			// Waits until the port accepts connections, up to about 30 s (301 tries 100 ms apart),
			// then rethrows the last failure.
			for (int i = 0; ; i++) {
				try (Socket socket = new Socket("127.0.0.1", port)) {
					break;
				} catch (Exception ex) {
					if (i > 300) {
						throw ex;
					}
					Thread.sleep(100);
				}
			}
			started.put(option, "http://127.0.0.1:" + port + "/");
		}
		return started.get(option);
	}

	/** Starts the stand-in and loads the config from it as the program does at start; returns its address. */
	public static String configured() throws Exception {
		String stub = start("");
		ServerUrls.set("na.cfm", stub + "cfg/");
		RemoteConfig.loaded = RemoteConfig.updateConfig();
		return stub;
	}

	/** The address of a server that gives the answer set in answer and answerBody to any request */
	public static synchronized String fixture() throws Exception {
		if (fixture == null) {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", ex -> {
				ex.getRequestBody().readAllBytes();
				// Read once, so one request sees one answer. Entries alternate name and value, so
				// an odd count throws at the last name.
				String[] headers = answer;
				for (int i = 0; i < headers.length; i += 2) {
					ex.getResponseHeaders().add(headers[i], headers[i + 1]);
				}
				byte[] body = answerBody.getBytes(StandardCharsets.UTF_8);
				// An empty body gives length 0, which HttpServer sends chunked. Closing then ends
				// it with no bytes.
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			});
			server.start();
			fixture = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		}
		return fixture;
	}

	/** A test video with sound made by ffmpeg */
	public static File clip(int seconds, String size) throws Exception {
		File clip = Files.createTempFile("clip", ".mp4").toFile();
		// 5 frames per second with a sine tone. -shortest ends the file with the shorter stream.
		new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=" + seconds + ":size=" + size + ":rate=5",
				"-f", "lavfi", "-i", "sine=duration=" + seconds, "-shortest", clip.getPath()).redirectError(ProcessBuilder.Redirect.INHERIT).start().waitFor();
		return clip;
	}

	/** Waits for a dialog with a button of this text, clicks it and returns the dialog's message. */
	public static String press(String button) throws Exception {
		// Up to 300 rounds 100 ms apart, about 30 s, before failing.
		for (int i = 0; i < 300; i++) {
			for (Window window : Window.getWindows()) {
				StringBuilder message = new StringBuilder();
				// Only dialogs that are showing are searched.
				JButton found = window instanceof JDialog && window.isShowing() ? find(window, button, message) : null;
				if (found != null) {
					// Clicked on the event thread, and this waits until the click's handlers
					// return.
					SwingUtilities.invokeAndWait(found::doClick);
					return message.toString();
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog with " + button);
	}

	private static JButton find(Component component, String button, StringBuilder message) {
		if (component instanceof JOptionPane) {
			message.append(((JOptionPane) component).getMessage());
		}
		if (component instanceof JButton && button.equals(((JButton) component).getText())) {
			return (JButton) component;
		}
		JButton found = null;
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				JButton inChild = find(child, button, message);
				// The first match is kept, but the whole tree is walked so that every JOptionPane
				// message is collected.
				found = found == null ? inChild : found;
			}
		}
		return found;
	}

	/** Clicks the component on the event thread. */
	public static void click(Component component) throws Exception {
		// A single MOUSE_CLICKED at (1, 1) is sent with no press or release, so only handlers of
		// the clicked event see it.
		SwingUtilities.invokeAndWait(() -> component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false)));
	}
}
