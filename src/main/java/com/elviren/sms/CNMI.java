package com.elviren.sms;

import com.elviren.conf.StringController;
import com.elviren.conf.log4j.CategoryIntf;
import com.elviren.conf.log4j.Configure;

import java.util.StringTokenizer;

/**
 * CNMI parses the reply to the AT+CNMI=? command, i.e.:
 * +CNMI: (3),(0-3),(0,2),(0),(0)
 * The primary focus of this class is on giving information about the mode to set
 * or reset indications
 */
class CNMI {
	/**
	 * One logger for the class, shared by all instances and by ModeParam.
	 */
	private static CategoryIntf logger = Configure.getLogger("elviren.sms.CNMI");

	/**
	 * Allowed values of one CNMI parameter, each stored as its decimal string in allowedChars.
	 * minValue starts at Integer.MAX_VALUE and maxValue at 0, so the first value parsed sets the
	 * minimum.
	 */
	private static class ModeParam {
		public String allowedChars = "";
		public int minValue = Integer.MAX_VALUE, maxValue, index;

		public boolean containsChar(char chr) {
			if (allowedChars.indexOf(chr) >= 0) return true;
			return false;
		}

		/**
		 * Return the most preferred char from this parameter which is also contained
		 * in one of the <chars> params
		 */
		public String findAllowedChar(
			String chars		//preferred order!
		) {
			// Returns "-1" when chars is null or none of its characters is an allowed value.
			if (chars == null) return "-1";
			byte[] arr = chars.getBytes();
			for (int i = 0; i < arr.length; i++) {
				char chr = (char)arr[i];
				if (containsChar(chr)) return chr + "";
			}
			return "-1";
		}

		//range, i.e "0-2"
		private void addValues(String range) {
			if (range == null) return;
			try {
				int posSeparator = 0;
				if ((posSeparator = range.indexOf('-')) >= 0) {
					int firstValue = Integer.parseInt(range.substring(0, posSeparator));
					int lastValue = Integer.parseInt(range.substring(posSeparator + 1));
					// A reversed range such as "3-0" gives the same values as "0-3".
					int fromValue = Math.min(firstValue, lastValue);
					int toValue = Math.max(firstValue, lastValue);
					for (; fromValue <= toValue; fromValue++) {
						String str = fromValue + "";
						if (minValue > fromValue) minValue = fromValue;
						if (maxValue < fromValue) maxValue = fromValue;
						// Each value is stored only once, so "0,0-1" gives allowedChars "01".
						if (allowedChars.indexOf(str) < 0) allowedChars += str;
					}
					return;
				}
				int firstValue = Integer.parseInt(range);
				String str = firstValue + "";
				if (minValue > firstValue) minValue = firstValue;
				if (maxValue < firstValue) maxValue = firstValue;
				if (allowedChars.indexOf(str) < 0) allowedChars += str;
			}
			catch (Exception e) {
				// A token that is not a number is logged and skipped; values already added stay.
				logger.setFatal("Unable to extract numbers: " + e);
			}
		}

		/**
		 * Only numbers and commas are allowed as Separator, other separators are not supported!
		 */
		public ModeParam(
			String modeParam,	//like 0-1 or 1,2
			int index			//index of paramater within CNMI-command, like the 3/4 of AT+CNMI=1,2,3,4
		) {
			this.index = index;
			try {
				// Each comma-separated token is a single value or a dash range. For example, "0,2"
				// gives allowedChars "02", minValue 0 and maxValue 2.
				StringTokenizer tok = new StringTokenizer(modeParam, ",");
				while (tok.hasMoreTokens()) {
					String value = tok.nextToken();
					addValues(value);
				}
			}
			catch (Exception e) {
				logger.setFatal("Unable to parse mode: " + modeParam);
			}
		}
	}

	private ModeParam modeSetting, mtSetting, bmSetting, dsSetting, bfrSetting;
	public String cachedCommand = null;

	public CNMI(
	) {
		
	}

	/**
	 * @param reply Reply to the AT+CNMI=? command i.e.:
	 * +CNMI: (3),(0-3),(0,2),(0),(0)
	 */
	public CNMI(
		String reply
	) throws IllegalArgumentException {
		// Without a "+CNMI:" header every setting stays null, and both commands come out as
		// "AT+CNMI".
		if ((reply == null) || (reply.indexOf("+CNMI:") < 0)) {
			logger.setFatal("CNMI(): No valid CNMI reply");
		}
		else {
			try {
				reply = stripReplyHeader(reply);
				StringController ctrl = new StringController(reply, ':');
				// Parameters are taken in the order mode, mt, bm, ds, bfr. At most five are read;
				// missing ones leave the later settings null.
				for (int i = 0; (i < 5) && ctrl.hasTokens(); i++) {
					String str = ctrl.getElement();
					ModeParam param = new ModeParam(str, 3);
					switch(i) {
						case 0:
							modeSetting = param;
							break;
						case 1:
							mtSetting = param;
							break;
						case 2:
							bmSetting = param;
							break;
						case 3:
							dsSetting = param;
							break;
						case 4:
							bfrSetting = param;
							break;
					}
				}
			}
			catch (Exception e) {
				logger.setFatal("ATCNMI(): Exception while parsing mode: " + e);
			}
		}
	}

