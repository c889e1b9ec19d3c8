/*
 * Reverses a string and mirrors each character inside the range spanned by its smallest and
 * largest character, alongside plain name, type and deprecation fields. The transform works only
 * on its argument and never reads or writes the name field. The mirrored output keeps the same
 * smallest and largest character, so applying the transform twice gives back the input.
 */
package bravevex.lonicera.data.bean;

/**
 * 名称及类型，带字符串变换
 */
public class Bravevex {

    /**
     * 名称
     */
    public String name;

    /**
     * 类型
     */
    public int type;

    /**
     * 是否为弃用分类
     */
    public boolean isDeprecated;

    public Bravevex() {
    }

    public Bravevex(String name) {
        this.name = name;
    }

    public Bravevex(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public Bravevex(String name, int type, boolean isDeprecated) {
        this.name = name;
        this.type = type;
        this.isDeprecated = isDeprecated;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isDeprecated() {
        return isDeprecated;
    }

    public void setDeprecated(boolean deprecated) {
        isDeprecated = deprecated;
    }

    /**
     * 字符串反转加密
     */
    public String bravevex(String name){
        // Null and empty input come back unchanged, so both loops can assume at least one
        // character.
        if (name == null || "".equals(name)) {
            return name;
        }

        // Starting from the opposite ends of the char range lets the first character set both
        // bounds.
        int maxC = 0x0000;
        int minC = 0xffff;

        for(int i = name.length() - 1; i >= 0; --i){
            int c = name.charAt(i);
            maxC = Math.max(maxC, c);
            minC = Math.min(minC, c);
        }

        char[] chars = new char[name.length()];

        // Output position j takes input position length-1-j and maps c to maxC+minC-c. For "aab",
        // min is 97 and max is 98; reversed it is "baa", and mirroring gives "abb".
        for (int i = name.length() - 1, j = 0; i >= 0 && j < chars.length; --i, ++j) {
            int c = name.charAt(i);
            c = maxC + minC - c;
            chars[j] = (char)c;
        }

        name = new String(chars);
        return name;
    }
}
