/*
 * Tests three helpers from the common package, using lambdas as PropertiesReader. The first
 * matches SKUs against the pipe-separated managed-items property. The second uses that same list
 * to reclassify purchase types. The third checks the text a RequestFailedException prints with its
 * RequestContext.
 */
package com.nordanix.plugins.ainapppurchase.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.PropertiesReader;

import java.util.Arrays;

import org.junit.Test;

public class MiscUtilsTest {
	private static final PropertiesReader NO_PROPERTIES = key -> null;

	@Test
	public void mapManagedSKUsMatchesPipeListIgnoringCase() {
		PropertiesReader properties = key -> key.equals(MiscUtils.IAP_MANAGED_ITEMS_KEY) ? "gems|Sword_Pack" : null;
		// "GEMS" and "sword_pack" match despite their case, but the raw property text
		// "gems|Sword_Pack" does not. So each SKU is compared with a single entry of the list, not
		// with the whole string.
		assertEquals(Arrays.asList(true, true, false, false),
				MiscUtils.mapManagedSKUs(properties, Arrays.asList("GEMS", "sword_pack", "gems|Sword_Pack", "coins")));
		assertEquals(Arrays.asList(false, false), MiscUtils.mapManagedSKUs(NO_PROPERTIES, Arrays.asList("gems", "coins")));
	}

	@Test
	public void adjustTypesReclassifiesOnlyPlainInAppPurchases() {
		PropertiesReader properties = key -> "a|c";
		// Only plain INAPPPURCHASE entries change: listed "a" becomes managed and unlisted "b"
		// becomes unmanaged. "c" stays SUBSCRIPTION even though it is listed.
		assertEquals(Arrays.asList(InAppPurchaseType.INAPPPURCHASE_MANAGED, InAppPurchaseType.INAPPPURCHASE_UNMANAGED,
				InAppPurchaseType.SUBSCRIPTION, InAppPurchaseType.UNKNOWN),
				MiscUtils.adjustTypes(properties, Arrays.asList("a", "b", "c", "d"), Arrays.asList(InAppPurchaseType.INAPPPURCHASE,
						InAppPurchaseType.INAPPPURCHASE, InAppPurchaseType.SUBSCRIPTION, InAppPurchaseType.UNKNOWN)));
	}

	@Test
	public void requestFailedExceptionShowsOnlyTheContextSet() {
		RequestFailedException e = new RequestFailedException("Failed").setContext(
				new RequestContext().setRequestType("T.call").setErrorCode("E1"));
		assertEquals("E1", e.getContext().getErrorCode());
		// Only two context lines follow "Context", because only the request type and the error
		// code were set.
		assertEquals(RequestFailedException.class.getName() + ": Failed\nContext\nRequest type: T.call\nError code: E1\n", e.toString());
		assertTrue(new RequestFailedException("plain").toString().endsWith("plain"));
	}
}
