/*
 * Converts a GSM address between a plain number and its hex-string field of length, type octet and
 * digits. The constructor turns a leading '+' into TON_INTERNATIONAL with the ISDN plan, parse
 * decodes a field, encode builds one, and calcLength tells how many hex characters a field spans.
 */
package com.elviren.sms;

import com.elviren.conf.ProtocolController;

class Address {
	public static final byte TON_UNKNOWN=0;
	public static final byte TON_INTERNATIONAL=1;
	public static final byte TON_NATIONAL=2;
	public static final byte TON_NETWORK_SPECIFIC=3;
	public static final byte TON_SUBSCRIBER=4;
	public static final byte TON_ALPHANUMERIC=5;
	public static final byte TON_ABBREVIATED=6;

	public static final byte NPI_UNKNOWN=0;
	public static final byte NPI_ISDN=1;
	public static final byte NPI_DATA=3;
	public static final byte NPI_TELEX=4;
	public static final byte NPI_NATIONAL=8;
	public static final byte NPI_PRIVATE=9;
	public static final byte NPI_ERMES=10;

	public byte ton;
	public byte np;
	protected String address;
	protected short toa;

	public Address(String address) {
		if( address != null && address.startsWith("+") ) {
			address = address.substring(1);
			this.ton=TON_INTERNATIONAL;
		} else {
			this.ton=TON_UNKNOWN;
		}
		this.np=NPI_ISDN;
		this.address=address;
	}

	protected Address() {
	}

	/**
	 * The first octet counts digits, and an odd count is rounded up to whole octets; 4 more
	 * characters cover the length and type octets. For example, 0B gives 11, rounded to 12, so 16
	 * characters. A zero count gives only 2.
	 */
	static int calcLength(String hexString) {
		int len= Integer.parseInt(hexString.substring(0,2),16);
		len += len%2;
		if( len == 0) {
			return 2;
		} else {
			return len+4;
		}
	}

	public String getAddress() {
		return this.address;
	}

	static Address parse(String str) {
		Address rv = new Address();

		int len= Integer.parseInt(str.substring(0,2),16);
		str = str.substring(2);

		// The 0x7f mask drops the extension bit, leaving ton in bits 4-6 and the plan in bits 0-3.
		// For example, 0x91 gives toa 0x11, ton 1 and plan 1, so a '+' is put in front.
		rv.toa = (short) (Short.parseShort(str.substring(0,2),16) & 0x7f);
		rv.ton = (byte) (rv.toa >> 4);
		rv.np = (byte) (rv.toa & 0x0f);
		rv.address = str.substring(2);

		StringBuffer res = new StringBuffer(len + 1);

		if( rv.ton == TON_INTERNATIONAL && rv.np == NPI_ISDN) {
			res.append("+");
		}

		// len*4/7 turns semi-octets into 7-bit characters: 14 semi-octets are 56 bits, which gives
		// 8 characters.
		if( rv.ton == TON_ALPHANUMERIC ) {
			// A named sender is packed 7-bit GSM text; the length counts its semi-octets.
			byte[] septets = GsmHelper.unpack7Bit(GsmHelper.decodeIA5(rv.address), len * 4 / 7);
			res.append(GsmHelper.gsm2iso(new String(septets, java.nio.charset.StandardCharsets.ISO_8859_1)));
		} else {
			res.append(GsmHelper.decodeDigits(len,rv.address));
		}
		rv.address = res.toString();

		return rv;
	}


	public String encode() {
		StringBuffer bitField = new StringBuffer(8);
		StringBuffer enc = new StringBuffer(address.length() + 4);

		int addressLength = address.length();

		enc.append(ProtocolController.formatString(addressLength));

		bitField.append("1"); // always set - address extension bit
		bitField.append(ProtocolController.formatString(ton,3)); // type of number
		bitField.append(ProtocolController.formatString(np,4));  // Number plan identification

		enc.append(ProtocolController.formatStringToString(bitField.toString()));
		enc.append(GsmHelper.swapDigits(address));

		return enc.toString();
	}

	public String toString() {
		return "{toa=" + toa +
				", ton=" + ton +
				", np=" + np +
				", address=" + address + "}";
	}
}
