package com.ibm.cbt_bidt_3_5_5.bean;

import com.ibm.cbt_bidt_3_5_5.config.Configuration;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Base of the beans: the configuration, the texts ("&lt;bean name&gt;.txt.&lt;key&gt;" in the
 * Messages bundle) and the views that listen to its events. The bean name is the simple class
 * name unless one is given.
 */
public class BaseBean {

    protected Configuration configuration;

    protected ResourceBundle resources;

    protected String beanName;

    /**
     * Prefix of the bean's texts; the same as the bean name.
     */
    protected String resourceName;

    /**
     * 0 on a Microsoft VM, 1 on any other, as CbtApplet stores it in "cbt.runtime.environment";
     * -1 when unknown.
     */
    protected int vmType = -1;

    private Vector listeners = new Vector();

    public void initialize(Configuration cfg, ResourceBundle resources, String beanName) {
        this.configuration = cfg;
        this.resources = resources;
        if (beanName == null || beanName.length() == 0) {
            String name = getClass().getName();
            beanName = name.substring(name.lastIndexOf(".") + 1);
        }
        this.beanName = beanName;
        this.resourceName = beanName;
        String vm = cfg == null ? null : cfg.getConfigValue("cbt.runtime.environment");
        if (vm != null) {
            vmType = Integer.parseInt(vm);
        }
    }

    /**
     * Returns the bean's text for the key, or "" when there is none.
     */
    protected String getString(String key) {
        try {
            return resources.getString(resourceName + ".txt." + key);
        } catch (MissingResourceException e) {
            System.out.println("'" + resourceName + ".txt." + key + "' not found in Message resource file.");
        } catch (NullPointerException e) {
            // no resources given
        }
        return "";
    }

    public void addBeanListener(ThinClientView listener) {
        listeners.addElement(listener);
    }

    /**
     * Makes the view a listener of this bean.
     */
    public void bind(ThinClientView view) {
        addBeanListener(view);
    }

    protected void fireEvent(BeanEvent e) {
        for (int i = 0; i < listeners.size(); i++) {
            ((ThinClientView) listeners.elementAt(i)).handleEvent(e);
        }
    }
}
