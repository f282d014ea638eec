/*
 * Hosts a signing view chosen by configuration and forwards ok, event and message notifications to
 * a callback. createView reads viewtype, which defaults to keyinfo, and looks up the view class
 * under the key appletName.viewclass.type. It tries that name as given, then prefixed with
 * packageName, and marks the applet failed if no class is configured or neither attempt can be
 * instantiated. start moves focus into the view when one was created.
 */
package com.ibm.cbt_bidt_3_5_5.thinclient;

/**
 * This class provides a generic host applet for the signing process.
 * The view class to use for each view type must be
 * specified in the configuration.
 */
public final class SignApplet2 extends AppletBase implements Copyright_IBM
{
    public String[] getLocalAppletParams()
    {
        return new String[] {
            "on_ok",
            "on_cancel",
            "on_token_select",
            "signtext",
            "adddata",
            "viewtype",
            "cpfilter",
            "hide.signtext",
            "userid",
            "activecertificates",
            "signdoc_desc",
            "signdoc_detach",
            "signdoc_embed",
            "signdoc_ext",
            "signdoc_id",
            "signdoc_size",
            "signdoc_url"
        };
    }

    public void init()
    {
        super.init();
    }

    public void createView()
    {
        // For example, with no viewtype set and appletName Sign, the key looked up is
        // Sign.viewclass.keyinfo.
        String viewType = getConfigValue("viewtype", "keyinfo");
        String viewClassName =
            getConfigValue(this.appletName + ".viewclass." + viewType);

        // first, let's make sure we have a view class to instantiate
        if (viewClassName == null)
        {
            System.out.println("View class for view type '"
                                + viewType
                                + "' not specified in configuration.");
            System.out.println("Applet cannot start.");
            markFailed();
            return;
        }

        try
        {
            // first attempt
            view = (CbtView) Class.forName(viewClassName).newInstance();
        }
        catch (Exception e)
        {
            e.printStackTrace(System.out);
            // Reset to null so the second attempt below runs.
            view = null;
        }

        try
        {
            // A view built on the first attempt ends the method here. Only when the first attempt
            // fails is the package-prefixed name tried, and only that second failure marks the
            // applet failed.
            if (view != null)
            {
                return;
            }
            // second attempt, with the package name prefixed
            view = (CbtView) Class.forName(
                packageName + "." + viewClassName).newInstance();
        }
        catch (Exception e)
        {
            System.out.println("View class '"
                               + viewClassName
                               + "' instantiation error.");
            System.out.println("Applet cannot start.");
            e.printStackTrace(System.out);
            markFailed();
        }
    }

    public void onOk()
    {
        callback.onOk();
    }

    public void onEvent(int code, String text)
    {
        callback.onEvent(code, text);
    }

    public void onMessage(String text)
    {
        callback.onMessage(text);
    }

    public void start()
    {
        // view stays null after a failed createView, so start then does nothing.
        if (view == null)
            return;

        view.requestFocus();
    }
}
