package ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.arctime.main.ArcTime;

/**
 * The segment view: the segments of the media laid out by time, and the selection among them.
 */
public final class Frames extends JPanel {
	/**
	 * Made once when the class loads; there is only one segment view.
	 */
	private static final Frames instance = new Frames();

	private final ArrayList<AudioSegment> selection = new ArrayList<>();

	private Frames() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBackground(Colors.background);
	}

	public static Frames get() {
		return instance;
	}

	/** The main window */
	public static JFrame owner() {
		return ArcTime.mainFrame;
	}

	/** Shows these segments, in time order, in place of those on the view. */
	public synchronized void setSegments(List<AudioSegment> segments) {
		// The selection is cleared first, so it never holds a segment removed from the view.
		select(null);
		removeAll();
		// Sorts the caller's list in place, by start.
		Collections.sort(segments);
		for (AudioSegment segment : segments) {
			add(segment);
		}
		revalidate();
		repaint();
	}

	/** Selects only this segment; null clears the selection. */
	public synchronized void select(AudioSegment segment) {
		for (AudioSegment s : selection) {
			// Only segments that were selected are set back to the normal background.
			s.setBackground(Colors.background);
		}
		selection.clear();
		if (segment != null) {
			addToSelection(segment);
		}
	}

	public synchronized void addToSelection(AudioSegment segment) {
		// A segment already selected is not added twice.
		if (!selection.contains(segment)) {
			selection.add(segment);
			segment.setBackground(Colors.selection);
		}
	}

	public synchronized ArrayList<AudioSegment> getSelection() {
		// Returns a copy, so callers can iterate while the selection changes.
		return new ArrayList<>(selection);
	}
}
