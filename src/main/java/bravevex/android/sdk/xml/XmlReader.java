/*
 * Wraps an Android XmlPullParser over a stream with forward-only helpers for attributes, text
 * collection and scanning to chosen elements. Every method shares the parser's single cursor, so
 * each call starts where the previous one stopped. Callers use hasElement, advanceUntil or
 * forEachElement to land on a start tag, then read it with the attribute getters or readTextUntil.
 * Several methods rethrow the parser's checked exceptions unchecked through sneakyThrow, while
 * readText and readTextUntil declare them. close closes the underlying stream.
 */
package bravevex.android.sdk.xml;

import android.util.Xml;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class XmlReader implements Closeable
{
    
    private final InputStream stream;
    private final XmlPullParser parser;
    
    public XmlReader(InputStream stream)
    {
        this.stream = stream;
        try
        {
            parser = Xml.newPullParser();
            // A null encoding lets the parser detect it from the document.
            parser.setInput(stream,null);
        }
        catch(XmlPullParserException ex)
        {
            throw sneakyThrow(ex);
        }
    }
    
    public String getName()
    {
        return parser.getName();
    }
    
    public String getAttribute(String name)
    {
        // Valid only on a start tag; per the XmlPullParser contract, other events throw
        // IndexOutOfBoundsException.
        return parser.getAttributeValue(null,name);
    }
    
    public String getAttributeOrDefault(String name,String def)
    {
        String r = getAttribute(name);
        return r == null ? def:r;
    }
    
    /**
     * A missing attribute is rethrown as an unchecked XmlPullParserException; an empty value is
     * accepted.
     */
    public String getRequiredAttribute(String name)
    {
        try
        {
            final String r = getAttribute(name);
            if(r == null)
            {
                throw new XmlPullParserException("missing required attribute " + name);
            }
            return r;
        }
        catch(XmlPullParserException ex)
        {
            throw sneakyThrow(ex);
        }
    }
    
    public String getAttributeNs(String ns , String name)
    {
        return parser.getAttributeValue(ns, name);
    }
    
    public Integer getIntAttribute(String name)
    {
        final String r = parser.getAttributeValue(null, name);
        // A non-integer value such as "1.5" throws NumberFormatException; an absent attribute
        // gives null.
        return r != null ? Integer.valueOf(r):null;
    }
    
    public String readText(String endName)throws IOException , XmlPullParserException
    {
        // Call while positioned on endName's start tag, since the nesting count assumes that tag
        // is already open.
        return readTextUntil(endName, "");
    }
    
    // Collects text up to the matching end tag; elements named startName are skipped with their content.
    public String readTextUntil(String endName,String startName)throws IOException , XmlPullParserException
    {
        StringBuilder text = new StringBuilder();
        // Starts at 1 for the already-open end tag. E.g. from <si>, reading <r><t>a</t></r></si>
        // goes 2, 3, 2, 1, then 0 at </si>, returning "a".
        int nestingLevel = 1;
        
        // nextToken, not next, so entity references arrive as ENTITY_REF events and are appended
        // via getText; comments and processing instructions fall through unused.
        while(parser.nextToken() != XmlPullParser.END_DOCUMENT)
        {
            switch(parser.getEventType())
            {
                case XmlPullParser.TEXT:
                case XmlPullParser.IGNORABLE_WHITESPACE:
                case XmlPullParser.CDSECT:
                case XmlPullParser.ENTITY_REF:
                    text.append(parser.getText());
                    break;
                case XmlPullParser.START_TAG:
                    if(startName.equals(parser.getName()))
                    {
                        // The recursive call consumes the skipped element through its end tag, so
                        // nestingLevel is unchanged by it.
                        readText(parser.getName());
                    }
                    else 
                    {
                        nestingLevel ++ ;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    nestingLevel--;
                    // Requiring both the name and level 0 keeps a nested element with the same
                    // name from ending collection early.
                    if(endName.equals(parser.getName()) 
                            && nestingLevel == 0)
                    {
                        return text.toString();
                    }
                    break;
            }
        }
        
        // If the document ends first, the text gathered so far is returned.
        return text.toString();
    }
    
    public boolean hasElement(final String name)
    {
        return advanceUntil(new ElementMatcher()
        {
            public boolean matches(XmlReader reader)
            {
                return reader.isStartElement(name);
            }
        });
    }
    
    /**
     * Always moves at least one token before testing, so a match at the current position is not
     * seen; returns false at document end.
     */
    public boolean advanceUntil(ElementMatcher matcher)
    {
        try
        {
            while(parser.nextToken() != XmlPullParser.END_DOCUMENT)
            {
                if(matcher.matches(this))
                {
                    return true;
                }
            }
        }
        catch(XmlPullParserException | IOException ex)
        {
            throw sneakyThrow(ex);
        }
        return false;
    } 
    
    public boolean isStartElement(String name)
    {
        try
        {
            return (parser.getEventType() == XmlPullParser.START_TAG
                    && name.equals(parser.getName()));
        }
        catch(XmlPullParserException ex)
        {
            return false;
        }
    }
    
    public boolean isEndElement(String name)
    {
        try
        {
            return (parser.getEventType() == XmlPullParser.END_TAG
                    && name.equals(parser.getName()));
        }
        catch(XmlPullParserException ex)
        {
            return false;
        }
    }
    
    /**
     * Calls the handler on each name start tag until the endTag end tag or the document end. E.g.
     * name "row" with endTag "rows" visits each row start until </rows>.
     */
    public void forEachElement(String name, String endTag, ElementHandler<XmlReader>handler)
    {
        final String finalEndTag = endTag;
        final String finalName = name;
        
        ElementMatcher matcher = new ElementMatcher()
        {
           public boolean matches(XmlReader reader)
           {
               return (reader.isStartElement(finalName) || (reader.isEndElement(finalEndTag)));
           }
        };
        
        // At the endTag end tag getName equals endTag, which stops the loop.
        while(advanceUntil(matcher) && !finalEndTag.equals(getName()))
        {
            handler.onElement(this);
        }
    }
    
    @Override
    public void close()
    {
        try
        {
            stream.close();
        }
        catch(IOException ex)
        {
            throw sneakyThrow(ex);
        }
    }
    
    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
    
    public static interface ElementHandler<T>
    {
        void onElement(T input);
    }
    
    /**
     * Tested after each advance by advanceUntil to decide where scanning stops.
     */
    public static interface ElementMatcher
    {
        boolean matches(XmlReader input);
    }
}
