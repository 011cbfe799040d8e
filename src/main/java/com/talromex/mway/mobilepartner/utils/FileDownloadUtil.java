package com.talromex.mway.mobilepartner.utils;

import android.os.Environment;

import com.talromex.mway.mobilepartner.provider.settings.RcsSettings;
import com.talromex.mway.mobilepartner.services.ServiceManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloadUtil {

	/**
	 * Read once at class load. Paths are joined by plain concatenation, so separators must come
	 * from the directory string or the arguments.
	 */
	private static String SDPATH = ServiceManager.getStorageService().getContentShareDir();

	public static boolean rename(String tmp, String submit) {
		File tmpFile = new File(tmp);
		File newFile = new File(submit);
		return tmpFile.renameTo(newFile);
	}

	/**
	 * Any existing file is deleted first. createNewFile throws IOException if the file cannot be
	 * created.
	 */
	public static File createSDFile(String fileName) throws IOException {
		File file = new File(SDPATH + fileName);
		if (file.exists()) {
			file.delete();
		}
		file.createNewFile();
		return file;
	}

	/**
	 * Also creates a directory named after the IMS user name under the share directory. mkdir
	 * creates only the last level, and the target directory is made only while external storage is
	 * mounted. It is returned either way.
	 */
	public static File createSDDir(String dirName) {
		File userDir = new File(ServiceManager.getStorageService().getContentShareDir() + "/"
                + RcsSettings.getInstance().getUserProfileImsUserName());
        if (!userDir.exists()) {
            userDir.mkdir();
        }
		File dir = new File(SDPATH + dirName);
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			dir.getAbsolutePath();
			dir.mkdir();
		}
		return dir;
	}

	public static boolean isExistSDCard() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * Does not close inputStream; the caller owns it. Returns null when the file could not be
	 * created or when reading or copying the data fails. Errors are logged.
	 */
	public static File write2SDFromInput(String path, String fileName,
			InputStream inputStream) {
		File file = null;
		FileOutputStream output = null;
		try {
			File tempf = createSDDir(path);
			tempf.exists();
			file = createSDFile(path + fileName);
			file.exists();
			output = new FileOutputStream(file);
			byte buffer[] = new byte[1024];
			int len;
			while ((len=inputStream.read(buffer))>0) {
				output.write(buffer, 0, len);

			}
			output.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// A partial file is not kept, as a submit would make it the ring file.
			if (file != null) {
				file.delete();
			}
			file = null;
		} finally {
			try {
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}

	/**
	 * Returns 0 on success and -1 when the connection or download fails or the file could not be
	 * created. The input stream is closed in every case.
	 */
	public static int downFileAndSave(String urlStr, String path,
			String fileName) {
		InputStream inputStream = null;
		try {
			inputStream = getInputStreamFromUrl(urlStr);
			File resultFile = write2SDFromInput(path, fileName, inputStream);
			if (resultFile == null) {
				return -1;
			}

		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}finally{
            try {
            	if (inputStream != null) {
            		inputStream.close();
            	}
            } catch (IOException e) {
                
                e.printStackTrace();
            }
	    }

		return 0;
	}

	/**
	 * The caller must close the returned stream. An HTTP error status surfaces as an IOException
	 * from getInputStream.
	 */
	public static InputStream getInputStreamFromUrl(String urlStr)
			throws IOException {
		URL url = new URL(urlStr);
		HttpURLConnection urlCon = (HttpURLConnection) url.openConnection();
		InputStream inputStream = urlCon.getInputStream();
		return inputStream;
	}
}
