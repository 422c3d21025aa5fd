/*
 * Parses a Google Play billing purchase result. The purchase state and product ID come from the
 * intent's INAPP_PURCHASE_DATA JSON. Price and currency come from the first DETAILS_LIST entry,
 * and only when the state is "0". A JSON error stops parsing, and the fields read so far are kept.
 * The price is reduced to digits and at most one decimal point.
 */
package jp.co.privonia.sdk.dmp;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class PurchaseInfo {
	private String purchaseState;
	private String productId;
	private String price;
	private String currency;

	static PurchaseInfo parse(final Intent data, final Bundle details) {
		PurchaseInfo info = new PurchaseInfo();

		try {
			readIntent(info, data);

			// Details are not read for purchases that are not in the purchased state.
			if (!info.isPurchased()) {
				return info;
			}

			readBundle(info, details);
		} catch (JSONException e) {
			// The partly filled info is still returned.
			e.printStackTrace();
		}

		return info;
	}

	/**
	 * read purchaseState, productId
	 *
	 * @param i Intent
	 */
	private static void readIntent(PurchaseInfo info, final Intent i) throws JSONException {
		if (i == null) return;

		String data = i.getStringExtra("INAPP_PURCHASE_DATA");
		JSONObject json = new JSONObject(data);
		// getString also turns a JSON number 0 into the string "0" that isPurchased expects.
		info.purchaseState = json.getString("purchaseState");
		info.productId = json.getString("productId");
	}

	/**
	 * read price and currency
	 *
	 * @param b Bundle DETAILS_LIST
	 */
	private static void readBundle(PurchaseInfo info, final Bundle b) throws JSONException {
		if (b == null) return;

		ArrayList<String> details = b.getStringArrayList("DETAILS_LIST");
		// Only the first details entry is used.
		JSONObject json = new JSONObject(details.get(0));
		info.price = extractDigits(json.getString("price"));
		info.currency = json.getString("price_currency_code");
	}

	/**
	 * Extract digits and decimal separator from string. "1000円" => "1000", "1.234,50 €" => "1234.50"
	 * (a comma after every period with one or two digits after it is the decimal separator)
	 *
	 * @param s String
	 * @return New String
	 */
	private static String extractDigits(final String s) {
		StringBuilder sb = new StringBuilder();
		int len = s.length();
		// The last comma counts as the decimal separator only if no '.' follows it and exactly one
		// or two digits come after it; "1,000" has three digits, so its comma is dropped and the
		// result is "1000".
		int decimalComma = s.lastIndexOf(',');
		if (s.indexOf('.', decimalComma) >= 0
				|| !s.substring(decimalComma + 1).replaceAll("[^0-9]", "").matches("[0-9]{1,2}")) {
			decimalComma = -1;
		}
		for (int i = 0; i < len; i++) {
			char ch = s.charAt(i);


			if (('0' <= ch) && (ch <= '9')) {
				sb.append(ch);
			}

			// When a decimal comma was found, periods are thousands separators and are dropped;
			// "$1,234.56" keeps its period and gives "1234.56".
			if (ch == '.' && decimalComma < 0) {
				sb.append(ch);
			}

			// The decimal comma is written as '.': "1.234,50 €" has its last comma at index 5,
			// which becomes '.', giving "1234.50".
			if (i == decimalComma) {
				sb.append('.');
			}
		}

		return sb.toString();
	}

	public boolean isPurchased() {
		// Any other state, or a null one, counts as not purchased.
		return "0".equals(purchaseState);
	}

	public String getCurrency() {
		return currency;
	}

	public String getPrice() {
		return price;
	}

	public String getProductId() {
		return productId;
	}
}
