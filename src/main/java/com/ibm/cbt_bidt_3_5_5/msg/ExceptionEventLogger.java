package com.ibm.cbt_bidt_3_5_5.msg;

import com.ibm.cbt_bidt_3_5_5.slight.CbtException;

/**
 *
 * Class that logs ErrorMessages to the console.
 * ErrorMessages with a nested CbtException are being logged.
 */
public class ExceptionEventLogger implements EventListener {


	/**
	 * Logs the chain of nested exceptions of a CbtException event source.
	 */
	public void onEvent(ErrorMessage pErrorMessage) {
		// Only CbtException sources that wrap another throwable are logged. All other events print
		// nothing.
		Object obj = pErrorMessage.getSource();
		if (obj instanceof CbtException) {
			CbtException cbtException =(CbtException) obj;
			Throwable nestedThrowable = cbtException.getNestedThrowable();
			if (nestedThrowable != null){
				System.err.println("-------");
				System.err.println("CbtException with errorcode = " +
						cbtException.errorCode +
						" occured");
				System.err.println("Nested Exceptions:");
				System.err.println("     "+
						nestedThrowable.toString());
				// Follows the chain through nested CbtExceptions, printing each cause, until a
				// null or a non-CbtException cause ends it.
				while (nestedThrowable instanceof CbtException){
					nestedThrowable = ((CbtException)nestedThrowable).getNestedThrowable();
					if (nestedThrowable == null){
						break;
					} else {
						System.err.println("     "+
							nestedThrowable.toString());
					}
				}
				// Only an innermost cause that is not a CbtException gets a full stack trace.
				if ((nestedThrowable != null) &&
				    (! (nestedThrowable instanceof CbtException))){
					nestedThrowable.printStackTrace();
                }
			}
		}
	}

}
