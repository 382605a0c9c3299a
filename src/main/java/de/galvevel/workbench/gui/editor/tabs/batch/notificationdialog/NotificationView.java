package de.galvevel.workbench.gui.editor.tabs.batch.notificationdialog;

import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.Batch;
import de.galvevel.workbench.gui.frame.FXMLView;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.StringProperty;

/**
 * View to configure a notification of a batch: the event and the mailing list.
 * 
 */
public class NotificationView extends FXMLView<NotificationCTL>
{
	/**
	 * Sets up the view with its control
	 */
	public NotificationView(final BooleanBinding editMode, final Batch batch, final StringProperty event, final StringProperty mailingList)
	{
		super("notification.fxml");
		// The FXML is loaded by the super constructor first, so the presenter and its FXML fields
		// exist before init binds them.
		getPresenter().init(editMode, batch, event, mailingList);
	}
}
