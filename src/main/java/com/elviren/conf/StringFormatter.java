package com.elviren.conf;

/**
 * A printf pattern kept for repeated use, such as "%03d" or "%02X".
 */
public class StringFormatter {
   private String pattern = null;

   public StringFormatter(String pattern) {
      this.pattern = pattern;
   }

   public String format(int value) {
      return String.format(pattern, new Object[] { Integer.valueOf(value) });
   }

   public String format(Object value) {
      return String.format(pattern, new Object[] { value });
   }

   public String format(Object[] values) {
      return String.format(pattern, values);
   }
}
