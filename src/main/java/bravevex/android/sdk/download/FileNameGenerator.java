/*
 * Turns a cache key into a file name: generate supplies the base, and a non-empty extension is
 * appended, with a dot added when it contains none.
 */
package bravevex.android.sdk.download;

public abstract class FileNameGenerator {

    public FileNameGenerator() {
    }

    public abstract String generate(String imageUri);

    public String extension(String imageUri) {
        return null;
    }

    public String getName(String key) {
        String fileName = generate(key);
        String ext = extension(key);

        if (ext != null && !"".equals(ext)) {
            if (ext.indexOf('.') < 0) {
                fileName += '.' + ext;
            } else {
                fileName += ext;
            }
        }
        return fileName;
    }
}
