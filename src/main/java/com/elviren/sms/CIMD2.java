package com.elviren.sms;

import com.elviren.conf.ProtocolController;
import com.elviren.conf.log4j.CategoryIntf;
import com.elviren.conf.log4j.Configure;
import com.elviren.license.License;
import com.elviren.license.LicenseVerify;
import com.elviren.sms.smart.SmartMessage;

import java.text.CharacterIterator;
import java.text.SimpleDateFormat;
import java.text.StringCharacterIterator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A CIMD2 operation, made of a header, a list of parameter elements and a
 * checksum.
 */
class CIMD2 implements DefaultIntf {

	// *****************************************************************************
	//
	// Helper
	//
	// *****************************************************************************

	static class Checksum {
		private int value; // checksum

		public String toString() {
			StringBuffer sb = new StringBuffer();
			String cs = ProtocolController.formatString(value);
			sb.append(cs).append(ETX);
			return sb.toString();
		}

	}

	static class Element {
		private int code;
		private String value;

		public String getValue() {
			return value;
		}

		public int getCode() {
			return code;
		}

		public String toString() {
			StringBuffer sb = new StringBuffer(5+
				(value != null ? value.length() : 0));
			// use "code:value" format
			appendPadded(sb, code, 3);
			sb.append(':').append(value);
			sb.append(FIELD_SEPARATOR);
			return sb.toString();
		}

		public Element(int code, String value) {
			this.code = code;
			this.value = value;
		}
	}

	static class ElementSet {

		public Hashtable index = new Hashtable(); // elements indexed by code
		public Vector list = new Vector(); // Elements in an order
		public Vector errors = new Vector(); // error parameters (900) of a reply

		public String toString() {
			StringBuffer sb = new StringBuffer(1024);
			Enumeration e = list.elements();
			while (e.hasMoreElements()) {
				Element elem = (Element) e.nextElement();
				sb.append(elem.toString());
			}
			return sb.toString();
		}

		public void add(Element elem) {
			if (elem == null) { return; }
			index.put(""+elem.code, elem);
			list.addElement(elem);
			if (elem.code == 900) errors.addElement(elem);
		}

		public Element get(int code) {
			return (Element) index.get(""+(code));
		}

		public String getValue(int code) {
			Element e = get(code);
			return (e!=null)?e.getValue():null;
		}

		public void clear() {
			index.clear();
			list.clear();
			errors.clear();
		}
	}

	// *****************************************************************************
	//
	// Header
	//
	// *****************************************************************************

	static class Header {
		int operation; // operation code
		int sequence; // Sequence No

		public Header() {
		}

		public String toString() {
			StringBuffer sb = new StringBuffer(8);
			sb.append(STX);
			appendPadded(sb, operation, 2);
			sb.append(':');
			appendPadded(sb, sequence, 3);
			sb.append(FIELD_SEPARATOR); // end of header
			return sb.toString();
		}
	}

	// *****************************************************************************
	//
	// Lookup table GSM <-> CIMD2
	//
	// *****************************************************************************
	

	private final static SimpleDateFormat timestampFormat = new SimpleDateFormat(
			"yyMMddHHmmss");

	private static final boolean DEBUG_ENABLED = false;

	// CIMD2 mapping of GSM chars
	private static Hashtable charTable = new Hashtable(127, 1.0f);
	static {
		for (int i = 0; i <= 127; i++) {
			Character c = new Character((char) i);
			charTable.put(c, c); // default: nop mapping
		}
		addMapping(0, "_Oa");
		addMapping(1, "_L-");
		addMapping(2, "$");
		addMapping(3, "_Y-");
		addMapping(4, "_e'");
		addMapping(5, "_e`");
		addMapping(6, "_u`");
		addMapping(7, "_i`");
		addMapping(8, "_o`");
		addMapping(9, "_C,");
		addMapping(11, "_O/");
		addMapping(12, "_o/");
		addMapping(14, "_A*");
		addMapping(15, "_a*");
		addMapping(16, "_gd");
		addMapping(17, "_--");
		addMapping(18, "_gf");
		addMapping(19, "_gg");
		addMapping(20, "_gl");
		addMapping(21, "_go");
		addMapping(22, "_gp");
		addMapping(23, "_gi");
		addMapping(24, "_gs");
		addMapping(25, "_gt");
		addMapping(26, "_gx");
		addMapping(27, "_XX");
		addMapping(28, "_AE");
		addMapping(29, "_ae");
		addMapping(30, "_ss");
		addMapping(31, "_E'");
		addMapping(34, "_qq");
		addMapping(36, "_ox");
		addMapping(64, "_!!");
		addMapping(91, "_A\"");
		addMapping(92, "_O\"");
		addMapping(93, "_N~");
		addMapping(94, "_U\"");
		addMapping(95, "_??");
		addMapping(123, "_a\"");
		addMapping(124, "_o\"");
		addMapping(125, "_n~");
		addMapping(126, "_u\"");
		addMapping(127, "_a`");
	}

