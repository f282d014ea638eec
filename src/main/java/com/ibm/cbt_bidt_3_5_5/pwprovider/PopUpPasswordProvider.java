/*
 * Supplies a password by asking the user in a PasswordDialog, passing the typed text through
 * decrypt and keeping the result so that later calls return it without a dialog. The constructor
 * looks up the prompt and button texts in the resource bundle. getPassword builds, configures and
 * shows the dialog, then reads its input field.
 */
package com.ibm.cbt_bidt_3_5_5.pwprovider;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;
import com.ibm.cbt_bidt_3_5_5.slight.PasswordProvider;
import com.ibm.cbt_bidt_3_5_5.slight.Encoding;
import com.ibm.cbt_bidt_3_5_5.slight.Cipher;
import com.ibm.cbt_bidt_3_5_5.slight.CipherException;
import com.ibm.cbt_bidt_3_5_5.slight.CbtException;
import com.ibm.cbt_bidt_3_5_5.widgets.PasswordDialog;

import java.awt.Frame;
import java.util.ResourceBundle;

public class PopUpPasswordProvider implements PasswordProvider {

	private String password;
	private String decryptedPassword;
    Frame frame;
    Configuration config;
    ResourceBundle resources;
    String dialogTitle;

    PasswordDialog dialog;

	String promptText;
	public String initialValue;
	String okButtonText;
	String cancelButtonText;

    public PopUpPasswordProvider(Frame pFrame, Configuration pConfig, ResourceBundle pResources, String pDialogTitle) {
	    this.frame  = pFrame;
	    this.config = pConfig;
	    this.resources = pResources;
	    this.dialogTitle = pDialogTitle;

	    // The key is the runtime class's simple name, so the constructor looks up, for example,
	    // "PopUpPasswordProvider.txt.ok.button". A missing key makes ResourceBundle.getString
	    // throw MissingResourceException.
	    String key = getClass().getName();
		key = key.substring(key.lastIndexOf(".")+1);

		promptText = resources.getString( 	key + ".txt." + 
											"enter.password");
		okButtonText = resources.getString(	key + ".txt." + 
											"ok.button");
		cancelButtonText = resources.getString(	key + ".txt." + 
												"cancel.button"); 
    }

	/**
	 * @see com.ibm.cbt_bidt_3_5_5.slight.PasswordProvider#getPassword()
	 */
	public final String getPassword() throws CbtException {
		//Display a password dialog only when the password isn't already decrypted.
		if (decryptedPassword == null){
            //not done yet
            dialog = new PasswordDialog( frame, promptText, initialValue, 
                                         okButtonText, cancelButtonText);
            //set the properties of the dialog
            dialog.configure(config, resources, dialogTitle);

            dialog.show();

            // If the dialog leaves input null, decryptedPassword stays null and the next call
            // shows the dialog again.
            decryptedPassword = decrypt(dialog.input);
		}

		return decryptedPassword;
	}


	private final String decrypt(String pEncryptedPassword) {
		if (password == null || pEncryptedPassword == null) {
			// nothing to decrypt
			return pEncryptedPassword;
		}

		String decryptedPassword;

		// The input is decoded into bytes, decrypted using password, and turned into a String with
		// the platform charset. A CipherException yields an empty string instead of an exception.
		try {
			byte[] encrypted = Encoding.decode(pEncryptedPassword);
			byte[] decrypted = Cipher.decrypt(encrypted, password);
			decryptedPassword = new String(decrypted);
		} catch (CipherException e) {
			decryptedPassword = "";
		}

		return decryptedPassword;
	}



}
