/*
 * A process-wide logger that sends each timestamped message to the Android warning log and, while
 * a file is set, also appends it to that file. The static methods forward to a lazily created
 * single instance. setLoggingFile opens the file in append mode and replaces any earlier writer,
 * and endFileLogging closes the writer. Messages logged between those two calls also reach the
 * file.
 */
package co.touchlab.android.onesecondeveryday.util;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OseLogger
{
    private static OseLogger sInstance;

    /**
     * Prefix made of the bracketed year, month and day followed by 24-hour time.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat( "[yyyy MM dd HH:mm:ss]");
    private OutputStreamWriter mFileWriter;

    public static OseLogger getInstance(){
        if(sInstance == null){
            sInstance = new OseLogger();
        }
        return sInstance;
    }

    public static void logMessage( String tag, String message){
        getInstance().logMessageImpl( tag, message );
    }

    public static void setLoggingFile( File file){
        getInstance().setLoggingFileImpl( file );
    }

    public static void endFileLogging(){
        getInstance().endFileLoggingImpl();
    }

    private OseLogger(){

    }

    private void setLoggingFileImpl(File file){
        OutputStream outputStream = null;
        try
        {
            outputStream = new FileOutputStream( file, true );
        }
        catch( FileNotFoundException e )
        {
           e.printStackTrace();
        }
        // The old writer is closed only once the new file has opened, so a failed open leaves
        // logging on the previous file.
        if(outputStream != null){
            endFileLoggingImpl();
            mFileWriter = new OutputStreamWriter(outputStream);
        }
    }

    private void logMessageImpl( String tag, String message){
        String finalMsg = buildMessage( tag, message );
        Log.w( tag, finalMsg  );
        if(mFileWriter != null){
            try
            {
                mFileWriter.append( finalMsg + "\n" );
            }
            catch( IOException e )
            {
                e.printStackTrace();
            }
        }
    }

    private void endFileLoggingImpl(){
        if(mFileWriter != null) {
            try
            {
                mFileWriter.close();
            }
            catch( IOException e )
            {
                e.printStackTrace();
            }
            // Clearing the field makes logMessageImpl skip the file until a new one is set.
            mFileWriter = null;
        }
    }

    private String buildMessage( String tag, String message){
        // E.g. tag "Cam" and message "hi" give "<date> (Cam ) hi"; a null or empty tag leaves out
        // the parenthesised part.
        return getFormattedDate() + ( ( tag != null && tag.length() > 0 ) ? " (" + tag + " )" : "" ) + " " + message;
    }

    private String getFormattedDate(){
        return mDateFormat.format( new Date() );
    }

}
