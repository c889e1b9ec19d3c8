/*
 * Lazily reads string entries from a shared-strings XML stream. getString(i) parses si elements
 * forward until entry i is cached, so each entry is parsed once and in document order. open
 * returns a shared empty instance for a null stream, and its getString always returns null.
 */
package bravevex.android.sdk.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

class SharedStrings 
{    
     private final List<String> strings = new ArrayList<>();
    private final XmlReader reader;
    
    private SharedStrings()
    {
        reader = null;
    }
    
    SharedStrings(InputStream content)
    {
        reader = new XmlReader(content);
    }
    
    static SharedStrings open(InputStream content)
    {
        if(content == null)
        {
            return EMPTY;
        }
        return new SharedStrings(content);
    }
    
    private void loadStrings(int index)throws IOException , XmlPullParserException
    {
        if(reader == null)
        {
            return;
        }
        // Each pass moves to the next si start and reads its text. E.g. getString(2) on an empty
        // cache reads entries 0, 1 and 2.
        while(index >= strings.size())
        {
            reader.hasElement("si");
            // phonetic runs ("rPh") are skipped
            String v = reader.readTextUntil("si", "rPh");
            strings.add(v);
        }
    }
    
    String getString(int index)throws IOException , XmlPullParserException
    {
        if(reader == null)
        {
            return null;
        }
        
        loadStrings(index);
        // A negative index loads nothing, and get then throws IndexOutOfBoundsException.
        return strings.get(index);
    }
   
    /**
     * Its reader is null, which both methods treat as having no entries.
     */
    private static final SharedStrings EMPTY = new SharedStrings();
            
    
}
