/*
 * Rewrites file names so that colon, pipe, greater-than, less-than, backslash, double quote,
 * question mark and asterisk become short codes spelled with two marker characters, and turns such
 * names back. Encoding looks characters up through the inverse of one shared bimap. Decoding reads
 * the same bimap forwards, gathering marker characters until they form a known code.
 */
package com.e1c.g5rt.server.appmanager.app.internal.archive;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

/**
 * Экранирование имени файла в связи с ограничением на файловых системах.
 */
final class FileNameEscaper {
  private static final char ZERO_SYMBOL = '\u07c0';
  private static final char ONE_SYMBOL = '\u07c1';
  private static final char COLON = ':';
  private static final char PIPE = '|';
  private static final char GREATER_THAN = '>';
  private static final char LESS_THAN = '<';
  private static final char BACKSLASH = '\\';
  private static final char QUOTE = '"';
  private static final char QUESTION_MARK = '?';
  private static final char ASTERISK = '*';
  /**
   * Each code is a 0/1 pattern with 0 written as ZERO_SYMBOL and 1 as ONE_SYMBOL. No pattern is a
   * prefix of another, so a match can be emitted at once. The longest pattern has five digits,
   * which matches the builder capacity in unescapeFileName. For example, colon becomes one
   * ONE_SYMBOL and asterisk becomes five ZERO_SYMBOLs.
   */
  private static final String COLON_CODE = toBinaryCode("1");
  private static final String PIPE_CODE = toBinaryCode("01");
  private static final String GREATER_THAN_CODE = toBinaryCode("0011");
  private static final String LESS_THAN_CODE = toBinaryCode("0010");
  private static final String BACKSLASH_CODE = toBinaryCode("00011");
  private static final String QUOTE_CODE = toBinaryCode("00010");
  private static final String QUESTION_MARK_CODE = toBinaryCode("00001");
  private static final String ASTERISK_CODE = toBinaryCode("00000");

  /**
   * A bimap is used so that one table serves both directions, and its values must stay unique.
   */
  private static final BiMap<String, Character> CODE_TO_CHAR = HashBiMap.create(8);

  static {
    CODE_TO_CHAR.put(COLON_CODE, COLON);
    CODE_TO_CHAR.put(PIPE_CODE, PIPE);
    CODE_TO_CHAR.put(GREATER_THAN_CODE, GREATER_THAN);
    CODE_TO_CHAR.put(LESS_THAN_CODE, LESS_THAN);
    CODE_TO_CHAR.put(BACKSLASH_CODE, BACKSLASH);
    CODE_TO_CHAR.put(QUOTE_CODE, QUOTE);
    CODE_TO_CHAR.put(QUESTION_MARK_CODE, QUESTION_MARK);
    CODE_TO_CHAR.put(ASTERISK_CODE, ASTERISK);
  }

  private FileNameEscaper() {
  }

  private static String toBinaryCode(String s) {
    return s.replace('0', ZERO_SYMBOL).replace('1', ONE_SYMBOL);
  }

  static String escapeFileName(String s) {
    StringBuilder encoded = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      // Input that already contains a marker character is rejected with IllegalArgumentException,
      // because decoding could not tell it apart from a code.
      if (ch == ZERO_SYMBOL || ch == ONE_SYMBOL) {
        throw new IllegalArgumentException();
      }

      // A character with no code, such as "a", is copied unchanged, so "a:b" becomes "a",
      // ONE_SYMBOL, "b".
      String binaryCode = CODE_TO_CHAR.inverse().get(ch);
      if (binaryCode != null) {
        encoded.append(binaryCode);
      } else {
        encoded.append(ch);
      }
    }

    return encoded.toString();
  }

  static String unescapeFileName(String s) {
    StringBuilder decoded = new StringBuilder(s.length());
    StringBuilder currentSubString = new StringBuilder(5);
    Character decodedChar;

    for (int i = 0; i < s.length(); i++) {
      char chr = s.charAt(i);
      // Marker characters stay buffered, even across plain characters, until they match a code; an
      // unfinished code at the end of the string is dropped.
      if (chr == ZERO_SYMBOL || chr == ONE_SYMBOL) {
        currentSubString.append(s.charAt(i));
        decodedChar = CODE_TO_CHAR.get(currentSubString.toString());
        if (decodedChar != null) {
          decoded.append((char) decodedChar);
          currentSubString = new StringBuilder(5);
        }
      } else {
        // A plain backslash is written as '/', while an encoded backslash decodes back to a
        // backslash.
        if (chr == BACKSLASH) {
          chr = '/';
        }
        decoded.append(chr);
      }
    }

    return decoded.toString();
  }
}