	/**
	 * Registers a two-way mapping between a GSM character and its CIMD2
	 * escape sequence.
	 */
	private static void addMapping(int gsm, String cimd) {
		Character b = new Character((char) gsm);
		charTable.put(b, cimd);
		charTable.put(cimd, b);
	}

	// *****************************************************************************
	//
	// Members
	//
	// *****************************************************************************

	public static final char STX = '\u0002';

	public static final char ETX = '\u0003';

	private static final char ALT_SEPARATOR = '/';

	private static char FIELD_SEPARATOR = '\t';

	Header header = new Header();

	ElementSet elements = new ElementSet();

	Checksum checksum = new Checksum();

	public static int OP_BIND = 1;

	public static int OP_UNBIND = 2;

	public static int OP_SUBMIT = 3;

	public static int OP_SUBMIT_RESULT = 4;

	public static int OP_QUERY = 5;

	public static int OP_CANCEL = 6;

	public static int OP_REPLACE = 7;

	public static int OP_ABORT = 8;

	/**
	 * next sequence number, advanced by 2.
	 */
	public static int sequenceCounter = 1;

	public static int OP_DELIVER = 20;

	public static int OP_DELIVER_STATUS_REPORT = 23;

	public static int OP_ALERT = 40;

	public static int OP_ENQUIRE = 51;
	
	public static int _OP_52 = 52;
	
	public static int OP_53 = 53;
	
	public static int OP_54 = 54;
	
	public static int OP_55 = 55;
	
	public static int OP_56 = 56;
	
	public static int OP_57 = 57;
	
	public static int OP_58 = 58;
	
	public static int OP_98 = 98;
	
	public static int OP_70 = 70;
	
	public static int OP_73 = 73;
	
	public static int OP_90 = 90;
	
	public static int OP_99 = 99;
	
	private CategoryIntf logger = Configure.getCategory("com.elviren.sms.CIMD2");

	// *****************************************************************************
	//
	// Constructor
	//
	// *****************************************************************************

	public CIMD2() {
	}
	
