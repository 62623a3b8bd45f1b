/*
 * Holds a phone-number address for SMS: parse reads a hex string made of a length byte, a
 * type-of-address byte and a digit field decoded by GsmHelper, and encode writes a formatted digit
 * count and the GsmHelper-swapped digits.
 */
package com.elviren.sms;

import com.elviren.conf.ProtocolController;

class PhoneAddress extends Address {
  public PhoneAddress(String address) {
    ton = TON_UNKNOWN;
    np = NPI_ISDN;
    this.address = address;
  }

  private PhoneAddress() {
  }

  static int encodedLength(String str) {
    int ntoa = Integer.parseInt(str.substring(0, 2), 16);
    // Doubles the leading byte and adds two, so a leading "0B" (11) becomes 22 and yields 24,
    // while "00" yields 2.
    ntoa += ntoa;
    if (ntoa == 0) {
      return 2;
    }
    return ntoa + 2;
  }

  public String getAddress() {
    return this.address;
  }

  static Address parse(String str) {
    PhoneAddress address = new PhoneAddress();
    int length = Integer.parseInt(str.substring(0, 2), 16) * 2;
    address.address = str.substring(2);
    String s = str.substring(2);

    address.toa = Short.parseShort(s.substring(0, 2), 16);
    // Bit 7 is cleared before splitting, so "91" becomes 0x11, giving ton 1 from the high bits and
    // np 1 from the low nibble.
    address.toa &= 0x7f;
    address.ton = (byte) (address.toa >> 4);
    address.np = (byte) (address.toa & 0x0f);

    address.address = s.substring(2);
    StringBuffer sb = new StringBuffer(length + 1);
    if ((address.ton == TON_INTERNATIONAL) && (address.np == NPI_ISDN)) {
      sb.append("+");
    }
    sb.append(GsmHelper.decodeDigits(length, address.address));
    address.address = sb.toString();
    // A trailing F from the decoded digit field is dropped.
    if (address.address.endsWith("F")) {
      address.address = address.address.substring(0, address.address.length() - 1);
    }
    return address;
  }

  public String encode() {
    int length = this.address.length();

    StringBuffer sb = new StringBuffer(length + 4);
    sb.append(ProtocolController.formatString(length));
    sb.append(GsmHelper.swapDigits(this.address));
    return sb.toString();
  }

  public String toString() {
    return new StringBuffer("{address=").append(this.address).append("}").toString();
  }
}
