package com.jalreto.lib.InAppBilling;

/**
 * Standard Base64, used for the public key and the signatures.
 */
final class Base64 {

	private Base64() {
	}

	public static final byte[] decode(String encoded) {
		return android.util.Base64.decode(encoded, android.util.Base64.DEFAULT);
	}
}