	public CIMD2(License l, Message message, int sequence) throws MessageException {
		this();
		
		boolean trial = LicenseVerify.getTrial(l);
		if (!trial && !"cconnect-CIMD2".equals(l.getProduct())) {
			trial = true;
		}
		
		header.operation = OP_SUBMIT;
		header.sequence = sequence;
		elements.add(new Element(21, message.getRecipient()));
		if (message.getSender() != null){
			elements.add(new Element(23, message.getSender()));
		}

		// data coding scheme
		elements.add(new Element(30, TPDU.getDCS(message)+""));
		
		if (message instanceof SmsMessage) {
			SmsMessage sms = (SmsMessage) message;
			// if message has UserDataHeader
			if (sms.containsUserDataHeader()) {
				// 32: user data header, IA5 encoded
				Element udhElement = new Element(
					32, 
					GsmHelper.encodeIA5(sms.getUserDataHeader()));
				elements.add(udhElement);
			}

			if (sms.getAlphabet() == SmsMessage.DC_DEFAULT) {
				String text = sms.getMessage();
				if (trial) {
					if (text.length() > 15) {
						text = text.substring(0, 15);
					}
					text += " this is a trial version of Acme SMS-Connect APIs";
				}
				Element userDataElement = new Element(33, toCimd(text));
				elements.add(userDataElement);
			} else {
				// 34: binary user data, IA5 encoded
				if (!(message instanceof SmartMessage) && trial) {
					throw new MessageException ("binary messages not supported with your license key");
				}
				Element userDataElement = new Element(
					34, 
					GsmHelper.encodeIA5(sms.getUserData()));
				elements.add(userDataElement);
			}

			// validity period?
			int vp = sms.getValidityPeriodInMinutes();
			if(vp > 0) {
				vp = ValidityPeriod.encodeMinutes(vp);
				Element vpElement = new Element(50, vp + "");
				elements.add(vpElement);
			}

			// status report requested?
			if (sms.requestStatusReport()) {
				Element srElement = new Element(56, "63");
				elements.add(srElement);
			}
			
		} else if (message.getType() == Message.MT_TEXT) {
			String text = message.getMessage();
			if (trial) {
				if (text.length() > 15) {
					text = text.substring(0, 15);
				}
				text += "this is a trial version of Acme SMS-Connect APIs";
			}
			// 33: text user data
			Element userDataElement = new Element(33, toCimd(text));
			elements.add(userDataElement);
		} else {
			if (trial) {
				throw new MessageException ("not supported with this license ");
			} else {
				// 34: binary user data, IA5 encoded
				Element userDataElement = new Element(
					34, 
					GsmHelper.encodeIA5(message.getBytes()));

				elements.add(userDataElement);
			}
		}
	}
	
	public static synchronized int nextSequence() {
			int result = sequenceCounter;
			sequenceCounter +=2;
			if (sequenceCounter > 255) {
				sequenceCounter = 1;
			}
			return result;
	}

	public static synchronized void resetSequence () {
		sequenceCounter = 1;
	}
	
	/**
	 * Encodes header, elements and checksum into a CIMD2 string.
	 *
	 * @return a correctly ordered and terminated message
	 */
	public String encode() {
		StringBuffer result = new StringBuffer();
		result.append(header.toString());
		result.append(elements.toString());
		// add checksum
		checksum.value = calculateChecksum(result.toString());
		result.append(checksum.toString());
		return result.toString();
	}

	/**
	 * Sums the bytes of the content modulo 256.
	 */
	private int calculateChecksum(String content) {
		if (content == null) {
			return 0;
		}
		int result = 0;
		byte bs[] = content.getBytes();
		for (int i = 0; i < bs.length; i++) {
			result += bs[i];
			result &= 0xFF;
		}
		return result;
	}

	/**
	 * Convenient method for appending an integer padded with leading 0 up to
	 * length.
	 */
	private static StringBuffer appendPadded(StringBuffer buf, int i, int length) {
		String s = i + "";
		// pad with 0's
		for (int k = s.length(); k < length; k++) {
			buf.append("0");
		}
		buf.append(s);
		return buf;
	}

	/**
	 * Creates a query operation for the given message id.
	 */
	public static CIMD2 createQuery(int msgId) {
		CIMD2 result = new CIMD2();
		result.header.operation = OP_QUERY;
        result.header.sequence = nextSequence();
		result.elements.add(new Element(68, msgId + ""));
		return result;
	}

	// *****************************************************************************
	//
	// Parsing
	//
	// *****************************************************************************

