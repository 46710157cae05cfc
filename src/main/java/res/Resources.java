package res;

import java.awt.Image;
import java.awt.image.BufferedImage;

public final class Resources {
	/** Window icon: a blank placeholder image. */
	public static final Image icon = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
}
