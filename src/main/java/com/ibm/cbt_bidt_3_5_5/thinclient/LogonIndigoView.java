/*
 * Builds and drives a logon form inside the applet: a key set choice with a browse button, a
 * password field, an optional one-time code field and an optional message area. initialize must
 * run first; it picks the message displayer from configuration, builds the components through
 * buildLayout, then hands the choice, its label and the browse button to a CbtKeySetSelectBean3
 * whose events come back through handleEvent. The OK button, or Enter in the last input field,
 * calls logon, which validates input, locks the form, signs through LogonApplet2 and passes the
 * result or the error code to the applet. The locked, passwordShown and useMessageField flags are
 * shared across the methods and decide which components are touched.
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
import com.ibm.cbt_bidt_3_5_5.slight.TimestampClient;
import com.ibm.cbt_bidt_3_5_5.slight.CbtException;
import com.ibm.cbt_bidt_3_5_5.slight.keyring.KeyRingEntry;
import com.ibm.cbt_bidt_3_5_5.slight.keyring.KeySetEntry;
import com.ibm.cbt_bidt_3_5_5.widgets.ActionButton;
import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.awt.Choice;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.InetAddress;

import netscape.security.PrivilegeManager;

public final class LogonIndigoView
    extends ViewBase
    implements KeyListener, ActionListener, Copyright_IBM
{

    /**
     * Set by lockInput and cleared by unlockInput; while true, logon returns at once, so pressing
     * OK or Enter again during a request does nothing.
     */
    private boolean locked = false;

    /**
     * True when the configured displayer is absent or "field"; only then are messageArea and
     * messageLabel created, so each use of them is guarded by this flag.
     */
    private boolean useMessageField = false;

    /**
     * Starts true and is switched by key set change events. When false, no password credential is
     * sent, validation skips the password, and lockInput and unlockInput leave the password pair
     * alone.
     */
    private boolean passwordShown = true;

    //components
    private Label keyringLabel;
    private Choice keyringChoice;
    private ActionButton browseButton;
    private Label passwordLabel;
    private TextField passwordField;
    /**
     * onetimeCodeLabel and onetimeCodeField are created only when oneTimeCode is set, and each use
     * of them is guarded by that flag.
     */
    private Label onetimeCodeLabel;
    private TextField onetimeCodeField;
    private ActionButton okButton;
    private TextArea messageArea;
    private Label messageLabel;
    /**
     * Given the choice, its label and the browse button in initialize, and reports selection
     * events back to handleEvent.
     */
    private CbtKeySetSelectBean3 keySetSelect;

    public LogonIndigoView()
    {
        super();
    }

    /**
     * This view adds itself as action listener only on okButton, and the source check keeps any
     * other source from starting a logon.
     */
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == okButton)
        {
            logon();
        }
    }

    /**
     * Events from the key set bean are split by id: 101 is passed to applet.onOk(), and 100 shows
     * the password row only when the newly selected key set requires a password. Any other id or
     * source goes to the base class.
     */
    public void handleEvent(BeanEvent e)
    {
        if (e.getSource() instanceof CbtKeySetSelectBean3)
        {
            if (e.id == 101)
            {
                applet.onOk();
            }
            else if (e.id == 100)
            {
                // The cast relies on every id 100 event from the bean being a KeySetChangedEvent;
                // any other type here throws ClassCastException.
                KeySetChangedEvent ev = (KeySetChangedEvent) e;
                if (ev.keySet.requiresPassword())
                    setPasswordShown(true);
                else
                    setPasswordShown(false);
            }
            else
                super.handleEvent(e);
        }
        else
            super.handleEvent(e);
    }

    /**
     * The flag is set before the components change, so a later logon or validation follows the new
     * state.
     */
    private void setPasswordShown(boolean shown)
    {
        passwordShown = shown;
        passwordField.setVisible(shown);
        passwordLabel.setVisible(shown);
        // Revalidating the parent makes the grid bag layout recompute, and GridBagLayout skips
        // invisible components, so the hidden row collapses.
        passwordField.getParent().validate();
    }

    /**
     * The password pair is only disabled while shown. unlockInput() mirrors this, so a hidden
     * field is left as it was.
     */
    public void lockInput()
    {
        // Locking first means a logon entered while the components are being disabled already sees
        // locked.
        locked = true;

        okButton.setEnabled(false);

        browseButton.setEnabled(false);

        if (passwordShown)
        {
            passwordField.setEnabled(false);
            passwordLabel.setEnabled(false);
        }

        if (oneTimeCode)
        {
            onetimeCodeField.setEnabled(false);
            onetimeCodeLabel.setEnabled(false);
        }

        keyringChoice.setEnabled(false);
        keyringLabel.setEnabled(false);

        if (useMessageField)
        {
            messageArea.setEnabled(false);
            messageLabel.setEnabled(false);
        }
    }

    /**
     * Used before each validation message, so only the newest message stays in the area; it does
     * nothing when messages go to a popup, because then no area exists.
     */
    public void clearMessage()
    {
        if (useMessageField)
        {
            messageArea.setText("");
        }
    }

    /**
     * Rows are: 0 key set label, choice and browse button; 1 password; 2 one-time code if
     * oneTimeCode; then the message row if useMessageField. textConstraints spans columns 1 and 2, so
     * buttons sit in column 3. Must run after useMessageField is decided, because messageArea is
     * only created here.
     */
    private void buildLayout()
    {
        // The three constraint objects below are reused and changed between adds. GridBagLayout
        // stores a copy on each add, so changing gridx or gridy afterwards does not move
        // components already added.
        setLayout(new GridBagLayout());

        // create component factory
        ComponentFactory compFactory = new ComponentFactory(applet);
        setForeground(compFactory.foreground);
        setBackground(compFactory.background);

        // get insets
        Insets insets = compFactory.getInsets();

        // layout grid for top panel items
        GridBagConstraints labelConstraints = new GridBagConstraints();
        labelConstraints.insets = insets;
        labelConstraints.gridwidth = 1;
        labelConstraints.gridheight = 1;
        labelConstraints.fill = GridBagConstraints.NONE;
        labelConstraints.anchor = GridBagConstraints.SOUTHWEST;
        labelConstraints.weightx = 0.0;

        GridBagConstraints textConstraints = new GridBagConstraints();
        textConstraints.insets = insets;
        textConstraints.gridwidth = 2;
        textConstraints.gridheight = 1;
        textConstraints.fill = GridBagConstraints.HORIZONTAL;
        textConstraints.anchor = GridBagConstraints.SOUTHWEST;
        textConstraints.weightx = 1.0;

        GridBagConstraints buttonConstraints = new GridBagConstraints();
        buttonConstraints.insets = insets;
        buttonConstraints.gridwidth = 1;
        buttonConstraints.gridheight = 1;
        buttonConstraints.fill = GridBagConstraints.HORIZONTAL;
        buttonConstraints.anchor = GridBagConstraints.SOUTHWEST;
        buttonConstraints.weightx = 0.0;

        // label for token description choice
        labelConstraints.gridx = 0;
        labelConstraints.gridy = 0;
        keyringLabel = compFactory.createLabel();
        keyringLabel.setAlignment(Label.LEFT);
        add(keyringLabel, labelConstraints);

        // token description choice
        textConstraints.gridx = 1;
        textConstraints.gridy = 0;
        keyringChoice = compFactory.createChoice();
        add(keyringChoice, textConstraints);
        keyringChoice.addKeyListener(this);

        // Browse button
        buttonConstraints.gridx = 3;
        buttonConstraints.gridy = 0;
        browseButton = compFactory.createButton();
        add(browseButton, buttonConstraints);

        // password label
        labelConstraints.gridx = 0;
        labelConstraints.gridy = 1;
        passwordLabel = compFactory.createLabel();
        passwordLabel.setAlignment(Label.LEFT);
        add(passwordLabel, labelConstraints);
        passwordLabel.setText(getMessage("password"));

        // password field
        textConstraints.gridx = 1;
        textConstraints.gridy = 1;
        passwordField = compFactory.createTextField();
        passwordField.setEchoChar('*');
        add(passwordField, textConstraints);
        passwordField.addKeyListener(this);

        if (oneTimeCode)
        {
            // one time code label
            labelConstraints.gridx = 0;
            labelConstraints.gridy = 2;
            onetimeCodeLabel = compFactory.createLabel();
            onetimeCodeLabel.setAlignment(Label.LEFT);
            add(onetimeCodeLabel, labelConstraints);
            onetimeCodeLabel.setText(getMessage("onetimecode"));

            // one time code field
            textConstraints.gridx = 1;
            textConstraints.gridy = 2;
            onetimeCodeField = compFactory.createTextField();
            // Unlike the password field's fixed '*', the one-time code field uses the inherited
            // echoChar setting.
            onetimeCodeField.setEchoChar(echoChar);
            add(onetimeCodeField, textConstraints);
            onetimeCodeField.addKeyListener(this);
        }

        // OK button
        buttonConstraints.gridx = 3;
        // OK sits beside the last input row, the same field whose Enter key logs on: row 1 without
        // a one-time code and row 2 with one.
        buttonConstraints.gridy = oneTimeCode ? 2 : 1;
        okButton = compFactory.createButton();
        add(okButton, buttonConstraints);
        okButton.addActionListener(this);
        okButton.addKeyListener(this);
        okButton.setLabel(getMessage("ok"));

        if (useMessageField)
        {
            // status message label
            labelConstraints.gridx = 0;
            labelConstraints.gridy = oneTimeCode ? 3 : 2;
            // The anchor is not reset afterwards; this is the last add that uses labelConstraints,
            // so the earlier labels keep SOUTHWEST.
            labelConstraints.anchor = GridBagConstraints.NORTHWEST;
            messageLabel = compFactory.createLabel();
            messageLabel.setAlignment(Label.LEFT);
            add(messageLabel, labelConstraints);
            messageLabel.setText(getMessage("message"));

            // status message field
            textConstraints.gridx = 1;
            textConstraints.gridy = oneTimeCode ? 3 : 2;
            messageArea = compFactory.createTextArea();
            add(messageArea, textConstraints);
            messageArea.addFocusListener(this);
        }
    }

    /**
     * Clears locked so logon can run again, and re-enables the same components that lockInput
     * disables, under the same flags.
     */
    public void unlockInput()
    {
        locked = false;

        okButton.setEnabled(true);

        browseButton.setEnabled(true);
        keyringChoice.setEnabled(true);
        keyringLabel.setEnabled(true);

        if (passwordShown)
        {
            passwordField.setEnabled(true);
            passwordLabel.setEnabled(true);
        }

        if (oneTimeCode)
        {
            onetimeCodeField.setEnabled(true);
            onetimeCodeLabel.setEnabled(true);
        }

        if (useMessageField)
        {
            messageArea.setEnabled(true);
            messageLabel.setEnabled(true);
        }
    }

    public void focusGained(FocusEvent e)
    {
        // focus entering the message box jumps on to the 'OK' button
        if (useMessageField && e.getComponent().equals(messageArea))
        {
            okButton.requestFocus();
        }
    }

    public void initialize(CbtApplet applet)
    {
        // The cast comes before super.initialize, so an applet that is not a LogonApplet2 fails
        // here with ClassCastException.
        this.applet = (LogonApplet2) applet;
        super.initialize(applet);

        //enable Java security
        if (this.applet.securityEnabled)
        {
            // The Netscape PrivilegeManager or the Microsoft VM PolicyEngine is chosen by
            // isMicrosoftVm. Any Throwable is swallowed, so a refused privilege does not stop
            // initialization.
            if (!this.applet.isMicrosoftVm)
            {
                try
                {
                    PrivilegeManager.enablePrivilege("UniversalFileAccess");
                }
                catch (Throwable t)
                {
                }
            }
            else
            {
                // Microsoft VM uses a different mechanism
                try{
                    PolicyEngine.assertPermission(PermissionID.FILEIO);
                }catch(Throwable t){
                }
            }
        }

        messenger = new MessageBundle(CbtView.messages);

        // get message display mode
        String msgDisplayMode = applet.getConfigValue(new String(
                                  applet.appletName)
                                  + ".msg.displayer");
        // default to field
        if (msgDisplayMode == null ||
            msgDisplayMode.equalsIgnoreCase("field"))
        {
            // Null or "field" selects the inline area and "popup" selects a popup below. Any other
            // value leaves useMessageField false and assigns no displayer here.
            useMessageField = true;
        }

        // Runs before the displayer is created, so messageArea exists when FieldMessageDisplayer
        // receives it.
        buildLayout();

        if (useMessageField)
        {
            defaultLogger = new FieldMessageDisplayer(this.applet, messenger,
                                                  messageArea);
        }
        else if (msgDisplayMode.equalsIgnoreCase("popup"))
        {
            defaultLogger = new MessagePopUpDisplayer(this.applet, messenger,
                                                  ComponentFactory.findFrame(this.applet));
        }
        addExceptionLogger(defaultLogger);

        // The bean wraps the choice, the label and the button built by buildLayout, so it has to
        // be created after that call.
        keySetSelect = new CbtKeySetSelectBean3(browseButton,
                                                keyringLabel,
                                                keyringChoice);
        keySetSelect.setScanner(createTokenScanner(this.applet));
        keySetSelect.initialize(this.applet, CbtView.messages, "");
        // After initialize, the filter is set to keysetFilter, or to KeySetFilter.DEFAULT when
        // that is null.
        if (keysetFilter != null)
            keySetSelect.setFilter(keysetFilter);
        else
            keySetSelect.setFilter(KeySetFilter.DEFAULT);
        // Registering this view lets key set changes reach handleEvent, which shows or hides the
        // password row.
        keySetSelect.addBeanListener(this);
        keySetSelect.setStore(applet.getKeyRingBean());

        // Set last, after every step above has finished.
        this.initialized = true;
    }

    /**
     * Any key in the choice, a text field or the OK button clears the message area. Enter logs on
     * from OK, and from the last input: from the password field when there is no one-time code,
     * otherwise from the one-time code field. With oneTimeCode set, Enter in the password field
     * only clears the area.
     */
    public void keyPressed(KeyEvent e)
    {
        if (useMessageField)
        {
            messageArea.setText("");
        }

        if (e.getKeyCode() == KeyEvent.VK_ENTER)
        {
            if (e.getComponent().equals(okButton))
            {
                logon();
            }

            if (!oneTimeCode && e.getComponent().equals(passwordField))
            {
                logon();
            }

            if (oneTimeCode && e.getComponent().equals(onetimeCodeField))
            {
                logon();
            }
        }
    }

    /**
     * Returns early when the form is locked or the input is invalid. Otherwise it shows the logon
     * message, locks the form, starts the indicator, asserts privileges, saves the selection,
     * builds a TokenRequest from the AUTH key set's token and calls sign. The result goes to
     * applet.onMessage; a CbtException is handled in the branches below.
     */
    private void logon()
    {
        if (locked)
        {
            return;
        }
        if (!validateInput())
        {
            return;
        }

        // validateInput has just checked that a key set is selected, so keyring is not null here.
        KeyRingEntry keyring = keySetSelect.getSelectedKeySet();
        KeySetEntry authKeySet = keyring.getKeySet("AUTH");

        message = new ErrorMessage(this, "logon");
        defaultLogger.onEvent(message);

        // Locking before sign means a second OK or Enter during the call returns at the locked
        // check.
        lockInput();
        indicator.start();

        if (this.applet.securityEnabled)
        {
            if (!this.applet.isMicrosoftVm)
            {
                try
                {
                    PrivilegeManager.enablePrivilege("UniversalFileAccess");
                    PrivilegeManager.enablePrivilege("UniversalPropertyRead");
                    PrivilegeManager.enablePrivilege("UniversalLinkAccess");
                }
                catch (Throwable t)
                {
                }
            }
            else
            {
                // Microsoft VM uses a different mechanism
                try
                {
                    PolicyEngine.assertPermission(PermissionID.FILEIO);
                    PolicyEngine.assertPermission(PermissionID.PROPERTY);
                    PolicyEngine.assertPermission(PermissionID.EXEC);
                }
                catch (Throwable t)
                {
                }
            }
        }

        // A failure to save is only printed by storeCurrentKey and does not stop the logon.
        storeCurrentKey();
        TokenRequest authReq = new TokenRequest(authKeySet.token);

        // fill-in the other slight credentials and token request parameters
        PasswordCredential pwdCred = null;
        // With the password row hidden, pwdCred stays null and sign receives null as the
        // credential.
        if (passwordShown)
        {
            pwdCred = new PasswordCredential(this.passwordField.getText());
        }
        if (oneTimeCode)
        {
            String otc = this.onetimeCodeField.getText();
            // The one-time code travels as the otc_response extra applet property, not inside the
            // credential.
            applet.setExtraProperty("otc_response", otc);
        }

        // fetch a timestamp if needed
        fetchTimestamp();

        // perform token request
        String result = null;
        try
        {
            result = ((LogonApplet2) applet).sign(pwdCred, authReq);
        }
        catch (CbtException ee)
        {
            // Codes other than 2008 and 2023 re-enable the form, show the error and report the
            // code and its text to the applet. The text is empty when messenger is null.
            if (ee.errorCode != 2008 &&
                ee.errorCode != 2023)
            {
                unlockInput();
                message = new ErrorMessage(ee, null);
                dispatchMessage(message);

                applet.onEvent(ee.errorCode,
                               messenger == null ?
                               ""
                               : messenger.getMessage(message));
                indicator.stop();

                return;
            }
            else
            {
                String ipAddress = null;
                try
                {
                    // the local host's IP address
                    ipAddress = InetAddress.getLocalHost().toString();
                }
                catch (Exception e)
                {
                    // Any failure to resolve the local host puts "unresolved" in the IP element,
                    // so building the audit record goes on.
                    ipAddress = "unresolved";
                }
                // With ts 1000, user id u1 and an unresolved host, the record reads
                // <AUDIT><TIMESTAMP>1000</TIMESTAMP><IP>unresolved</IP><USERID>u1</USERID></AUDIT>.
                long ts = System.currentTimeMillis();
                StringBuffer sbuf = new StringBuffer();
                sbuf.append("<AUDIT><TIMESTAMP>");
                sbuf.append(ts);
                sbuf.append("</TIMESTAMP>");
                sbuf.append("<IP>");
                sbuf.append(ipAddress);
                sbuf.append("</IP>");
                sbuf.append("<USERID>");
                sbuf.append(keyring.userId);
                sbuf.append("</USERID>");
                sbuf.append("</AUDIT>");
                String auditMsg = sbuf.toString();

                // count the failure; past the limit the record is logged
                recordFailure(auditMsg);

                // applet.failed is read after recordFailure. While it is false the user may retry:
                // the fields are cleared when clearFields is set, the form is unlocked, the error
                // is shown and focus returns to the first visible input.
                if (!applet.failed)
                {
                    // clear password and one time code fields
                    if (clearFields)
                    {
                        passwordField.setText("");
                        if (oneTimeCode)
                        {
                            onetimeCodeField.setText("");
                        }
                    }

                    unlockInput();
                    message = new ErrorMessage(ee, null);
                    dispatchMessage(message);

                    if (passwordShown)
                        passwordField.requestFocus();
                    else
                        keySetSelect.focusKeySet();
                    indicator.stop();

                    return;
                }
                else
                {
                    // Once failed, the applet receives the audit record instead of the message
                    // text, and the form stays locked.
                    applet.onEvent(ee.errorCode, auditMsg);
                    indicator.finish();
                    return;
                }
            }
        }

        // On success the form stays locked and the indicator finishes rather than stops.
        applet.onMessage(result);
        indicator.finish();

        applet.markFailed();
    }

    /**
     * Reads a timestamp from the server named by the timestamp_url config value and stores it as
     * the timestamp extra property. With no URL, a null timestamp or any exception, this call sets
     * no property and the logon goes on.
     */
    private void fetchTimestamp()
    {
        // get URL to timestamp server
        String tsUrlTxt = applet.getConfigValue("timestamp_url");
        String ts = null;

        if (tsUrlTxt != null)
        {
            try
            {
                // connect to timestamp server to get timestamp
                TimestampClient tsClient = new TimestampClient();
                tsClient.open(tsUrlTxt, false);
                ts = tsClient.getTimestamp();
                tsClient.close();
            }
            catch (Exception e)
            {
                System.out.println("Exception when accessing "
                                   + "timestamp URL: " + e);
            }
        }

        // set as extra applet property
        if (ts != null)
        {
            applet.setExtraProperty("timestamp", ts);
        }
    }

    /**
     * Focuses the first visible input: the password field when it is shown, otherwise the key set
     * choice through the bean.
     */
    public void requestFocus()
    {
        if (passwordShown)
            passwordField.requestFocus();
        else
            keySetSelect.focusKeySet();
    }

    /**
     * Any exception from saving the selection is printed and swallowed, so logon goes on with the
     * selected key set even when it was not stored.
     */
    private void storeCurrentKey()
    {
        try
        {
            keySetSelect.saveSelection();
        }
        catch (Exception e)
        {
            System.out.println("Warning: could not "
                               + "store current key! "
                               + e.toString());
        }
    }

    /**
     * Checks in this order: key ring directory, selected key set, password if shown, and one-time
     * code if enabled. The first failure clears the message area, dispatches a keyed error, moves
     * focus to the input at fault and returns false. For example, an empty password together with
     * an empty one-time code reports only password.empty.
     */
    private boolean validateInput()
    {
        // make sure that a keyset file was specified
        String keyRingDirectory = keySetSelect.getDirectory();
        // A null or empty directory fails before the selected key set is looked up.
        if (keyRingDirectory == null
            || keyRingDirectory.length() < 1)
        {
            clearMessage();
            message = new ErrorMessage(this, "keyringpath.empty");
            dispatchMessage(message);
            keySetSelect.focusKeySet();
            return false;
        }

        // make sure that a keyset was selected
        KeyRingEntry keyring = keySetSelect.getSelectedKeySet();
        if (keyring == null)
        {
            clearMessage();
            message = new ErrorMessage(this, "keydesc.empty");
            dispatchMessage(message);
            keySetSelect.focusKeySet();
            return false;
        }

        // make sure password was not blank
        if (passwordShown)
        {
            String password = passwordField.getText();
            if (password == null
                 || password.length() < 1)
            {
                clearMessage();
                message = new ErrorMessage(this, "password.empty");
                dispatchMessage(message);
                passwordField.requestFocus();
                return false;
            }
        }

        // make sure that the one time code was not blank
        if (oneTimeCode)
        {
            String otc = onetimeCodeField.getText();
            if (otc == null
                 || otc.length() < 1)
            {
                clearMessage();
                message = new ErrorMessage(this, "onetimecode.empty");
                dispatchMessage(message);
                onetimeCodeField.requestFocus();
                return false;
            }
        }

        return true;
    }
}
