/*
 * Adds a clickable logo image as an extra column to the right of a panel laid out with
 * GridBagLayout. configure must run first: it loads the logo resource and reads the spacing and
 * the top or bottom position from configuration keys prefixed with the simple class name. decorate
 * then measures the row and column range of the content's grid, or of a nested grid bag panel, and
 * places the logo across all measured rows. A single left click fires a bean event with id 100
 * unless pause has been called.
 */
package com.ibm.cbt_bidt_3_5_5.thinclient;

import com.ibm.cbt_bidt_3_5_5.bean.BeanEvent;
import com.ibm.cbt_bidt_3_5_5.bean.ComponentFactory;
import com.ibm.cbt_bidt_3_5_5.bean.BaseBean;
import com.ibm.cbt_bidt_3_5_5.config.Configuration;
import com.ibm.cbt_bidt_3_5_5.widgets.LogoImage;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class SideLogoDecorator extends BaseBean implements Copyright_IBM,
    Decorator, MouseListener
{
    private Configuration config;

    private static final int TOP = 0;

    private static final int BOTTOM = 1;

    /**
     * BOTTOM anchors the logo to the south-east corner of its cell and TOP to the north-east.
     */
    private int logoPosition = BOTTOM;

    private LogoImage logo;

    /**
     * Left inset in pixels between the grid and the logo; configure keeps it within 0 to 100 and
     * falls back to 8 otherwise.
     */
    private int horzSpacing = 8;

    /**
     * The minimums start at 200 and the maximums at -1, so the first measured component replaces
     * both. measureGrid only widens them, so ranges from earlier calls on this instance carry
     * over.
     */
    private int minGridy = 200;

    private int minGridx = 200;

    private int maxGridx = -1;

    private int maxGridy = -1;

    /**
     * Volatile, so a change made by pause or resume on any thread is seen by mouseClicked.
     */
    private volatile boolean paused = false;

    /**
     * Example: components at (0,0), (1,0) and (3,2) give minGridx 0, maxGridx 3, minGridy 0 and
     * maxGridy 2.
     */
    private void measureGrid(Panel content, GridBagLayout gridbag)
    {
        Component[] components = content.getComponents();
        for (int i = 0; i < components.length; i++)
        {
            GridBagConstraints gbc = gridbag.getConstraints(components[i]);
            if (gbc.gridy > maxGridy)
            {
                maxGridy = gbc.gridy;
            }
            if (gbc.gridy < minGridy)
            {
                minGridy = gbc.gridy;
            }
            if (gbc.gridx > maxGridx)
            {
                maxGridx = gbc.gridx;
            }
            if (gbc.gridx < minGridx)
            {
                minGridx = gbc.gridx;
            }
        }
    }

    /**
     * Adds the logo in a new column to the right of the content's grid.
     */
    public Panel decorate(Panel content) throws AppletException
    {
        // obtain metrics on the view
        GridBagLayout gridbag;

        Container container = content;

        try
        {
            // A layout that is not a GridBagLayout throws ClassCastException, and a null layout
            // fails inside measureGrid; either way the catch searches the child panels instead.
            gridbag = (GridBagLayout) content.getLayout();
            measureGrid(content, gridbag);
        }
        catch (Exception e)
        {
            // if we couldn't obtain layout from content,
            // see if content contains a decorated panel
            Component[] components = content.getComponents();
            gridbag = null;
            Panel panel = null;
            // If several child panels use GridBagLayout, the last one found is the one extended.
            for (int i = 0; i < components.length; i++)
            {
                if (components[i] instanceof Panel)
                {
                    if (((Panel) components[i]).getLayout() instanceof GridBagLayout)
                    {
                        panel = (Panel) components[i];
                        gridbag = (GridBagLayout) panel.getLayout();
                    }
                }
            }
            if (panel == null)
            {
                System.out.println(
                    "No gridbag panel found. Logo decoration not used!");
                return content;
            }
            else
            {
                // measure grid using gridbag obtained from panel
                measureGrid(panel, gridbag);
                // extend panel instead of content
                container = panel;
            }
        }

        // create component factory
        ComponentFactory compFactory = new ComponentFactory(config);

        // our constraints
        GridBagConstraints cs = new GridBagConstraints();

        // set up constraints
        Insets insets = compFactory.getInsets();
        cs.insets = new Insets(insets.top, horzSpacing, insets.bottom,
                               insets.right);

        cs.gridwidth = 1;
        // Spans every measured row; rows 0 to 2 give a height of 3.
        cs.gridheight = maxGridy - minGridy + 1;
        cs.fill = GridBagConstraints.NONE;

        if (logoPosition == BOTTOM)
        {
            cs.anchor = GridBagConstraints.SOUTHEAST;
        }
        else
        {
            cs.anchor = GridBagConstraints.NORTHEAST;
        }

        cs.weightx = 0.0;
        cs.weighty = 0.0;

        // One column past the widest measured one, for example 4 when maxGridx is 3, starting at
        // the top measured row.
        cs.gridx = maxGridx + 1;
        cs.gridy = minGridy;

        container.add(logo, cs);

        // The original content is returned even when the logo went into a nested panel.
        return content;
    }

    /**
     * Reads the logo image, its spacing and its position from the
     * configuration.
     */
    public void configure(Configuration config) throws AppletException
    {
        if (config == null)
        {
            throw new AppletException(20002);
        }
        this.config = config;

        super.initialize(config, null, "");

        // get configuration key prefix based on name of this decorator
        String subClassName = this.getClass().toString();
        // getClass().toString() gives "class" followed by the full name, and the text after the
        // last dot is the simple name. Here the key becomes SideLogoDecorator.logoname, and a
        // subclass reads keys under its own name.
        String prefix
            = subClassName.substring(subClassName.lastIndexOf(".") + 1);

        // decoration logo
        String logoName = this.config.getConfigValue(prefix + ".logoname");
        try
        {
            // Any failure to load the logo, including a missing resource, becomes AppletException
            // 20002, the same code thrown for a null configuration.
            logo = new LogoImage(loadImage(logoName));
            logo.addMouseListener(this);
        }
        catch (Exception ex)
        {
            throw new AppletException(20002);
        }

        // logo image's horizontal spacing
        String horzSpaceTxt = this.config.getConfigValue(prefix + ".horz_spacing");
        try
        {
            // A missing value makes parseInt throw and falls back to 8; values such as 150 or -1
            // fall back to 8 as well.
            horzSpacing = Integer.parseInt(horzSpaceTxt);
            // must be in 0-100 range
            if (horzSpacing < 0 || horzSpacing > 100)
            {
                horzSpacing = 8;
            }
        }
        catch (Exception e)
        {
            // default to 8 if not specified
            horzSpacing = 8;
        }

        // get logo position setting
        logoPosition = BOTTOM;
        // A null or unrecognised value keeps the BOTTOM set just above.
        String pos = this.config.getConfigValue(prefix + ".logopos");
        if (pos == null)
        {
            return;
        }
        else if (pos.equalsIgnoreCase("bottom"))
        {
            logoPosition = BOTTOM;
        }
        else if (pos.equalsIgnoreCase("top"))
        {
            logoPosition = TOP;
        }
        else
        {
            System.out.println(
                "Warning: Specified logo position invalid. "
                + "Using default position.");
        }
    }

    /**
     * Copies the resource into memory one byte at a time, creates an image from those bytes, then
     * blocks on a MediaTracker until the image has fully loaded. A missing resource gives a null
     * stream, whose read throws; the exception is printed and rethrown.
     */
    private Image loadImage(String resource) throws Exception
    {
        MediaTracker tracker = new MediaTracker(new Panel());
        Image img = null;

        Toolkit toolkit = Toolkit.getDefaultToolkit();

        InputStream is = getClass().getResourceAsStream(resource);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int val;
        try
        {
            while ((val = is.read()) > -1)
            {
                bos.write(val);
            }
            is.close();
            bos.close();
            img = toolkit.createImage(bos.toByteArray());
        }
        catch (Exception e)
        {
            System.out.println(e + " reading resource " + resource);
            throw e;
        }

        tracker.addImage(img, 0);

        // Blocks the calling thread, and an InterruptedException from here goes on to configure's
        // catch.
        tracker.waitForAll();

        return img;

    }

    /**
     * Only a single click with button 1 fires; double clicks, other buttons and any click while
     * paused are ignored.
     */
    public void mouseClicked(MouseEvent event)
    {
        if ((event.getModifiers() & InputEvent.BUTTON1_MASK) != 0
            && event.getClickCount() == 1 && !paused)
        {
            fireEvent(new BeanEvent(this, 100));
        }
    }

    public void mouseEntered(MouseEvent event) {}
    public void mouseExited(MouseEvent event) {}
    public void mousePressed(MouseEvent event) {}
    public void mouseReleased(MouseEvent event) {}

    public void pause()
    {
        paused = true;
    }

    public void resume()
    {
        paused = false;
    }
}
