/*
 * A Canvas that draws its image at the top-left corner and sizes itself to the image. It passes
 * itself as the image observer, so it repaints as the image data arrives.
 */
package com.ibm.cbt_bidt_3_5_5.widgets;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

/**
 * Shows an image at its own size.
 */
public class LogoImage extends Canvas {

    private Image image;

    public LogoImage(Image image) {
        this.image = image;
    }

    public Dimension getPreferredSize() {
        // getWidth and getHeight return -1 while the image is still loading. Taking the max with 1
        // keeps the size at least 1x1 pixel.
        return new Dimension(Math.max(image.getWidth(this), 1), Math.max(image.getHeight(this), 1));
    }

    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    public void paint(Graphics g) {
        g.drawImage(image, 0, 0, this);
    }
}
