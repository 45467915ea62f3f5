/*
 * Creates and writes files under the app's internal files folder, with every path taken relative
 * to it. saveStream copies an input stream into the folder plus the file name and returns that
 * file, or null after a failed copy.
 */
package com.fw.gps.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileStore {
	private String basePath;

	public FileStore() {
		basePath = Application.getAppContext().getFilesDir().getAbsolutePath()
				+ "/";
	}

	public File createFile(String path) throws IOException {
		File file = new File(basePath + path);
		// An existing file is kept rather than replaced, and the output stream opened on it
		// afterwards truncates it.
		file.createNewFile();
		return file;
	}

	public File makeDir(String path) {
		File file = new File(basePath + path);
		file.mkdir();
		return file;
	}

	public boolean fileExists(String path) {
		File file = new File(basePath + path);
		return file.exists();
	}

	public File saveStream(String folder, String fileName, InputStream in) {
		File file = null;

		OutputStream output = null;
		try {

			makeDir(folder);
			// Folder and name are joined directly, so the folder needs a trailing separator:
			// "maps" and "a.png" give "mapsa.png".
			file = createFile(folder + fileName);

			output = new FileOutputStream(file);

			byte buffer[] = new byte[4 * 1024];
			int size = 0;

			while ((size = in.read(buffer)) != -1) {
				output.write(buffer, 0, size);
			}

			output.flush();

		} catch (IOException e) {
			e.printStackTrace();
			// a partly written file is no copy: it goes, so the next call fetches the whole stream
			if (file != null)
				file.delete();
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

}
