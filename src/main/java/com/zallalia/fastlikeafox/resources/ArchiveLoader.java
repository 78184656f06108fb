/*
 * Fetches a zipped resource archive, unpacks it into local storage and reports the unpacked folder
 * to a Listener, with an optional cancellable spinner on a Stage. The constructor computes the
 * local file name, then startLoadingArchive either opens the existing local copy on the asset
 * manager's loader thread or downloads the archive through Loader, writes it, unpacks it and opens
 * it. Exactly one callback reaches the listener, because didCancelLoading and openArchive both
 * clear mListener after calling it. UI cleanup is posted back to the application thread.
 */
package com.zallalia.fastlikeafox.resources;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.zallalia.fastlikeafox.App;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.platform.Tracing;
import com.zallalia.fastlikeafox.ui.GameSkin;
import com.zallalia.fastlikeafox.ui.Spinner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ArchiveLoader {
	public interface Listener {
		void archiveLoaded(FileHandle archiveRoot);
		void canceled();
	}
	
	String mArchiveFileName;
	Listener mListener;
	private final GameAssetManager mAssetManager;
	Stage mStage;
	Spinner mSpinner;
	InputListener mInputListener;
	Tracing mTracing;
	
	public static String archiveFileName(String url) {
		String name; 
		int start = url.indexOf("/archives/");
		// A match at index 0 fails this test and falls through to using only the last path
		// segment.
		if (start > 0) {
			start += "/archives/".length();
			name = url.substring(start);
		} else {
			String[] components = url.split("/");
			name = components[components.length - 1];
		}
		
		if (!name.endsWith(".zip")) {
			name += ".zip";
		}

		return name;
	}
	
	public ArchiveLoader(Stage stage, GameSkin skin, final GameAssetManager assetManager, String url, Listener listener) {
		mListener = listener;

		mArchiveFileName = archiveFileName(url);
		
		mAssetManager = assetManager;
		
		mTracing = PlatformUtil.getInstance().getTracing();

		// With a null stage no spinner or key listener is created, and cancellation can only come
		// from failures.
		if (stage != null) {
			mStage = stage;
			mSpinner = new Spinner(mStage, skin, new Spinner.Listener() {
				@Override
				public void canceled() {
					didCancelLoading();
				}
				
			});
			mStage.addActor(mSpinner);
			
			mInputListener = new InputListener() {
				@Override
					public boolean keyDown (InputEvent event, int keycode) {
					if (keycode == Keys.BACK || Keys.ESCAPE == keycode) {
						didCancelLoading();
						return true;
					}
					return false;
				}
			};
			mStage.addListener(mInputListener);
			
		}

		
		mTracing.begin("archiveLoader.start");
		
		startLoadingArchive(url);

		mTracing.end();
	}
	
	private void didCancelLoading() {
		// A null listener means loading already finished or was canceled, so repeated cancels do
		// nothing.
		if (mListener == null) {
			return;
		}
		
		if (mStage != null) {
			mSpinner.close();
			mStage.removeListener(mInputListener);
		}
		
		mListener.canceled();
		mListener = null;
	}

	private void startLoadingArchive(String url) {

		// Null when no local copy exists or it can't be read.
		String md5 = computeCacheHash();
		
		// Offline-first defaults to true, which skips the network and opens whatever is already
		// unpacked locally.
		boolean offlineFirst = App.getPreferences().getBoolean("offline", true);
		
		if (offlineFirst) {
			mAssetManager.runOnLoaderThread(new Runnable() {
				@Override
				public void run() {
					try {
						openArchive();
					} catch (Exception e) {
						e.printStackTrace();
						
						Gdx.app.postRunnable(new Runnable() {
							@Override
							public void run() {
								didCancelLoading();
							}
						});
					}
				}
			});
			
			return;
		}

		// The hash of the existing local archive is handed to Loader; its notModified callback
		// reopens the local copy without rewriting it.
		Loader.loadBinary(url, new Loader.BinaryParser() {

			@Override
			public void parse(InputStream in) throws IOException {
				OutputStream out = Gdx.files.local(mArchiveFileName).write(false);
				byte[] buffer = new byte[1024 * 64];
				try {
					while (true) {
						int read = in.read(buffer);
						if (read <= 0)
							break;
						out.write(buffer, 0, read);
					}
				} finally {
					out.close();
				}

				// The download must be fully written and closed before unpacking reads it back as
				// a zip.
				unpackArchive();
				
				openArchive();
			}
			
			@Override
			public void notModified() {
				try {
					openArchive();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void failed() {
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						didCancelLoading();
					}
				});
			}

			
		}, md5);
	}
	
	/**
	 * Extracts every entry into the folder that holds the zip file, recreating directories for
	 * directory entries.
	 */
	private void unpackArchive() throws IOException {
		mTracing.begin("archiveLoader.unpack");
		
		FileHandle zipped = Gdx.files.local(mArchiveFileName);
		ZipFile zip = new ZipFile(zipped.file());
		try {
		
		FileHandle parent = zipped.parent();
		
		Enumeration<? extends ZipEntry> entries = zip.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			
			FileHandle path = parent.child(entry.getName());
			// Entries whose canonical path falls outside the target folder, such as names
			// containing "../", are skipped instead of written.
			if (!isInsideDirectory(parent.file(), path.file())) {
				Gdx.app.debug("ArchiveLoader", "Skipping " + entry.getName());
				continue;
			}
			if (entry.isDirectory()) {
				path.mkdirs();
				continue;
			}
			byte[] buffer = new byte[1024 * 64];
			InputStream in = zip.getInputStream(entry);
			OutputStream out = null;
			
			Gdx.app.debug("ArchiveLoader", "Unpacking " + path.path());
			try {
				out = path.write(false);
				while (true) {
					int read = in.read(buffer);
					if (read <= 0)
						break;
					out.write(buffer, 0, read);
				}
			} finally {
				in.close();
				if (out != null)
					out.close();
			}
		}
		} finally {
			zip.close();
		}
		
		mTracing.end();
	}
	
	private static boolean isInsideDirectory(File directory, File target) throws IOException {
		String base = directory.getCanonicalPath();
		// The trailing separator stops "/data/foo" from matching a target like "/data/foobar/x".
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return target.getCanonicalPath().startsWith(base);
	}
	
	private void openArchive() throws IOException {
		mTracing.begin("archiveLoader.finished");
		
		// Read once; the listener may be cleared on the UI thread meanwhile
		Listener listener = mListener;
		if (listener != null) {
			listener.archiveLoaded(Gdx.files.local(mArchiveFileName).parent());
			// Clearing the listener stops a later cancel from reaching it after success.
			mListener = null;
		}
		
		mTracing.end();
		
		// The spinner and key listener belong to the stage, so they are removed on the application
		// thread.
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				if (mStage != null) {
					mSpinner.close();
					mStage.removeListener(mInputListener);
				}
			}
		});
	}

	/**
	 * Returns the lowercase hex MD5 of the local archive, or null if it is missing or hashing
	 * fails.
	 */
	private String computeCacheHash() {
		mTracing.begin("archiveLoader.computeCacheHash");
		String result = null;
		try {
			FileHandle file = Gdx.files.local(mArchiveFileName);
			if (file.exists()) {
				InputStream in = file.read();
				try {
					MessageDigest md = MessageDigest.getInstance("MD5");
			          byte[] buffer = new byte[1024 * 64];
			          while (true) {
					int read = in.read(buffer);
					if (read <= 0)
					  break;
					md.update(buffer, 0, read);
			          }

					StringBuilder builder = new StringBuilder();
					for (byte b : md.digest()) {
						String s = Integer.toHexString(b & 0xFF);
						// Pads single digits, so the byte 0x0A gives "0a" instead of "a" and the
						// string stays 32 characters.
						while (s.length() < 2) {
							s = "0" + s;
						}
						builder.append(s);
					}
		            result = builder.toString();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} finally {
					in.close();
				}
			}
		} catch (IOException oops) {
			oops.printStackTrace();
		} finally {
			mTracing.end();
		}

		return result;
	}

}
