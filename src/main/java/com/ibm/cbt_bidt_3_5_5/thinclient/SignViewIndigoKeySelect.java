/*
 * Drives a signing screen: a read-only scrolled text area shows the data to sign, and below it sit
 * a key set chooser, a password row, an optional one-time code row, a sign button and an optional
 * message area. attachApplet builds everything in a fixed order: messages, config flags,
 * components, logger, privileges, labels, layout, token scanner, then the key set bean. Enter, a
 * click on the sign button, or a key set event all lead into sign(). sign() validates the input,
 * locks the controls, pauses the scanner and asks the applet to sign with the selected key set's
 * "NR" token. The busy, passwordEnabled, hasMessageArea and inherited oneTimeCode flags decide
 * which widgets each step touches.
 */
package com.ibm.cbt_bidt_3_5_5.thinclient;

import com.ibm.cbt_bidt_3_5_5.bean.BeanEvent;
import com.ibm.cbt_bidt_3_5_5.bean.KeySetChangedEvent;
import com.ibm.cbt_bidt_3_5_5.bean.ComponentFactory;
import com.ibm.cbt_bidt_3_5_5.beans.CbtKeySetSelectBean3;
import com.ibm.cbt_bidt_3_5_5.msg.MessagePopUpDisplayer;
import com.ibm.cbt_bidt_3_5_5.msg.MessageBundle;
import com.ibm.cbt_bidt_3_5_5.msg.ErrorMessage;
import com.ibm.cbt_bidt_3_5_5.msg.FieldMessageDisplayer;
import com.ibm.cbt_bidt_3_5_5.slight.PasswordCredential;
import com.ibm.cbt_bidt_3_5_5.slight.TokenRequest;
import com.ibm.cbt_bidt_3_5_5.slight.CbtException;
import com.ibm.cbt_bidt_3_5_5.slight.keyring.KeyRingEntry;
import com.ibm.cbt_bidt_3_5_5.slight.keyring.KeySetEntry;
import com.ibm.cbt_bidt_3_5_5.widgets.ActionButton;

import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.InetAddress;

/**
 * Sign view
 * 1. displays the data to be signed
 * 2. provides a text field for the password
 * 3. provides a sign button
 */
