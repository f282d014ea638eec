package com.ibm.cbt_bidt_3_5_5.thinclient;

import com.ibm.cbt_bidt_3_5_5.bean.ComponentFactory;
import com.ibm.cbt_bidt_3_5_5.beans.KeyRingBean;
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
import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.awt.BorderLayout;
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

import netscape.security.PrivilegeManager;

/**
 * Signing view for one key set. It shows the text to be signed and the user id, collects a
 * password and an optional one-time code, and signs with the "NR" key set. The one-time code and
 * message components are built only when their flags are set, so every use of them checks the same
 * flag.
 */
public final class SignViewIndigoKeyInfo extends ViewBase implements KeyListener, ActionListener, Copyright_IBM {

  private KeyRingEntry keySet;
  private Panel centerPanel;
  private Panel bottomPanel;
  private ScrollPane scrollPane;
  private TextArea infoText;
  private Label descriptionLabel;
  private Label userIdLabel;
  private Label passwordLabel;
  private TextField passwordField;
  private Label oneTimeCodeLabel;
  private TextField oneTimeCodeField;
  private ActionButton okButton;
  private TextArea messageArea;
  private Label messageLabel;
  /**
   * Set by lockInput and cleared by unlockInput. submit returns at once while it is true, and
   * after a successful sign it stays true.
   */
  private boolean signing = false;
  private boolean hideSignText = false;
  private boolean hideKeyInfo = false;
  private boolean infoTextFocused = false;
  private boolean messageFieldMode = false;
  /**
   * Starts true and is only settled in initialize once the key set is known.
   */
  private boolean passwordRequired = true;

  /**
   * Processes events on the ActionListener.  Currently handles the ActionEvent of the OK
   * button being clicked.
   *
   * @param evt the generated ActionEvent
   */
  public void actionPerformed(ActionEvent evt) {
    Object source = evt.getSource();

    if (source == okButton) {
      submit();
    }
  }

  /** Sets input components relevant to this view to the disabled state.  This is used to prevent
   *  the user from editing fields and clicking buttons while a long running operation is under
   *  way.
   *
   */
  public void lockInput() {

    signing = true;

    centerPanel.setEnabled(false);
    okButton.setEnabled(false);

    if (passwordRequired) {
      passwordField.setEnabled(false);
      passwordLabel.setEnabled(false);
    }

    if (super.oneTimeCode) {
      oneTimeCodeField.setEnabled(false);
      oneTimeCodeLabel.setEnabled(false);
    }

    userIdLabel.setEnabled(false);
    descriptionLabel.setEnabled(false);

    if (messageFieldMode) {
      messageArea.setEnabled(false);
      messageLabel.setEnabled(false);
    }
  }

  /** Clears message field if necessary.
   *
   */
  public void clearMessage() {
    if (messageFieldMode) {
      messageArea.setText("");
    }
  }

  /**
   * Every field built here stays null if initialize returns early for missing messages.
   */
  private void buildComponents() {
    ComponentFactory factory = new ComponentFactory(super.applet);

    centerPanel = factory.createPanel();
    bottomPanel = factory.createPanel();

    setLayout(new BorderLayout());

    centerPanel.setLayout(new BorderLayout());
    bottomPanel.setLayout(new GridBagLayout());

    scrollPane = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
    infoText = factory.createTextArea();
    infoText.setEditable(false);
    infoText.addKeyListener(this);
    infoText.addFocusListener(this);

    descriptionLabel = factory.createLabel();
    descriptionLabel.setAlignment(Label.LEFT);

    userIdLabel = factory.createLabel();
    userIdLabel.setAlignment(Label.RIGHT);

    passwordLabel = factory.createLabel();
    passwordLabel.setAlignment(Label.LEFT);

    passwordField = factory.createTextField();
    passwordField.setEchoChar('*');
    passwordField.addKeyListener(this);

  if (super.oneTimeCode) {
      oneTimeCodeLabel = factory.createLabel();
      oneTimeCodeLabel.setAlignment(Label.LEFT);

      oneTimeCodeField = factory.createTextField();
      oneTimeCodeField.setEchoChar(echoChar);
      oneTimeCodeField.addKeyListener(this);
    }

    okButton = factory.createButton();
    okButton.addActionListener(this);
    okButton.addKeyListener(this);

    if (messageFieldMode) {
      messageLabel = factory.createLabel();
      messageLabel.setAlignment(Label.LEFT);

      messageArea = factory.createMessageArea();
      messageArea.addFocusListener(this);
    }
  }

