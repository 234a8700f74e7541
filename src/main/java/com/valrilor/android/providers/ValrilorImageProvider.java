/*
 * Saves bitmaps as JPEG files in the app's external cache and serves them back through a content
 * provider keyed by file name. writeImageToCache writes the file under a random name, then queries
 * this provider for that name and logs the path and MIME type the cursor reports. onCreate
 * registers a single pattern for any one-segment path. query answers such a URI with a one-row
 * cursor describing the file. openFile returns a read-only descriptor after checking that the
 * resolved path stays inside the cache directory.
 */
package com.valrilor.android.providers;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.MediaColumns;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class ValrilorImageProvider extends ContentProvider
{
    private static final String TAG = "ValrilorImageProvider";
    /**
     * Shared by the URIs built in writeImageToCache and the pattern registered in onCreate, so the
     * two must match.
     */
    public static final String AUTHORITY = "com.valrilor.renders";
    private final int MATCH_CODE = 1;
    
    private UriMatcher uriMatcher;

    public ValrilorImageProvider()
    {
        
    }
    
    public static String writeImageToCache(Context context, Bitmap image)
    {
        // Math.round over [0,10000) yields 0 to 10000, so a name is drawn again while one with it
        // is still in the cache.
        String randomFileName;
        File cacheFile;
        do {
            randomFileName = Math.round(Math.random() * 10000) + ".jpg";
            // Example: a draw of 0.4237 rounds to 4237, giving 4237.jpg in the external cache
            // directory.
            cacheFile = new File(context.getExternalCacheDir().getAbsolutePath() + File.separator + randomFileName);
        } while (cacheFile.exists());
        try
        {
            cacheFile.createNewFile();
            FileOutputStream fo = new FileOutputStream(cacheFile);
            // Quality 100 is the encoder's highest setting; an IOException here is printed and the
            // name is still returned.
            image.compress(Bitmap.CompressFormat.JPEG, 100, fo);
            fo.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        ContentProviderClient provider = context.getContentResolver().acquireContentProviderClient(ValrilorImageProvider.AUTHORITY);
        try
        {
            Cursor c = provider.query(Uri.parse("content://" + ValrilorImageProvider.AUTHORITY + "/" + randomFileName), null, null, null, null);
            c.moveToFirst();
            String filePath = c.getString(c.getColumnIndexOrThrow(Images.ImageColumns.DATA));
            String contentType = c.getString(c.getColumnIndexOrThrow(MediaColumns.MIME_TYPE));
            
            Log.d(TAG, "Cursor filePath: " + filePath + ", content type: " + contentType);
            c.close();
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
        // Runs after the catch, so the client acquired above is handed back even when the query
        // threw RemoteException.
        provider.release();
        
        // Callers get the bare file name, not a path or URI, and can build the content URI from it
        // with AUTHORITY.
        return randomFileName;
    }
    
    @Override
    public boolean onCreate()
    {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "*", MATCH_CODE); // `*` matches any single path segment
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        Log.d(TAG, "Openin file, uri: " + uri.toString() + ", mode: " + mode);
        switch(uriMatcher.match(uri))
        {
            case MATCH_CODE:
            {
                File cacheDir = getContext().getExternalCacheDir();
                String filePath = cacheDir.getAbsolutePath() + File.separator + uri.getLastPathSegment();
                File file = new File(filePath);
                try
                {
                    // Canonical paths resolve any .. segments and links, so requiring the cache
                    // directory plus a separator as prefix rejects names that lead outside it, and
                    // also the directory itself.
                    String basePath = cacheDir.getCanonicalPath();
                    if (!file.getCanonicalPath().startsWith(basePath + File.separator))
                    {
                        throw new FileNotFoundException("Unsupported uri: " + uri.toString());
                    }
                }
                catch (FileNotFoundException e)
                {
                    // FileNotFoundException is a subclass of IOException, so it is rethrown here
                    // unchanged instead of being caught by the broader handler below.
                    throw e;
                }
                catch (IOException e)
                {
                    // A failure to resolve either canonical path is reported the same way as a URI
                    // outside the cache.
                    throw new FileNotFoundException("Unsupported uri: " + uri.toString());
                }
                
                // The mode argument is not used; the file is opened read-only whatever the caller
                // asked for.
                ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                
                return pfd;
            }
            default:
            {
                Log.d(TAG, "Unsupported uri: " + uri);
                break;
            }
        }
        
        // Reached only when the matcher rejects the URI, after the log line in the default case.
        throw new FileNotFoundException("Unsupported uri: " + uri.toString());
    }
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder)
    {
        Log.d(TAG, "Projection: ");
        if (projection != null)
        {
            for (String value: projection)
            {
                Log.d(TAG, "- " + value);
            }
        }
        ImageCursor cursor;
        switch(uriMatcher.match(uri))
        {
            case MATCH_CODE: 
            {
                // The row is built from the name alone without touching the file, so it is
                // returned even when no such file exists.
                String filePath = getContext().getExternalCacheDir() + File.separator + uri.getLastPathSegment();
                cursor = new ImageCursor();
                // Values follow ImageCursor's column order: the id is the file name, orientation
                // 0, DATE_TAKEN the time of the query, and the display name a fixed label.
                cursor.addRow(
                        new Object[]
                        {
                                uri.getLastPathSegment(), 
                                filePath, 
                                0, 
                                "image/jpeg", 
                                new Date(), 
                                "Valrilor"
                        }
                );
                break;
            }
            default:
            {
                Log.e(TAG, "Unsupported URI: " + uri);
                // An unmatched URI gets an empty cursor with the same columns rather than null.
                cursor = new ImageCursor();
                break;
            }
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs)
    {
        return 0;
    }

    
    /**
     * The projection passed to query is only logged, so every cursor carries all six of these
     * columns in this order.
     */
    private class ImageCursor extends MatrixCursor
    {
        public ImageCursor()
        {
            super(new String[] 
                {
                    BaseColumns._ID,
                    ImageColumns.DATA,
                    ImageColumns.ORIENTATION,
                    ImageColumns.MIME_TYPE,
                    ImageColumns.DATE_TAKEN,
                    ImageColumns.DISPLAY_NAME,
                }
            );
        }
    }
}