public final class SignViewIndigoKeySelect
	extends ViewBase
	implements KeyListener, ActionListener, Copyright_IBM
{
		
	/**
	 * Holds the scroll pane with the sign text; it is added to the view only when the sign text is
	 * not hidden.
	 */
	private Panel panel;
	
	/**
	 * Grid of key set, password, one-time code, sign button and message rows, placed at the bottom
	 * of the view.
	 */
	private Panel gridPanel;
	private ScrollPane scrollPane;
	private TextArea signTextArea;
	
	/**
	 * Drives keySetLabel, keySetChoice and browseButton, and reports selection changes back
	 * through handleEvent.
	 */
	private CbtKeySetSelectBean3 keySetBean;
	private Label keySetLabel;
	private Choice keySetChoice;
	private ActionButton browseButton;

	private TextField passwordField;
	private Label passwordLabel;
	
	private Label oneTimeCodeLabel;
	private TextField oneTimeCodeField;	
	
	private ActionButton signButton;
	
	/**
	 * Set by lockInput and cleared by unlockInput; while it is true, a second Enter or click
	 * during signing is ignored.
	 */
	private boolean busy = false;
	
	/**
	 * Set from the "hide.signtext" config value; only the exact string "true" hides the text.
	 */
	private boolean hideSignText = false;
	
	/**
	 * Lets Ctrl+A select all only while the sign text area has focus.
	 */
	private boolean textFocused = false;
	
	//field message displayer:
	private boolean hasMessageArea = false;
	private TextArea messageArea;
	private Label messageLabel;		
	
	/**
	 * Follows the selected key set's requiresPassword through setPasswordVisible. When it is
	 * false, lock and unlock skip the password widgets, validation skips the password check, and
	 * sign passes a null credential.
	 */
	private boolean passwordEnabled = true;
	
		
	/**
	 * Handle sign action.
	 */
	public void actionPerformed(ActionEvent e)
	{
		// The sign button is the only component registered with this listener in the shown code;
		// the check still filters out any other source.
		if (e.getSource() == signButton)
			sign();
		}
	
	/**
	 * handle a change in the keyset selection
	 */
	public void handleEvent(BeanEvent event)
	{
		if (event.getSource() instanceof CbtKeySetSelectBean3)
		{	
			// Id 101 from the bean ends the view through applet.onOk. Id 100 is cast to
			// KeySetChangedEvent, so the bean must send only that class with that id. Any other
			// id, and every event from another source, goes to the base class.
			if (event.id == 101) 
				super.applet.onOk();
			
			else if (event.id == 100)
			{
				KeySetChangedEvent kce = (KeySetChangedEvent)event;
				
				if (kce.keySet.requiresPassword())
					setPasswordVisible(true);
				else
					setPasswordVisible(false);
			}
			else
			
				super.handleEvent(event);
		}

		else
			super.handleEvent(event);
	}


    /**
	 * disable components while busy.
	 */
	public void lockInput()
    {
        // Setting busy makes sign() return early until unlockInput clears it.
        busy = true;
		// The password, one-time code and message widgets are guarded below because they are
		// hidden or never created when their flag is off.
		panel.setEnabled(false);
		signButton.setEnabled(false);
		browseButton.setEnabled(false);
		keySetLabel.setEnabled(false);
		keySetChoice.setEnabled(false);
		
		// When no password is needed, the hidden password widgets are left alone.
		if (passwordEnabled)
		{
			passwordField.setEnabled(false);
			passwordLabel.setEnabled(false);
		}
		
		// oneTimeCodeField and oneTimeCodeLabel exist only when oneTimeCode was set at
		// createComponents, so this guard avoids touching null fields.
		if (super.oneTimeCode)
		{
			oneTimeCodeField.setEnabled(false);
			oneTimeCodeLabel.setEnabled(false);
		}
		
		if (hasMessageArea)
		{
			messageArea.setEnabled(false);
			messageLabel.setEnabled(false);
		}
    }
    
	/**
	 * clear the message area.
	 */
	public  void onReady()
	{
		// Called before each new message, so the field displayer shows only the latest one.
		if (hasMessageArea) 
			messageArea.setText("");
	}
    
   	/**
	 * create buttons and labels.
	 */
	private void createComponents()
	{
		// Must run after hasMessageArea and oneTimeCode are known, because the optional components
		// are created only for those flags; attachApplet sets hasMessageArea before calling this.
		ComponentFactory cf = new ComponentFactory(super.applet);
		
		this.panel = cf.createPanel();
		this.gridPanel =  cf.createPanel();
		setLayout(new BorderLayout());
		panel.setLayout(new BorderLayout());
		
		this.scrollPane = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
		
		// Read-only; the key and focus listeners support Ctrl+A and clearing the selection.
		this.signTextArea = cf.createTextArea();
		signTextArea.setEditable(false);
		signTextArea.addKeyListener(this);
		signTextArea.addFocusListener(this);
		

		this.keySetLabel = cf.createLabel();
		keySetLabel.setAlignment(Label.LEFT);
		this.keySetChoice = cf.createChoice();
		
		this.passwordLabel = cf.createLabel();
		passwordLabel.setAlignment(Label.LEFT);
		this.passwordField = cf.createTextField();	
		this.passwordField.setEchoChar('*');
		this.passwordField.addKeyListener(this);	
		
		if (super.oneTimeCode)
		{
			this.oneTimeCodeLabel = cf.createLabel();
			oneTimeCodeLabel.setAlignment(Label.LEFT);
			this.oneTimeCodeField = cf.createTextField();
			// The one-time code field masks with the inherited echoChar instead of the '*' used
			// for the password.
			this.oneTimeCodeField.setEchoChar(super.echoChar);
			this.oneTimeCodeField.addKeyListener(this);	
		}
			
			
		this.signButton = cf.createButton();
		signButton.addActionListener(this);
		signButton.addKeyListener(this);
		
		// No listener is added here; the button is handed to keySetBean in initKeySetBean.
		this.browseButton = cf.createButton();
		
		if (hasMessageArea)
		{
			this.messageLabel = cf.createLabel();
			messageLabel.setAlignment(Label.LEFT);
			this.messageArea = cf.createMessageArea();	
			// Lets focusGained push focus from the message area on to the sign button, so focus
			// never rests on the messages.
			this.messageArea.addFocusListener(this);
		}
		
	}

	/**
	 * enable components to allow input.
	 */
	public  void unlockInput()
	{
		// Mirrors lockInput, re-enabling the same widgets under the same guards.
		busy = false;
		panel.setEnabled(true);
		signButton.setEnabled(true);
		browseButton.setEnabled(true);
		keySetLabel.setEnabled(true);
		keySetChoice.setEnabled(true);
		
		if (passwordEnabled)
		{
			passwordField.setEnabled(true);
			passwordLabel.setEnabled(true);
		}
		
		if (super.oneTimeCode)
		{
			oneTimeCodeField.setEnabled(true);
			oneTimeCodeLabel.setEnabled(true);
		}
		
		if (hasMessageArea)
		{
			messageArea.setEnabled(true);
			messageLabel.setEnabled(true);
		}
	}
	
	/**
	 * Focus gained: move the focus to the sign button if the message area has gained it.
	 */
	public  void focusGained(FocusEvent fe)
	{
		if (hasMessageArea && fe.getComponent().equals(messageArea))
		{
			signButton.requestFocus();
		}
		
		if (fe.getComponent() == signTextArea)
		{
			textFocused = true;
		}

	}

	/**
	 * Focus lost: clear the selection if the sign text area has lost the focus.
	 */
	public  void focusLost(FocusEvent fe)
	{
		if (fe.getComponent() == signTextArea)
		{
			textFocused = false;
			// select(0,0) collapses the selection, so highlighted text does not stay once focus
			// leaves.
			signTextArea.select(0,0);			
		}
	}
	
		
	/**
	 * attach the applet to the view.
	 */
	public  void attachApplet(CbtApplet applet)
	{	
		super.applet = (AppletBase)applet;
		super.attachApplet(applet);


		// The messenger must exist before loadMessages runs below.
		super.messenger = new MessageBundle(CbtView.messages);
		
		//get the user configured displayer
		String type = super.applet.getConfigValue(
			(new String(super.applet.appletName)) + ".msg.displayer"); 
			
		//if no value or "field" then use the field displayer.
		if (type == null || type.equalsIgnoreCase("field"))
			this.hasMessageArea = true;
			
		//load the messages.
		if (!loadMessages())
		{
			super.initialized = false;
			return;
		}
		
		// The second argument is the default, so a missing value keeps the text shown.
		String hide = applet.getConfigValue("hide.signtext", "false");
		if (hide.equals("true"))
			hideSignText = true;
		
	  	//create the display window.
		createComponents();
		
		// The sign text is fetched only when it will be displayed.
		if (!hideSignText)
			signTextArea.setText(getSignText());
		
		// A null type already set hasMessageArea, so equalsIgnoreCase is never called on null. A
		// value other than "field" or "popup" leaves defaultLogger as the base class had it before
		// it is registered as exception logger.
		if (hasMessageArea)
		  	super.defaultLogger = new FieldMessageDisplayer(
		    	super.applet, super.messenger, messageArea);
		else if (type.equalsIgnoreCase("popup"))
		  	super.defaultLogger = new MessagePopUpDisplayer(
		    	super.applet, super.messenger, ComponentFactory.findFrame(super.applet));
		  		    
		super.addExceptionLogger(super.defaultLogger);
		
		 // Request permission to access to the local file system.
		if (applet.securityEnabled)
		{
	    	// Chooses between the browser privilege APIs by VM; any Throwable is ignored so that a
	    	// missing class or a denial does not stop initialization.
	    	if (!applet.isMicrosoftVm)
	    		{
	      		try {
					netscape.security.PrivilegeManager.enablePrivilege(
	        			"UniversalFileAccess");
	    			} catch (Throwable e) {}
	    		}
	    	else
	    		{
	      		try {
					com.ms.security.PolicyEngine.assertPermission(
	        			com.ms.security.PermissionID.FILEIO);
	    			} catch (Throwable e) {}
	    		}
		}
	  
	  	
	  	// setLabels and layoutComponents need the components created above, and createTokenScanner
	  	// must run before initKeySetBean because the bean is given super.tokenScanner.
	  	setLabels();
	  	
	  	layoutComponents();
	  	  
	  	createTokenScanner(super.applet);
	  	  
	  	initKeySetBean();  
	  	  	
	  	// Reached only when loadMessages succeeded; otherwise initialized was set false and the
	  	// method returned early.
	  	super.initialized = true;
	}

	/**
	 * create and initialize the key set selection bean.
	 */
	protected void initKeySetBean()
	{	
		keySetBean = new CbtKeySetSelectBean3(browseButton, keySetLabel, keySetChoice);
		keySetBean.setScanner(super.tokenScanner);
		keySetBean.initialize(super.applet, CbtView.messages, "");
		// Falls back to KeySetFilter.DEFAULT when no filter was configured.
		if (super.keysetFilter != null)
			keySetBean.setFilter(super.keysetFilter);
		else
			keySetBean.setFilter(KeySetFilter.DEFAULT);
		keySetBean.addBeanListener(this);
		
		keySetBean.setStore(super.applet.getKeyRingBean());	
	}
              
	/**
	 * handle enter and cursor keys.
	 */
	public  void keyPressed(KeyEvent e)
	{
		// Any key press clears the previous message.
		if (hasMessageArea)
			messageArea.setText("");
		  
		// Enter key must also sign when button has focus
	  if (e.getKeyCode() == KeyEvent.VK_ENTER)
	  {
	  	// Enter signs from the password field only when no one-time code is used. With a one-time
	  	// code it signs from that field instead. From the sign button it always signs.
	  	if (!super.oneTimeCode && e.getComponent().equals(passwordField)) 
	  	{ 
	  		sign(); 
	  	}
	  	if (super.oneTimeCode && e.getComponent().equals(oneTimeCodeField)) 
	  	{ 
	  		sign(); 
	  	}
	  	if (e.getComponent().equals(signButton)) 
	  	{ 
	  		sign(); 
	  	}
	  }      
		// Enable select all.
		if (e.isControlDown() && (e.getKeyCode() == KeyEvent.VK_A))
  	{
  		if (textFocused)
    		signTextArea.selectAll();
  	}
	}

	/** 
	 *	set the labels
	 */  
	private void setLabels()
	{
		// Label texts come from the messages under the keys "password", "onetimecode", "ok" and
		// "message".
		passwordLabel.setText(getMessage("password"));
		if (super.oneTimeCode)
		{
			oneTimeCodeLabel.setText(getMessage("onetimecode"));
		}
		signButton.setLabel(getMessage("ok"));
		if (hasMessageArea)
			messageLabel.setText(getMessage("message"));
	}
	
	/**
	 * Sign data.
	 * If the password is hidden, no password credential is passed.
	 */
	private void sign()
	{ 
		// Stays null when the selected key set needs no password.
		PasswordCredential credential = null;
		
	  	// validateInput shows its own error and moves focus before returning false.
	  	if (busy || !validateInput())
	    	return;

		// Privileges are requested again before every signing call, with the same VM split and
		// ignored failures as in attachApplet.
		if (super.applet.securityEnabled)
		{
			if (!super.applet.isMicrosoftVm)
		  	{
		    		try {
							netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess"); 
							netscape.security.PrivilegeManager.enablePrivilege("UniversalPropertyRead"); 
				 			netscape.security.PrivilegeManager.enablePrivilege("UniversalLinkAccess");
		   			} catch (Throwable e) {}
		  	}
		  	else
		  	{
		    		try {
							com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.FILEIO); 
							com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.PROPERTY); 
							com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.EXEC);
		    			} catch (Throwable e) {}
		  		}
		  
		}
	 
	  	// validateInput has already rejected a null selection, so entry is non-null here.
	  	KeyRingEntry entry = this.keySetBean.getSelectedKeySet();
	  	// Signing uses only the key set stored under "NR"; without it the user gets
	  	// "no.nonrepud.key" and focus returns to the key set chooser.
	  	KeySetEntry nr = entry.getKeySet("NR");
	  	if (nr == null)
	  	{
			onReady();
			super.message = new ErrorMessage(this, 
				"no.nonrepud.key");
			this.dispatchMessage(super.message);
			this.keySetBean.focusKeySet();
			return;
		}
		
		TokenRequest tokenRequest = new TokenRequest(nr.token);
	  
	  	if (tokenRequest == null)
	    {
			onReady();
			super.message = new ErrorMessage(this, 
				"no.nonrepud.key");
			this.dispatchMessage(super.message);
			this.keySetBean.focusKeySet();
			return;
		}
		  
	  	// Clears old messages, shows "signing", disables input and pauses the scanner before the
	  	// selection is saved and the blocking sign call runs.
	  	this.onReady(); 
		super.message = new ErrorMessage(this, "signing");
		this.dispatchMessage(super.message);		
	  	this.lockInput();
	  	this.tokenScanner.pause();
		this.storeCurrentKey();
	  
		 if (this.passwordEnabled)
	   		credential = new PasswordCredential(this.passwordField.getText());
	 	
	 	if (super.oneTimeCode)
	 	{
	 		String otc = this.oneTimeCodeField.getText();
	 		// The one-time code reaches the applet only as the extra property "otc_response".
	 		super.applet.setExtraProperty("otc_response", otc);		
	 	}
	 	
	   	try {
	   	String response = ((AppletBase)super.applet).sign(
	   		credential,tokenRequest);
		// On success the scanner is stopped and unlockInput is never called, so the controls stay
		// disabled.
		super.applet.onMessage(response);
		tokenScanner.stop();
		super.applet.markFailed();
		
	    } 
	    
	    catch (CbtException e) 
	    {           			
	    	// Errors 2008 and 2023 build an audit record and pass it to recordFailure; every other
	    	// CbtException takes the path further down.
	    	if (e.errorCode == 2008 ||
	    	e.errorCode == 2023)
	    {
			String ip;
			try {
			// If the local host cannot be resolved, the audit records "unresolved" instead.
			ip = InetAddress.getLocalHost().toString();
			} catch (Exception ex) { ip = "unresolved";}
			// The record has the form
			// <AUDIT><TIMESTAMP>ms</TIMESTAMP><IP>ip</IP><USERID>id</USERID></AUDIT>, with ms from
			// currentTimeMillis and id from the selected entry.
			String audit = "<AUDIT>" + "<" + "TIMESTAMP>" +
		  		System.currentTimeMillis() + "</" +
		  		"TIMESTAMP>" + "<" + "IP>" + ip + "</" + "IP>" + "<" +
		  		"USERID>" + entry.userId +
		  		"</" + "USERID>" + "</" + "AUDIT>";
			
		  	this.recordFailure(audit);
	   	
	   		// applet.failed is read after recordFailure. If it is set, the event is reported, the
	   		// scanner stops and input stays locked. Otherwise the view unlocks, shows the error,
	   		// refocuses and resumes the scanner.
	   		if (super.applet.failed)
	   		{
	   			super.applet.onEvent(e.errorCode, audit);
				this.tokenScanner.stop();
	   			return;
	   		}
	   		else
	   		{
				this.unlockInput();
				super.message = new ErrorMessage(e, null);
				this.dispatchMessage(super.message);
				if (this.passwordEnabled)
					this.passwordField.requestFocus();
				else
					this.keySetBean.focusKeySet();
				tokenScanner.resume();
	   			return;
	   		}
	   	}
	   
	   	// For other errors the view unlocks, shows the error and reports the code to the applet
	   	// with the message text, or "" when there is no messenger.
	   	this.unlockInput();
		super.message = new ErrorMessage(e, null);
		this.dispatchMessage(super.message);
		super.applet.onEvent(e.errorCode, 
			super.messenger == null ? "" : super.messenger.getMessage(super.message));	
		//resume the scanner
		tokenScanner.resume();

	    } 
	 }
	 
	/**
	 * request focus.
	 */
	 public void requestFocus()
	 {
		// Focus goes to the password field when it is shown, otherwise to the key set chooser.
		if (passwordEnabled)
			this.passwordField.requestFocus();
		else
			this.keySetBean.focusKeySet();	 	
	 }
	 
	/**
	 * layout the components in grid bag layout.
	 */
	private void layoutComponents()
	{	 
		// When the text is hidden, the panel is never added, although the scroll pane is still
		// filled below.
		if (!hideSignText)
			add(panel, BorderLayout.CENTER);
		GridBagLayout layout = new GridBagLayout();
		gridPanel.setLayout(layout);
		add(gridPanel, BorderLayout.SOUTH);
		// Minimum row heights in pixels; the third row has zero height without a one-time code.
		// The fourth row has weight 1, so the message row takes the spare vertical space.
		layout.rowHeights = new int[]{32, 32, 
			(super.oneTimeCode ? 32 : 0), 0};
		// Label and button columns are 70 pixels wide; the 200-pixel field column has weight 1 and
		// takes the extra width.
		layout.columnWidths = new int[]{70, 200, 70};
		layout.rowWeights = new double[]{0, 0, 0, 1};
		layout.columnWeights = new double[]{0, 1, 0};
		
	    int row = 0;
	    
		ComponentFactory cf = new ComponentFactory(super.applet);
		scrollPane.add(this.signTextArea);
		scrollPane.doLayout();
		panel.add(scrollPane, BorderLayout.CENTER);
		Insets insets = cf.getInsets();
		
		GridBagConstraints labelConstraints = new GridBagConstraints();
		labelConstraints.insets = insets;
		labelConstraints.gridx = 0;
		labelConstraints.gridwidth = 1;
		labelConstraints.gridheight = 1;
	 
		labelConstraints.fill = GridBagConstraints.NONE;
		labelConstraints.anchor = GridBagConstraints.WEST;

		GridBagConstraints textConstraints = new GridBagConstraints();
		textConstraints.insets = insets;
		textConstraints.gridx = 1;
		textConstraints.gridwidth = 1;
		textConstraints.gridheight = 1;

		textConstraints.fill = GridBagConstraints. HORIZONTAL;
		textConstraints.anchor = GridBagConstraints.WEST;

		GridBagConstraints buttonConstraints = new GridBagConstraints();
		buttonConstraints.insets = insets;
		buttonConstraints.gridx = 2;
		buttonConstraints.gridwidth = 1;
		buttonConstraints.gridheight = 1;
		buttonConstraints.fill = GridBagConstraints.HORIZONTAL;
		buttonConstraints.anchor = GridBagConstraints.WEST;

		labelConstraints.gridy = row;
		textConstraints.gridy = row;
		buttonConstraints.gridy = row;
		// Row 0: key set label, chooser and browse button.
		gridPanel.add(keySetLabel, labelConstraints);
		gridPanel.add(keySetChoice, textConstraints);
		gridPanel.add(browseButton, buttonConstraints);
		
				 		      	
	    labelConstraints.gridy = ++row;
	    textConstraints.gridy = row;
	    buttonConstraints.gridy = row;
	    // Row 1: password label and field, with no button column.
	    gridPanel.add(this.passwordLabel, labelConstraints);
		gridPanel.add(this.passwordField, textConstraints);
		
	    // Row 2 is reserved for the one-time code and stays empty otherwise.
	    labelConstraints.gridy = ++row;
	    textConstraints.gridy = row;
	    buttonConstraints.gridy = row;
	    	    	    
	    if (super.oneTimeCode)
	    {
	    	gridPanel.add(this.oneTimeCodeLabel, labelConstraints);
	    	gridPanel.add(this.oneTimeCodeField, textConstraints);
	    }
	    
		// The sign button sits beside the last input row: row 2 with a one-time code, row 1
		// without.
		buttonConstraints.gridy = super.oneTimeCode ? 2 : 1;
		gridPanel.add(signButton, buttonConstraints);
		
    	// This also advances buttonConstraints, putting the message row at 3 or 2.
    	labelConstraints.gridy = ++buttonConstraints.gridy; 
    	textConstraints.gridy = labelConstraints.gridy;
    	if (hasMessageArea)
	    {
    		
    		// The anchor changes only after the other rows were added, so only the message label
    		// is pinned to the top left.
    		labelConstraints.anchor = GridBagConstraints.NORTHWEST;
    		gridPanel.add(this.messageLabel, labelConstraints);
    		gridPanel.add(this.messageArea, textConstraints);
	    }
	}
	
	/**
	 * store the current key selection.
	 */
	private void storeCurrentKey()
	{
		try {
			// A failed save is only printed to standard output, and signing continues.
			this.keySetBean.saveSelection();
			}
			
		catch (Exception e)
		{
			System.out.println("Warning: could not store current key! " +
				e.toString());
		}
	}
	
	/**
	 * Validate the keyring path and key description.
	 */
	private boolean validateInput()
	{
	  	//validate the keyring data
	  	String keyringPath = this.keySetBean.getDirectory();
	  	// Checks run in order: directory, selection, password, then one-time code. The first
	  	// failure clears messages, shows its error, focuses the matching field and returns false.
	  	if (keyringPath == null || keyringPath.length() < 1)
	  	{
	  		this.onReady();
	  		super.message = new ErrorMessage(this, 
			  "keyringpath.empty");
			this.dispatchMessage(super.message);
			this.keySetBean.focusKeySet();
			return false;	  		
	  	}

	  	KeyRingEntry selected = this.keySetBean.getSelectedKeySet();
	  
	  	if (selected == null)
	  	{
			this.onReady();
			super.message = new ErrorMessage(this, 
	      		"keydesc.empty");
			this.dispatchMessage(super.message);
			this.keySetBean.focusKeySet();
			return false;
    	}
		
		//if the password is enabled then validate password data
		if (this.passwordEnabled)
		{
		  String password = this.passwordField.getText();
		  // An empty password is rejected only when the selected key set requires one.
		  if (password == null || password.length() <= 0)
		  {
	    	this.onReady();
			super.message = new ErrorMessage(this, 
				"password.missing");
			this.dispatchMessage(super.message);
	    	this.passwordField.requestFocus();
	    	return false;
	      }
	    }
	    
	    if (super.oneTimeCode)
	    {
	    	String otCode = this.oneTimeCodeField.getText();
	  		if (otCode == null || otCode.length() < 1)
	  		{
				this.onReady();
				super.message = new ErrorMessage(this, 
	       		"onetimecode.missing");
				this.dispatchMessage(super.message);
	    		this.oneTimeCodeField.requestFocus();
	    		return false;
	    	}
	    
		  }
	    
 	    return true;
	 }
	 
	 	private void setPasswordVisible(boolean visible)
	 	{
	 		// Updates the flag that lock, unlock, validation and sign all read, and validateRoot
	 		// lays the view out again after the visibility change.
	 		this.passwordEnabled = visible;
	 		this.passwordField.setVisible(visible); 
	 		this.passwordLabel.setVisible(visible);
	 		super.validateRoot(this.passwordField);
	 	}
	}
