package com.jalvivik.aframework.widget.city_index;

import java.nio.charset.Charset;

/**
 * Spells Chinese text by the pinyin initial of each character. The common characters (GB2312
 * level 1) are stored in pinyin order, so a character's initial is the letter whose first
 * character's code is the nearest at or below its own. Other characters are kept as they are; a
 * character with more than one reading gets the initial of its place in that order (重 is Z).
 */
public class CharacterParser {

    private static final String LETTERS = "ABCDEFGHJKLMNOPQRSTWXYZ";
    /** The first character of each letter in GB2312 level 1. */
    private static final String FIRSTS = "啊芭擦搭蛾发噶哈击喀垃妈拿哦啪期然撒塌挖昔压匝";
    /** The first code after GB2312 level 1. */
    private static final int LEVEL1_END = 0xD7FA;

    private static CharacterParser instance = new CharacterParser();

    private final Charset gb2312 = Charset.forName("GB2312");
    private final int[] firstCodes = new int[FIRSTS.length()];

    public static CharacterParser getInstance() {
        return instance;
    }

    private CharacterParser() {
        for (int i = 0; i < FIRSTS.length(); i++) {
            firstCodes[i] = code(FIRSTS.charAt(i));
        }
    }

    /**
     * The initials of the text, upper case, e.g. "成都市区" gives "CDSQ".
     */
    public String getSelling(String text) {
        StringBuilder spelling = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int code = code(ch);
            char initial = ch;
            if (code >= firstCodes[0] && code < LEVEL1_END) {
                for (int j = 0; j < firstCodes.length; j++) {
                    if (code >= firstCodes[j]) {
                        initial = LETTERS.charAt(j);
                    }
                }
            }
            spelling.append(Character.toUpperCase(initial));
        }
        return spelling.toString();
    }

    /** The two-byte GB2312 code of a character, or -1 when it has none. */
    private int code(char ch) {
        byte[] bytes = String.valueOf(ch).getBytes(gb2312);
        return bytes.length == 2 ? ((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff) : -1;
    }
}