	/**
	 * Reply looks like this:
	 * +CNMI: (3),(0-3),(0,2),(0),(0)
	 *         ^-strip
	 * Brackets are removed, commas are replaced by colons, except within brackets:
	 * (1,2)
	 *    ^ <-do not replace
	 *    
	 * Result will be:
	 * 3:0-3:0,2:0:0
	 */
	private static String stripReplyHeader(
		String reply
	) {
		// Everything up to the first colon is dropped, so "+CNMI: (3),(0-3),(0,2),(0),(0)" becomes
		// "3:0-3:0,2:0:0".
		reply = reply.substring(reply.indexOf(":") + 1).trim();
		StringBuffer str = new StringBuffer(reply.length());
		byte[] reply_bytes = reply.getBytes();
		char chr;
		boolean inBrackets = false;
		for (int i = 0; i < reply_bytes.length; i++) {
			chr = (char)reply_bytes[i];
			// Brackets are not copied. Only commas outside brackets become colons, so colons
			// separate parameters and commas still separate values within one parameter.
			if (chr == '(') inBrackets = true;
			else
			if (chr == ')') inBrackets = false;
			else {
				if ((chr == ',') && !inBrackets) chr = ':';
				str.append(chr);
			}
		}
		return str.toString();
	}

	/**
	 * All Modes must be turned off
	 */
	public String getOffCommand() {
		StringBuffer str = new StringBuffer(20);
		str.append("AT+CNMI=");
		// Stops at the first null setting, so the command carries only the leading parameters that
		// were parsed.
		for (int i = 0; i <= 4; i++) {
			if (i == 0) {
				if (modeSetting == null) break;
				// Uses the lowest supported value of each parameter; the first sample reply gives
				// "AT+CNMI=3,0,0,0,0".
				str.append(modeSetting.minValue);
			}
			else
			if (i == 1) {
				if (mtSetting == null) break;
				str.append(mtSetting.minValue);
			}
			else
			if (i == 2) {
				if (bmSetting == null) break;
				str.append(bmSetting.minValue);
			}
			else
			if (i == 3) {
				if (dsSetting == null) break;
				str.append(dsSetting.minValue);
			}
			else
			if (i == 4) {
				if (bfrSetting == null) break;
				str.append(bfrSetting.minValue);
			}
			str.append(',');
		}
		// Drops the trailing comma, or the '=' when no setting was parsed.
		str.setLength(str.length() - 1);	//remove last comma
		return str.toString();
	}

	/**
	 * @return whether GSM-status reports are enabled
	 * if reporting enabled, the highest value of Status Report Indication must be > 0
	 */
	public boolean isStatusEnabled(
	) {
		if (dsSetting == null) return false;
		// True if any supported status-report value is above zero.
		if (dsSetting.maxValue > 0) return true;
		return false;
	}

	/**
	 * Returns the cached command, if one is set.
	 * All Modes must be turned on
	 */
	public String getOnCommand(
	) {
		// A non-null cachedCommand is returned as is, and nothing is built from the parsed
		// settings.
		if (cachedCommand != null) return cachedCommand;
		StringBuffer str = new StringBuffer(20);
		str.append("AT+CNMI=");
		for (int i = 0; i <= 4; i++) {
			if (i == 0) {
				if (modeSetting == null) break;
				// Each string lists the values in order of preference. The second sample reply
				// gives "AT+CNMI=1,1,0,2,1". When none of the preferred values is supported, "-1"
				// is appended in that position.
				str.append(modeSetting.findAllowedChar("123"));
			}
			else
			if (i == 1) {
				if (mtSetting == null) break;
				str.append(mtSetting.findAllowedChar("231"));
			}
			else
			if (i == 2) {
				if (bmSetting == null) break;
				str.append(bmSetting.findAllowedChar("0123"));
			}
			else
			if (i == 3) {
				if (dsSetting == null) break;
				str.append(dsSetting.findAllowedChar("12"));
			}
			else
			if (i == 4) {
				if (bfrSetting == null) break;
				str.append(bfrSetting.findAllowedChar("01"));
			}
			str.append(',');
		}
		str.setLength(str.length() - 1);	//remove last comma
		return str.toString();
	}

	public String toString() {
		return getOnCommand();
	}

	public static void main(String[] args) {
		CNMI instance = new CNMI("+CNMI: (3),(0-3),(0,2),(0),(0)");
		System.out.println("ON=" + instance.getOnCommand() + " OFF=" + instance.getOffCommand());
		instance = new CNMI("+CNMI:  (0-3),(0,1),(0,2,3),(0,2),(1)");
		System.out.println("ON=" + instance.getOnCommand() + " OFF=" + instance.getOffCommand());
	}
}
