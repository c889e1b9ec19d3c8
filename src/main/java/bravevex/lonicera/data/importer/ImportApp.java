/*
 * Describes one source app to import from. It pairs an icon, a file suffix and a DataTranslator
 * with a name, package name and description read from a raw UTF-8 resource, and the constructor
 * links the translator back to this object.
 */
package bravevex.lonicera.data.importer;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import bravevex.lonicera.util.FileIoUtils;

public class ImportApp implements Serializable {

    public int icon;
    public String name;
    public String packageName;
    public String desc;
    public String fileSuffix;
    /**
     * Transient, so it is not serialized.
     */
    public transient DataTranslator translator;

    public ImportApp(Context context, int icon, int descResId, String fileSuffix, DataTranslator translator) {
        this.icon = icon;
        this.translator = translator;
        this.translator.setApp(this);

        InputStream inputStream = context.getResources().openRawResource(descResId);
        String content = null;
        try {
            content = FileIoUtils.readText(inputStream, "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // The text needs at least three sections separated by ===, in the order name, package
        // name, description; fewer throws ArrayIndexOutOfBoundsException.
        String[] parts = content.split("===");
        this.name = parts[0].trim();
        this.packageName = parts[1].trim();
        this.desc = parts[2].trim();
        this.fileSuffix = fileSuffix;
    }

    private static final long serialVersionUID = 8050065830868494474L;
}
