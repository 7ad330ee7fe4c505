package com.nordanix.plugins.ainapppurchase.common;

import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.PropertiesReader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Miscellaneous utility methods
 */
public class MiscUtils {
	/**
	 * Property key which holds a pipe-separated list of managed Item SKUs
	 */
	public static final String IAP_MANAGED_ITEMS_KEY = "IAP_MANAGED_ITEMS";

	/**
	 * Returns an ordered list which has an entry marked as true if managed item
	 */
	public static List<Boolean> mapManagedSKUs(PropertiesReader properties, List<String> skus) {
		List<Boolean> list;
		// If the property is absent, every SKU is treated as unmanaged; the result always has one
		// entry per SKU, in the same order.
		String value = properties.getProperty(IAP_MANAGED_ITEMS_KEY);
		if (value == null) {
			list = new ArrayList<>(skus.size());
			for (int i = 0, count = skus.size(); i < count; ++i) {
				list.add(Boolean.FALSE);
			}
		} else {
			list = MiscUtils.mapManagedSKUs(value, skus);
		}
		return list;
	}

	/**
	 * Returns an ordered list which has an entry marked as true if managed item
	 */
	public static List<Boolean> mapManagedSKUs(String managedSKUsString, List<String> skus) {
		// split() takes a regex, so the pipe must be escaped; "gems|Coins" yields {"gems",
		// "Coins"}, and trailing empty entries are dropped.
		String[] managedSKUs = managedSKUsString.split("\\|");
		Set<String> managedSKUsSet = new HashSet<>(managedSKUs.length);
		for (String m : managedSKUs) {
			// A fixed locale keeps lowercasing the same on every device, since some locales map
			// 'I' to a different lowercase letter.
			managedSKUsSet.add(m.toLowerCase(Locale.ENGLISH));
		}

		int count = skus.size();
		List<Boolean> ret = new ArrayList<>(count);
		for (String sku : skus) {
			// Matching is case-insensitive: "Gem_Pack" in the list matches the property entry
			// "gem_pack". A null SKU throws here.
			boolean isManaged = managedSKUsSet.contains(sku.toLowerCase(Locale.ENGLISH));
			ret.add(isManaged);
		}
		return ret;
	}

	/**
	 * Returns a list of <code>InAppPurchaseType</code> classified according to
	 * the mapping of SKUs to managed items. Entries of type {@link InAppPurchaseType#INAPPPURCHASE}
	 * are mapped to {@link InAppPurchaseType#INAPPPURCHASE_MANAGED} or
	 * {@link InAppPurchaseType#INAPPPURCHASE_UNMANAGED} depending on whether
	 * there is a mapping of that SKU indicating that it is managed or not.
	 */
	public static List<InAppPurchaseType> adjustTypes(PropertiesReader properties, List<String> skus,
			List<InAppPurchaseType> types) {
		List<Boolean> managed = mapManagedSKUs(properties, skus);

		// types must have at least as many entries as skus, with index i in both describing the
		// same item; a shorter list makes get(i) throw.
		int count = skus.size();
		List<InAppPurchaseType> ret = new ArrayList<>(count);
		for (int i = 0; i < count; ++i) {
			InAppPurchaseType t = types.get(i);
			// Only plain INAPPPURCHASE is reclassified; every other type is copied through
			// unchanged.
			if (t == InAppPurchaseType.INAPPPURCHASE) {
				if (managed.get(i)) {
					t = InAppPurchaseType.INAPPPURCHASE_MANAGED;
				} else {
					t = InAppPurchaseType.INAPPPURCHASE_UNMANAGED;
				}
			}
			ret.add(t);
		}
		return ret;
	}
}
