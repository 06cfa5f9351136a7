/*
 * Holds the shared fonts, Style presets and a path-keyed image cache for the UI, all as static
 * members. Static field initializers and static blocks run from top to bottom. That order sets the
 * fonts before any Style that reads them and creates menuStyle before tabBarStyle embeds it.
 * TabBar reads key 83 from tabBarStyle's property table to pick menuStyle for its tab labels.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

public final class Theme {

	private static final int defaultSelectedColor = 0x96D7FF;
	private static final int defaultForegroundColor = 0xFFFFFF;

	static {
		Font.getDefaultFont();
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	/**
	 * Must stay above every Style constant that uses it; a Style initialized earlier in the text
	 * would receive null, since static fields are assigned in declaration order.
	 */
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Used by menuStyle and dialogStyle, so it must also be declared before them.
	 */
	private static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

	static {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
	}

	/**
	 * Stays null until the first image loads. Entries are never removed, so every loaded image
	 * stays reachable for the life of the class.
	 */
	private static Hashtable imageCache;

	/**
	 * Returns the cached image for path when present; otherwise it loads the image with
	 * Image.createImage and caches it. If createImage throws IOException, the exception propagates
	 * and nothing is cached, so a later call tries again. Repeated calls with the same path return
	 * the same Image object.
	 */
	public static Image loadImage(String path, boolean preload) throws IOException {
		if (imageCache != null) {
			Image image = (Image) imageCache.get(path);
			if (image != null) {
				return image;
			}
		}
		Image image = Image.createImage(path);

		if (imageCache == null) {
			imageCache = new Hashtable();
		}
		imageCache.put(path, image);
		return image;
	}

	/**
	 * The last two arguments of each Style are parallel arrays: the short key at each position
	 * pairs with the Object at the same position, as headerStyle and dialogStyle show. Null for
	 * both means no extra properties.
	 */
	public static final Style defaultStyle = new Style(//
			1, 1, 1, 1, 1, 1, 0, smallFont,//
			defaultForegroundColor, //
			null, //
			new BorderFrame(-1, 1),//
			defaultSelectedColor, // 
			new SolidColorFill(-1), //
			new BorderFrame(-1, 1),
			null,//
			null,//
			null,//
			null);//

	public static final Style tabStyle = new Style(//
			1, 1, 1, 1, 1, 1, Item.LAYOUT_EXPAND, smallFont,//
			defaultForegroundColor, //
			null, //
			new BorderFrame(defaultForegroundColor, 1),//
			defaultSelectedColor, // 
			null, //
			new BorderFrame(defaultSelectedColor, 1),
			null,//
			null,//
			null,//
			null);//

	/**
	 * Same arguments as tabStyle, except the first six values are zero.
	 */
	public static final Style transparentStyle = new Style(//
			0, 0, 0, 0, 0, 0, Item.LAYOUT_EXPAND, smallFont,//
			defaultForegroundColor, //
			null, //
			new BorderFrame(defaultForegroundColor, 1),//
			defaultSelectedColor, // 
			null, //
			new BorderFrame(defaultSelectedColor, 1),
			null,//
			null,//
			null,//
			null);//

	public static final Style inverseStyle = new Style(//
			1, 1, 1, 1, 1, 1, 0, smallFont,//
			0x888844, //
			null, //
			new BorderFrame(-1, 1),//
			-1, //
			null, //
			null,
			null,//
			null,//
			null,//
			null);//
	/**
	 * 头部风格
	 */
	public static final Style headerStyle = new Style(//
			0, 6, 0, 0, 1, 1, 0, smallFont,//
			defaultForegroundColor, //
			new SolidColorFill(0x091023), //
			null,//
			defaultForegroundColor, // 
			new SolidColorFill(0x091023), //
			null,
			null,//
			null,//
			new short[] { 67, 68 }, // 
			new Object[] { new Integer(0x000000), new Integer(defaultForegroundColor) });

	/**
	 * Declared before tabBarStyle, because tabBarStyle stores this object under key 83. TabBar
	 * fetches it from there and uses it for every tab label.
	 */
	public static final Style menuStyle = new Style(//
			1, 1, 1, 1, 1, 1, 0, boldFont,//
			0x2288BB, //
			new SolidColorFill(-1), //
			null, //
			0xff0000, // 
			new SolidColorFill(-1), //
			null,
			null,// 
			null,//
			null,// 
			null);//

	/**
	 * 标签栏风格
	 */
	public static final Style tabBarStyle = new Style(//
			1, 1, 0, 0, 1, 1, Item.LAYOUT_EXPAND, smallFont,//
			defaultForegroundColor, //
			new SolidColorFill(0xDDDDDD), //
			null,//
			defaultForegroundColor, // 
			new SolidColorFill(0xffffff), //
			null,
			null,//
			null,//
			new short[] { 83, 47 }, // 
			new Object[] { menuStyle, new Integer(0x2288BB) });

	/**
	 * Pairs key 254 with the path string "/del.png" and key 255 with "/add.png". The strings are
	 * stored as given; no image is loaded here.
	 */
	public static final Style iconButtonStyle = new Style(//
			0, 0, 0, 0, 1, 1, 0, smallFont,//
			defaultForegroundColor, //
			null, //
			null,//
			-1, // 
			null, //
			null,
			null,//
			null,//
			new short[] { 254, 255 }, // 
			new Object[] { "/del.png", "/add.png" });

	/**
	 * 未选中的标签项
	 */
	static {
		new Style(//
				1, 1, 1, 1, 1, 1, Item.LAYOUT_RIGHT, smallFont,//
				defaultForegroundColor, //
				null, //
				new BorderFrame(-1, 1),//
				defaultSelectedColor, // 
				new SolidColorFill(0xC4C4C4), //
				new BorderFrame(defaultSelectedColor, 1),
				null,//
				null,//
				null,//
				null);//
	}

	/**
	 * 选中的标签项
	 */
	public static final Style activeTabItemStyle = new Style(//
			1, 1, 1, 1, 1, 1, Item.LAYOUT_CENTER, smallFont,//
			defaultForegroundColor, //
			null, //
			new BorderFrame(-1, 1),//
			defaultSelectedColor, // 
			new SolidColorFill(0xC4C4C4), //
			new BorderFrame(defaultSelectedColor, 1),
			null,//
			null,//
			null,//
			null);//

	/**
	 * 默认对话框风格
	 */
	public static final Style dialogStyle = new Style(//
			2, 2, 0, 2, 2, 14, 0, smallFont,//
			defaultForegroundColor, //
			null, //
			new BorderFrame(-1, 1),//
			-1, // 
			null, //
			new BorderFrame(-1, 1),
			null,//
			null,//
			new short[] { 91, 92, 96, 99 }, //
			new Object[] { //
					boldFont, //
							new Integer(0x66FFFF), //
							new Boolean(true), //
							new SolidColorFill(0x707070) });

	static {
		new Style(//
				0, 0, 0, 0, 0, 0, Item.LAYOUT_EXPAND, smallFont,//
				defaultForegroundColor, //
				null, //
				new BorderFrame(-1, 1),//
				-1, // 
				null, //
				new BorderFrame(-1, 1),
				null, // 
				null,//
				null,//
				null);//
	}

}
