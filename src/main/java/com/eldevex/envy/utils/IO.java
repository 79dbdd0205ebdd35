package com.eldevex.envy.utils;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class IO {

	/**
	 * Downloads an image from a given URL to the cache folder
	 *
	 * @param src Image url
	 * @param fileName The name of the image to be cached
	 *
	 * @return The full path of the image, an error message if the server didn't answer with HTTP 200,
	 *         null if image couldn't be downloaded
	 */
	public static String downloadImageToCache(Context context, String src, String fileName)
	{
		HttpURLConnection connection = null;

		try
		{
			// HttpURLConnection serves both http and https URLs.
			connection = (HttpURLConnection) new URL(src).openConnection();

			connection.connect();
			if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK)
				return "Server returned HTTP " + connection.getResponseCode()	+ " " + connection.getResponseMessage();

			// getExternalCacheDir() can return null when external storage is unavailable. That
			// ends in the outer catch and a null return.
			String filePath = context.getExternalCacheDir().getPath() + "/" + fileName;

		    InputStream input = null;
			OutputStream output = null;

		    try
			{
		        input = connection.getInputStream();
		        output = new FileOutputStream(filePath);

		        byte data[] = new byte[4096];
		        int count;

		        while ((count = input.read(data)) != -1)
		            output.write(data, 0, count);
		    }
			catch (Exception ignored)
			{
				// A failed copy returns null and may leave a partly written file at filePath.
				return null;
		    }
			finally
			{
		        try
				{
		            if (output != null)
		                output.close();

		            if (input != null)
		                input.close();
		        }
				catch (IOException ignored)
				{
				}
		    }

			return filePath;
		}
		catch (Exception ignored)
		{
		}
		finally
		{
		    // Runs on every exit, including the early return of the non-200 message.
		    if (connection != null)
		        connection.disconnect();
		}

		return null;
	}
}
