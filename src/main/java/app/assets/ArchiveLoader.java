/*
 * Brings a named zip pack up to date in local storage and reports the directory that holds it. The
 * constructor derives the local archive name and, when given a stage, shows a dismissable TipPanel
 * and a back-key handler before starting load. load hashes any existing local copy. If the offline
 * preference is set, which it is by default, load reports that copy at once; otherwise it asks
 * HttpLoader for the pack, sending the hash. A fresh download overwrites the local zip, is
 * extracted beside it and is then reported. The listener gets at most one of onFailed or onLoaded,
 * since both paths null it after calling.
 */
package app.assets;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.Gdx;
import files.FileHandle;
import game.GameApp;
import platform.PlatformServices;
import platform.Profiler;
import app.ui.TipPanel;
import app.ui.UiSkin;

public class ArchiveLoader {
	public interface ArchiveLoadListener {
		void onFailed();
		void onLoaded(FileHandle archive);
	}

	String archiveName;
	ArchiveLoadListener listener;

	InputListener backKeyListener;
	Stage stage;
	TipPanel progressBar;

	private final GameAssetManager manager;
	Profiler profiler;

	public ArchiveLoader(Stage stage, final UiSkin skin, GameAssetManager assetManager, String packName,
		ArchiveLoadListener listener) {
		this.listener = listener;
		this.archiveName = toArchiveName(packName);
		this.manager = assetManager;
		this.profiler = PlatformServices.getInstance().profiler();

		if (stage != null) {
			this.stage = stage;
			progressBar = new TipPanel(this.stage, skin, new TipPanel.DismissListener() {
				@Override
				public void onDismiss() { ArchiveLoader.this.cancel(); }
			});
			stage.addActor(this.progressBar);

			stage.addListener(backKeyListener = new InputListener() {
				@Override
				public boolean keyDown(InputEvent event, int keycode) {
					// back or escape key
					if (keycode == 4 || keycode == 111) {
						ArchiveLoader.this.cancel();
						return true;
					}
					return false;
				}
			});
		}

		profiler.begin("archiveLoader.start");
		load(packName);
		profiler.end();
	}

	/**
	 * Takes the part after "/archives/" when that marker occurs past position 0, otherwise the
	 * last path segment, and appends .zip if it is missing. For example,
	 * "dl/archives/levels/forest" gives "levels/forest.zip" and "packs/base.zip" gives "base.zip".
	 */
	public static String toArchiveName(String packName) {
		int index = packName.indexOf("/archives/");
		String archiveName;

		if (index > 0) {
			archiveName = packName.substring(index + "/archives/".length());
		} else {
			String[] tokens = packName.split("/");
			archiveName = tokens[tokens.length - 1];
		}

		if (!archiveName.endsWith(".zip")) {
			archiveName += ".zip";
		}

		return archiveName;
	}

