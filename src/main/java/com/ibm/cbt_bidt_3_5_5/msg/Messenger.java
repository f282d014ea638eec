package com.ibm.cbt_bidt_3_5_5.msg;

/**
 *
 * Interface for an End Client Messenger.
 *
 * The Messenger returns a message string and a message type string.
 *
 */
public interface Messenger {

	/**
	 * Creates a message string representing an ErrorMessage.
	 * @param pErrorMessage A ErrorMessage.
	 */
	public String getMessage(ErrorMessage pErrorMessage);
	
	/**
	 * Creates a message type string representing an ErrorMessage
	 * @param pErrorMessage A Errormessage
	 * @return the errortype as string.
	 */
	public String getType(ErrorMessage pErrorMessage);
}
