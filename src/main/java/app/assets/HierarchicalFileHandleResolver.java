/*
 * Registered zip archives are searched before the internal files, and a name that is not found is
 * retried in each parent directory. Internal directories are listed from an index read out of
 * files.txt at construction, which WrappedFileHandle.list consults instead of asking the delegate.
 * Both lookups and listings are memoised in maps that addArchive clears, so a result stays fixed
 * until another archive is added.
 */
package app.assets;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.platform.Tracing;
import com.zallalia.fastlikeafox.resources.ArchiveFileHandleResolver;

/** Resolves files against the internal files, searching parent directories, and lists directories across archives and internal files. */
public class HierarchicalFileHandleResolver implements FileHandleResolver {
	/**
	 * Forwards to a libGDX handle but overrides exists and list. It rewraps child, parent and
	 * sibling so that navigation keeps these overrides.
	 */
	private class WrappedFileHandle extends FileHandle {
		private FileHandle delegate;

		public WrappedFileHandle(FileHandle delegate) {
			this.delegate = delegate;
		}

		@Override
		public FileHandle child(String name) {
			return new WrappedFileHandle(delegate.child(name));
		}

		@Override
		public boolean isDirectory() {
			return delegate.isDirectory();
		}

		@Override
		public boolean exists() {
			// A handle counts as existing only if a stream can be opened; both IOException and
			// GdxRuntimeException mean it is absent.
			try {
				read().close();
				return true;
			} catch (IOException e) {
			} catch (GdxRuntimeException e) {}
			return false;
		}

		@Override
		public String extension() {
			return delegate.extension();
		}

		@Override
		public boolean equals(Object obj) {
			return delegate.equals(obj);
		}

		@Override
		public File file() {
			return delegate.file();
		}

		@Override
		public long length() {
			return delegate.length();
		}

		@Override
		public FileHandle[] list() {
			ArrayList<FileHandle> results = new ArrayList<FileHandle>();
			// Without the files.txt index, which is built only on Android and Desktop, every
			// directory lists as empty.
			if (internalFiles == null) return new FileHandle[0];
			String prefix = path().length() == 0 ? "" : path() + "/";
			for (int i = 0; i < internalFiles.length; i++) {
				if (internalFiles[i].path().equals(path())) continue;
				if (!internalFiles[i].path().startsWith(prefix)) continue;
				// Keeps only direct children. For path "sprites", "sprites/a.png" has no '/' from
				// index 8 on and is kept, while "sprites/ui/b.png" has one at 10 and is dropped.
				if (internalFiles[i].path().indexOf('/', path().length() + 1) == -1)
					results.add(internalFiles[i]);
			}
			return results.toArray(new FileHandle[results.size()]);
		}

		@Override
		public int hashCode() {
			return delegate.hashCode();
		}

		@Override
		public void mkdirs() {
			delegate.mkdirs();
		}

		@Override
		public String name() {
			return delegate.name();
		}

		@Override
		public String nameWithoutExtension() {
			return delegate.nameWithoutExtension();
		}

		@Override
		public FileHandle parent() {
			return new WrappedFileHandle(delegate.parent());
		}

		@Override
		public String path() {
			return delegate.path();
		}

		@Override
		public String pathWithoutExtension() {
			return delegate.pathWithoutExtension();
		}

		@Override
		public BufferedInputStream read(int size) {
			return delegate.read(size);
		}

		@Override
		public InputStream read() {
			return delegate.read();
		}

		@Override
		public String readString(String charset) {
			return delegate.readString(charset);
		}

		@Override
		public String toString() {
			return delegate.toString();
		}

		@Override
		public FileHandle sibling(String name) {
			return new WrappedFileHandle(delegate.sibling(name));
		}

		@Override
		public Files.FileType type() {
			return delegate.type();
		}

		@Override
		public OutputStream write(boolean append) {
			return delegate.write(append);
		}
	}

	ArchiveFileHandleResolver archiveResolver;
	FileHandle notFound;

	/**
	 * Paths from files.txt, one per line; null on platforms other than Android and Desktop.
	 */
	FileHandle[] internalFiles;
	HashMap<String, FileHandle[]> directoryCache;
	HashMap<String, FileHandle> fileCache;

