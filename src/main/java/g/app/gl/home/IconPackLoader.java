/*
 * Loads an icon pack from another installed package and applies its icons to launcher entries. The
 * constructor does all the work: init resolves the pack's Resources from the stored package
 * preference and resets state, then loadAppFilter parses the pack's appfilter XML into a
 * component-to-drawable map plus background, mask and foreground bitmaps and a scale factor.
 * loadAppFilter then calls computeLayout and applies icons to the visible entries, and to the
 * hidden ones unless the user is the owner. applyIcon uses the mapped drawable, or a day-of-month
 * drawable for calendar entries. Otherwise it uses composeIcon, which layers the entry's alternate
 * icon between the pack's bitmaps. If the package or its appfilter cannot be read, the preferences
 * are reset to the default pack with "ICONPACK" false.
 */
package g.app.gl.home;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import app.gl.drag.DragDropDatabase;

public class IconPackLoader {
	/**
	 * Created empty in init and filled while parsing; an empty list means composeIcon skips that
	 * layer.
	 */
	private List<Bitmap> backgrounds = null;
	private List<Bitmap> masks = null; 
	private List<Bitmap> foregrounds = null;
	private float scale = 0.75f;
	/**
	 * True only after a factor attribute parses; it changes computeLayout's fallback to scale 1.
	 */
	private boolean customScale = false;
	
	private String iconPackPackage;
	private PackageManager packageManager = null;
	private Resources resources = null;
	/**
	 * Keys are component strings as written in the appfilter; values are drawable names, or "/"
	 * plus a prefix for calendar entries. The map stays null when init fails or the default
	 * package is selected, so applyIcon then does nothing.
	 */
	private HashMap<String, String> iconMap;
	/**
	 * Set by computeLayout; for example an icon size of 96 and scale 0.75 give 72 and an offset of
	 * 12.
	 */
	private int scaledSize, offsetX, offsetY;
	/**
	 * These are constant variables, which lets loadAppFilter's switch use them as case labels.
	 */
	private final String backTag = "iconback";
	private final String uponTag = "iconupon";
	private final String maskTag = "iconmask";
	private final String scaleTag = "scale";
	private final String factorTag = "factor";
	private final String calendarTag = "calendar";
	private final String prefixTag = "prefix";
	private final String itemTag = "item";
	private final String componentTag = "component";
	private final String drawableTag = "drawable";
	
