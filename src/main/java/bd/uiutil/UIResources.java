/*
 * Loads icons, images, a pan cursor, a preferred font and hex colour strings for Swing and JavaFX
 * code, using classpath resources for the icons, images and cursor. The loaders resolve resources
 * through getResourceUrl or getResourceStream, which on Mac platforms first try a copy under the
 * "_mac/" prefix and fall back to the plain name. loadIcon and loadIconFx return null when a
 * resource is missing. The icon constants are loaded once when the class initialises, and the pan
 * cursor is built lazily on first request.
 */
package bd.uiutil;

import bd.domainentities.core.UserPreferences;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.UIManager;

import legacy.bd.util.CompletionException;
import legacy.bd.util.SystemUtil;

public class UIResources
{
	//icons
	public static final ImageIcon plusIcon = loadIcon("plus.png");
	public static final ImageIcon minusIcon = loadIcon("minus.png");
	public static final ImageIcon editIcon = loadIcon("edit.png");
	public static final ImageIcon copyIcon = loadIcon("copy.png");
	
	public static final String LEFT_ARROW = "\u2190";
	public static final String RIGHT_ARROW = "\u2192";
	
	//cursors
	static Cursor panCursor;
	
	public static ImageIcon loadIcon(String name)
	{
		URL url = getResourceUrl(name);
		return url == null ? null : new ImageIcon(url);
	}
	
	public static ImageView loadIconFx(String name)
	{
		URL url = getResourceUrl(name);

		if (url == null)
		{
			return null;
		}
		else
		{
			return new ImageView(new Image(url.toExternalForm()));
		}
	}
	
	public static BufferedImage loadImage(String name)
	{
		URL url = getResourceUrl(name);
		try
		{
			// A missing resource returns null; only a failed read becomes a CompletionException.
			return url == null ? null : ImageIO.read(url);
		}
		catch (IOException e)
		{
			throw new CompletionException("Could not find image with name " + name);
		}
	}
	
	static InputStream getResourceStream(String name)
	{
		return SystemUtil.isMacPlatform() ? getMacIconStream(name) : UIResources.class.getClassLoader().getResourceAsStream(name);
	}
	
	public static URL getResourceUrl(String name)
	{
		return SystemUtil.isMacPlatform() ? getMacIconUrl(name) : UIResources.class.getClassLoader().getResource(name);
	}
	
	private static URL getMacIconUrl(String name)
	{
		URL url = UIResources.class.getClassLoader().getResource("_mac/" + name);
		if (url == null)
		{
			// Falls back to the shared resource when no Mac-specific variant exists.
			return UIResources.class.getClassLoader().getResource(name);
		}
		else
		{
			return url;
		}
	}
	
	private static InputStream getMacIconStream(String name)
	{
		InputStream stream = UIResources.class.getClassLoader().getResourceAsStream("_mac/" + name);
		if (stream == null)
		{
			return UIResources.class.getClassLoader().getResourceAsStream(name);
		}
		else
		{
			return stream;
		}
	}
	
	public static Cursor getPanCursor()
	{
		if (panCursor == null)
		{
			ImageIcon icon = loadIcon("cursor_drag_hand_icon_32x32.png");
			// The hotspot at 16,16 is the centre of the 32x32 image, so the cursor grabs from its
			// middle.
			panCursor = Toolkit.getDefaultToolkit().createCustomCursor(icon.getImage(), new Point(16, 16), "Pan");
		}
		return panCursor;
	}
	/**
	 * Get the font to be used for track panels and Circos diagram
	 * @return the label font derived with the preferred size
	 */
	public static Font getPrefTrackAndCircosFont(){
			// The preference is stored as text, for example "14" becomes a 14.0f point size; a
			// non-numeric value throws NumberFormatException.
			float fontSize = Integer.parseInt(UserPreferences.getTracksAndCircosFontPref());
			return  UIManager.getDefaults().getFont("Label.font").deriveFont(fontSize);
	}

	public static String toHexString( Color value )
	{
		// Each channel is in 0..1 and opacity is appended as the alpha pair, so opaque red gives
		// #FF0000FF.
		return "#" + (format( value.getRed() ) + format( value.getGreen() ) + format( value.getBlue() ) + format( value.getOpacity() )).toUpperCase();
	}

	private static String format( double val )
	{
		// Scales 0..1 to 0..255, for example 0.5 becomes 127.5, which rounds to 128, written as
		// 80.
		String hex = Integer.toHexString( (int) Math.round( val * 255 ) );
		return hex.length() == 1 ? "0" + hex : hex; // pad single hex digits to two characters
	}
}
