/*
 * Reads JSON text into LinkedHashMap, ArrayList, String, Long or Double, Boolean and null by one
 * recursive descent over a shared position, and writes such values back as compact JSON with no
 * spaces. Unlike standard JSON, the reader also takes a few forms outside the grammar.
 */
package stubserver;

/*
 * Part of the stand-in for the app's servers (see StubServer): a small JSON reader and writer so that
 * the server runs on a plain JDK. Objects become LinkedHashMap, arrays ArrayList, numbers Long or
 * Double, JSON null Java null.
 */

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Json
{
    private final String text;
    private int pos;

    private Json(String text)
    {
        this.text = text;
    }

    public static Object parse(String text)
    {
        Json json = new Json(text);
        Object value = json.value();
        json.skipSpace();
        if(json.pos != text.length())
        {
            throw json.error("trailing text");
        }
        return value;
    }

    public static String write(Object value)
    {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object value)
    {
        if(value == null || value instanceof Boolean || value instanceof Number)
        {
            sb.append(value);
        }
        else if(value instanceof Map)
        {
            sb.append('{');
            Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) value).entrySet().iterator();
            while(it.hasNext())
            {
                Map.Entry<?, ?> e = it.next();
                writeString(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                if(it.hasNext())
                {
                    sb.append(',');
                }
            }
            sb.append('}');
        }
        else if(value instanceof List)
        {
            sb.append('[');
            List<?> list = (List<?>) value;
            for(int i = 0; i < list.size(); i++)
            {
                if(i > 0)
                {
                    sb.append(',');
                }
                write(sb, list.get(i));
            }
            sb.append(']');
        }
        else
        {
            writeString(sb, value.toString());
        }
    }

    private static void writeString(StringBuilder sb, String s)
    {
        sb.append('"');
        for(int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if(c == '"' || c == '\\')
            {
                sb.append('\\').append(c);
            }
            else if(c < 0x20)
            {
                sb.append(String.format("\\u%04x", (int) c));
            }
            else
            {
                sb.append(c);
            }
        }
        sb.append('"');
    }

    private Object value()
    {
        skipSpace();
        if(pos >= text.length())
        {
            throw error("unexpected end");
        }
        char c = text.charAt(pos);
        if(c == '{')
        {
            return object();
        }
        if(c == '[')
        {
            return array();
        }
        if(c == '"')
        {
            return string();
        }
        if(text.startsWith("true", pos))
        {
            pos += 4;
            return Boolean.TRUE;
        }
        if(text.startsWith("false", pos))
        {
            pos += 5;
            return Boolean.FALSE;
        }
        if(text.startsWith("null", pos))
        {
            pos += 4;
            return null;
        }
        return number();
    }

    private Map<String, Object> object()
    {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        pos++;
        skipSpace();
        if(peek() == '}')
        {
            pos++;
            return map;
        }
        while(true)
        {
            skipSpace();
            if(peek() != '"')
            {
                throw error("expected a key");
            }
            String key = string();
            skipSpace();
            expect(':');
            map.put(key, value());
            skipSpace();
            if(peek() == ',')
            {
                pos++;
                continue;
            }
            expect('}');
            return map;
        }
    }

    private List<Object> array()
    {
        List<Object> list = new ArrayList<Object>();
        pos++;
        skipSpace();
        if(peek() == ']')
        {
            pos++;
            return list;
        }
        while(true)
        {
            list.add(value());
            skipSpace();
            if(peek() == ',')
            {
                pos++;
                continue;
            }
            expect(']');
            return list;
        }
    }

    private String string()
    {
        StringBuilder sb = new StringBuilder();
        pos++;
        while(true)
        {
            if(pos >= text.length())
            {
                throw error("unterminated string");
            }
            char c = text.charAt(pos++);
            if(c == '"')
            {
                return sb.toString();
            }
            if(c != '\\')
            {
                sb.append(c);
                continue;
            }
            char e = text.charAt(pos++);
            switch(e)
            {
                case 'b':
                    sb.append('\b');
                    break;
                case 'f':
                    sb.append('\f');
                    break;
                case 'n':
                    sb.append('\n');
                    break;
                case 'r':
                    sb.append('\r');
                    break;
                case 't':
                    sb.append('\t');
                    break;
                case 'u':
                    sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    pos += 4;
                    break;
                // An unknown escape keeps its letter, so \q reads as q, where standard JSON
                // rejects the text.
                default:
                    sb.append(e);
            }
        }
    }

    private Number number()
    {
        int start = pos;
        // The scan takes any run of these characters, so a leading plus, as in +5, reads as 5,
        // though standard JSON forbids it.
        while(pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0)
        {
            pos++;
        }
        String s = text.substring(start, pos);
        if(s.isEmpty())
        {
            throw error("unexpected character");
        }
        if(s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0)
        {
            return Long.valueOf(s);
        }
        return Double.valueOf(s);
    }

    private char peek()
    {
        return pos < text.length() ? text.charAt(pos) : '\0';
    }

    private void expect(char c)
    {
        if(peek() != c)
        {
            throw error("expected '" + c + "'");
        }
        pos++;
    }

    private void skipSpace()
    {
        while(pos < text.length() && Character.isWhitespace(text.charAt(pos)))
        {
            pos++;
        }
    }

    private IllegalArgumentException error(String message)
    {
        return new IllegalArgumentException("JSON: " + message + " at " + pos);
    }
}
