package com.lanroro.droid48reader;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;

/**
 * Builds every theme bitmap once per process and keeps them. Theme i is built from entry i of the
 * value, label, off-color and on-color arrays, so those four arrays must stay in the same order.
 */
class GraphicTheme {
	static private GraphicTheme instance = null;

	private Theme[] themes = null;
	private Theme defaultTheme = null;

	/************************************************************\
	 * GraphicTheme() Constructor
	 * 
	 * Builds a set of graphic color themes from resources.
	 * 
	 * Note: The resources have to have the same arity.
	\************************************************************/
	private GraphicTheme(Context context) {

		// Resources
		Resources resources = context.getResources();

		// Fallback theme for findTheme when no value matches. Its label is empty and its icon is
		// the unfiltered master bitmap.
		defaultTheme = new Theme("", "BlackOnWhite", Color.WHITE, Color.BLACK, ((BitmapDrawable)resources.getDrawable(R.drawable.icon_graphic_theme)).getBitmap());

		CharSequence[] values = resources.getTextArray(R.array.SettingsGraphicColorsEntryValues);
		int count = values.length;
		CharSequence[] labels = resources.getTextArray(R.array.SettingsGraphicColorsEntries);
		// A length mismatch throws before any theme is built, so no partial theme list is ever
		// kept.
		if (labels.length != count) {
			throw new IndexOutOfBoundsException();
		}

		TypedArray offColors = resources.obtainTypedArray(R.array.SettingsGraphicColorsOffValues);
		if (offColors.length() != count) {
			// Recycle before throwing so the TypedArray goes back to the resource system on the
			// error path too.
			offColors.recycle();
			throw new IndexOutOfBoundsException();
		}

		TypedArray onColors = resources.obtainTypedArray(R.array.SettingsGraphicColorsOnValues);
		if (onColors.length() != count) {
			offColors.recycle();
			onColors.recycle();
			throw new IndexOutOfBoundsException();
		}

		// One master bitmap is shared by every drawable. The filter applies only while drawing
		// into each new bitmap, so the master pixels are never recolored.
		Bitmap master = ((BitmapDrawable)resources.getDrawable(R.drawable.icon_graphic_theme)).getBitmap();
		int width = master.getWidth();
		int height = master.getHeight();

		themes = new Theme[count];
		for (int i = 0; i < count; i++) {

			// Color matrix calculation:
			//
			// target = master_gray * (offColor - onColor) + onColor, per channel.
			//
			// Each output channel averages the master's red, green and blue
			// (hence the division by 3) and scales that average by the
			// difference between the off and on color of that channel.

			int offColor = offColors.getColor(i, Color.WHITE);
			int onColor = onColors.getColor(i, Color.BLACK);

			// Worked example: off white (255) and on black (0) give (255-0)/255/3 = 1/3. A gray
			// pixel of 128,128,128 sums to 384, times 1/3 is 128, plus offset 0 gives 128.
			float offColorRed = (Color.red(offColor) - Color.red(onColor)) / 255.0f / 3.0f;
			float offColorGreen = (Color.green(offColor) - Color.green(onColor)) / 255.0f / 3.0f;
			float offColorBlue = (Color.blue(offColor) - Color.blue(onColor)) / 255.0f / 3.0f;

			float[] m = new float[] {
					offColorRed, offColorRed, offColorRed, 0, Color.red(onColor),
					offColorGreen, offColorGreen, offColorGreen, 0, Color.green(onColor),
					offColorBlue, offColorBlue, offColorBlue, 0, Color.blue(onColor),
					0, 0, 0, 1, 0 };

			// The alpha row (0,0,0,1,0) passes the master alpha through unchanged.
			ColorMatrixColorFilter filter = new ColorMatrixColorFilter(m);

			BitmapDrawable drawable = new BitmapDrawable(context.getResources(), master);

			drawable.setBounds(0, 0, width, height);
			// No smoothing, so the copied pixels stay sharp.
			drawable.setFilterBitmap(false);
			drawable.setColorFilter(filter);

			Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			image.setDensity(master.getDensity());
			// Start fully transparent so only the filtered master shows, with its own alpha.
			image.eraseColor(Color.TRANSPARENT);

			Canvas canvas = new Canvas(image);
			drawable.draw(canvas);

			themes[i] = new Theme(labels[i], values[i], offColor, onColor, image);
		}
		offColors.recycle();
		onColors.recycle();
	}

	/************************************************************\
	 * getInstance()
	 * 
	 * Lazy creation.
	\************************************************************/
	static GraphicTheme getInstance(Context context) {
		// Only the first call with a non-null context builds the instance. A first call with null
		// returns null, and later calls ignore their context.
		if (instance == null) {
			if (context != null) {
				instance = new GraphicTheme(context);
			}
		}
		return instance;
	}

	/************************************************************\
	 * getCount()
	 * 
	 * @return - total number of themes
	\************************************************************/
	int getCount() {
		return themes.length;
	}

	/************************************************************\
	 * indexOf()
	 * 
	 * @param value - value to be found
	 * 
	 * @return - index or -1 if not found
	\************************************************************/
	int indexOf(String value) {
		int result = -1;

		if (value != null) {
			int i = 0;
			// Linear search where the first match wins. A null value returns -1 without searching.
			while ((i < themes.length) && (!themes[i].value.equals(value))) {
				i++;
			}

			if (i == themes.length) {
				result = -1;
			}
			else {
				result = i;
			}
		}
		return result;
	}

	/************************************************************\
	 * getTheme()
	 * 
	 * @param index - 0...COUNT-1
	 * 
	 * @return - the theme at the index position
	\************************************************************/
	Theme getTheme(int index) {
		// Accepts 0 to getCount()-1. Anything else throws rather than returning null.
		if ((index < 0) || (index >= themes.length)) {
			throw new IndexOutOfBoundsException();
		}
		return themes[index];
	}

	/************************************************************\
	 * findTheme()
	 * 
	 * Find a value, but always return a non-null theme.
	 */
	Theme findTheme(String value)	{
        int themeIndex = indexOf(value);
        Theme result = null;

        // Unknown or null values get the default theme, so the result is never null.
        if (themeIndex == -1) {
            result = defaultTheme;
        }
        else {
            result = themes[themeIndex];
        }

        return result;
	}

	/************************************************************\
	 * clone()
	 * 
	 * Unable to clone
	\************************************************************/
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Cloning is refused so the single instance cannot be duplicated.
		throw new CloneNotSupportedException();
	}

	/*************************************************************\
	 * Theme Inner Class
	 * 
	 * A Theme represents a color scheme (two colors) for bitmap
	 * display.
	\*************************************************************/
	class Theme {
		/**
		 * All fields are final and set once by the private constructor. Only GraphicTheme creates
		 * themes.
		 */
		final CharSequence label;
		final CharSequence value;
		final Bitmap icon;
		final int offColor;
		final int onColor;

		/********************************************************\
		 * Theme() Constructor
		 * 
		 * @param label - user readable name
		 * @param value - the storage value for this theme
		 * @param offColor - background color
		 * @param onColor - text or figure color
		 * @param icon - bitmap representing this theme
		\********************************************************/
		private Theme(CharSequence label, CharSequence value, int offColor, int onColor, Bitmap icon) {
			this.label = label;
			this.value = value;
			this.offColor = offColor;
			this.onColor = onColor;
			this.icon = icon;
		}
	}
}
