package com.elviren.conf;

import java.util.NoSuchElementException;

/**
 * Splits a string on one separator character. Adjacent separators produce empty tokens, returned
 * as null.
 */
public class StringController {

   private char    chrTokenizer = '\0';
   private byte [] tokenBytes = null;
   private String  strMessage = null;
   private int     intStart = 0, intSize = 0;

   /**
   Splits an existing string around a single separator character.
   Empty tokens are returned as null by <CODE>getElement()</CODE>.
   */
   public StringController(String tokenstring, char token) {
      intStart = 0;
      chrTokenizer = token;
      // Byte positions are used as char positions, so this expects one byte per character in the
      // default charset.
      tokenBytes = tokenstring.getBytes();
      strMessage = tokenstring;
      intSize = tokenstring.length();
   }
   /**
     @return true or false depending if there are more tokens in the dataset
     */
   public boolean hasTokens() {
      if (getTokenSize() != 0)
         return true;
      return false;
   }
   /**
     The number of tokens left.
     */
   public int getTokenSize() {
      // After the last token intStart is intSize + 1, so nothing remains. Otherwise the count is
      // the separators left plus one; "a/b" from 0 gives 2.
      if (intStart > intSize)
         return 0;
      int tokenCount = 1;

      //start from the current position, and parse through the string counting the occurences.
      for (int beginning = intStart; beginning < tokenBytes.length; beginning ++)
         if (tokenBytes[beginning] == chrTokenizer)
            tokenCount ++;

      return tokenCount;
   }
   /**
     Get the next element in the set.
     Updates internal values...
     Null if the token is empty.
     */
   public String getElement() throws NoSuchElementException {
      if (getTokenSize() == 0)
         throw new NoSuchElementException();

      String strReturn = null;
      int    beginning = intStart;

      while ((beginning < intSize) && (tokenBytes[beginning] != chrTokenizer))
         beginning ++;

      //normal behavior...
      if (beginning > intStart)
         strReturn = strMessage.substring(intStart, beginning);
      // Steps past the separator. For "a/" the calls give "a", then null, then the count drops to
      // 0.
      intStart = beginning + 1;

      return strReturn;
   }

   static void demo(String args[]) {
      StringController stc = new StringController("/a/b/c/d/e////x/// ", '/');
      while (stc.hasTokens() == true) {
         System.out.println(stc.getElement());
      }
   }

}
