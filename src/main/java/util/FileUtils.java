package util;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

public final class FileUtils {

	/** CRC32 over the file's bytes. */
	public static long fingerprint(File file) throws IOException {
		CRC32 crc = new CRC32();
		try (InputStream in = new FileInputStream(file)) {
			byte[] buffer = new byte[65536];
			// read gives -1 at end of file and, with a non-empty buffer, never 0, so the loop
			// stops only at the end.
			for (int n; (n = in.read(buffer)) > 0; ) {
				crc.update(buffer, 0, n);
			}
		}
		return crc.getValue();
	}

	/** Centres the window on its parent (on the screen without one), moved by offset pixels. */
	public static void placeWindow(Window window, Component parent, int offset) {
		window.setLocationRelativeTo(parent);
		// The offset moves both axes, down and right when positive: offset 20 takes (100, 50) to
		// (120, 70).
		window.setLocation(window.getX() + offset, window.getY() + offset);
	}

	/** A file in the folder of that name in the app's data folder, which is created. */
	public static String path(String folder, String name) {
		File dir = new File(System.getProperty("user.home"), ".recognition" + File.separator + folder);
		dir.mkdirs();
		return new File(dir, name).getPath();
	}
}
