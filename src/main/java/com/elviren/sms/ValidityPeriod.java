/*
 * Encodes an SMS validity period: a minute count is rounded to the nearest allowed step and kept
 * as a relative code that toString formats, while counts outside 1..635040 leave the period not
 * present.
 */
package com.elviren.sms;

import com.elviren.conf.ProtocolController;

import java.util.Date;

class ValidityPeriod {
  public static final short FORMAT_NOT_PRESENT = 0;
  public static final short FORMAT_RELATIVE = 2;
  public static final short FORMAT_ENHANCED = 1;
  public static final short FORMAT_ABSOLUTE = 3;
  private int format = FORMAT_NOT_PRESENT;
  private String value = "";

  public ValidityPeriod(int minutes) {
    setMinutes(minutes);
  }

  public ValidityPeriod(Date expirationDateTime) {
    this.format = FORMAT_ABSOLUTE;
  }

  public int getFormat() {
    return this.format;
  }

  public String toString() {
    String result = "";
    switch (this.format) {
    case FORMAT_RELATIVE:
      result = ProtocolController.formatString(Integer.parseInt(this.value));
      break;
    case FORMAT_ABSOLUTE:
      result = ProtocolController.formatString(this.value);
      break;
    }
    return result;
  }

  private void setDate(Date date) {
  }

  private void setMinutes(int vp) {
    int encodedvp = encodeMinutes(vp);
    if (encodedvp == -1) {
      this.value = "";
      this.format = FORMAT_NOT_PRESENT;
    }
    else {
      this.value = new StringBuffer().append(encodedvp).toString();
      this.format = FORMAT_RELATIVE;
    }
  }

  /**
   * Rounds to 5-minute steps up to 12 hours, 30 minutes up to 24 hours, days up to 30 days, and
   * weeks above that with a 5-week floor, then maps the result to codes 0-143, 144-167, 168-196
   * and 197-255; for example, 1000 rounds to 990, giving (990-720)/30+143 = 152.
   */
  static int encodeMinutes(int vp) {
    if (vp <= 0) {
      return -1;
    }
    else if (vp > 635040) {
      return -1;
    }
    else if (vp <= 720) {
      vp = (int) Math.round(vp / 5.0) * 5;
    }
    else if (vp <= 1440) {
      vp = (int) Math.round(vp / 30.0) * 30;
    }
    else if (vp <= 43200) {
      vp = (int) Math.round(vp / 1440.0) * 1440;
    }
    else {
      vp = Math.max(vp, 50400);
      vp = (int) Math.round(vp / 10080.0) * 10080;
    }

    if (vp <= 720) {
      vp /= 5;
      // Counts that round to 0, such as 1 or 2 minutes, stay at code 0 instead of becoming -1.
      if (vp > 0) {
        vp--;
      }
    }
    else if (vp <= 1440) {
      vp -= 720;
      vp /= 30;
      vp += 143;
    }
    else if (vp <= 43200) {
      vp = vp / 1440 + 166;
    }
    else {
      vp = vp / 10080 + 192;
    }
    return vp;
  }
}
