/*
 * Builds purchase details from a billing result Intent and a product details Bundle, both of which
 * hold JSON strings. The price is reduced to a plain decimal number.
 */
package jp.co.privonia.sdk.dmp;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class PurchaseData {

	private String purchaseState;
	private String productId;
	private String price;
	private String priceCurrencyCode;

	/**
	 * Price fields are filled only when the intent marks the state as purchased. On a JSON error
	 * the stack trace is printed and a partly filled object is returned, so callers always get a
	 * non-null object.
	 */
	static PurchaseData parse(Intent intent, Bundle skuDetails) {
		PurchaseData self = new PurchaseData();

		try {
			parseIntent(self, intent);
			if (!self.isPurchased()) {
				return self;
			}

			parseDetails(self, skuDetails);

		} catch (JSONException  e) {
			e.printStackTrace();
		}

		return self;
	}

	/**
	 * A null intent leaves every field null, so isPurchased is false. getString coerces a numeric
	 * purchaseState to text, which is what isPurchased compares with "0".
	 */
	private static void parseIntent(PurchaseData self, Intent intent)
			throws JSONException {

		if (intent == null) {
			return;
		}

		String json = intent.getStringExtra("INAPP_PURCHASE_DATA");
		JSONObject obj = new JSONObject(json);
		self.purchaseState = obj.getString("purchaseState");
		self.productId = obj.getString("productId");
	}

	private static void parseDetails(PurchaseData self, Bundle skuDetails)
			throws JSONException {

		if (skuDetails == null) {
			return;
		}

		// Only the first entry of the details list is read.
		ArrayList<String> skuList = skuDetails.getStringArrayList("DETAILS_LIST");
		JSONObject obj = new JSONObject(skuList.get(0));
		self.price = extractNumeric(obj.getString("price"));
		self.priceCurrencyCode = obj.getString("price_currency_code");
	}

	/**
	 * Keeps digits and the decimal separator in their order: "$1,234.50" gives "1234.50", "¥1,000"
	 * gives "1000", and "1.234,50" gives "1234.50". A comma after every dot with one or two digits
	 * after it is the decimal separator, and the dots before it group thousands.
	 */
	private static String extractNumeric(String orig) {
		StringBuilder sb = new StringBuilder();
		int decimalComma = orig.lastIndexOf(',');
		// With no comma, lastIndexOf gives -1 and indexOf from -1 searches the whole string, so
		// decimalComma is -1 in either branch and dots are kept.
		if (orig.indexOf('.', decimalComma) >= 0
				|| !orig.substring(decimalComma + 1).replaceAll("[^0-9]", "").matches("[0-9]{1,2}")) {
			decimalComma = -1;
		}

		char c;
		int len = orig.length();
		for (int i = 0; i < len; i++) {
			c = orig.charAt(i);
			if ('0' <= c && c <= '9') sb.append(c);
			if (c == '.' && decimalComma < 0) sb.append(c);
			if (i == decimalComma) sb.append('.');
		}

		return sb.toString();
	}

	public boolean isPurchased() {
		return "0".equals(purchaseState);
	}

	public String getPriceCurrencyCode() {
		return priceCurrencyCode;
	}

	public String getPrice() {
		return price;
	}

	public String getProductId() {
		return productId;
	}
}
