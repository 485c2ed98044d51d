/*
 * Shows a notebook's pages in a swipeable ViewFlow. A background thread reads the numbered .npd
 * files in the note directory into a list of maps and pads the list with blank pages. It then
 * builds a ViewFlowAdapter over that same list and posts to the main-thread handler, which
 * attaches the adapter. On each page switch, text watchers write edits back into the page's map
 * and mark it modified. On destroy, a thread saves every modified page through NoteUtils. A
 * message from the adapter opens a dialog that ties the notebook to a downloaded book and appends
 * its notes to that book's directory.
 */
package com.cn.vellarex.ebook.notebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.cn.vellarex.ebook.R;
import com.cn.vellarex.ebook.SupperActivity;
import com.cn.vellarex.ebook.database.Database;
import com.cn.vellarex.ebook.utils.NoteUtils;
import com.cn.vellarex.ebook.view.MyEditText;
import com.cn.vellarex.ebook.widget.FingerEditText;
import com.cn.vellarex.ebook.widget.ViewFlow;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class ViewFlowActivity extends SupperActivity {

	/**
	 * Tells the handler that the adapter is built. It is distinct from code 1, which the adapter
	 * sends to ask for the book chooser.
	 */
	private static final int HASNOTES = 0x1111;

	/**
	 * Only non-empty .npd files pass, so zero-length pages never become entries.
	 */
	FileFilter filter = new FileFilter() {

		@Override
		public boolean accept(File pathname) {
			return pathname.getName().endsWith(".npd")
					&& pathname.length() > 0;
		}
	};
	private String dir;
	ViewFlowAdapter adapter;
	private ViewFlow viewFlow;
	/**
	 * The page list, handed to the adapter as the same object. Keys in use are content, modify,
	 * index, link, line, dir and hasLink.
	 */
	ArrayList<HashMap<String, Object>> arr = new ArrayList<>();
	private String hasLink;
	private Activity context;
	private FrameLayout parent;
	/**
	 * The page most recently switched to. Watchers compare their captured position with it, so
	 * only the current page's edits are stored.
	 */
	private int switchedPosition;
	private ListView listView;
	private int type;

	/**
	 * Created as a field on the main thread. initNotes builds the adapter on a worker thread and
	 * uses this handler so setAdapter runs on the UI thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sent by the adapter when a page button finds no downloaded book for its dir. obj
			// carries that dir and arg1 the page position.
			case 1:
				String dir = (String) msg.obj;
				showBooks(dir, msg.arg1);
				break;
			case HASNOTES:
				viewFlow.setAdapter(adapter);
				break;
			}
			super.handleMessage(msg);
		};
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Page 0 gives the notebook its title: the first 5 characters of its text, in the row
		// matched by dir. Before the pages are loaded, or without a dir, there is none.
		Object modify = arr.isEmpty() ? null : arr.get(0).get("modify");
		if (modify != null && (Boolean) modify) {
			Database db = new Database(context);
			db.open();
			String text = arr.get(0).get("content").toString();
			if (text.length()>5) {
				text = text.substring(0,5);
			}
			String sql = "update notebook set title=? where dir=?";
			db.execSQL(sql, new String[] { text,
					(String) arr.get(0).get("dir") });
			db.close();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Saving runs on a new thread so destroy does not wait on file writes. Entries without a
		// true "modify" flag, such as untouched blank pages, are skipped.
		new Thread() {
			public void run() {
				for (HashMap<String, Object> m : arr) {
					if (m.get("modify") != null && (Boolean) m.get("modify")) {
						try {
							NoteUtils.saveNotes(ViewFlowActivity.this, m);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}

		}.start();
		super.onDestroy();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_read);
		context = this;
		dir = getIntent().getStringExtra("dir");
		hasLink = getIntent().getStringExtra("hasLink");
		// Picks the adapter's page layout: 0 builds text pages, 1 builds handwriting pages. 0 is
		// the default.
		type = getIntent().getIntExtra("type", 0);
		viewFlow = (ViewFlow) findViewById(R.id.viewflow);
		// The adapter stays null until the HASNOTES message arrives.
		viewFlow.setAdapter(null);

		initNotes(dir);
		viewFlow.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() {
			public void onSwitched(View view, final int position) {
				switchedPosition = position;
				// Pages are added only while the position is under 50. Reaching the last page
				// appends five blank pages numbered on from lastPosition; for example, with
				// indices 1–20, switching to position 19 adds 21–25.
				if (position < 50) {
					if (position == adapter.getCount() - 1) {
						for (int i = 0; i < 5; i++) {
							HashMap<String, Object> map = new HashMap<>();
							map.put("index", ++lastPosition);
							map.put("content", "");
							map.put("link", false);
							map.put("line", false);
							map.put("dir", dir);
							map.put("hasLink", hasLink);
							arr.add(map);
						}
						adapter.notifyDataSetChanged();
					}
				}
				// Each switch adds another watcher to the page's edit view, and the position guard
				// keeps older watchers from writing.
				if (view instanceof LinearLayout) {
					MyEditText tv = (MyEditText) view
							.findViewById(R.id.div_text);
					tv.addTextChangedListener(new TextWatcher() {

						@Override
						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
						}

						@Override
						public void beforeTextChanged(CharSequence s,
								int start, int count, int after) {
						}

						@Override
						public void afterTextChanged(Editable s) {
							// Watchers outlive the switch, so only the one whose position is
							// current stores the text. The Editable itself is stored, which is why
							// content is read back with toString.
							if (position == switchedPosition) {
								arr.get(position).put("content", s);
								arr.get(position).put("modify", true);
							}

						}
					});
				} else if (view instanceof RelativeLayout) {
					FingerEditText tv = (FingerEditText) view
							.findViewById(R.id.notebook_fingerEditText);
					// For a handwriting page, image paths found in the stored content are
					// re-inserted as ImageSpans at the cursor.
					ArrayList<String> imgs = NoteUtils
							.regMatchers(arr.get(switchedPosition).get(
									"content").toString());
					tv.setText("");
					if (imgs != null && imgs.size() > 0) {
						for (String s : imgs) {
							try {
								// A missing image file goes to the catch, which strips its path
								// from the content and marks the page modified so the cleaned text
								// gets saved.
								if (!new File(s).exists()){
									throw new Exception("123");
								}
								SpannableString ss = new SpannableString(s);
								Bitmap bt = BitmapFactory.decodeFile(s);
								ImageSpan span = new ImageSpan(bt,
										ImageSpan.ALIGN_BOTTOM);
								ss.setSpan(span, 0, ss.length(),
										Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								Editable ea = tv.getText();
								ea.insert(tv.getSelectionStart(), ss);
							} catch (Exception e) {
								arr.get(switchedPosition).put(
										"content",
										arr.get(switchedPosition)
												.get("content").toString()
												.replace(s, ""));
								arr.get(position).put("modify", true);
							}
						}
					}
					// Moves the cursor after the inserted images so typing continues at the end.
					tv.setSelection(tv.getEditableText().length());
					tv.addTextChangedListener(new TextWatcher() {

						@Override
						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
						}

						@Override
						public void beforeTextChanged(CharSequence s,
								int start, int count, int after) {
						}

						@Override
						public void afterTextChanged(Editable s) {
							if (position == switchedPosition) {
								arr.get(position).put("content", s);
								arr.get(position).put("modify", true);
							}
						}
					});
				}
			}
		});

	}

	/**
	 * Loading runs off the main thread in this order: sort, parse, pad, build the adapter, then
	 * send HASNOTES.
	 */
	private void initNotes(String dir) {

		if (dir == null || dir.equals("")) {
			return;
		}
		final File des = new File(dir);
		new Thread() {
			public void run() {
				if (des.exists() && des.isDirectory()) {
					File[] names = des.listFiles(filter);
					if (names != null) {
						// Sorts by name length first, then by case-insensitive name, so numeric
						// names sort numerically. For example, "2.npd" comes before "10.npd",
						// while plain string order would put "10" first.
						Arrays.sort(names, new Comparator<File>() {

							@Override
							public int compare(File lhs, File rhs) {
								String ln = lhs.getName();
								String rn = rhs.getName();
								return ln.length() != rn.length() ? ln.length()
										- rn.length() : ln
										.compareToIgnoreCase(rn);
							}
						});
					}
					int page = 0;
					for (File f : names) {
						String s = f.getName();
						// The name without .npd must parse as an int. A name that doesn't, or a
						// file that fails to read, is logged and skipped.
						String tmp = s.substring(0, s.lastIndexOf(".npd"));
						try {
							page = Integer.parseInt(tmp);
							// After the loop, lastPosition is the highest page number. New blank
							// pages continue from it.
							lastPosition = Math.max(lastPosition, page);
							HashMap<String, Object> map = readFile(f);
							// readFile returns null for a page with no text, link or line flag, so
							// such pages are left out.
							if (map != null) {
								map.put("index", page);
								map.put("hasLink", hasLink);
								map.put("dir", dir);
								arr.add(map);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
				// A list with fewer than six pages gets twenty blank pages. For example, files 1,
				// 2 and 5 leave lastPosition at 5 and add blanks 6–25.
				if (arr.size() < 6) {
					for (int i = 0; i < 20; i++) {
						HashMap<String, Object> map = new HashMap<>();
						map.put("index", ++lastPosition);
						map.put("content", "");
						map.put("link", false);
						map.put("line", false);
						map.put("hasLink", hasLink);
						map.put("dir", dir);
						arr.add(map);
					}
				}
				// The adapter is created here on the worker thread but attached only when the
				// handler receives HASNOTES.
				adapter = new ViewFlowAdapter(ViewFlowActivity.this,
						ViewFlowActivity.this.arr, viewFlow, handler, type);
				handler.sendEmptyMessage(HASNOTES);
			}
		}.start();

	}

	/**
	 * The highest page index assigned so far. Both blank-page loops pre-increment it, so new blank
	 * pages get indices above every loaded page.
	 */
	private int lastPosition = 0;

	/**
	 * Reads one .npd line by line. Lines with <text> go through parserTextContent: a result of
	 * "-1" marks the page as linked, and any other result is appended followed by a newline and a
	 * tab. Every other line sets the line flag, whether or not it contains <line>.
	 */
	private HashMap<String, Object> readFile(File f) throws IOException {
		StringBuilder sb = new StringBuilder();
		FileInputStream fis = new FileInputStream(f);
		InputStreamReader isr = new InputStreamReader(fis);
		BufferedReader br = new BufferedReader(isr);
		String line = br.readLine();
		HashMap<String, Object> map = new HashMap<>();
		boolean isLine = false;
		boolean isLink = false;
		while (line != null) {

			if (line.contains("<text>")) {
				String result = NoteUtils.parserTextContent(line);
				if (result != null) {
					if (result.equals("-1")) {
						isLink = true;
					} else {
						sb.append(result);
						sb.append("\n\t");
					}
				}
			} else if (line.contains("<line>")) {
				isLine = true;
			} else {
				isLine = true;
			}
			line = br.readLine();
		}
		// The page is dropped only when it has no link, no line flag and only whitespace text.
		if (!isLine && !isLink && sb.toString().trim().equals("")) {
			map = null;
		} else {
			map.put("content", sb.toString());
			map.put("link", isLink);
			map.put("line", isLine);
		}

		return map;
	}

	/**
	 * Lists downloaded books by name. Choosing one points the page's dir at the book's directory.
	 * It then updates the notebook row keyed by the old dir with the book's name, dir and pageurl
	 * as img, and appends the notebook's notes there. With no downloaded books it returns without
	 * a dialog.
	 */
	private void showBooks(final String dir, final int position) {
		final Database db = new Database(this);
		db.open();
		String sql = "select pageurl, bookname,dir from books where flag=?";
		final Cursor c = db.rawQuery(sql, new String[] { "downloaded" });
		if (c == null || c.getCount() <= 0) {
			return;
		}
		// Entries follow cursor row order, so the chosen index maps back to its row through
		// moveToPosition.
		CharSequence[] datas = new CharSequence[c.getCount()];
		int i = 0;
		while (c.moveToNext()) {
			datas[i++] = c.getString(1);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setItems(datas, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				c.moveToPosition(which);
				arr.get(position).put("dir", c.getString(2));
				String sql = "update notebook set title=?,dir=?,img=?,bookname=? where dir=?";
				db.execSQL(sql, new String[] { c.getString(1), c.getString(2),
						c.getString(0), c.getString(1), dir });
				copy(dir, c.getString(2));
			}
		});
		builder.setTitle("相关书籍");
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * 将src目录下的.npd文件内容追加到des目录下的-1.npd中
	 */
	private void copy(String src, String des) {
		// Runs only when both directories exist and src holds .npd files. The writer appends, so
		// each link adds to -1.npd rather than replacing it. Lines are written in listFiles order,
		// which is unspecified.
		final File fsrc = new File(src);
		final File fdes = new File(des);
		if (fsrc.exists() && fdes.exists()) {
			final File[] fs = fsrc.listFiles(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {
					return filename.endsWith(".npd");
				}
			});
			if (fs != null && fs.length > 0) {
				new Thread() {
					public void run() {
						try {
							File f = new File(fdes, "-1.npd");
							FileWriter fw = new FileWriter(f, true);
							for (File tmp : fs) {
								FileReader fr = new FileReader(tmp);
								BufferedReader br = new BufferedReader(fr);
								String line = br.readLine();
								while (line != null) {
									fw.write(line + "\n");
									line = br.readLine();
								}
								if (fr != null) {
									fr.close();
								}
								if (br != null) {
									br.close();
								}
							}
							if (fw != null) {
								fw.flush();
								fw.close();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					};
				}.start();
			}
		}
	}

}
