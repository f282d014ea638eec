package com.ibm.cbt_bidt_3_5_5.thinclient.callback;

import com.ibm.cbt_bidt_3_5_5.thinclient.Copyright_IBM;

import java.util.StringTokenizer;

import netscape.javascript.JSObject;

// JSCallbackImpl
//
//	This is the implementation class that handles callbacks to the client's
//	local JavaScript layer through the applet.
public final class JSCallbackImpl
	extends						AppletHolder
	implements					Copyright_IBM {


	//////////////////////////// PUBLIC METHODS //////////////////////////////


	// callJavaScript()
	//
	//	This is the implementation method for invoking JavaScript
	//	functions via the applet to communicate with the client's
	//	JavaScript layer.
	public void callJavaScript(
		String functionName,							// In - JavaScript function name
		String [] functionArgs) {						// In - Array of JavaScript function arguments

		// Any failure, including a missing window or a JavaScript error, is printed and swallowed,
		// so callers get no signal.
		try {

			// Invoke the JavaScript function via JSObject.
			JSObject window = JSObject.getWindow(applet);	// Get top-level window
			window.call(functionName, functionArgs);			// Call the JavaScript function

		} catch (Throwable th) {
			System.out.println("\nFunction call: " + functionName + "\n" + "Communication Error to JavaScript: " + th);
		}

	}	// end: callJavaScript()


	// getJavaScriptProperty()
	//
	//	This is the implementation method for obtaining JavaScript
	//	properties via the applet to communicate with the client's
	//	JavaScript layer.
	public Object getJavaScriptProperty(
		String propertyName) {							// In - JavaScript property name

		// Initialize
		Object jsPropertyValue = null;
		String jsProperty = null;

		try {

			// Get the JavaScript property via JSObject.
			JSObject window = JSObject.getWindow(applet);	// Get top-level window

			// Use a 'StringTokenizer' to parse the property reference.
			try {

				// Now walk through the dot-notation of the property reference.
				StringTokenizer t = new StringTokenizer(propertyName, ".");
				// The last token is the property itself, so only the tokens before it are walked.
				// For "a.b.c" there are 3 tokens, 2 levels.
				int levels = t.countTokens() - 1;
				for (int i=0; i<levels; i++) {
					// Traverse the JavaScript property reference one level
					// at a time until we obtain the last reference object.
					jsProperty = t.nextToken();
					// Each intermediate member must be a JavaScript object, or the cast throws and
					// the method returns null.
					window = (JSObject) window.getMember(jsProperty);
				}

				// Now, get the property value.
				if (t.hasMoreTokens()) {
				    // No tokens remain only when the name is empty or all dots. The result then
				    // stays null.
				    jsProperty = t.nextToken();
				    jsPropertyValue = window.getMember(jsProperty);
				}

			} catch (Throwable th) {
				System.out.println("\nJavaScript property not found: " + jsProperty + " of " + propertyName + "\n" + th);
			}

		} catch (Throwable th) {
			// A failure from getWindow lands here, and null is returned.
			;
		}

		// Return
		return jsPropertyValue;
	}	// end: getJavaScriptProperty()


}	// end: JSCallbackImpl{}
