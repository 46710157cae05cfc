/*
 * On a click on an enabled component, runs one more status query for the owner's task, loading
 * results if it is done, and closes the progress entry when the task reports completed.
 */
package app.transcribe;

import ui.ProgressManager;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class RecheckListener extends MouseAdapter
{
	private TranscribeUploader owner;
	RecheckListener(TranscribeUploader owner){this.owner = owner;}

	@Override
	public final void mouseClicked( final MouseEvent ev )
	{
		if ( ev.getComponent().isEnabled() )
		{
			// The component's name is "1" while the query runs and is reset to "0" afterwards.
			ev.getComponent().setName("1");
			int[] current_task_status = TranscribeUploader.queryStatus(owner.getParams().get("domain").getAsString(), owner.taskId, 0, true);
			// Status 2 means completed; any other result leaves the entry open so it can be
			// rechecked again.
			if ( current_task_status[0] == 2 )
				ProgressManager.close(owner.progressId);

			ev.getComponent().setName("0");
		}
	}
}
