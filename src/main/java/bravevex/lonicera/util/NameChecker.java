package bravevex.lonicera.util;

/**
 * Finds a name that its checker accepts: the base itself, else the base followed by 2, 3, ...
 */
public class NameChecker {
    private Checker checker;

    public void setChecker(Checker checker) {
        this.checker = checker;
    }

    public String generate(String base) {
        String name = base;
        for (int i = 2; !checker.check(name); i++) {
            name = base + i;
        }
        return name;
    }

    public interface Checker {
        /**
         * True when the name is free.
         */
        boolean check(String name);
    }
}
