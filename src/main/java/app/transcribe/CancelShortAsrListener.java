/*
 * Mouse listener that, on any click, raises ShortAsrTask's static cancelled flag, which its
 * segment loop checks before starting each segment.
 */
package app.transcribe;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class CancelShortAsrListener extends MouseAdapter
{
	private ShortAsrTask owner;
	CancelShortAsrListener(ShortAsrTask owner){this.owner = owner;}

	@Override
	public final void mouseClicked( final MouseEvent ev )
	{
		ShortAsrTask.cancelled = true;
	}
}
