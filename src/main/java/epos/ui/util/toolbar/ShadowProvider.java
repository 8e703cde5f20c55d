/*
 * Renders a black drop shadow of an image with SwingX's ShadowRenderer and returns it in a new
 * ARGB image that is distance pixels taller. The shadow is drawn that far down, so the top rows
 * stay transparent; with the defaults a shadow 100 pixels high gives a 105-pixel image. The
 * setters only affect later calls to getShadow.
 */
package epos.ui.util.toolbar;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.jdesktop.swingx.graphics.ShadowRenderer;

/**
 * The drop shadow of an image, moved down by the distance.
 */
public class ShadowProvider {
	private final BufferedImage image;
	private int distance = 5;
	private int shadowSize = 5;
	private float shadowOpacity = 0.5f;

	public ShadowProvider(BufferedImage image) {
		this.image = image;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public void setShadowSize(int shadowSize) {
		this.shadowSize = shadowSize;
	}

	public void setShadowOpacity(float shadowOpacity) {
		this.shadowOpacity = shadowOpacity;
	}

	public BufferedImage getShadow() {
		BufferedImage shadow = new ShadowRenderer(shadowSize, shadowOpacity, Color.BLACK).createShadow(image);
		BufferedImage moved = new BufferedImage(shadow.getWidth(), shadow.getHeight() + distance, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = moved.createGraphics();
		g.drawImage(shadow, 0, distance, null);
		g.dispose();
		return moved;
	}
}
