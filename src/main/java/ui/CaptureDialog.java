/*
 * A modal dialog where the user picks the subtitle region and colour on one frame of the open
 * media. The constructor grabs the frame at half the duration with ffmpeg into the pic data
 * folder, and falls back to a blank 640x360 image. The frame is drawn scaled to at most 800 pixels
 * wide, and toFrame maps mouse points back into frame pixels. After the modal dialog returns,
 * callers read getResult and then getRegion and getSubcolor.
 */
package ui;

import common.Labels;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import log.Logger;

import org.arctime.main.AppContext;
import org.arctime.main.Media;

import util.FileUtils;

/**
 * Shows one frame of the open media. The user drags the subtitle region over it and right-clicks
 * a subtitle pixel to pick the subtitle colour. The region starts as the bottom fifth.
 */
public final class CaptureDialog extends JDialog {
	/** 0 once confirmed with OK, 2 otherwise */
	private int result = 2;
	private BufferedImage frame;
	private final double scale;
	/** In the frame's pixels, width and height even as the video encoder needs */
	private Rectangle region;
	private Color subcolor = Color.WHITE;
	private Point anchor;

	public CaptureDialog() {
		super(Frames.owner(), Labels.CAPTURE_TITLE, ModalityType.APPLICATION_MODAL);
		Media media = AppContext.getInstance().getMedia();
		try {
			File png = new File(FileUtils.path("pic", media.getName() + ".png"));
			// -ss takes seconds, so duration / 2000.0 is the midpoint: 90000 ms gives 45.0.
			new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-ss", media.getDuration() / 2000.0 + "", "-i", media.getPath(), "-frames:v", "1", png.getPath()).inheritIO().start().waitFor();
			frame = ImageIO.read(png);
		} catch (Exception ex) {
			Logger.log("[OCR] no frame: " + ex);
		}
		if (frame == null) {
			frame = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
		}
		// Capped at 1, so small frames are never enlarged; a frame 1920 wide gets 800/1920, about
		// 0.4167.
		scale = Math.min(1, 800.0 / frame.getWidth());
		// & ~1 clears the lowest bit to make a size even: a frame 1080 high gives y 864 and height
		// 216, and one 1081 wide gives width 1080.
		region = new Rectangle(0, frame.getHeight() * 4 / 5, frame.getWidth() & ~1, frame.getHeight() / 5 & ~1);

		final JPanel view = new JPanel() {
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				g.drawImage(frame, 0, 0, (int) (frame.getWidth() * scale), (int) (frame.getHeight() * scale), null);
				Rectangle r = new Rectangle((int) (region.x * scale), (int) (region.y * scale), (int) (region.width * scale), (int) (region.height * scale));
				g.setColor(Color.BLACK);
				// A black outline one pixel outside the coloured one keeps the box visible when
				// the colour matches the picture.
				g.drawRect(r.x - 1, r.y - 1, r.width + 2, r.height + 2);
				g.setColor(subcolor);
				g.drawRect(r.x, r.y, r.width, r.height);
			}
		};
		view.setPreferredSize(new Dimension((int) (frame.getWidth() * scale), (int) (frame.getHeight() * scale)));
		MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					Point p = toFrame(e.getPoint());
					// toFrame can return the width or height itself, one past the last pixel, so
					// the point is clamped before getRGB.
					subcolor = new Color(frame.getRGB(Math.min(p.x, frame.getWidth() - 1), Math.min(p.y, frame.getHeight() - 1)));
				} else {
					anchor = toFrame(e.getPoint());
				}
				view.repaint();
			}

			public void mouseDragged(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e) && anchor != null) {
					// Starts as an empty rectangle at the anchor; add grows it to cover the drag
					// point, whichever way the drag goes.
					Rectangle r = new Rectangle(anchor);
					r.add(toFrame(e.getPoint()));
					r.width &= ~1;
					r.height &= ~1;
					// A drag under two pixels wide or high rounds down to an empty rectangle,
					// which keeps the last region.
					if (!r.isEmpty()) {
						region = r;
					}
					view.repaint();
				}
			}
		};
		view.addMouseListener(mouse);
		view.addMouseMotionListener(mouse);
		add(view, BorderLayout.CENTER);

		JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton cancelButton = new JButton(Labels.CANCEL);
		// Cancel leaves result at 2.
		cancelButton.addActionListener(e -> dispose());
		bottomPanel.add(cancelButton);
		JButton okButton = new JButton(Labels.OK);
		okButton.addActionListener(e -> {
			result = 0;
			dispose();
		});
		bottomPanel.add(okButton);
		getRootPane().setDefaultButton(okButton);
		add(bottomPanel, BorderLayout.SOUTH);
		pack();
		FileUtils.placeWindow(this, Frames.owner(), 0);
	}

	/** A point on the view in the frame's pixels, kept inside the frame */
	private Point toFrame(Point p) {
		// Dividing by scale undoes the drawing scale. The clamp allows the width and height
		// themselves, so a region can reach the right and bottom edges.
		return new Point(Math.max(0, Math.min(frame.getWidth(), (int) (p.x / scale))), Math.max(0, Math.min(frame.getHeight(), (int) (p.y / scale))));
	}

	public int getResult() {
		return result;
	}

	public Rectangle getRegion() {
		return region;
	}

	public Color getSubcolor() {
		return subcolor;
	}
}
