/*
 * Static helpers for inspecting and converting protocol data: splitting on whitespace, showing
 * control bytes by name, and converting between strings, hex digit pairs and fixed-width binary or
 * hex text. Each method stands alone, and none keeps state apart from the constant name table.
 */
package com.elviren.conf;

import java.util.StringTokenizer;
import java.util.Vector;

public class ProtocolController {
    private static final boolean debug = false;

      /**
       * Names for bytes 0x00 to 0x1F, indexed by byte value; formatString uses them to show
       * control bytes.
       */
      private static String[] controlCharNames = {
        "NUL",
        "SOH",
        "STX",
        "ETX",
        "EOT",
        "ENQ",
        "ACK",
        "BEL",
        "BS",
        "HT",
        "LF",
        "VT",
        "FF",
        "CR",
        "SO",
        "SI",
        "DLE",
        "DC1",
        "DC2",
        "DC3",
        "DC4",
        "NAK",
        "SYN",
        "ETB",
        "CAN",
        "EM",
        "SUB",
        "ESC",
        "FS",
        "GS",
        "RS",
        "US"
			};

    public static String[] getTokens(String str) {
      Vector vec = new Vector();
      // Splits on spaces and tabs only and drops empty runs, so "a  b\tc" gives three tokens and
      // an empty string gives an empty array.
      StringTokenizer strToken = new StringTokenizer(str, "\t ");
      while(strToken.hasMoreTokens()) {
        String token = strToken.nextToken();
        vec.addElement(token);
      }
      String [] result = new String[vec.size()];
      vec.copyInto(result);
      return result;
    }

    public static String formatString(Object objData)
    {
			if (objData == null) return null;
        
      String strData = objData.toString();
        // Works on the bytes of the default charset; each byte at 0x80 or above is appended as the
        // char with the same code.
        byte[] bytes = strData.getBytes();
        StringBuffer strbuffer = new StringBuffer();
        for(int i = 0; i < bytes.length; i++) {
            int s = bytes[i]&0xff;
            // send buffer
            if(s==0x7F) {
                strbuffer.append("<DEL>");
            }
            else if(s < 0x20) {
                strbuffer.append("<"+ controlCharNames[s]+">");
            }
            else {
                strbuffer.append((char)s);
            }
        }
        return strbuffer.toString();
    }
    
    // converts a string of hex digit pairs to bytes
    // e.g. "04020003"

    public static byte[] getBytes16Bit(String value) throws IllegalArgumentException {
      if (value == null) return null;

      byte [] bytes = value.getBytes();

      // Each output byte needs two digits, so "040" is rejected; a pair that is not hex makes
      // parseInt throw NumberFormatException, which is an IllegalArgumentException.
      if((bytes.length % 2) != 0) {   // See if we have an odd # of characters
          throw new IllegalArgumentException("data length odd!");
      }

      byte[] b =  new byte[(bytes.length)/2];
      int i = 0;

      for (int j = 0; j < (bytes.length); j += 2) {
          String s = new String(bytes, j, 2);
	  b[i++] = (byte)Integer.parseInt(s, 16);
      }

      return b;
   }
   
   public static String getHexBytes(String value) {
      if (value == null) return null;
      return getHexBytes(value.getBytes());
   }  

   public static String getHexBytes(byte[] data) {
				StringBuffer s = new StringBuffer(data.length * 2);
				for (int i = 0; i < data.length; i++) {
				      // Masking after the shift removes sign extension, so byte -1 gives "F" then
				      // "F", written as "FF".
				      s.append(Integer.toHexString(data[i] >> 4 & 0x0f));
				      s.append(Integer.toHexString(data[i] & 0x0f));
				}
				return s.toString().toUpperCase();
   }  
     
public static String formatString(int value, int bits) { // number of bits
  String result = Integer.toBinaryString(value);
  int length = result.length();
 
  // Keeps the low bits: value 5 with bits 2 gives "01", and with bits 8 the else branch pads "101"
  // to "00000101".
  if (bits == length)
		return result;
 
  else if (bits < length) 
		result = result.substring(result.length()-bits);
 
  else {  
			for (int j = length; j < bits; j++)
						result = "0" + result;
     }
   return result;
}

public static String formatString(int i) {
			String s = Integer.toHexString(i).toUpperCase();
			// Pads to whole bytes: 10 gives "0A", 255 gives "FF".
			if (s.length() % 2 != 0) {
						s = "0" + s;
			}
			return s;
}

public static String formatStringToString(String value) {
			String valueSubstr;
			// Reads whole 8-bit groups only and ignores any trailing bits, so "0000010111111111"
			// gives "05" then "FF", that is "05FF".
			int length = value.length()/8;
			int i = 0;
			StringBuffer s = new StringBuffer(length * 2);
			while (i <length) {
         valueSubstr = value.substring(i * 8, (i * 8) + 8);
 				 s.append(formatString(Integer.parseInt(valueSubstr, 2)));
				 i++;
			}
			return s.toString();
}

public static String convertString(int i) {
	    StringBuffer s = new StringBuffer(8);
			s.append(Integer.toHexString(i).toUpperCase());
			// Pads on the left to a multiple of eight digits, so 255 gives "000000FF".
			while (s.length() % 8 != 0) {
						s.insert(0,'0');
			}
			return s.toString();
}
}
