/*
 * A plain data holder for a name, an integer type and a deprecated flag, plus a string transform.
 * The transform reverses the input and mirrors each character within the range of character codes
 * that the input uses.
 */
package bravevex.lonicera.bean;

public class Bravevex {
    public String name;
    public int type;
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
     * Returns null or empty input unchanged. The first pass finds the highest and lowest character
     * codes; min starts at 0xffff so that any character lowers it. The second pass walks the input
     * backwards, so the output is reversed, and maps each code c to (max + min) - c. A result that
     * lands in the surrogate range 0xD800–0xDFFF keeps the original character instead. For
     * example, "aab" has max 98 and min 97, and reversed it becomes b,a,a, which maps to "abb".
     */
    public String bravevex(String input) {
        if (input == null || "".equals(input)) {
            return input;
        }
        int max = 0;
        int min = 0xffff;

        for (int i = input.length() - 1; i >= 0; i--) {
            int cha = input.charAt(i);
            max = Math.max(max, cha);
            min = Math.min(min, cha);
        }
        char[] chars = new char[input.length()];
        for (int i = input.length() - 1, ci = 0; i >= 0 && ci < chars.length; i--, ci++) {
            int cha = input.charAt(i);
            int newcha = (max + min) - cha;
            if (newcha >= 0xD800 && newcha <= 0xDFFF) {
                newcha = cha;
            }
            chars[ci] = (char) newcha;
        }
        return new String(chars);
    }
}