	/**
	 * Returns the lower-case hex MD5 of the local archive as 32 characters, or null when the
	 * archive is absent or cannot be read. load passes this hash to fetchWithHash, whose
	 * onNotModified callback reports the existing copy.
	 */
	private String computeCacheHash() {
		profiler.begin("archiveLoader.computeCacheHash");

		try {
			FileHandle handle = Gdx.Files.local(archiveName);
			if (handle.exists()) {
				InputStream in = handle.read();
				MessageDigest digest;
				try {
					digest = MessageDigest.getInstance("MD5");

					byte[] data = new byte[64 * 1024];
					int numBytesRead = 0;
					while (true) {
						numBytesRead = in.read(data);
						if (numBytesRead <= 0) break;
						digest.update(data, 0, numBytesRead);
					}
				} finally {
					in.close();
				}

				StringBuilder result = new StringBuilder();
				for (byte b : digest.digest()) {
					String part = Integer.toHexString(0xFF & b);
					// Pads single-digit bytes, so 0x0a becomes "0a" rather than "a".
					while (part.length() < 2)
						part = "0" + part;
					result.append(part);
				}
				return result.toString();
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			profiler.end();
		}

		return null;
	}

	/**
	 * The listener check makes repeat calls, or a call after onLoaded, do nothing.
	 */
	private void cancel() {
		if (listener != null) {
			if (stage != null) {
				progressBar.hide();
				stage.removeListener(backKeyListener);
			}

			listener.onFailed();
			listener = null;
		}
	}

	private void onLoaded() {
		profiler.begin("archiveLoader.finished");
		if (listener != null) {
			// The listener is given the archive's parent directory, where unpack extracts the
			// entries, not the zip itself.
			listener.onLoaded(Gdx.Files.local(archiveName).parent());
			listener = null;
		}
		profiler.end();

		Gdx.Logger.postRunnable(new Runnable () {
			@Override
			public void run () {
				if (stage != null) {
					progressBar.hide();
					stage.removeListener(backKeyListener);
				}
			}
		});
	}

	private void load(String packName) {
		final String cachedHash = computeCacheHash();

		// if we're offline, we either fail or load the cached archive
		if (GameApp.getPrefs().getBoolean("offline", true)) {
			// Offline mode makes no network request. The listener is told the local directory even
			// when computeCacheHash found no archive there.
			manager.runOnMainThread(new Runnable(){
				@Override
				public void run() {
					try {
						// If onLoaded throws, the failure is reported through cancel in a later
						// posted runnable.
						onLoaded();
					} catch (Exception e) {
						e.printStackTrace();
						Gdx.Logger.postRunnable(new Runnable() {
							public void run() {
								cancel();
							}
						});
					}
				}
			});

			return;
		}

		HttpLoader.fetchWithHash(packName, new HttpLoader.DownloadListener() {
			@Override
			public void onFailure() {
				Gdx.Logger.postRunnable(new Runnable() {
					public void run() {
						cancel();
					}
				});
			}

			@Override
			public void onStream(InputStream in) throws IOException {
				// write(false) truncates any earlier copy, so the local zip is replaced wholesale
				// before unpack reads it.
				OutputStream out = Gdx.Files.local(ArchiveLoader.this.archiveName).write(false);

				byte[] data = new byte[64 * 1024];
				int nread = 0;
				try {
					while (true) {
						nread = in.read(data);
						if (nread <= 0) break;
						out.write(data, 0, nread);
					}
				} finally {
					out.close();
				}
				unpack();
				onLoaded();
			}

			@Override
			public void onNotModified() {
				onLoaded();
			}
		}, cachedHash);
	}

	private void unpack() throws IOException {
		profiler.begin("archiveLoader.unpack");
		FileHandle packFile = Gdx.Files.local(archiveName);
		ZipFile pack = new ZipFile(packFile.file());
		try {

		FileHandle destDir = packFile.parent();
		String destPath = destDir.file().getCanonicalPath();

		Enumeration<? extends ZipEntry> entries = pack.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			FileHandle target = destDir.child(entry.getName());
			String targetPath = target.file().getCanonicalPath();
			// Each entry's canonical target must lie under the destination directory plus a
			// separator. A name such as "../x" throws and aborts the rest of the extraction.
			if (!targetPath.startsWith(destPath + File.separator)) {
				throw new IOException("Archive entry is outside of the target directory: " + entry.getName());
			}
			if (entry.isDirectory()) {
				target.file().mkdirs();
				continue;
			}

			int nread = 0;
			byte[] data = new byte[64 * 1024];
			InputStream in = pack.getInputStream(entry);
			OutputStream out = target.write(false);
			Gdx.Logger.log("ArchiveLoader", "Unpacking " + target.path());
			try {
				while (true) {
					nread = in.read(data);
					if (nread <= 0) break;
					out.write(data, 0, nread);
				}
			} finally {
				in.close();
				out.close();
			}
		}
		} finally {
			// The zip is closed whether extraction finishes or throws; in the second case the
			// IOException then reaches onStream's caller.
			pack.close();
		}

		profiler.end();
	}
}
