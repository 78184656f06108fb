/*
 * Presents a path inside an open ZipFile as a libGDX FileHandle of type Classpath, so loaders can
 * read archive entries like ordinary files. Each handle records the matching entry, which is null
 * for directories and missing names. It also carries a directory flag, set either by scanning the
 * archive or by the caller. Reads stream straight from the ZipFile, while child, parent and
 * sibling build new handles on the same archive.
 */
package com.zallalia.fastlikeafox.resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;

public class ArchiveFileHandle extends FileHandle {
	final ZipFile archive;
	final ZipEntry entry;
	final boolean directory;

	/**
	 * Handles from this constructor, which child, parent and sibling use, never get the directory
	 * flag. exists() on them is therefore true only when getEntry finds an entry for the path.
	 */
	public ArchiveFileHandle(ZipFile archive, File entryPath) {
		super(entryPath, Files.FileType.Classpath);
		this.archive = archive;
		this.entry = archive.getEntry(entryPath.getPath());
		this.directory = false;
	}

	/**
	 * For "sprites", an entry "sprites/a.png" returns true, while "spritesheet.png" fails the '/'
	 * test at index 7.
	 */
	private boolean hasChildren(String entryPath) {
		// An entry with this exact name makes the path a file. Otherwise any longer entry name
		// that starts with the path and a '/' makes it a directory. This scans every entry in the archive.
		if (entry != null) return false;
		Enumeration<? extends ZipEntry> entries = this.archive.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			if (entry.getName().startsWith(entryPath))
				if (entry.getName().length() > entryPath.length() && (entryPath.isEmpty() || entryPath.endsWith("/")
						|| entry.getName().charAt(entryPath.length()) == '/'))
					return true;
		}
		return false;
	}

	@Override
	public FileHandle child(String name) {
		String entryName = name.replace('\\', '/');
		if (file.getPath().length() == 0) return new ArchiveFileHandle(archive, new File(entryName));
		return new ArchiveFileHandle(archive, new File(file, entryName));
	}

	@Override
	public boolean exists() {
		// A directory without an entry of its own still exists through the flag.
		return directory || this.entry != null;
	}

	@Override
	public long length() {
		// Reports the uncompressed size stored in the entry, which ZipEntry gives as -1 when it is
		// unknown.
		return this.entry.getSize();
	}

	@Override
	public FileHandle[] list() {
		Enumeration<? extends ZipEntry> entries = this.archive.entries();
		ArrayList<FileHandle> result = new ArrayList<FileHandle>();

		HashSet<String> seenDirectories = new HashSet<String>();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			int i = entry.getName().indexOf(path());

			if (i != 0 || (!path().isEmpty() && !entry.getName().startsWith(path() + "/"))) continue;						// not below our path

			String nameWithoutParent = entry.getName().substring(i + path().length());

			if (!path().isEmpty()) {																										// strip the separator following our path
				nameWithoutParent = nameWithoutParent.substring(1);
			}

			if (nameWithoutParent.isEmpty()) continue;																				// the directory entry of our path itself

			if (nameWithoutParent.contains("/")) {																					// if it contains a slash, it must be a subdirectory or a file in a subdirectory
				String subdir = nameWithoutParent.substring(0, nameWithoutParent.indexOf('/'));

				if (!path().isEmpty()) {
					subdir = path() + "/" + subdir;
				}

				if (seenDirectories.contains(subdir)) continue;											// already added

				seenDirectories.add(subdir);
				// The explicit flag avoids another scan. For path "a" with entries "a/c/d.png" and
				// "a/c/e.png", a single directory handle "a/c" is added.
				result.add(new ArchiveFileHandle(this.archive, subdir, true));

			} else {
				result.add(new ArchiveFileHandle(this.archive, entry.getName()));							// ok, not a subdirectory, simple file below us, just add it as is
			}
		}

		return result.toArray(new FileHandle[result.size()]);
	}

	@Override
	public FileHandle parent() {
		File parent = this.file.getParentFile();
		// A top-level entry's parent is the root handle with an empty path, and that handle lists
		// every top-level name.
		if (parent == null) {
			if (type == Files.FileType.Absolute)
				parent = new File("/");
			else
				parent = new File("");
		}

		return new ArchiveFileHandle(this.archive, parent);
	}

	@Override
	public InputStream read() {
		try {
			return archive.getInputStream(entry);
		} catch (IOException e) {
			// IOException is rethrown unchecked, since this override of read() cannot declare it.
			throw new GdxRuntimeException("File not found: " + this.file + " (Archive)");
		}
	}

	@Override
	public FileHandle sibling (String name) {
		String entryName = name.replace('\\', '/');
		if (file.getPath().length() == 0) throw new GdxRuntimeException("Cannot get the sibling of the root.");
		return new ArchiveFileHandle(archive, new File(file.getParent(), entryName));
	}

	public ArchiveFileHandle(ZipFile archive, String entryPath) {
		// Backslashes become '/', the separator that zip entry names use.
		super(entryPath.replace('\\', '/'), Files.FileType.Classpath);
		this.archive = archive;
		this.entry = archive.getEntry(entryPath.replace('\\', '/'));
		this.directory = hasChildren(entryPath);
	}

	public ArchiveFileHandle(ZipFile archive, String entryPath, boolean isDirectory) {
		super(entryPath.replace('\\', '/'), Files.FileType.Classpath);
		this.archive = archive;
		this.entry = archive.getEntry(entryPath.replace('\\', '/'));
		this.directory = isDirectory;
	}
}
