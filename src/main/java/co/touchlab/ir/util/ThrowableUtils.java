/*
 * Builds a fingerprint of a throwable from its stack and passes it to Hash.md5, so the same crash
 * site yields the same input string.
 */
package co.touchlab.ir.util;

public class ThrowableUtils {
    public static String hashThrowable(Throwable t){
        String stackString = stackFromThrowable(t);
        return Hash.md5(stackString);
    }

    private static String stackFromThrowable(Throwable t) {
        StringBuilder sb = new StringBuilder();
        appendStack(t, sb);
        return sb.toString();
    }

    private static void appendStack(Throwable t, StringBuilder sb) {
        for(StackTraceElement stackTraceElement : t.getStackTrace()){
            String className = stackTraceElement.getClassName();

            // Platform and common library frames are skipped. Each kept frame adds its class name
            // and line number, e.g. "com.example.Foo.42\n", without the method name.
            if(!className.startsWith("android.") && !className.startsWith("java.") && !className.startsWith("javax.")
                    && !className.startsWith("com.android.") && !className.startsWith("dalvik.") && !className.startsWith("org.apache.")
                    && !className.startsWith("org.json.") && !className.startsWith("org.w3c.") && !className.startsWith("org.xml.")
                    && !className.startsWith("org.xmlpull."))
                sb.append(className).append(".").append(stackTraceElement.getLineNumber()).append("\n");
        }
        // This checks the whole builder, so a cause's class name is added whenever any frame has
        // been kept so far, including frames from outer throwables.
        if(sb.length() > 0)
            sb.append(t.getClass().getName());

        if(t.getCause() != null)
            appendStack(t.getCause(), sb);
    }
}