	/**
	 * Parses the provided data and creates the according object.
	 *
	 * @throws IllegalArgumentException
	 *                 on parse errors
	 */
	static CIMD2 parse(String data) throws IllegalArgumentException {
		if (data == null) {
			throw new IllegalArgumentException("null data");
		}

		if (!data.startsWith(STX + "") || !data.endsWith(ETX + "")) { // bad
																	  // message
			throw new IllegalArgumentException("Bad CIMD2 String");
		}

		try {
			CIMD2 result = new CIMD2();

			StringTokenizer st = new StringTokenizer(data,
					FIELD_SEPARATOR + "");

			// the header field e.g.: STX01:001

			String header = st.nextToken();
			String op = header.substring(1, 3);
			String seqNo = header.substring(4, 7); // attn on the ':'

			result.header.operation = Integer.parseInt(op);
			result.header.sequence = Integer.parseInt(seqNo);
			while (st.hasMoreElements()) {
				String element = st.nextToken();

				// the checksum element ends with ETX
				if (element.endsWith(ETX + "")) {
					if (element.length() > 1) {
						// look out for the checksum value.
						String cs = element.substring(0, 2);
						int value = Integer.parseInt(cs, 16);
						result.checksum.value = value;
					}
					break; // finished, checksum field is the last one
				}

				// any other element begins with 001:CONTENT
				int code = Integer.parseInt(element.substring(0, 3));
				String value = element.substring(4, element.length());
				result.elements.add(new Element(code, value));
			}
			return result;

		} catch (NoSuchElementException e) {
			throw new IllegalArgumentException("Not enough elements in CIMD2 String");
		} catch (Exception e) {
			throw new IllegalArgumentException("Error while parsing CIMD2 string: "	+ e.getMessage());
		}
	}

	// *****************************************************************************
	//
	// Helper
	//
	// *****************************************************************************

	/**
	 * Converts a Java String into CIMD2 text: first to GSM, then GSM special
	 * characters into their escape sequences. Unmapped characters become '?'.
	 *
	 * @param s
	 *            A Java String
	 * @return a CIMD2 String
	 */
	static String toCimd(String s) {
		if (s == null) {
			return null;
		}
		// first convert to GSM
		s = GsmHelper.iso2gsm(s);
		// now replace special 'GSM' sequences
		StringBuffer sb = new StringBuffer(s.length());
		for (CharacterIterator i = new StringCharacterIterator(s); i
				.current() != CharacterIterator.DONE; i.next()) {
			Character c = new Character(i.current());
			Object o = charTable.get(c);
			if (o != null) {
				sb.append(o);
			} else {
				sb.append('?');
			}
		}
		return sb.toString();
	}

	/**
	 * Converts CIMD2 text back into a Java String.
	 *
	 * @param s
	 *            A CIMD2 String
	 * @return a Java String
	 */
	static String fromCimd(String s) {
		if (s == null) {
			return null;
		}
		// first replace special 'GSM' sequences
		s = unescapeSequences(s);
		// now convert to 'real' ISO
		return GsmHelper.gsm2iso(s);
	}

	static String unescapeSequences(String s) {
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (CharacterIterator i = new StringCharacterIterator(s); i
				.current() != CharacterIterator.DONE; i.next()) {
			char c = i.current();
			if (c == '_') {
				StringBuffer specialGsmChar = new StringBuffer(3);
				specialGsmChar.append(c); // '_'
				specialGsmChar.append(i.next()); // second character
				specialGsmChar.append(i.next()); // third character

				Object o = charTable.get(specialGsmChar.toString());
				if (o != null) {
					sb.append(o);
				}
			} else {
				Object o = charTable.get(String.valueOf(c)); // a mapped single character ("$")
				sb.append(o != null ? o : new Character(c));
			}
		}
		return sb.toString();
	}


	/**
	 *
	 * @see com.elviren.sms.DefaultIntf#getByteArray()
	 */
	public byte[] getByteArray() {
		String s = encode();
		return (s != null ? s.getBytes() : null);
	}

	/**
	 * Returns a Integer object with this object's sequence number.
	 *
	 * @see com.elviren.sms.DefaultIntf#getObject()
	 */
	public Object getObject() {
		return new Integer(header.sequence);
	}

	/**
	 * True for odd sequence numbers.
	 *
	 * @see com.elviren.sms.DefaultIntf#getBoolean()
	 */
	public boolean getBoolean() {
		return header.sequence % 2 == 1;
	}

