/*
 * Looks up asset paths inside a stack of zip archives, searching the newest first. On Android it
 * can also copy a file into a cache directory so that the file exists as a plain file on disk.
 * addArchive opens each zip and puts it at the front of the list. resolve and listArchives then
 * walk that list in order, wrapping each lookup in an ArchiveFileHandle.
 */
package app.assets;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipFile;

import app.Gdx;
import app.PlatformInfo;
import files.FileHandle;
import loaders.FileHandleResolver;
import platform.PlatformServices;
import platform.Profiler;

public class ArchiveFileHandleResolver implements FileHandleResolver {
	/**
	 * Open archives in search order; index 0 is the one added last.
	 */
	private final ArrayList<ZipFile> archives;

	Profiler profiler = PlatformServices.getInstance().profiler();

	/**
	 * Returns file unchanged when not on Android, and null when it does not exist. Otherwise it
	 * returns a handle that a plain FileHandle on the same path can see, copying the bytes into
	 * the cache only when needed.
	 */
	public static FileHandle cacheLocally(FileHandle file) throws IOException {
		// only Android needs a local copy
		if (Gdx.Logger.getPlatform() != PlatformInfo.PlatformType.Android) return file;

		// doesn't exist
		if (!file.exists()) return null;

		// if the file is directly accessible, we're fine
		if (new FileHandle(file.path()).exists()) return file;

		// otherwise copy it into the cache directory
		File cacheDir = PlatformServices.getInstance().cacheDirectory();
		if (cacheDir == null) cacheDir = new File(Gdx.Files.local("cache").path());

		// The copy is placed by file name only, so same-named files from different directories map
		// to one cached path.
		FileHandle cachedFile = Gdx.Files.absolute(cacheDir.getAbsolutePath() + "/" + file.name());
		// An existing copy of equal length is taken as current and returned without copying again.
		if (cachedFile.exists() && cachedFile.length() == file.length()) {
			// setReadable(true, false) grants read access to every user, not only the owner.
			cachedFile.file().setReadable(true, false);
			return cachedFile;
		}

		OutputStream out = cachedFile.write(false);
		InputStream in = null;
		try {
			in = file.read();

			int numRead = 0;
			byte[] buffer = new byte[64 * 1024];
			while (true) {
				numRead = in.read(buffer);
				if (numRead <= 0) break;
				out.write(buffer, 0, numRead);
			}
		} finally {
			// The nested finally still closes the input stream if closing the output throws.
			try {
				out.close();
			} finally {
				if (in != null) in.close();
			}
		}

		cachedFile.file().setReadable(true, false);
		return cachedFile;
	}

	public ArchiveFileHandleResolver() {
		super();
		this.archives = new ArrayList<ZipFile>();
	}

	public void addArchive(FileHandle archiveFile) {
		try {
			// Newer archives go first, so their entries override same-named ones in older ones.
			archives.add(0, new ZipFile(archiveFile.file()));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public FileHandle resolve(String fileName) {
		ArchiveFileHandle result = null;

		for (ZipFile archive : archives) {
			profiler.begin("ArchiveFileHandleResolver.resolve");
			try {
				result = new ArchiveFileHandle(archive, fileName);
				if (result.exists()) {
					return result;
				}
			} finally {
				profiler.end();
			}
		}

		// Reached only on a miss: this is the non-existing handle from the last archive tried, or
		// null when no archive was added.
		return result;
	}

	public FileHandle[] listArchives(String path) {
		ArrayList<FileHandle> result = new ArrayList<FileHandle>();
		for (ZipFile archive : archives) {
			ArchiveFileHandle file = new ArchiveFileHandle(archive, path);
			if (file.exists()) result.add(file);
		}

		return result.toArray(new FileHandle[result.size()]);
	}
}
