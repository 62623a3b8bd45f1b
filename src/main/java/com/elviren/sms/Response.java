package com.elviren.sms;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * AT-Reply
 */
class Response  {
//====================================================================
  public boolean blnError = false;
  public static final String strError = "ERROR";
  public static final String strOK = "OK";

  public static final String strCMSError = "+CMS ERROR";
 public String strResponse = "";

//====================================================================
  /**
   * empty constructor
   */
  Response() {
  }
//--------------------------------------------------------------------
  /**
   * Constructs an Object holding the AT Reply
   * @param bytes the AT reply
   */
	Response(byte[] bytes) throws IOException {
		// no reply?
		if (bytes == null) {
			// A missing reply counts as an error.
			blnError = true;
			return;
		}

		// process reply
		BufferedReader br = new BufferedReader(new StringReader(
				new String(bytes)));
		String line;

		// Lines before the terminator are joined without separators; if no terminator line
		// appears, blnError stays false.
		while ((line = br.readLine()) != null) {
			// stop processing if flag againes appears
			if (line.equals(strOK)
					|| line.equals(strError)
					|| line.startsWith(strCMSError)) {

				// True for ERROR or +CMS ERROR and false for OK; any lines after the terminator
				// are ignored.
				blnError = !line.equals(strOK);

				return;
			}

			// store response
			strResponse += line;
		}
	}
//--------------------------------------------------------------------
  /**
   * Builds a String representation of the reply
   * @return String representation of the reply
   */
  public String toString() {
    return(
      new StringBuffer("AtReply={'")
      .append(strResponse).append("',error:").append(blnError).append("}")
      .toString());
  }
}
