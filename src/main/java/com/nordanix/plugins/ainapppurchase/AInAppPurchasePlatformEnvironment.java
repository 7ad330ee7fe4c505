package com.nordanix.plugins.ainapppurchase;

import android.app.Activity;

/**
 * The game's side of the platform; implemented by the game.
 */
public interface AInAppPurchasePlatformEnvironment {
	Activity getCurrentActivity();

	/**
	 * The game's build properties, such as {@link com.nordanix.plugins.ainapppurchase.common.MiscUtils#IAP_MANAGED_ITEMS_KEY}.
	 */
	PropertiesReader getBuildProperties();
}