	 IconPackLoader(Context context) {
		init(context);
	}
	 /**
	  * Draws onto a square bitmap of AppPrefs.iconSize in this order: one random background, the
	  * icon shrunk to scaledSize and centered (cut by one random mask if any), then one random
	  * foreground.
	  */
	 private Drawable composeIcon(Drawable iconDrawable) {
		 // AppPrefs.iconSize serves as the icon edge length in pixels here; a non-positive
		 // value leaves the icon unchanged.
		 if (AppPrefs.iconSize <= 0)
			 return iconDrawable;
		if (backgrounds.size() < 1 && foregrounds.size() < 1 && masks.size() < 1 && scale == 1f)
			return iconDrawable;
		Bitmap output = Bitmap.createBitmap(AppPrefs.iconSize, AppPrefs.iconSize, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(output);
		Random r;
		Bitmap scaledIcon, bitmap;
		Canvas iconCanvas;
		Paint paint;
		// A new random pick on each call, so repeated calls for one entry can give different
		// backgrounds.
		if (backgrounds.size() > 0) {
			r = new Random();
			int backIndex = r.nextInt(backgrounds.size());
			bitmap = backgrounds.get(backIndex);
			if (bitmap != null)
				canvas.drawBitmap(bitmap, 0, 0, null);
		}
		// With a scaledSize of 0, for example a custom factor of 0 alongside pack layers, the icon
		// itself is left out and only background and foreground are drawn.
		if (scaledSize > 0) {
			scaledIcon = Bitmap.createBitmap(scaledSize, scaledSize, Bitmap.Config.ARGB_4444);
			iconCanvas = new Canvas(scaledIcon);
			iconDrawable.setBounds(0, 0, scaledSize, scaledSize);
			iconDrawable.draw(iconCanvas);
			iconCanvas.save();
			// The icon is drawn at its offset into a full-size bitmap, and DST_OUT then erases it
			// wherever the mask is opaque, keeping it where the mask is transparent.
			if (masks.size() > 0) { 
				r = new Random();
				int maskIndex = r.nextInt(masks.size());
				bitmap = masks.get(maskIndex);
				if (bitmap != null) {
					Bitmap result = Bitmap.createBitmap(AppPrefs.iconSize, AppPrefs.iconSize, Bitmap.Config.ARGB_4444);
					Canvas maskCanvas = new Canvas(result);
					paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					// draw the bitmap in the canvas
					maskCanvas.drawBitmap(scaledIcon, offsetX, offsetY, null);
					maskCanvas.save();
					maskCanvas.restore();
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
					maskCanvas.drawBitmap(bitmap, 0, 0, paint);
					paint.setXfermode(null);
					maskCanvas.save();
					canvas.drawBitmap(result, 0, 0, null); 
				}
			} else 
				canvas.drawBitmap(scaledIcon, offsetX, offsetY, null); 
		}
		if (foregrounds.size() > 0) { 
			r = new Random();
			int foreIndex = r.nextInt(foregrounds.size());
			bitmap = foregrounds.get(foreIndex);
			if (bitmap != null)
				canvas.drawBitmap(bitmap, 0, 0, null);
		}
		canvas.save();
		// Wrapping with the pack's resources gives the drawable that pack's display density.
		return new BitmapDrawable(resources, output);
	}
	 /**
	  * Returns null when the pack has no drawable by this name.
	  */
	 private Drawable loadDrawable(String drawableName) {
		 Bitmap bitmap = decodeBitmap(drawableName);
		if (bitmap == null) 
			return null; 
		return new BitmapDrawable(resources, bitmap);
	}
	private void loadAppFilter() {
		// Returns before iconMap is created, so applyIcon returns early for every entry.
		if (iconPackPackage.equals("g.app.gl.al"))
			return;
		iconMap = new HashMap<>();
		// The map now exists but stays empty, so applyIcon still does nothing.
		if (AppPrefs.visibleItems == null || AppPrefs.hiddenItems == null)
			return;
		XmlPullParser parser = null;
		InputStream inputStream = null;
		try {
			// Prefers res/xml/appfilter in the pack and falls back to assets/appfilter.xml.
			int resId = resources.getIdentifier("appfilter", "xml", iconPackPackage);
			if (resId != 0) {
				parser = resources.getXml(resId);
            } else {
                inputStream = resources.getAssets().open("appfilter.xml");
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();
                try {
					parser.setInput(inputStream, "UTF-8");
				} catch (Exception e1) {}
            }
		} catch (Exception e) {
		}
		if (parser == null) {
			AppPrefs.prefs.edit().putBoolean("ICONPACK", false).putString("ICONPACKPACKAGE", "g.app.gl.al").putString("ICONPACKPACKAGELABEL", "Default").apply();
			return;
		}
		String component, value;
		Bitmap bitmap, foreground;
		try {
			// Only start tags are handled; every event, handled or not, advances through
			// parser.next at the bottom.
			while (parser.getEventType() != XmlPullParser.END_DOCUMENT) { 
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					switch (parser.getName()) {
						case itemTag: {
									component = parser.getAttributeValue(null, componentTag);
									value = parser.getAttributeValue(null, drawableTag);
									if (component == null || value == null)
										break;
									// On a duplicate component the first value stays unless the
									// later drawable exists in the pack, in which case the later
									// one replaces it.
									if (!iconMap.containsKey(component))
										iconMap.put(component, value);
									else {
										if (resources.getIdentifier(value, "drawable", iconPackPackage) != 0)
											iconMap.put(component, value);
									}
								}
								break;
						case calendarTag: {
									component = parser.getAttributeValue(null, componentTag);
									value = parser.getAttributeValue(null, prefixTag);
									if (component == null || value == null)
										break;
									// The entry is kept only if a drawable named prefix plus "11"
									// exists, for example "cal_11" for the prefix "cal_", which is
									// then stored as "/cal_".
									int calendarIcon = resources.getIdentifier(value + "11", "drawable", iconPackPackage);
									if (calendarIcon != 0) {
										value = "/" + value;
										iconMap.put(component, value);
									}
								}
								break;
						case backTag: {
								// Every attribute value of the tag is taken as a drawable name, so
								// img1 and img2 attributes yield two backgrounds.
								int count = parser.getAttributeCount();
								if (count > 0) {
									for (int i = 0; i < count; i++) {
										value = parser.getAttributeValue(i);
										bitmap = loadBitmap(value);
										if (bitmap != null)
											backgrounds.add(bitmap);
									}
								}
							}
							break;
						case uponTag: {
								int count = parser.getAttributeCount();
								if (count > 0) {
									for (int i = 0; i < count; i++) {
										value = parser.getAttributeValue(i);
										foreground = loadBitmap(value);
										if (foreground != null)
											foregrounds.add(foreground);
									}
								}
							}
							break;
						case maskTag: {
								int count = parser.getAttributeCount();
								if (count > 0) {
									for (int i = 0; i < count; i++) {
										value = parser.getAttributeValue(i);
										bitmap = loadBitmap(value);
										if (bitmap != null)
											masks.add(bitmap);
									}
								}
							}
							break;
						case scaleTag:	{
								value = parser.getAttributeValue(null, factorTag);
								// A factor that does not parse restores 0.75 and leaves
								// customScale false.
								if (!TextUtils.isEmpty(value)) {
									try {
										scale = Float.parseFloat(value);
										customScale = true;
									} catch (Exception e) {
										scale = 0.75f;
									}
								}
							}
							break;
	
					}
				}
				parser.next();
			}
			if (parser instanceof XmlResourceParser)
				((XmlResourceParser) parser).close();
			else
				inputStream.close();
			// Runs after all tags are read, because it depends on the final scale and layer
			// counts, and before applyIcon, whose composeIcon needs the computed sizes.
			computeLayout();
			int size = AppPrefs.visibleItems.size();
			ContactEntry entry;
			for (int i= 0; i < size; i++) {
				entry = AppPrefs.visibleItems.get(i);
				// Folder entries keep their own icons.
				if (!entry.source.equals("g.glauncher.folder"))
					applyIcon(entry, true);
			}
			// hiddenItems is only processed when AppPrefs.isOwner is false.
			if (!AppPrefs.isOwner) {
				size = AppPrefs.hiddenItems.size();
				for (int i= 0; i < size; i++) {
					entry = AppPrefs.hiddenItems.get(i);
					if (!entry.source.equals("g.glauncher.folder"))
						applyIcon(entry, true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			AppPrefs.prefs.edit().putBoolean("ICONPACK", false).putString("ICONPACKPACKAGE", "g.app.gl.al").putString("ICONPACKPACKAGELABEL", "Default").apply();
		}
	}
	private void init(Context context) {
		packageManager = null;
		resources = null;
		packageManager = context.getPackageManager();
		iconPackPackage = AppPrefs.prefs.getString("ICONPACKPACKAGE", "g.app.gl.al");
		try {
			resources = packageManager.getResourcesForApplication(iconPackPackage);
		} catch (PackageManager.NameNotFoundException e) {
			// Returns with the lists and iconMap still null, which leaves applyIcon inert.
			AppPrefs.prefs.edit().putBoolean("ICONPACK", false).putString("ICONPACKPACKAGE", "g.app.gl.al").putString("ICONPACKPACKAGELABEL", "Default").apply();
			return;
		}
		backgrounds = null;
		foregrounds = null;
		masks = null;
		backgrounds = new ArrayList<>();
		masks = new ArrayList<>();
		foregrounds = new ArrayList<>();
		// Resets the scale before parsing so that only this pack's factor applies.
		customScale = false;
		scale = 0.75F;
		loadAppFilter();
	}
	 /**
	  * Drops the leading "/" marker and appends the day of the month, so "/cal_" on the 23rd loads
	  * "cal_23". If that drawable is missing, the composed alternate icon is used instead.
	  */
	 private void applyCalendarIcon(ContactEntry contact, String iconName, boolean shouldStore) {
		int date = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		Drawable dayIcon = loadDrawable(iconName.substring(1) + String.valueOf(date));
		if (dayIcon != null) {
			int position = AppPrefs.allItems.indexOf(contact);
			contact.icon = dayIcon;
			if (shouldStore) {
				// The entry is removed and reinserted at its old position, so allItems keeps its
				// order; an entry not found there is appended. Either way the day is recorded in
				// index and the entry is locked.
				if (position >= 0) {
					AppPrefs.allItems.remove(position);
					contact.index = date;
					contact.locked = true;
					AppPrefs.allItems.add(position, contact);
				} else {
				    contact.index = date;
				    contact.locked = true;
					AppPrefs.allItems.add(contact);
				}
			}
		} else {
			dayIcon = composeIcon(contact.iconAlt);
				if (dayIcon != null)
					contact.icon = dayIcon;
		}
	}
	 /**
	  * True only when the database marks the package as customized and its drawer_edit_table row
	  * for this package and source has a non-empty icon blob.
	  */
	 private boolean hasStoredIcon(ContactEntry contact) {
		boolean hasCustom = false;
		if (DragDropDatabase.isCustomized(contact.number)) {
			Cursor c = DragDropDatabase.getDatabase().rawQuery("SELECT icon FROM drawer_edit_table WHERE pname=? AND cname=?", new String[] { contact.number, contact.source });
			if (c.moveToNext()) {
				byte[] imgByte = c.getBlob(0);
				if (imgByte != null && imgByte.length > 0) {
					hasCustom = true;
				}
			}
			// Closed whether or not a row matched.
			c.close();
		}
		return hasCustom;
	}
	private Bitmap loadBitmap(String drawableName) {
		return decodeBitmap(drawableName);
	}
	 /**
	  * Without a custom factor, having no layers forces scale 1; with one, only a factor of 0 plus
	  * no layers does. The cast truncates, so an icon size of 97 at 0.75 gives 72 and an offset of
	  * 12.
	  */
	 private void computeLayout() {
		scale = Math.abs(scale);
		if (customScale) {
			if (scale == 0f && backgrounds.size() < 1 && foregrounds.size() < 1 && masks.size() < 1)
				scale = 1f;
		} else if (backgrounds.size() < 1 && foregrounds.size() < 1 && masks.size() < 1)
			scale = 1f;
		scaledSize = (int) (AppPrefs.iconSize * scale);
		offsetX = (AppPrefs.iconSize - scaledSize) / 2;
		offsetY = offsetX;
	}
	 /**
	  * Renders the named pack drawable into a square bitmap of AppPrefs.iconSize. It returns null
	  * if the name is unknown or the drawable cannot be loaded.
	  */
	 private Bitmap decodeBitmap(String drawableName) {
		Bitmap result = null;
		Drawable d = null;
		int id = resources.getIdentifier(drawableName, "drawable", iconPackPackage);
		if (id != 0) {
			d = packageManager.getDrawable(iconPackPackage, id, null);
			if (d == null)
				return null;
			result = Bitmap.createBitmap(AppPrefs.iconSize, AppPrefs.iconSize, Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(result);
			d.setBounds(0, 0, AppPrefs.iconSize, AppPrefs.iconSize);
			d.draw(canvas);
		}
		return result;
	}
	 public void applyIcon(ContactEntry contact, boolean checkExistingCustomIcon) {
		if (iconMap == null || iconMap.size() < 1)
			return;
		// An icon the user stored in the database takes precedence over the pack.
		if (checkExistingCustomIcon) {
            if (hasStoredIcon(contact))
                return;
        }
		Drawable icon = null;
		// Builds the key in appfilter form, for example
		// "ComponentInfo{com.example/com.example.Main}".
		String component = "ComponentInfo{" + contact.number + "/" + contact.source + "}";
		if (iconMap.containsKey(component)) {
			String iconName = iconMap.get(component);
			if (iconName.startsWith("/")) {
				// The custom-icon check flag also decides whether the calendar entry is written
				// back to allItems.
				applyCalendarIcon(contact, iconName, checkExistingCustomIcon);
				return;
			}
			// With this preference on, hidden entries get the composed alternate icon instead of
			// the pack's drawable.
			if (contact.hidden && AppPrefs.prefs.getBoolean("SHOULDSHOWDYNAMICICON", false)) {
				icon = composeIcon(contact.iconAlt);
				if (icon == null)
					return;
			} else {
				icon = loadDrawable(iconName);
				if (icon == null) {
					// The unresolvable mapping is dropped, so later calls go straight to
					// composing.
					iconMap.remove(component);
					icon = composeIcon(contact.iconAlt);
					if (icon == null)
						return;
				}
			}
		} else {
			icon = composeIcon(contact.iconAlt);
			if (icon == null)
				return;
        }
		contact.icon = icon;
	}
}
