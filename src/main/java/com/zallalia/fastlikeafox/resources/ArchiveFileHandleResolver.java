/*
 * Resolves asset file names against a stack of zip archives and, on Android, copies zipped audio
 * into a real file on disk. addArchive pushes each archive to the front of mArchives, so resolve
 * and resolveAll search the most recently added archive first. resolve returns the first archive's
 * handle whose entry exists, while resolveAll collects every match in the same priority order.
 * makeRealFileFromZippedAudioFile is static and independent of that archive list.
 */
package com.zallalia.fastlikeafox.resources;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.platform.Tracing;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipFile;

public class ArchiveFileHandleResolver implements FileHandleResolver {
	Tracing mTracing;
	private final ArrayList<ZipFile> mArchives = new ArrayList<ZipFile>();
	
	public ArchiveFileHandleResolver() {
		mTracing = PlatformUtil.getInstance().getTracing();
	}
	
	public void addArchive(FileHandle archiveFile) {
		try {
			// Inserting at index 0 makes the latest archive shadow earlier ones that hold the same
			// entry name; an archive that fails to open is only logged and never added.
			mArchives.add(0, new ZipFile(archiveFile.file()));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public FileHandle resolve(String fileName) {
		// Stays null when no archives were added, so resolve then returns null.
		ArchiveFileHandle fileHandle = null;
		for (ZipFile archive : mArchives) {
			try {
				// The finally pairs every begin with an end, including the iteration that returns
				// early.
				mTracing.begin("ArchiveFileHandleResolver.resolve");
				fileHandle = new ArchiveFileHandle(archive, fileName);
				if (fileHandle.exists()) {
					return fileHandle;
				}
			} finally {
				mTracing.end();
			}
		}
		// If the file doesn't exist in any archive, the handle for the last
		// archive is returned. resolveAll should be used to make sure a file
		// exists and to get all the archives that contain it.
		return fileHandle;
	}

	public FileHandle[] resolveAll(String fileName) {
		ArrayList<FileHandle> result = new ArrayList<FileHandle>();
		for (ZipFile archive : mArchives) {
			FileHandle fileHandle = new ArchiveFileHandle(archive, fileName);
			if (fileHandle.exists()) {
				result.add(fileHandle);
			}
		}
		FileHandle[] temparray = new FileHandle[result.size()];
		return result.toArray(temparray);
	}

	public static FileHandle makeRealFileFromZippedAudioFile(FileHandle audioFile) throws IOException {
		// Off Android the handle is returned unchanged with no copy made.
		if (Gdx.app.getType() != Application.ApplicationType.Android) {
			return audioFile;
		}
		
		if (!audioFile.exists()) {
			return null;
		}
		
		// If a plain handle on the same path already exists, the audio is already a real file and
		// needs no copy.
		if (new FileHandle(audioFile.path()).exists()) {
			return audioFile;
		}
		
		File cacheDir = PlatformUtil.getInstance().getCacheDir();
		if (cacheDir == null) {
			cacheDir = new File(Gdx.files.local("cache").path());
		}
		
		FileHandle cacheFile = Gdx.files.absolute(cacheDir.getAbsolutePath() + "/" + audioFile.name());
		// A cached copy is reused only when its length matches the source, so a partial earlier
		// copy gets rewritten; the file is made readable by all users, not only its owner.
		if (cacheFile.exists() && cacheFile.length() == audioFile.length()) {
			cacheFile.file().setReadable(true, false);
			return cacheFile;
		} else {
			OutputStream out = cacheFile.write(false);
			InputStream in = null;
			try {
				in = audioFile.read();
				byte[] buffer = new byte[1024 * 64];
				while (true) {
					int read = in.read(buffer);
					if (read <= 0)
						break;
					out.write(buffer, 0, read);
				}
			} finally {
				// Nested finally makes sure the input is closed even if closing the output throws.
				try {
					out.close();
				} finally {
					if (in != null) {
						in.close();
					}
				}
			}
		}
		
		cacheFile.file().setReadable(true, false);
		return cacheFile;
	}
}
