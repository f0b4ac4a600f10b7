package com.talvetro.resources;

import java.util.Arrays;
import java.util.List;

/**
 * The values of a device or of a resource directory in a fixed order: locale, screen size,
 * density. A directory leaves null where its name gives no value. reset(), hasNext() and next()
 * walk the values in that order.
 */
public final class Qualifier {
	private static final List<String> LOCALES = Arrays.asList("zh_CN", "zh_TW", "en_US");
	private static final List<String> SCREEN_SIZES = Arrays.asList("small", "normal", "large", "xlarge");
	private static final List<String> DENSITIES = Arrays.asList("ldpi", "mdpi", "hdpi", "xhdpi");
	private static final int COUNT = 3;
	
	String locale;
	String screenSize;
	String density;
	private int position;
	
	/**
	 * Reads the words after the type in names such as drawable-zh_CN-large-hdpi or string-en_US.
	 * Returns null when a word is not a known locale, screen size or density.
	 */
	public static Qualifier fromDirName(String name) {
		Qualifier q = new Qualifier();
		String[] words = name.split("-");
		for (int i = 1; i < words.length; i++) {
			String w = words[i];
			if (LOCALES.contains(w))
				q.locale = w;
			else if (SCREEN_SIZES.contains(w))
				q.screenSize = w;
			else if (DENSITIES.contains(w))
				q.density = w;
			else
				return null;
		}
		return q;
	}
	
	public void setLocale(String locale) {
		this.locale = locale;
	}
	
	public void setScreenSize(String screenSize) {
		this.screenSize = screenSize;
	}
	
	public void setDensity(String density) {
		this.density = density;
	}
	
	/**
	 * True when other holds a value that differs from this one's in the same place.
	 */
	public boolean excludes(Qualifier other) {
		for (int i = 0; i < COUNT; i++) {
			String v = other.valueAt(i);
			if (v != null && !v.equals(valueAt(i)))
				return true;
		}
		return false;
	}
	
	public String valueAt(int i) {
		switch (i) {
		case 0: return locale;
		case 1: return screenSize;
		case 2: return density;
		default: return null;
		}
	}
	
	public void reset() {
		position = 0;
	}
	
	public boolean hasNext() {
		return position < COUNT;
	}
	
	public String next() {
		return valueAt(position++);
	}
	
	/**
	 * The place that next() reads next.
	 */
	public int position() {
		return position;
	}
	
	@Override
	public String toString() {
		return "[locale=" + locale + ", screenSize=" + screenSize + ", density=" + density + "]";
	}
}
