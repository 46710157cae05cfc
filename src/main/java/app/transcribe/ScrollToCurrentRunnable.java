/*
 * Scrolls the main frame so the owner's current segment bounds are visible; it is posted to the
 * Swing event thread once per segment.
 */
package app.transcribe;

import ui.Frames;

final class ScrollToCurrentRunnable implements Runnable
{
	private ShortAsrTask owner; 
	
	ScrollToCurrentRunnable(ShortAsrTask owner){this.owner = owner;}

	@Override
	public final void run()
	{
		Frames.get().scrollRectToVisible(owner.current.getBounds());
	}
}