	public Message toMessage (SmsService service) {
		SmsMessage m = new SmsMessage(service);

		// to
		m.setRecipient(elements.getValue(21));

		// from
		m.setSender(elements.getValue(23));

		// Data Coding Scheme
		Element field = elements.get(30);
		if (field != null) {
			m.decodeDataCodingScheme(Short.parseShort(field.getValue()));
		}

		// insert timestamp?
		try {
			Date d;
			// A SimpleDateFormat is not thread-safe, so each use holds its lock.
			synchronized (timestampFormat) { d = timestampFormat.parse(elements.getValue(60)); }
			m.setTimestamp(d);
		} catch (Exception e) {
			if (logger.isWarning()) {
				logger.setWarning("toMessage(): Unable to format timestamp", e);
			}
		}

		// header
		field = elements.get(32);
		if (field != null) {
			byte[] bs = GsmHelper.decodeIA5(field.getValue());
			m.setUserDataHeader(bs);
		}

		// alphabet must be known now

		// not binary
		if (m.getAlphabet() == SmsMessage.DC_DEFAULT) {
			Element e = elements.get(33);
			if (e != null) {
				byte[] bs =  fromCimd(e.getValue()).getBytes();
				m.setUserData(bs);
			}
		} else {
			// Decode binary 
			Element element = elements.get(34);
			if (element != null) {
				byte[] bs = GsmHelper.decodeIA5(element.getValue());
				m.setUserData(bs);
			}
		}
		return m;
	}

	boolean hasError() {
		boolean result = false;
		try {
			result = elements.getValue(900) != null;
		} catch (Exception e) {
			// ignore
		}
		return result;
	}

	/**
	 * Extract error information from a MC result message.
	 *
	 * @return detailed error information
	 */
	public String getErrorDescription() {
		if (!hasError()) {
			return null;
		}
		StringBuffer result = new StringBuffer(80);
		int error = -1;
		try {
			error = Integer.parseInt(elements.getValue(900));
		} catch (Exception e) {
			// ignore
		}
		result.append(error).append(": ");

		String description = null;
		switch (error) {
		case 0:
			description = "No error";
			break;
		case 1:
			description = "Unexpected Operation";
			break;
		case 2:
			description = "Syntax error";
			break;
		case 3:
			description = "Unsupported parameter";
			break;
		case 4:
			description = "Connection to MC lost";
			break;
		case 5:
			description = "No response from MC";
			break;
		case 6:
			description = "General system error";
			break;
		case 7:
			description = "Cannot find information";
			break;
		case 8:
			description = "Parameter formatting error";
			break;
		case 9:
			description = "Requested operation failed";
			break;
		case 100:
			description = "Invalid login";
			break;
		case 101:
			description = "Incorrect access type";
			break;
		case 102:
			description = "To many users with this login ID";
			break;
		case 103:
			description = "Login refused by MC";
			break;
		case 300:
			description = "Incorrect destination address";
			break;
		case 301:
			description = "Incorrect number of destination addresses";
			break;
		case 302:
			description = "Syntax error in user data parameter";
			break;
		case 303:
			description = "Incorrect bin/head/normal user data parameter combination";
			break;
		case 304:
			description = "dcs";
			break;
		case 305:
			description = "validity period";
			break;
		case 306:
			description = "originator address";
			break;
		case 307:
			description = "pid";
			break;
		case 308:
			description = "first delivery";
			break;
		case 309:
			description = "reply path";
			break;
		case 310:
			description = "status report";
			break;
		case 311:
			description = "cancel enabled";
			break;
		case 312:
			description = "priority";
			break;
		case 313:
			description = "tariff class";
			break;
		case 314:
			description = "service description";
			break;
		case 315:
			description = "transport type";
			break;
		case 316:
			description = "message type";
			break;
		case 318:
			description = "mms";
			break;
		case 319:
			description = "operation timer";
			break;
		default:
			description = "unknown error";
			break;
		}
		if (error >= 304 && error <= 319) {
			result.append("Incorrect ").append(description).append(
					" parameter usage");
		} else {
			result.append(description);
		}
		return result.toString();
	}

	public String toString() {
		String s = encode();
		return ProtocolController.formatString(s);
	}

	public static void selfTest(String s[]) {
		String si1 = "\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u00f6\u00e4\u00fc\u00e9\u00e0\u00e8$\u00a3\u00a7";
		String so = toCimd(si1);
		String si2 = fromCimd(so);
		System.out.println(si1.equals(si2));
	}

}
