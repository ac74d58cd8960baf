/*
 * Stores and reads one identifier string in a text file on external storage, where each line pairs
 * the key from f() with the value. b() reports whether the store can be used: the storage
 * permission must be granted and external storage must be mounted. c() reads the value and
 * a(String) writes it. Both lock this instance, so a read and a write on the same object never run
 * at once.
 */
package com.tencent.android.tpush.stat.b;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Iterator;

public class b
  extends h
{
  public b(Context context, int i)
  {
    super(context, i);
  }
  
  @Override
  public int a()
  {
    return 2;
  }
  
  @Override
  protected boolean b()
  {
    // The permission check uses the inherited field b. Both the permission and the mounted state
    // must hold, or the result is false.
    return (com.tencent.android.tpush.stat.a.f.a(this.b, "android.permission.WRITE_EXTERNAL_STORAGE")) && (Environment.getExternalStorageState().equals("mounted"));
  }
  
  @Override
  protected String c()
  {
    synchronized (this)
    {
      a_4.b("read mid from InternalStorage");
      try
      {
        // The file sits at path e(), relative to the external storage root.
        File file = new File(Environment.getExternalStorageDirectory(), e());
        if (file != null)
        {
          Iterator<String> iterator = a.a(file).iterator();
          while (iterator.hasNext())
          {
            // each line has the form "key,mid"
            String[] parts = iterator.next().split(",");
            // Only the first line with exactly two parts and a key equal to f() counts. A value
            // that contains a comma splits into more parts and is skipped.
            if ((parts.length == 2) && (parts[0].equals(f())))
            {
              a_4.b("read mid from InternalStorage:" + parts[1]);
              return parts[1];
            }
          }
        }
      }
      catch (Throwable throwable)
      {
        // Any throwable is logged and the method falls through to null, so callers get the same
        // null for an error as for no match.
        a_4.d(throwable.toString());
      }
      return null;
    }
  }
  
  @Override
  protected void a(String mid)
  {
    synchronized (this)
    {
      a_4.b("write mid to InternalStorage");
      BufferedWriter writer = null;
      try
      {
        // The path d() under the external storage root goes to a.a before the file at e() is
        // opened.
        a.a(Environment.getExternalStorageDirectory() + "/" + d());
        File file = new File(Environment.getExternalStorageDirectory(), e());
        if (file != null)
        {
          // FileWriter without append mode replaces the whole file, so afterwards it holds only
          // the single line "key,mid".
          writer = new BufferedWriter(new FileWriter(file));
          writer.write(f() + "," + mid);
          writer.write("\n");
        }
      }
      catch (Throwable throwable)
      {
        a_4.d(throwable.toString());
      }
      finally
      {
        // The writer is closed even when writing fails. An error from close is ignored.
        if (writer != null) {
          try
          {
            writer.close();
          }
          catch (Exception ignored) {}
        }
      }
    }
  }
}
