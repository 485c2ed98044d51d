/*
 * Downloads one byte range of a remote file over HTTP and writes it into the local file at the
 * matching offset, resuming from complete_size. After each chunk it saves progress through
 * DownloadUtils.updateFileInfo, keyed by thread id and URL, and adds the chunk to the Downloader's
 * running total. It stops early when the Downloader's state reads 2. Failures are not thrown but
 * reported as empty messages to the Downloader's handler. The owner can poll isFinish and
 * getLength to see completion and bytes done.
 */
package com.cn.vellarex.ebook.thread;

import com.cn.vellarex.ebook.entity.Downloader;
import com.cn.vellarex.ebook.utils.DownloadUtils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.conn.ConnectTimeoutException;

public class DownloadThread extends Thread {
	private int thread_id;
	/**
	 * Start and end are both inclusive byte offsets, so a range of 0 to 999 covers 1000 bytes.
	 */
	private int start_pos;
	private int end_pos;
	private int complete_size;// 已完成的大小
	private String url_path;
	private File save_file;
	/**
	 * Set only when the stream reaches its end, so it stays false after a pause, an error, or a
	 * range that was already complete.
	 */
	private boolean isFinish = false;
	private DownloadUtils utils;
	private Downloader downloader;

	/**
	 * 
	 * @param thread_id
	 *            下载线程的id
	 * @param start_pos
	 *            文件开始下载的位置信息
	 * @param end_pos
	 *            文件结束下载的位置信息
	 * @param complete_size
	 *            已经完成多少
	 * @param url_path
	 *            文件的下载地址
	 * @param save_file
	 *            保存文件的文件
	 */
	public DownloadThread(Downloader downloader, DownloadUtils utils,
			int thread_id, int start_pos, int end_pos, int complete_size,
			String url_path, File save_file) {
		this.thread_id = thread_id;
		this.start_pos = start_pos;
		this.end_pos = end_pos;
		this.complete_size = complete_size;
		this.url_path = url_path;
		this.save_file = save_file;
		this.utils = utils;
		this.downloader = downloader;
	}

	@Override
	public void run() {
		int length = 66536;
		// Skips all network work when the range is already done: with start 0, end 999 and
		// complete_size 1000, no request is made.
		if (complete_size < end_pos - start_pos + 1) {// 如果说此部分还没下载完成
			HttpURLConnection conn = null;
			InputStream is = null;
			RandomAccessFile raf = null;
			try {
				URL url = new URL(url_path);
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(10 * 1000);
				conn.setReadTimeout(30 * 1000);
				conn.setRequestMethod("GET");
				conn.setRequestProperty(
						"Accept",
						"image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, " +
						"application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, " +
						"application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, " +
						"application/msword, */*");
				conn.setRequestProperty("Accept-Language", "zh-CN");
				conn.setRequestProperty("Referer", url_path.toString());
				conn.setRequestProperty("Charset", "UTF-8");
				// Asks only for the unfinished tail: with start 1000, complete 200 and end 1999,
				// the header is bytes=1200-1999.
				conn.setRequestProperty("Range", "bytes=" + (start_pos + complete_size)
								+ "-" + end_pos);
				conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; " +
								".NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
				conn.setRequestProperty("Connection", "Keep-Alive");
				// Mode "rwd" makes every write to the file's content go synchronously to storage
				// before write returns.
				raf = new RandomAccessFile(save_file, "rwd");
				// The seek must match the Range start so that each byte lands at the same offset
				// it has in the remote file.
				raf.seek(start_pos + complete_size);// 移动到本线程继续写入的位置
				is = conn.getInputStream();// 创建一个输入流

				// Buffer size examples: a span of 100000 gives 66536, 5000 gives 1024, and 500
				// gives 501, the whole inclusive range.
				if (end_pos - start_pos > 66536) {
					length = 66536;
				} else if (end_pos - start_pos > 1024) {
					length = 1024;
				} else {
					length = end_pos - start_pos + 1;
				}

				byte[] buffer = new byte[length];
				// A read may return fewer bytes than the buffer holds, so only temp bytes are
				// written and counted each pass.
				int temp = is.read(buffer, 0, buffer.length);
				System.out.println(Thread.currentThread().getName() + "=start");
				while (temp != -1) {// 还没有读取完成
					raf.write(buffer, 0, temp);// 写入到文件里
					complete_size += temp;// 累加已经完成的长度
					// Progress is stored before the pause check, so a paused thread restarts from
					// the count it last wrote.
					utils.updateFileInfo(thread_id, complete_size, url_path);// 跟新数据库中的信息
					downloader.append(temp);// 累加全部完成的长度
					if (downloader.state == 2) {// 2 表示暂停状态
						System.out.println("pause");
						// Returning here skips setting isFinish, and the finally block still
						// closes the stream, file and connection.
						return;
					}
					temp = is.read(buffer, 0, buffer.length);
				}
				System.out.println(Thread.currentThread().getName()
						+ "=success");
				isFinish = true; // 表示已经完成
			} catch (ConnectTimeoutException cte) {
				System.out.println("connecttimeout");
				downloader.mHandler
						.sendEmptyMessage(202);// 连接超时
			} catch (Exception e) {
				e.printStackTrace();
				downloader.mHandler
						.sendEmptyMessage(204);// 下载出错
			} finally {
				try {
					if (is != null) {
						is.close();
					}
					if (raf != null) {
						raf.close();
					}
					if (conn != null) {
						conn.disconnect();
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
	}

	public boolean isFinish() {
		return isFinish;
	}

	public int getLength() {
		// Includes the complete_size passed to the constructor, not just the bytes fetched by this
		// run.
		return complete_size;

	}
}