  /** Restores input components to the enabled state.  This is called after the long running operation
   *  is finished, and the user should be allowed to edit fields and use the buttons again.
   *
   */
  public void unlockInput() {

    signing = false;

    centerPanel.setEnabled(true);

    okButton.setEnabled(true);

    userIdLabel.setEnabled(true);
    descriptionLabel.setEnabled(true);

    if (passwordRequired) {
      passwordField.setEnabled(true);
      passwordLabel.setEnabled(true);
    }

    if (super.oneTimeCode) {
      oneTimeCodeField.setEnabled(true);
      oneTimeCodeLabel.setEnabled(true);
    }

    if (messageFieldMode) {
      messageArea.setEnabled(true);
      messageLabel.setEnabled(true);
    }
  }

  /**
   * Processes a FocusListener.FocusGained event.  Focus given to the message area is passed on
   * to the OK button, and focus on the info text is remembered so that Ctrl+A can select it.
   *
   * @param evt the generated FocusEvent
   */
  public void focusGained(FocusEvent evt) {

    // The message area has no key listener, so focus is moved to the OK button, where Enter
    // submits.
    if (messageFieldMode && (evt.getComponent().equals(messageArea))) {
      okButton.requestFocus();
    }

    if (evt.getComponent() == infoText) {
      infoTextFocused = true;
    }
  }

  /**
   * Processes a FocusListener.FocusLost event.  If the info text loses focus, its selection
   * is cleared.
   *
   * @param evt the generated FocusEvent
   */
  public void focusLost(FocusEvent evt) {
    if (evt.getComponent() == infoText) {
      infoTextFocused = false;
      // select(0, 0) drops any selection made with Ctrl+A.
      infoText.select(0, 0);
    }
  }

