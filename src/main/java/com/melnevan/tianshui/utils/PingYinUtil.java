/*
 * String helpers that reduce names to sortable uppercase initials. getPingyinName maps each
 * character above code 128 to the first letter of its first pinyin4j reading, uppercases ASCII a–z
 * and keeps everything else. getAlpha takes the first letter of the trimmed string, and
 * getCapString only uppercases ASCII a–z. The first two return "#" for null input.
 */
package com.melnevan.tianshui.utils;

import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PingYinUtil {
    /**
     * 将字符串中的中文转化为拼音首字母(大写),小写英文转为大写,其他字符不变
     *
     * @param chines 汉字
     * @return 拼音首字母串, 为null时返回#
     */
    public static String getPingyinName(String chines) {
        String pinyinName = "";
        if (chines == null) {
            pinyinName = "#";
            return pinyinName;
        }
        char[] nameChar = chines.toCharArray();
        HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
        defaultFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        for (int i = 0; i < nameChar.length; i++) {
            // Characters above 128 go to pinyin4j, and those with no reading (a null array) are
            // dropped; e.g. "张a1" becomes "ZA1". Code 128 itself falls to the last branch
            // unchanged.
            if (nameChar[i] > 128) {
                try {
                    // A character with several readings uses only its first.
                    if (null != PinyinHelper.toHanyuPinyinStringArray(nameChar[i], defaultFormat)) {
                        pinyinName += PinyinHelper.toHanyuPinyinStringArray(nameChar[i], defaultFormat)[0].charAt(0);
                    }
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (nameChar[i] > 96 && nameChar[i] < 123) {
                pinyinName += (char) (nameChar[i] - 32);
            } else {
                pinyinName += nameChar[i];
            }
        }
        return pinyinName;
    }

    /**
     * 取字符串的首字母(大写),首字符不是英文字母时返回#
     *
     * @param str 字符串
     * @return 首字母
     */
    public static String getAlpha(String str) {
        String alpha;
        if (str == null) {
            alpha = "#";
            return alpha;
        } else if (str.trim().length() == 0) {
            alpha = "#";
            return alpha;
        }
        // Only the first character of the trimmed string counts; e.g. "  bob" gives "B" and "1ab"
        // gives "#".
        char c = str.trim().substring(0, 1).charAt(0);
        // The pattern is tested against one character, so it accepts only ASCII A–Z or a–z.
        Pattern pattern = Pattern.compile("^[A-Za-z]+$");
        if (pattern.matcher(c + "").matches()) {
            alpha = (c + "").toUpperCase();
        } else {
            alpha = "#";
        }
        return alpha;
    }

    /**
     * 将字符串中的小写英文转化为大写，其他字符不变
     */
    public static String getCapString(String str) {
        // Unlike the other two methods, there is no null check here: a null str throws
        // NullPointerException.
        char[] nameChar = str.toCharArray();
        String capStr = "";
        for (int i = 0; i < nameChar.length; i++) {
            if (nameChar[i] > 96 && nameChar[i] < 123) {
                capStr += (char) (nameChar[i] - 32);
            } else {
                capStr += nameChar[i];
            }
        }
        return capStr;
    }
}