	Tracing profiler;

	public HierarchicalFileHandleResolver() {
		super();
		archiveResolver = new ArchiveFileHandleResolver();
		directoryCache = new HashMap<String, FileHandle[]>();
		fileCache = new HashMap<String, FileHandle>();
		notFound = new FileHandle("");
		profiler = PlatformUtil.getInstance().getTracing();

		if (Gdx.app.getType() == Application.ApplicationType.Android || Gdx.app.getType() == Application.ApplicationType.Desktop) {
			String[] files = Gdx.files.internal("files.txt").readString().split("\\n");
			internalFiles = new FileHandle[files.length];

			int i = 0;
			for (String file : files) {
				internalFiles[i] = Gdx.files.internal(file);
				i += 1;
			}
		}
	}

	/** Adds an archive in front of the earlier ones. Listings and lookups cached before it are dropped. */
	public void addArchive(FileHandle archiveFile) {
		archiveResolver.addArchive(archiveFile);
		directoryCache.clear();
		fileCache.clear();
	}

	@Override
	public FileHandle resolve(String fileName) {
		return resolveFile(fileName, false);
	}

	public FileHandle[] listDirectory(String path) {
		// A cached listing is the same array each time, so callers must not modify it.
		if (directoryCache.containsKey(path)) return directoryCache.get(path);

		HashMap<String, FileHandle> result = new HashMap<String, FileHandle>();

		FileHandle[] archives = archiveResolver.resolveAll(path);
		for (FileHandle archive : archives) {
			for (FileHandle child : archive.list()) {
				// Put-if-absent keeps the first handle per path, so the archive searched first
				// wins and internal files only fill gaps.
				if (!result.containsKey(child.path())) result.put(child.path(), child);
			}
		}

		FileHandle dir = new WrappedFileHandle(Gdx.files.internal(path));
		FileHandle[] files = dir.list();

		for (FileHandle child : files) {
			if (!result.containsKey(child.path())) {
				Gdx.app.log("HierarchicalFileHandleResolver", "list " + path + " => " + child.path());
				result.put(child.path(), child);
			}
		}

		// The order of the returned handles follows HashMap iteration, not names or sources.
		FileHandle[] out = result.values().toArray(new FileHandle[result.size()]);
		directoryCache.put(path, out);
		return out;
	}

	public FileHandle resolveFile(String fileName, boolean allowClasspath) {
		// The cache is keyed by the requested name, not by the candidate path that matched.
		FileHandle cached = fileCache.get(fileName);
		if (cached != null) {
			if (cached == notFound) return null;
			return cached;
		}

		String[] tokens = fileName.split("/");

		// try the file name in each parent directory, from the deepest one up to the root
		for (int i = tokens.length - 1; i >= 0; i--) {
			String candidatePath = "";
			for (int j = 0; j < i; j++) {
				candidatePath += tokens[j] + "/";
			}

			// For "levels/forest/tree.png" the candidates are "levels/forest/tree.png", then
			// "levels/tree.png", then "tree.png"; only the directory prefix shrinks.
			candidatePath += tokens[tokens.length - 1];
			// Registered archives come before the internal files, as in listDirectory.
			FileHandle archived = archiveResolver.resolve(candidatePath);
			// Both null and a non-existing handle count as a miss, so the internal file for the
			// same candidate is tried next.
			if (archived != null && archived.exists()) {
				Gdx.app.log("HierarchicalFileHandleResolver", fileName + " => " + candidatePath + " (archive)");
				fileCache.put(fileName, archived);
				return archived;
			}
			FileHandle file = new WrappedFileHandle(Gdx.files.internal(candidatePath));
			if (file.exists()) {
				Gdx.app.log("HierarchicalFileHandleResolver", fileName + " => " + candidatePath + " (internal)");
				fileCache.put(fileName, file);
				return file;
			}
		}

		// When nothing matched, a handle for the original name is cached and returned even though
		// it does not exist, so callers must check exists(). Later calls skip the search until
		// addArchive clears the cache.
		FileHandle file = new WrappedFileHandle(Gdx.files.internal(fileName));
		fileCache.put(fileName, file);
		return file;
	}
}