  /**
   * Initializes the view.  Builds and lays out the GUI components, and sets the language
   * specific fields based on the locale.  Also shows or hides the password fields based
   * on whether or not the key set requires a password.
   *
   */
  public void initialize(CbtApplet applet) {

    String mode;

    super.applet = (AppletBase)applet;
    super.initialize(applet);

    super.messenger = new MessageBundle(CbtView.messages);

    // Determine if we should use the message popup instead of the field
    mode = applet.getConfigValue(new String(super.applet.appletName) + ".msg.displayer");

    // A missing setting counts as "field", so mode is non-null in the popup branch below. A value
    // other than "field" or "popup" creates no logger, and defaultLogger stays as the base class
    // set it.
    if ((mode == null) || (mode.equalsIgnoreCase("field"))) {
      messageFieldMode = true;
    }

    // The comparison is case-sensitive, so only the exact value "true" hides the text.
    if (applet.getConfigValue("hide.signtext", "false").equals("true")) {
      hideSignText = true;
    }

    if ("true".equals(applet.getConfigValue(super.viewName + ".hide.keyinfo", "false"))) {
      hideKeyInfo = true;
    }

    // Without the Messages bundle, the view is disabled before any component is built.
    if (loadMessages() == false) {
      super.initialized = false;
      return;
    }

    buildComponents();

    if (messageFieldMode) {
      super.defaultLogger = new FieldMessageDisplayer(super.applet, super.messenger, messageArea);
    }
    else if (mode.equalsIgnoreCase("popup")) {
      super.defaultLogger = new MessagePopUpDisplayer(super.applet, super.messenger,
                                                      ComponentFactory.findFrame(super.applet));
    }

    addExceptionLogger(super.defaultLogger);

    if (!hideSignText) {
      infoText.setText(getSignText());
    }

    // A failure to gain the privilege is swallowed, and loading continues either way.
    if (applet.securityEnabled) {
      if (!applet.isMicrosoftVm) {
        try {
          PrivilegeManager.enablePrivilege("UniversalFileAccess");
        } catch (Throwable e) {}
      }
      else {
        try {
          PolicyEngine.assertPermission(PermissionID.FILEIO);
        } catch (Throwable e) {}
      }
    }

    KeyRingBean keyRingBean = applet.getKeyRingBean();

    if (keyRingBean != null) {
      keySet = keyRingBean.selectedKeySet;
    }

    // If the key set is absent or has no "NR" entry, error 20004 is reported, the applet finishes
    // and the view stays disabled. Labels and layout are never done.
    if ((keySet == null) || (keySet.getKeySet("NR") == null)) {
      CbtException exception = new AppletException(20004);

      super.message =  new ErrorMessage(exception, null);
      dispatchMessage(super.message);

      super.applet.onEvent(exception.errorCode, (super.messenger == null) ? "" :
                                                super.messenger.getMessage(super.message));

      super.applet.markFailed();
      super.initialized = false;

      return;
    }

    // The field visibility and passwordRequired are set together. lockInput, unlockInput and
    // submit check the flag, so a hidden field is never validated.
    if (keySet.requiresPassword()) {
      passwordRequired = true;

      passwordField.setVisible(true);
      passwordLabel.setVisible(true);
    }
    else {
      passwordRequired = false;

      passwordField.setVisible(false);
      passwordLabel.setVisible(false);
    }

    userIdLabel.setText(keySet.userId);

    populateLabels();
    layoutComponents();

    if (passwordRequired) {
      passwordField.requestFocus();
    }
    else {
      okButton.requestFocus();
    }

    super.initialized = true;
    return;
  }

  /**
   * Processes events on the KeyListener interface.  Any key clears the message field.  Return
   * in the last input field or on the OK button submits the form, and Ctrl+A selects all of
   * the info text while it has focus.
   *
   * @param ke  the KeyEvent that occurred.
   */
  public void keyPressed(KeyEvent ke) {
    // Any key pressed in a listened component clears the message first.
    if (messageFieldMode) {
      messageArea.setText("");
    }

    // Enter submits only from the last input field: the password field when there is no one-time
    // code, otherwise the one-time code field. Enter on the OK button always submits.
    if (ke.getKeyCode() == KeyEvent.VK_ENTER) {

      if (((!super.oneTimeCode) && (ke.getComponent().equals(passwordField)))) {
        submit();
      }

      if (((super.oneTimeCode) && (ke.getComponent().equals(oneTimeCodeField)))) {
        submit();
      }

      if (ke.getComponent().equals(okButton)) {
        submit();
      }
    }

    // Allow the user to select all text on the info panel
    if (ke.isControlDown()) {
      if ((ke.getKeyCode() == KeyEvent.VK_A) && infoTextFocused) {
        infoText.selectAll();
      }
    }
  }

  private void populateLabels() {

    descriptionLabel.setText(getMessage("keyset.description.label"));
    passwordLabel.setText(getMessage("password"));

    if (super.oneTimeCode) {
      oneTimeCodeLabel.setText(getMessage("onetimecode"));
    }

    okButton.setLabel(getMessage("ok"));

    if (messageFieldMode) {
      messageLabel.setText(getMessage("message"));
    }
  }

