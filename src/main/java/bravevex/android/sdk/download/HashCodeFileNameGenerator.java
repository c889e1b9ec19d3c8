/*
 * Names cache files by the decimal String hash code of the key.
 */
package bravevex.android.sdk.download;

public class HashCodeFileNameGenerator extends FileNameGenerator {

    @Override
    public String generate(String key) {
        return String.valueOf(key.hashCode());
    }
}
