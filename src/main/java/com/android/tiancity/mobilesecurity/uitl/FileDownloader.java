/*
 * Downloads a file over HTTP in parallel byte ranges. The constructor works out the target file
 * and asks the server for the length through readFileSize. download() preallocates the file,
 * starts one DownloadThread per range and polls every 300 ms until all threads have ended. The
 * threads share the file, the synchronized byte counter and the volatile keepGoing and error
 * fields. A stop or the first failure makes every thread leave its read loop, and download()
 * rethrows that failure once all threads are done.
 */
package com.android.tiancity.mobilesecurity.uitl;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads one file in several ranged parts, each on its own thread, into saveDir under the last
 * segment of the URL. The constructor only asks the server for the length; nothing is written
 * before download().
 */
public class FileDownloader {

	private final String downloadUrl;
	private final File saveDir;
	private final File saveFile;
	private final int threadNum;
	private final int fileSize;
	// Bytes written so far, summed over all parts.
	private int downloadSize = 0;
	// "Keep going": callers pass false to stop, both on Cancel and after a failure.
	private volatile boolean keepGoing = true;
	private volatile IOException error = null;

	public FileDownloader(Context context, String downloadUrl, File saveDir, int threadNum) {
		this.downloadUrl = downloadUrl;
		this.saveDir = saveDir;
		// Zero or negative thread counts fall back to one part.
		this.threadNum = threadNum < 1 ? 1 : threadNum;
		// Query and fragment are cut before the last path segment is taken, so a URL ending in
		// /app.apk?v=2 saves as app.apk.
		String name = downloadUrl == null ? "" : downloadUrl.replaceAll("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1);
		// A URL ending in '/' gives an empty name and a null saveFile, which download() rejects.
		this.saveFile = "".equals(name) ? null : new File(saveDir, name);
		// The constructor blocks on up to two network requests.
		this.fileSize = readFileSize();
	}

	public String getFilePath() {
		return saveDir.getAbsolutePath();
	}

	/** Exact length in bytes, or 0 when the server did not tell it. */
	public int getFileSize() {
		return fileSize;
	}

	public void setCancelUpdate(boolean keepGoing) {
		this.keepGoing = keepGoing;
	}

	/**
	 * Blocks until every part is done. The listener gets the running total from this thread, and
	 * the last call reports exactly getFileSize(). A stop returns quietly with the bytes so far.
	 */
	public int download(DownloadProgressListener listener) throws Exception {
		// An unknown length cannot be split into ranges, so nothing is downloaded.
		if (fileSize <= 0 || saveFile == null) {
			throw new IOException("Unknown file size: " + downloadUrl);
		}
		saveDir.mkdirs();
		// The file is sized up front, so each thread can seek to its own range and write
		// independently.
		RandomAccessFile raf = new RandomAccessFile(saveFile, "rw");
		try {
			raf.setLength(fileSize);
		} finally {
			raf.close();
		}
		// Rounded up, so e.g. 10 bytes in 3 parts gives 0-3, 4-7 and 8-9.
		int block = (fileSize + threadNum - 1) / threadNum;
		List<DownloadThread> parts = new ArrayList<DownloadThread>();
		// There can be fewer parts than threads: 4 bytes in 3 parts gives a block of 2 and only
		// the ranges 0-1 and 2-3.
		for (int start = 0; start < fileSize; start += block) {
			DownloadThread part = new DownloadThread(start, Math.min(fileSize, start + block) - 1);
			parts.add(part);
			part.start();
		}
		int reported = -1;
		boolean alive = true;
		// Liveness is read before the size, so the pass after the last thread ends still reports
		// the final total.
		while (alive) {
			alive = false;
			for (DownloadThread part : parts) {
				alive |= part.isAlive();
			}
			int size = getDownloadSize();
			// Each total is reported only once, and reports stop after a stop or a failure.
			if (size != reported && keepGoing && error == null && listener != null) {
				reported = size;
				listener.onDownloadSize(size);
			}
			if (alive) {
				Thread.sleep(300);
			}
		}
		// A failure wins over the partial count.
		if (error != null) {
			throw error;
		}
		return getDownloadSize();
	}

	/**
	 * Called by every DownloadThread at once, hence synchronized.
	 */
	private synchronized void append(int size) {
		downloadSize += size;
	}

	private synchronized int getDownloadSize() {
		return downloadSize;
	}

	private HttpURLConnection openConnection(String method) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
		conn.setConnectTimeout(Const.TC_TIMEOUT);
		// A stalled read ends after 10 seconds with an IOException.
		conn.setReadTimeout(10 * 1000);
		conn.setRequestMethod(method);
		// No gzip, so lengths and ranges count the bytes of the file itself.
		conn.setRequestProperty("Accept-Encoding", "identity");
		return conn;
	}

	/** Content-Length of a HEAD, or of a GET when HEAD gives none; 0 if neither does. */
	private int readFileSize() {
		// GET is tried only when HEAD fails or gives no positive length.
		String[] methods = { "HEAD", "GET" };
		for (int i = 0; i < methods.length; i++) {
			HttpURLConnection conn = null;
			try {
				conn = openConnection(methods[i]);
				// Only a 200 with a positive Content-Length counts; a redirect or error code moves
				// on to the next method.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK && conn.getContentLength() > 0) {
					return conn.getContentLength();
				}
			} catch (Exception e) {
				// A bad URL or network error: try the next method.
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
		return 0;
	}

	private class DownloadThread extends Thread {
		private final int start;
		private final int end;

		DownloadThread(int start, int end) {
			this.start = start;
			this.end = end;
		}

		@Override
		public void run() {
			HttpURLConnection conn = null;
			InputStream in = null;
			RandomAccessFile raf = null;
			try {
				conn = openConnection("GET");
				// Range ends are inclusive, matching start and end.
				conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
				int code = conn.getResponseCode();
				// A plain 200 is only right when this part is the whole file.
				if (code != HttpURLConnection.HTTP_PARTIAL
						&& !(code == HttpURLConnection.HTTP_OK && start == 0 && end == fileSize - 1)) {
					throw new IOException("HTTP " + code + " for bytes " + start + "-" + end);
				}
				in = conn.getInputStream();
				raf = new RandomAccessFile(saveFile, "rw");
				raf.seek(start);
				byte[] buffer = new byte[8192];
				// Inclusive range, so a 0-3 part has 4 bytes to read.
				int left = end - start + 1;
				int len;
				// Reads are capped at the bytes left, so a server sending more never writes into
				// the next part.
				while (left > 0 && keepGoing && error == null
						&& (len = in.read(buffer, 0, Math.min(buffer.length, left))) != -1) {
					raf.write(buffer, 0, len);
					left -= len;
					append(len);
				}
				// An early end of stream is a failure, unless the loop stopped because of
				// keepGoing or another thread's error.
				if (left > 0 && keepGoing && error == null) {
					throw new IOException("Connection closed at " + (end + 1 - left));
				}
			} catch (IOException e) {
				// The first failure is kept and stops the other parts.
				if (error == null) {
					// Setting error also ends the loops of the other threads and turns off
					// progress reports.
					error = e;
				}
			} finally {
				try {
					if (raf != null) {
						raf.close();
					}
					if (in != null) {
						in.close();
					}
				} catch (IOException e) {
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}
}
