/*
 * Reverses and reflects a string the same way as StringMirror. The difference is that a unit whose
 * reflected value falls in the surrogate range is written unchanged instead.
 */
package bravevex.lonicera.model;

/**
 * 镜像字符串
 */
public class SurrogateSafeStringMirror {

    public String mirrorText(String text) {
        if (text == null || "".equals(text)) {
            return text;
        }

        // The range comes only from units outside surrogate pairs, and 0xffff lets the first such
        // unit set minChar.
        int maxChar = 0;
        int minChar = 0xffff;

        //找到当前字符串的字符范围，如果当前字符串包含汉字，那这个字符范围会很大，如果当前字符串只包含低端数字字母，就会相对小一些
        for (int i = 0; i <= text.length() - 1; i++) {
            char ch = text.charAt(i);
            if (Character.isHighSurrogate(ch) && i + 1 < text.length()) {
                if (Character.isLowSurrogate(text.charAt(i + 1))) {
                    //说明是UTF-16的以4个字节存储的编码
                    //skip
                    i++;
                    continue;
                }
            }
            maxChar = Math.max(maxChar, ch);
            minChar = Math.min(minChar, ch);
        }

        char[] mirrorCharArray = new char[text.length()];
        int mirrorIndex = 0;
        //逐个镜像字符
        for (int i = text.length() - 1; i >= 0 && mirrorIndex < mirrorCharArray.length; i--) {
            // Each step writes one unit or a whole pair, so mirrorIndex advances exactly as far as
            // the input is consumed.
            char ch = text.charAt(i);
            if (Character.isLowSurrogate(ch) && i - 1 >= 0) {
                if (Character.isHighSurrogate(text.charAt(i - 1))) {
                    mirrorCharArray[mirrorIndex++] = text.charAt(i - 1);
                    mirrorCharArray[mirrorIndex++] = ch;
                    i--;
                    continue;
                }
            }

            //这里做个反序映射
            char mirrorChar = (char) (maxChar + minChar - ch);
            //映射结果有可能落在代理字符的范围内
            if (Character.isLowSurrogate(mirrorChar) || Character.isHighSurrogate(mirrorChar)) {
                //如果映射到了代理字符上，就保持原字符不变
                mirrorCharArray[mirrorIndex++] = ch;
            } else {
                // Example: "ab1" spans '1' to 'b' and becomes "b12", just as in StringMirror.
                mirrorCharArray[mirrorIndex++] = mirrorChar;
            }
        }

        return new String(mirrorCharArray);
    }
}
