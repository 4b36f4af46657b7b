/*
 * Stand-in for the maker's threading library
 * (co.touchlab.android.threading.tasks.persisted.storage.DefaultPersistedTaskQueue): a small working
 * replacement written from its callers.
 */
package co.touchlab.android.threading.tasks.persisted.storage;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import co.touchlab.android.threading.tasks.persisted.PersistedTask;
import co.touchlab.android.threading.tasks.persisted.PersistedTaskQueue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * The process's persisted queue. Tasks are kept as JSON (class name plus fields, Uri fields as
 * strings) in a file in the app's files dir, and queued again when the queue is loaded. A new
 * Application (as Robolectric makes for each test) gets a new queue.
 */
public class DefaultPersistedTaskQueue extends PersistedTaskQueue
{
    private static final String TAG = "PersistedTaskQueue";
    private static final String FILE_NAME = "persisted_tasks.json";
    private static DefaultPersistedTaskQueue instance;

    private final File file;
    private final Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(Uri.class, new UriAdapter()).create();

    DefaultPersistedTaskQueue(Context context)
    {
        super(context, "persisted");
        file = new File(context.getFilesDir(), FILE_NAME);
        restore(load());
    }

    public static synchronized DefaultPersistedTaskQueue getInstance(Context context)
    {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app)
        {
            instance = new DefaultPersistedTaskQueue(app);
        }
        return instance;
    }

    @Override
    protected void store(List<PersistedTask> tasks)
    {
        JsonArray array = new JsonArray();
        for (PersistedTask task : tasks)
        {
            JsonObject entry = new JsonObject();
            entry.addProperty("type", task.getClass().getName());
            entry.add("task", gson.toJsonTree(task));
            array.add(entry);
        }
        File temp = new File(file.getPath() + ".tmp");
        try
        {
            Writer writer = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
            try
            {
                gson.toJson(array, writer);
            }
            finally
            {
                writer.close();
            }
            if (!temp.renameTo(file))
            {
                throw new IOException("Cannot replace " + file);
            }
        }
        catch (IOException e)
        {
            Log.e(TAG, "Could not store tasks", e);
        }
    }

    private List<PersistedTask> load()
    {
        List<PersistedTask> tasks = new ArrayList<PersistedTask>();
        if (!file.exists())
        {
            return tasks;
        }
        try
        {
            Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            try
            {
                for (JsonElement element : new JsonParser().parse(reader).getAsJsonArray())
                {
                    JsonObject entry = element.getAsJsonObject();
                    try
                    {
                        Class<?> type = Class.forName(entry.get("type").getAsString(), true, getClass().getClassLoader());
                        tasks.add((PersistedTask) gson.fromJson(entry.get("task"), type));
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "Could not restore " + entry.get("type"), e);
                    }
                }
            }
            finally
            {
                reader.close();
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Could not read " + file, e);
        }
        return tasks;
    }

    private static class UriAdapter extends TypeAdapter<Uri>
    {
        @Override
        public void write(JsonWriter out, Uri value) throws IOException
        {
            if (value == null)
            {
                out.nullValue();
            }
            else
            {
                out.value(value.toString());
            }
        }

        @Override
        public Uri read(JsonReader in) throws IOException
        {
            if (in.peek() == JsonToken.NULL)
            {
                in.nextNull();
                return null;
            }
            return Uri.parse(in.nextString());
        }
    }
}
