package ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * The progress rows of the main window, one for each running job, found by the id that create
 * returns. Calls on a row that is closed change nothing.
 */
public final class ProgressManager {
	/** Holds the rows; the main window shows it */
	public static final JPanel panel = new JPanel();

	/**
	 * Keyed by id and concurrent, so job threads can look up rows while rows are added and closed.
	 */
	public static final Map<String, Row> rows = new ConcurrentHashMap<>();

	/**
	 * Only changed under create's lock. Ids start at 1 and are never reused.
	 */
	private static int lastId = 0;

	static {
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
	}

	public static final class Row extends JPanel {
		public final JLabel text = new JLabel();
		public final JProgressBar bar = new JProgressBar(0, 100);
		/** The action link, e.g. to check a task again */
		public final JLabel link = new JLabel();
		public final JLabel cancel = new JLabel("\u2715");
		/**
		 * Hidden until setClosable shows it.
		 */
		public final JLabel close = new JLabel("\u25a3");

		Row() {
			super(new FlowLayout(FlowLayout.LEFT));
			link.setForeground(Color.BLUE);
			link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			// Hidden until setAction gives it a label and a listener.
			link.setVisible(false);
			close.setVisible(false);
			add(text);
			add(bar);
			add(link);
			add(cancel);
			add(close);
		}
	}

	/** Adds a row and returns its id. */
	public static synchronized String create(String title, boolean cancelable, MouseListener cancelListener) {
		// The id is made under the class lock, so two jobs never get the same one.
		final String id = Integer.toString(++lastId);
		Row row = new Row();
		row.text.setText(title);
		row.cancel.setVisible(cancelable);
		row.close.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				close(id);
			}
		});
		// The row goes into the map before setCancelListener, which finds the row by its id.
		rows.put(id, row);
		if (cancelListener != null) {
			setCancelListener(id, cancelListener);
		}
		panel.add(row);
		panel.revalidate();
		return id;
	}

	private static Row row(String id) {
		Row row = id == null ? null : rows.get(id);
		// A null or unknown id gets a fresh detached row, so calls on a closed row neither throw
		// nor show.
		return row == null ? new Row() : row;
	}

	public static void setText(String id, String text) {
		row(id).text.setText(text);
	}

	/** Percent done; -1 shows the bar as indeterminate. */
	public static void setProgress(String id, int percent) {
		JProgressBar bar = row(id).bar;
		bar.setIndeterminate(percent < 0);
		// A negative percent is set as 0 on the bar.
		bar.setValue(Math.max(percent, 0));
	}

	/** 1 gives the row the failed look, 0 the normal one. */
	public static void setStatus(String id, int status) {
		// Any status other than 1 gives the normal look.
		row(id).text.setForeground(status == 1 ? Colors.failed : Colors.foreground);
	}

	public static void setCancelListener(String id, MouseListener listener) {
		row(id).cancel.addMouseListener(listener);
	}

	public static void setCancelable(String id, boolean cancelable) {
		row(id).cancel.setVisible(cancelable);
	}

	public static void setClosable(String id, boolean closable) {
		row(id).close.setVisible(closable);
	}

	public static void setAction(String id, MouseListener listener, String label) {
		Row row = row(id);
		// label goes into the HTML unchanged.
		row.link.setText("<html><u>" + label + "</u></html>");
		// Listeners add up: each call adds one more and keeps the earlier ones.
		row.link.addMouseListener(listener);
		row.link.setVisible(true);
	}

	public static void close(String id) {
		// remove takes the row out of the map, so a second close does nothing.
		Row row = id == null ? null : rows.remove(id);
		if (row != null) {
			panel.remove(row);
			panel.revalidate();
			panel.repaint();
		}
	}
}
