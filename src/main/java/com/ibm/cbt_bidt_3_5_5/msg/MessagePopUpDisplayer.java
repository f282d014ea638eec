package com.ibm.cbt_bidt_3_5_5.msg;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;
import com.ibm.cbt_bidt_3_5_5.thinclient.Copyright_IBM;
import com.ibm.cbt_bidt_3_5_5.widgets.MessageDialog;

import java.awt.Frame;

/**
 *
 * Class that pops Messages up in a MessageBox.
 *
 *      MessagePopUpDisplayer.filter.msg.type = INFORMATION WARNING
 *		or whatever message type should be filtered out can be configured in the
 *      configfile.
 *
 *
 */
public class MessagePopUpDisplayer implements EventListener, Copyright_IBM {

	private Messenger messenger;
	private Configuration config;
	private String filterType;
	private Frame frame;

    /**
	 * Default constructor.
	 */
	public MessagePopUpDisplayer() {
		super();
	}

	/**
	 * Constructor.
	 */
	public MessagePopUpDisplayer(Configuration pConfig, Messenger pMessenger, Frame pFrame) {
		super();
		config = pConfig;
		messenger = pMessenger;
		frame = pFrame;

		// Class.toString() gives "class a.b.Name". Cutting after the last dot leaves the simple
		// name, so the key becomes "MessagePopUpDisplayer.filter.msg.type".
		String key = getClass().toString();
		key = key.substring(key.lastIndexOf(".") + 1);
		filterType = config.getConfigValue(key + ".filter.msg.type");
	}


	/**
	 * Shows the message of an event in a dialog unless its type is filtered out.
	 */
	public void onEvent(ErrorMessage pErrorMessage) {
		String message = messenger.getMessage(pErrorMessage);
		String type = messenger.getType(pErrorMessage);

		// Filter Handling.
		if ((filterType == null) || (filterType.length() == 0)) {
			// Do not filter.
		} else {
			// This is a case-insensitive substring match. With the filter "INFORMATION WARNING",
			// the type "warning" is suppressed, and so is any type whose text appears inside the
			// filter string.
			if (filterType.toUpperCase().indexOf(type.toUpperCase()) >= 0) {
				return;
			}
		}

		// title text and button text is taken from the messenger's resource bundle.
		String title = "";
		String okButtonText = "OK";
		if (messenger instanceof MessageBundle) {
			// If the title or button text cannot be looked up, the failure is swallowed and the
			// empty title and "OK" stay in place.
			try {
				title = ((MessageBundle) messenger).bundle.getString("messenger.txt." + type.toLowerCase() + ".title");
				okButtonText = ((MessageBundle) messenger).bundle.getString("messenger.txt.okbutton.text");
			} catch (Exception e) {
			}
		}

		String resourceLocation = config.getConfigValue("resource.location");
		// The frame created here is kept in the field, so later dialogs reuse it.
		if (frame == null) {
			//must be stored somehow in order to be set into the dialog
			frame = new Frame();
		}

		MessageDialog messageDialog = 
		    new MessageDialog(frame, title, type, message, okButtonText, resourceLocation, config);
		messageDialog.show();
	}
}
