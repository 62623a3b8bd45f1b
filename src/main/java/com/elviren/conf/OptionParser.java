package com.elviren.conf;

/**
 * getopt-style parser of command line options. In the option string a letter followed by ':'
 * takes an argument, either joined ("-mtext") or as the next word ("-m text"). Options end at
 * the first word that is not an option, or after "--".
 */
public class OptionParser {
   private String prog = null;
   private String[] args = null;
   private String optString = null;
   private String optionArgument = null;
   private int argIndex = 0;
   private int charIndex = 1;

   public OptionParser(String prog, String[] args, String optString) {
      this.prog = prog;
      this.args = args;
      this.optString = optString;
   }

   /**
    * @return the next option letter, '?' when its argument is missing, or -1 when the options
    * end. A letter that is not in the option string comes back as itself.
    */
   public int nextOption() {
      optionArgument = null;
      if (argIndex >= args.length) return -1;
      String word = args[argIndex];
      if (charIndex == 1) {
         if (word.equals("--")) {
            argIndex++;
            return -1;
         }
         if (!word.startsWith("-") || word.length() < 2) return -1;
      }
      char option = word.charAt(charIndex++);
      int pos = optString.indexOf(option);
      boolean takesArgument = pos >= 0 && option != ':' && pos + 1 < optString.length()
            && optString.charAt(pos + 1) == ':';
      if (takesArgument) {
         if (charIndex < word.length()) {
            optionArgument = word.substring(charIndex);
         } else if (argIndex + 1 < args.length) {
            optionArgument = args[++argIndex];
         } else {
            System.err.println(prog + ": option requires an argument -- " + option);
            option = '?';
         }
         nextWord();
      } else if (charIndex >= word.length()) {
         nextWord();
      }
      return option;
   }

   private void nextWord() {
      argIndex++;
      charIndex = 1;
   }

   public String getOptionArgument() {
      return optionArgument;
   }

   /** @return the index in the arguments of the first word after the options */
   public int getArgIndex() {
      return argIndex;
   }
}