  /**
   * Validates the input, locks it and signs in this call. On success the signature goes to
   * onMessage and the applet finishes with input left locked.
   */
  private void submit() {

    if (signing) {
      return;
    }

    if (passwordRequired) {
      String password = passwordField.getText();

      // An empty password shows an error and refocuses the field. Nothing is locked yet.
      if ((password == null) || (password.length() <= 0)) {
        clearMessage();
        super.message = new ErrorMessage(this, "password.missing");
        dispatchMessage(super.message);

        passwordField.requestFocus();
        return;
      }
    }

    if (super.oneTimeCode) {
      String otc = oneTimeCodeField.getText();

      if ((otc == null) || (otc.length() <= 0)) {
        clearMessage();
        super.message = new ErrorMessage(this, "onetimecode.missing");
        dispatchMessage(super.message);

        oneTimeCodeField.requestFocus();
        return;
      }
    }

    // File input operations required
    if (super.applet.securityEnabled) {

      // Privilege failures are ignored, and the sign call is attempted regardless.
      if (!super.applet.isMicrosoftVm) {
        try {
          PrivilegeManager.enablePrivilege("UniversalFileAccess");
          PrivilegeManager.enablePrivilege("UniversalPropertyRead");
          PrivilegeManager.enablePrivilege("UniversalLinkAccess");
        } catch (Throwable e) {}
      }
      else {
        try {
          PolicyEngine.assertPermission(PermissionID.FILEIO);
          PolicyEngine.assertPermission(PermissionID.PROPERTY);
          PolicyEngine.assertPermission(PermissionID.EXEC);
        } catch (Throwable e) {}
      }
    }

    // This is non-null here, because initialize disables the view when it is missing.
    KeySetEntry signEntry = keySet.getKeySet("NR");
    TokenRequest tokenRequest = new TokenRequest(signEntry.token);

    clearMessage();
    super.message = new ErrorMessage(this, "signing");
    dispatchMessage(super.message);

    // Input is locked only after validation, so a failed check leaves the form usable. From here
    // on, further submits return early.
    lockInput();

    PasswordCredential cred = null;

    // cred stays null when no password is required.
    if (passwordRequired) {
      cred = new PasswordCredential(passwordField.getText());
    }

    if (super.oneTimeCode) {
      String otc = oneTimeCodeField.getText();
      // The code is passed as an extra property, not inside the credential.
      applet.setExtraProperty("otc_response", otc);
    }

    try {
      String signature = ((AppletBase)applet).sign(cred, tokenRequest);

      applet.onMessage(signature);
      applet.markFailed();
      return;
    }
    catch (CbtException exception) {

      // For these two codes the failure is recorded, and past the failure limit an audit record
      // is logged. While applet.failed is false, input is unlocked for another try. Once it is
      // set, the audit XML goes to onEvent and input stays locked.
      if ((exception.errorCode == 2008)
          ||
          (exception.errorCode == 2023)) {

        String ip;
        String timestamp;
        String xml;

        try {
          ip = InetAddress.getLocalHost().toString();
        }
        catch (Exception oops) {
          ip = "unresolved";
        }

        timestamp = Long.toString(System.currentTimeMillis());

        // Example: <AUDIT><TIMESTAMP>123</TIMESTAMP><IP>unresolved</IP><USERID>u1</USERID></AUDIT>
        // when the host lookup fails.
        xml = new StringBuffer().append("<AUDIT>").append("<TIMESTAMP>").append(timestamp).append("</TIMESTAMP>").append("<IP>").append(ip).append("</IP>").append("<USERID>").append(keySet.userId).append("</USERID>").append("</AUDIT>").toString();

        recordFailure(xml);

        if (applet.failed == false) {
          unlockInput();

          super.message = new ErrorMessage(exception, null);
          dispatchMessage(super.message);

          if (passwordRequired) {
            passwordField.requestFocus();
          }
          else {
            okButton.requestFocus();
          }
        }
        else {
          applet.onEvent(exception.errorCode, xml);
        }
      }
      else {
        // For any other error, input is unlocked and the error is shown, then reported to onEvent
        // with the dispatched message text.
        unlockInput();

        super.message =  new ErrorMessage(exception, null);
        dispatchMessage(super.message);

        super.applet.onEvent(exception.errorCode, (super.messenger == null) ? "" :
                                                  super.messenger.getMessage(super.message));
      }
    }
  }

