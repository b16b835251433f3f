// Stand-in for the media center's player (a renderer; nothing is decoded or drawn). prepareAsync
// opens the data source url on a background thread: an answer reports buffering up to 100 and
// prepared, no answer reports an error. Once started, the rest of the stream is read and its end
// reports completion. Every report arrives on the main thread.
package com.togic.mediacenter.player;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public abstract class AbsMediaPlayer {
	private static final int TIMEOUT_MS = 5000;
	private static final int BUFFER_SIZE = 64 * 1024;
	private static final int BUFFERING = 1, PREPARED = 2, COMPLETION = 3, ERROR = 4;

	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(AbsMediaPlayer mp, int percent);
	}

	public interface OnCompletionListener {
		void onCompletion(AbsMediaPlayer mp);
	}

	public interface OnErrorListener {
		boolean onError(AbsMediaPlayer mp, int what, int extra);
	}

	public interface OnInfoListener {
		boolean onInfo(AbsMediaPlayer mp, int what, int extra);
	}

	public interface OnPreparedListener {
		void onPrepared(AbsMediaPlayer mp);
	}

	public interface OnProgressUpdateListener {
		void onProgressUpdate(AbsMediaPlayer mp, int cur, int max);
	}

	public interface OnVideoSizeChangedListener {
		void onVideoSizeChangedListener(AbsMediaPlayer mp, int width, int height);
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnBufferingUpdateListener mOnBufferingUpdateListener;
	private OnCompletionListener mOnCompletionListener;
	private OnErrorListener mOnErrorListener;
	private OnInfoListener mOnInfoListener;
	private OnPreparedListener mOnPreparedListener;
	private OnProgressUpdateListener mOnProgressUpdateListener;
	private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
	private SurfaceHolder mDisplay;
	private String mPath;
	// Each prepare, reset and release starts a new session; work and reports of an older one are
	// dropped.
	private int mSession;
	private boolean mPlaying;
	private boolean mReleased;

	/**
	 * useDef true gives the platform-decoder kind, false the VLC kind.
	 */
	public static AbsMediaPlayer getMediaPlayer(boolean useDef) {
		return useDef ? new DefMediaPlayer() : new VlcMediaPlayer();
	}

	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		mOnBufferingUpdateListener = listener;
	}

	public void setOnCompletionListener(OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	public void setOnErrorListener(OnErrorListener listener) {
		mOnErrorListener = listener;
	}

	public void setOnInfoListener(OnInfoListener listener) {
		mOnInfoListener = listener;
	}

	public void setOnPreparedListener(OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}

	public void setOnProgressUpdateListener(OnProgressUpdateListener listener) {
		mOnProgressUpdateListener = listener;
	}

	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
		mOnVideoSizeChangedListener = listener;
	}

	/**
	 * Nothing is drawn; the holder is only kept.
	 */
	public void setDisplay(SurfaceHolder holder) {
		mDisplay = holder;
	}

	/**
	 * The two numbers are taken for the callers' sake; a stream url needs neither.
	 */
	public synchronized void setDataSource(String path, int arg1, int arg2) {
		mPath = path;
	}

	public synchronized void prepareAsync() {
		if (mReleased) {
			return;
		}
		final int session = newSession();
		final String path = mPath;
		new Thread("AbsMediaPlayer") {
			@Override
			public void run() {
				play(session, path);
			}
		}.start();
	}

	public synchronized void start() {
		if (!mReleased) {
			mPlaying = true;
			notifyAll();
		}
	}

	public synchronized void pause() {
		mPlaying = false;
	}

	public synchronized boolean isPlaying() {
		return mPlaying;
	}

	public synchronized void reset() {
		newSession();
		mPath = null;
	}

	public synchronized void release() {
		newSession();
		mReleased = true;
		mOnBufferingUpdateListener = null;
		mOnCompletionListener = null;
		mOnErrorListener = null;
		mOnInfoListener = null;
		mOnPreparedListener = null;
		mOnProgressUpdateListener = null;
		mOnVideoSizeChangedListener = null;
		mDisplay = null;
	}

	/**
	 * Nothing is decoded, so the size stays unknown (0).
	 */
	public int getVideoWidth() {
		return 0;
	}

	public int getVideoHeight() {
		return 0;
	}

	private synchronized int newSession() {
		mSession++;
		mPlaying = false;
		notifyAll();
		mHandler.removeCallbacksAndMessages(null);
		return mSession;
	}

	private synchronized boolean isCurrent(int session) {
		return session == mSession;
	}

	/**
	 * Runs on the background thread: opens the source, buffers, then reads the rest while
	 * playing.
	 */
	private void play(int session, String path) {
		URLConnection connection = null;
		InputStream in = null;
		try {
			connection = new URL(path).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			if (connection instanceof HttpURLConnection) {
				int code = ((HttpURLConnection) connection).getResponseCode();
				if (code < 200 || code > 299) {
					report(session, ERROR, code);
					return;
				}
			}
			in = connection.getInputStream();
			byte[] buffer = new byte[BUFFER_SIZE];
			int filled = 0, percent = 0, count = 0;
			report(session, BUFFERING, 0);
			// Read a quarter at most at a time, so the buffering is reported in steps.
			while (filled < buffer.length && (count = in.read(buffer, filled,
					Math.min(BUFFER_SIZE / 4, buffer.length - filled))) != -1) {
				if (!isCurrent(session)) {
					return;
				}
				filled += count;
				int step = filled * 4 / buffer.length * 25;
				if (step > percent && step < 100) {
					percent = step;
					report(session, BUFFERING, percent);
				}
			}
			report(session, BUFFERING, 100);
			report(session, PREPARED, 0);
			// The stream is read only while playing; its end, once started, is the completion.
			while (true) {
				synchronized (this) {
					while (session == mSession && !mPlaying) {
						wait();
					}
					if (session != mSession) {
						return;
					}
				}
				if (count == -1) {
					break;
				}
				count = in.read(buffer);
			}
			synchronized (this) {
				if (session == mSession) {
					mPlaying = false;
				}
			}
			report(session, COMPLETION, 0);
		} catch (IOException e) {
			report(session, ERROR, MediaPlayer.MEDIA_ERROR_IO);
		} catch (RuntimeException e) {
			report(session, ERROR, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).disconnect();
			}
		}
	}

	/**
	 * Posts a report to the main thread; it is dropped there if its session has ended. The
	 * listener is read at delivery time.
	 */
	private void report(final int session, final int what, final int arg) {
		mHandler.post(new Runnable() {
			public void run() {
				if (!isCurrent(session)) {
					return;
				}
				AbsMediaPlayer mp = AbsMediaPlayer.this;
				switch (what) {
				case BUFFERING:
					if (mOnBufferingUpdateListener != null) {
						mOnBufferingUpdateListener.onBufferingUpdate(mp, arg);
					}
					break;
				case PREPARED:
					if (mOnPreparedListener != null) {
						mOnPreparedListener.onPrepared(mp);
					}
					break;
				case COMPLETION:
					if (mOnCompletionListener != null) {
						mOnCompletionListener.onCompletion(mp);
					}
					break;
				case ERROR:
					if (mOnErrorListener != null) {
						mOnErrorListener.onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, arg);
					}
					break;
				}
			}
		});
	}
}
