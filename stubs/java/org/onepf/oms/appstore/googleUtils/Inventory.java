// Stand-in for the billing inventory: it holds no purchase.
package org.onepf.oms.appstore.googleUtils;

public class Inventory {
	public Purchase getPurchase(String sku) {
		return null;
	}
}
