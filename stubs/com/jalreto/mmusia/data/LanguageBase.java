// Stand-in for the cross-promotion SDK's texts.
package com.jalreto.mmusia.data;

public class LanguageBase {

	public static String MARKET_NOT_FOUND = "Market not found";
}
