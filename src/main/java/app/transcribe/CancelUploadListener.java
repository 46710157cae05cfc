/*
 * On click, raises the owning uploader's cancelled flag, which ends its status polling loop, and
 * closes that upload's progress entry at once.
 */
package app.transcribe;

import ui.ProgressManager;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class CancelUploadListener extends MouseAdapter
{
	private TranscribeUploader owner;
	CancelUploadListener(TranscribeUploader owner){this.owner = owner;}

	@Override
	public final void mouseClicked( final MouseEvent ev )
	{
		this.owner.cancelled = true;

		ProgressManager.close(owner.progressId);
	}
}
