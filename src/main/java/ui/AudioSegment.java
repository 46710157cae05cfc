package ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

/**
 * One segment of the media on the view: its time range in ms and its text. A click selects it,
 * a ctrl-click adds it to the selection.
 */
public final class AudioSegment extends JLabel implements Comparable<AudioSegment> {
	/**
	 * Times in ms, fixed for the segment's life. compareTo orders segments by start.
	 */
	public final long start, end;

	public AudioSegment(long start, long end) {
		this.start = start;
		this.end = end;
		setOpaque(true);
		setBackground(Colors.background);
		setForeground(Colors.foreground);
		setBorder(new EmptyBorder(2, 6, 2, 6));
		setTranscript("");
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.isControlDown()) {
					Frames.get().addToSelection(AudioSegment.this);
				} else {
					Frames.get().select(AudioSegment.this);
				}
			}
		});
	}

	public void setTranscript(String transcript) {
		// The label holds the times and the text together, so getText returns both, not only the
		// transcript.
		setText(time(start) + " \u2192 " + time(end) + "   " + transcript);
	}

	private static String time(long ms) {
		// e.g. 3723456 ms gives 01:02:03.456. Hours are not capped at 24.
		return String.format("%02d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
	}

	public int compareTo(AudioSegment other) {
		// Equal starts compare equal, and the stable Collections.sort keeps them in their given
		// order.
		return Long.compare(start, other.start);
	}
}
