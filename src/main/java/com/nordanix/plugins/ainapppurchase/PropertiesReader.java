package com.nordanix.plugins.ainapppurchase;

/**
 * Read access to a set of properties; implemented by the game.
 */
public interface PropertiesReader {
	/**
	 * Returns null when the key is absent.
	 */
	String getProperty(String key);
}