  /**
   * Uses the same focus rule as the end of initialize.
   */
  public void requestFocus() {
    if (passwordRequired) {
      passwordField.requestFocus();
    }
    else {
      okButton.requestFocus();
    }
  }

/**
 * Sets up the layout of the components in the view.
 *
 *
 */
  private void layoutComponents() {

    // When the sign text is hidden, the center panel is left out of the view, though infoText is
    // still placed in the scroll pane.
    if (!hideSignText) {
      add(centerPanel, BorderLayout.CENTER);
    }

    add(bottomPanel, BorderLayout.SOUTH);

    ComponentFactory factory = new ComponentFactory(super.applet);

    scrollPane.add(infoText);
    scrollPane.doLayout();

    centerPanel.add(scrollPane, BorderLayout.CENTER);

    Insets insets = factory.getInsets();

    // Constraints for label components
    GridBagConstraints labelConstraints = new GridBagConstraints();
    labelConstraints.insets = insets;
    labelConstraints.gridwidth = 1;
    labelConstraints.gridheight = 1;
    labelConstraints.fill = GridBagConstraints.NONE;
    labelConstraints.anchor = GridBagConstraints.SOUTHWEST;
    labelConstraints.weightx = 0;

    // Constraints for textfield components
    GridBagConstraints textConstraints = new GridBagConstraints();
    textConstraints.insets = insets;
    // A width of 2 spans columns 1 and 2, so the OK button in column 3 sits to the right of the
    // last input field.
    textConstraints.gridwidth = 2;
    textConstraints.gridheight = 1;
    textConstraints.fill = GridBagConstraints.HORIZONTAL;
    textConstraints.anchor = GridBagConstraints.SOUTHWEST;
    textConstraints.weightx = 1;

    // Constraints for action buttons
    GridBagConstraints buttonConstraints = new GridBagConstraints();
    buttonConstraints.insets = insets;
    buttonConstraints.gridwidth = 1;
    buttonConstraints.gridheight = 1;
    buttonConstraints.fill = GridBagConstraints.HORIZONTAL;
    buttonConstraints.anchor = GridBagConstraints.SOUTHWEST;
    buttonConstraints.weightx = 0;

    // Lay out the components in the panel with the constraints set above
    if (!hideKeyInfo) {
      labelConstraints.gridx = 0;
      labelConstraints.gridy = 0;
      bottomPanel.add(descriptionLabel, labelConstraints);

      textConstraints.gridx = 1;
      textConstraints.gridy = 0;
      bottomPanel.add(userIdLabel, textConstraints);
    }

    // The password row is always added. When no password is required, its components are only
    // hidden.
    labelConstraints.gridx = 0;
    labelConstraints.gridy = 1;
    bottomPanel.add(passwordLabel, labelConstraints);

    textConstraints.gridx = 1;
    textConstraints.gridy = 1;
    bottomPanel.add(passwordField, textConstraints);

    if (super.oneTimeCode) {
      labelConstraints.gridx = 0;
      labelConstraints.gridy = 2;
      bottomPanel.add(oneTimeCodeLabel, labelConstraints);

      textConstraints.gridx = 1;
      textConstraints.gridy = 2;
      bottomPanel.add(oneTimeCodeField, textConstraints);
    }

    buttonConstraints.gridx = 3;
    // OK shares the row of the last input: (3,2) with a one-time code, (3,1) without. The message
    // row follows at row 3 or row 2.
    buttonConstraints.gridy = (super.oneTimeCode) ? 2 : 1;
    bottomPanel.add(okButton, buttonConstraints);

    if (messageFieldMode) {
      labelConstraints.gridx = 0;
      labelConstraints.gridy = (super.oneTimeCode) ? 3 : 2;
      // GridBagLayout copies the constraints on add, so this anchor change affects only the
      // message label. NORTHWEST keeps the label level with the top of the taller area.
      labelConstraints.anchor = GridBagConstraints.NORTHWEST;
      bottomPanel.add(messageLabel, labelConstraints);

      textConstraints.gridx = 1;
      textConstraints.gridy = (super.oneTimeCode) ? 3 : 2;
      bottomPanel.add(messageArea, textConstraints);
    }
  }
}
