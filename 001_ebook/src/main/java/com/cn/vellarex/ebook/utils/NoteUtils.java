package com.cn.vellarex.ebook.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.cn.vellarex.ebook.Global;
import com.cn.vellarex.ebook.database.Database;
import com.cn.vellarex.ebook.entity.DataSet;
import com.cn.vellarex.ebook.entity.HighLT;
import com.cn.vellarex.ebook.entity.LiberalLine;
import com.cn.vellarex.ebook.entity.Line;
import com.cn.vellarex.ebook.entity.NoteLink;
import com.cn.vellarex.ebook.entity.Rectangle;
import com.cn.vellarex.ebook.entity.Shape;
import com.cn.vellarex.ebook.entity.TextLink;
import com.cn.vellarex.ebook.view.MyImageView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Only static members, so the upload state in param, gloab and isUpdate is shared by every caller;
 * of all the methods, only the two readNotes overloads are synchronized.
 */
public class NoteUtils
{

    /**
     * Style codes: what each shape's getmStyle() returns and the pen that MyImageView.mNoteStyle
     * holds. readNotes sorts parsed shapes into lists by them.
     */
    public static final int Line = 3;
    public static final int Tag = 2;
    public static final int Rect = 4;
    public static final int HighLt = 1;
    public static final int LiberalLine = 5;
    public static final int Link = 6;
    /**
     * Set by readNotes(MyImageView, ...) to the page it was asked for before it checks that the
     * file exists, so it holds the last page requested, loaded or not.
     */
    public static int currId = -1;
    /**
     * Lines of the file uploadResource last read, in file order and unchanged, index-aligned with
     * the list it returns. doPostWithFile reads it by the same index when building the text it
     * writes back, then sets it to null.
     */
    private static ArrayList<String> gloab = null;
    /**
     * True only while uploadResource is on a line carrying the unupload flag; it is set again for
     * each line and reset before the next.
     */
    private static boolean isUpdate = false;
    /**
     * Form fields filled by doPostWithFile and sent by uploadSingleRes ahead of each resource
     * file. uploadSingleRes has no other source for them, so doPostWithFile must set this first;
     * while it is null the entrySet call throws and the resource upload returns null.
     */
    private static HashMap<String, String> param;
    /**
     * Last download made by downLoad in net-note mode; each such download deletes the previous
     * file and creates a new temporary one. readNotes(MyImageView, ...) reads it in place of the
     * page file whenever it exists and Global.isNetNote is set.
     */
    private static File tempFile;

    /**
     * 保存笔记
     *
     * @param context
     * @param myView
     * @param path
     * @param ids
     * @param isAppend
     */
    public static void saveNotes(Context context, MyImageView myView, String path, int ids, boolean isAppend)
    {

        // Writes nothing while Global.isNetNote is set; in that mode readNotes may be showing
        // tempFile rather than this page file.
        if (!Global.isNetNote)
        {
            String id = String.valueOf(ids);
            boolean isUnupload = false;
            try
            {
                // The page file is <path>/<ids>.npd; e.g. path "/books/12" and ids 7 give
                // "/books/12/7.npd".
                File file = new File(path + "/" + id + ".npd");
                // With Global.isReSave the old file is deleted and created anew. Either way the
                // FileWriter below opens with append false, so the old content is replaced.
                if (Global.isReSave && file.exists())
                {
                    file.delete();
                }
                if (!file.exists())
                {
                    file.createNewFile();
                }
                // Each shape's store gets these nine matrix values; during a re-save it gets nine
                // zeros instead of the matrix held by DataSet.
                float[] values = new float[9];
                if (!Global.isReSave)
                    DataSet.getInstance().getmMtrix().getValues(values);
                FileWriter fw = new FileWriter(file, false);
                // Shapes are written in stack order, bottom first, which is the order readNotes
                // pushes them back, so a save and reload keeps their stacking. An empty or null
                // stack leaves an empty file.
                if (myView.mStack != null && myView.mStack.size() > 0)
                {
                    Iterator<Shape> it;
                    for (it = myView.mStack.iterator(); it.hasNext(); )
                    {
                        Shape type = it.next();
                        // One shape still flagged "unupload" is enough to list the page for a
                        // later upload; equals compares case-sensitively here.
                        if (type.getFlag().equals("unupload"))
                        {
                            isUnupload = true;
                        }
                        type.store(fw, values);
                    }
                }
                fw.flush();
                fw.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Runs after an IOException too: the re-save flag is cleared and the view is
                // marked finished and redrawn whether or not the write worked.
                Global.isReSave = false;
                myView.setFinish(true);
                myView.invalidate();

                // The page is recorded without its ".npd" extension, as <path>/<id>; uploads adds
                // the extension back when it reads the list.
                if (isUnupload)
                    storeBookid(context, path + "/" + id);
            }
        }
    }

    /***
     * 保存书籍笔记
     *
     * @param dir
     * @param mLines
     * @param mTextLinks
     */
    public static void saveNotes(Context context, String dir, ArrayList<String> mLines, ArrayList<TextLink> mTextLinks)
    {
        try
        {
            // dir is the full .npd file path here, not a folder; the finally block cuts it at
            // ".npd" to get the entry for unupload.txt.
            File file = new File(dir);
            // Nothing to write deletes the file and returns, but the finally block still runs, so
            // the path is recorded for upload even then.
            if ((mLines == null || mLines.size() == 0) && (mTextLinks == null || mTextLinks.size() == 0))
            {
                if (file.exists())
                {
                    file.delete();
                }
                return;
            }
            if (!file.exists())
            {
                file.createNewFile();
            }
            // Overwrites the file: the raw lines first, each followed by a newline and with null
            // entries skipped, then one tagged line per text link.
            FileWriter fw = new FileWriter(file);
            if (mLines != null && mLines.size() > 0)
            {
                ListIterator<String> it = mLines.listIterator();
                for (; it.hasNext(); )
                {
                    String line = it.next();
                    if (line != null)
                    {
                        fw.append(line);
                        fw.append("\n");
                    }
                }
            }
            if (mTextLinks != null && mTextLinks.size() > 0)
            {
                Iterator<TextLink> it = mTextLinks.iterator();
                for (; it.hasNext(); )
                {
                    TextLink text = it.next();
                    if (text != null)
                    {
                        float x = text.getX();
                        float y = text.getY();
                        fw.append("<flag>" + text.getFlag() + "</flag>");
                        fw.append("<text>");
                        // Coordinates are truncated to ints and written as "<x y> text", the form
                        // parserText splits on spaces; e.g. x 12.7, y 40.2, text "hi", flag
                        // "unupload", size 20.0 and color -65536 give
                        // "<flag>unupload</flag><text><12 40> hi
                        // </text><size>20.0</size><color>-65536</color>".
                        fw.append("<" + (int) x + " " + (int) y + "> " + text.getText());
                        fw.append(" </text>");
                        fw.append("<size>" + text.getmPenWidth() + "</size>");
                        fw.append("<color>" + text.getColor() + "</color>\n");
                    }
                }
            }
            fw.flush();
            fw.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // dir must contain ".npd", or substring gets an end index of -1 and throws from this
            // finally block.
            storeBookid(context, dir.substring(0, dir.indexOf(".npd")));
        }
    }

    /**
     * 读取笔记
     *
     * @param myView
     * @param path
     * @param ids
     */
    public static synchronized boolean readNotes(final MyImageView myView, String path, int ids)
    {
        boolean isRead = true;
        currId = ids;
        // Cleared first, so a missing page file leaves the view with no shapes and the method
        // returns false.
        myView.mStack.clear();
        try
        {
            FileReader fr = null;
            // In net-note mode a downloaded tempFile is read in place of the page file, whatever
            // path and ids say.
            if (tempFile != null && tempFile.exists() && Global.isNetNote)
            {
                fr = new FileReader(tempFile);
            }
            else
            {
                currId = ids;
                String id = String.valueOf(ids);
                File file = new File(path + "/" + id + ".npd");
                // This return skips setFinish, which only runs after a complete read.
                if (!file.exists())
                    return false;
                fr = new FileReader(file);
            }
            BufferedReader buff = new BufferedReader(fr);
            String temp = buff.readLine();
            if (myView.mStack == null)
            {
                myView.mStack = new Stack<Shape>();
            }
            Shape shape = null;
            // Each check below overwrites shape, so a line matching several tags is parsed by the
            // last check that matches. The checks look for tags, so a text note may hold any word.
            while (temp != null)
            {
                shape = null;
                if (temp.contains("<line>"))
                {//表示直线
                    shape = parserLine(temp);
                }
                if (temp.contains("<text>"))
                {//表示文字注释
                    shape = parserText(temp, myView.mContext);
                }
                if (temp.contains("<rect>"))
                {//表示矩形
                    shape = parserRect(temp);
                }
                if (temp.contains("<highlt>"))
                {//表示高亮
                    shape = parserHighLT(temp);
                }
                if (temp.contains("<link>"))
                {//表示链接
                    shape = parserLink(temp, myView.mContext);
                }
                if (temp.contains("<liberal>"))
                {
                    shape = parserLiberal(temp);
                }
                // Lines that no parser recognises, or whose parser returns null after an error,
                // are skipped; the rest are pushed in file order.
                if (shape != null)
                    myView.mStack.push(shape);
                temp = buff.readLine();
            }
            // An IOException jumps past this, so the view is not marked finished and false is
            // returned with whatever shapes were pushed so far.
            myView.setFinish(true);
            fr.close();
            buff.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            isRead = false;
        }
        return isRead;
    }

    /**
     * 读取笔记
     *
     * @param mContext
     * @param file
     */
    public static synchronized HashMap<String, Object> readNotes(Context mContext, File file)
    {
        // Stays null when the file does not exist or reading throws; a caller must check for null
        // before reading the keys.
        HashMap<String, Object> map = null;
        try
        {
            if (file.exists())
            {
                map = new HashMap<String, Object>();
                String path = file.getName();
                // The page number comes from the file name and is stored as a String: "17.npd"
                // gives "17", while "a.npd" falls back to "5". A name without ".npd" makes
                // substring throw, and that exception leaves the method.
                path = path.substring(0, path.lastIndexOf(".npd"));
                int pageNum = 5;
                try
                {
                    pageNum = Integer.parseInt(path);
                    map.put("pageNum", pageNum + "");
                }
                catch (NumberFormatException e)
                {
                    map.put("pageNum", "5");
                }
                // The bitmap key is present with a null value, so containsKey is true but get
                // returns null.
                map.put("bitmap", null);
                ArrayList<Shape> lines = new ArrayList<Shape>();
                ArrayList<Shape> liberalLs = new ArrayList<Shape>();
                ArrayList<Shape> highLts = new ArrayList<Shape>();
                ArrayList<Shape> tags = new ArrayList<Shape>();
                ArrayList<Shape> links = new ArrayList<Shape>();
                FileReader fr = new FileReader(file);
                BufferedReader buff = new BufferedReader(fr);
                String temp = buff.readLine();
                Shape shape = null;
                while (temp != null)
                {
                    shape = null;
                    if (temp.contains("<line>"))
                    {//表示直线
                        shape = parserLine(temp);
                    }
                    if (temp.contains("<text>"))
                    {//表示文字注释
                        shape = parserText(temp, mContext);
                    }
                    if (temp.contains("<rect>"))
                    {//表示矩形
                        shape = parserRect(temp);
                    }
                    if (temp.contains("<highlt>"))
                    {//表示高亮
                        shape = parserHighLT(temp);
                    }
                    if (temp.contains("<link>"))
                    {//表示链接
                        shape = parserLink(temp, mContext);
                    }
                    if (temp.contains("<liberal>"))
                    {
                        shape = parserLiberal(temp);
                    }
                    if (shape != null)
                    {
                        switch (shape.getmStyle())
                        {
                            case Tag:
                                tags.add(shape);
                                break;
                            case Line:
                                lines.add(shape);
                                break;
                            // Rectangles go into the same highLts list as highlights; there is no
                            // separate list for them.
                            case Rect:
                                highLts.add(shape);
                                break;
                            case LiberalLine:
                                liberalLs.add(shape);
                                break;
                            case Link:
                                links.add(shape);
                                break;
                            case HighLt:
                                highLts.add(shape);
                                break;
                            default:
                                break;
                        }
                    }
                    temp = buff.readLine();
                }
                map.put("lines", lines);
                map.put("liberalLs", liberalLs);
                map.put("highLts", highLts);
                // Text notes are returned under the key "notes", so the map keys do not all match
                // the local list names.
                map.put("notes", tags);
                map.put("links", links);
                fr.close();
                buff.close();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            map = null;
        }
        return map;
    }

    /**
     * 解析自由曲线
     *
     * @param temp
     * @return
     */
    private static LiberalLine parserLiberal(String temp)
    {
        try
        {
            int start = temp.indexOf("<liberal>") + "<liberal>".length();
            int end = temp.indexOf("</liberal>");
            // content skips the one character after the tag, the opening bracket, and ends at the
            // first "]" after it; e.g. "<liberal>[1,2,3,4,5,6]</liberal>" gives "1,2,3,4,5,6".
            String content = temp.substring(start + 1, temp.indexOf("]", start));
            start = temp.indexOf("<flag>") + "<flag>".length();
            end = temp.indexOf("</flag>");
            String flag = "unupload";
            // When "<flag>" is absent, indexOf gives -1 and start becomes -1 + 6 = 5, so start !=
            // 5 means the tag was found. Lines with no flag keep the default "unupload" and count
            // as not yet uploaded. The other parsers use the same test.
            if (start != 5 && end != -1)
            {
                flag = temp.substring(start, end);
            }
            start = temp.indexOf("<size>") + "<size>".length();
            end = temp.indexOf("</size>");
            // size and color have no default: a missing tag gives substring(5, -1), which throws,
            // and the catch turns the whole line into null.
            String size = temp.substring(start, end);
            start = temp.indexOf("<color>") + "<color>".length();
            end = temp.indexOf("</color>");
            String color = temp.substring(start, end);

            String[] chs = content.split(",");
            if (chs != null)
            {
                float x, y;
                LiberalLine mLiberalLine = null;
                // Values are read in pairs (chs[i-1], chs[i]) for odd i. The first pair starts the
                // curve, middle pairs extend it, and at the last index liberalUp closes it with
                // the curve's minimum x and y without moving to that pair. E.g. eight values: i=1
                // starts, i=3 and i=5 move, i=7 closes. With an odd count the last value is
                // ignored and liberalUp is never reached; with fewer than two values no curve
                // exists and setFlag below throws, giving null.
                for (int i = 1; i < chs.length; i += 2)
                {
                    x = Float.parseFloat(chs[i - 1]);
                    y = Float.parseFloat(chs[i]);

                    if (i == 1)
                    {
                        mLiberalLine = new LiberalLine();
                        mLiberalLine.liberalStart(x, y, 1, 0, 0);
                    }
                    else if (i == chs.length - 1)
                    {
                        mLiberalLine.liberalUp(1, mLiberalLine.getMinX(), mLiberalLine.getMinY());
                        break;
                    }
                    else
                        mLiberalLine.liberalMove(x, y);
                }
                float mPenWidth = 0.0f;
                // Widths above 15 drop to 3 rather than to 15: a stored 20 gives 3, while a stored
                // 12 stays 12.
                if (Float.parseFloat(size.trim()) > 15)
                    mPenWidth = 3.0f;
                else
                    mPenWidth = Float.parseFloat(size.trim());
                // Colors are parsed as decimal ints; anything else, such as "-65536.0" or
                // "ff0000", falls back to -65536.
                int colors = -65536;
                try
                {
                    colors = Integer.parseInt(color.trim());
                }
                catch (NumberFormatException e)
                {
                    colors = -65536;
                }
                mLiberalLine.setFlag(flag);
                mLiberalLine.setNew(false);
                mLiberalLine.setmPaint(mPenWidth, colors);
                return mLiberalLine;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 解析链接
     *
     * @param temp
     * @param mContext
     * @return
     */
    private static NoteLink parserLink(String temp, Context mContext)
    {
        try
        {
            int start = temp.indexOf("<link>") + "<link>".length();
            int end = temp.indexOf("</link>");
            String content = temp.substring(start + 1, temp.indexOf("]", start));
            start = temp.indexOf("<flag>") + "<flag>".length();
            end = temp.indexOf("</flag>");
            String flag = "unupload";
            if (start != 5 && end != -1)
            {
                flag = temp.substring(start, end);
            }
            start = temp.indexOf("<color>") + "<color>".length();
            end = temp.indexOf("</color>");
            String color = temp.substring(start, end);

            start = temp.indexOf("<type>") + "<type>".length();
            end = temp.indexOf("</type>");
            String type = temp.substring(start, end);
            start = temp.indexOf("<content>") + "<content>".length();
            end = temp.indexOf("</content>");
            String linkContent = temp.substring(start, end);

            String[] chs = content.split(",");
            // The bracket part must hold exactly four numbers, the two corner points, and the type
            // must be an int; otherwise the line yields null. The color, type and content tags are
            // all required, since a missing one makes its substring throw.
            if (chs.length != 4)
                return null;

            float sx = Float.parseFloat(chs[0].trim());
            float sy = Float.parseFloat(chs[1].trim());
            float ex = Float.parseFloat(chs[2].trim());
            float ey = Float.parseFloat(chs[3].trim());

            NoteLink link = new NoteLink(mContext);
            int linkType;
            try
            {
                linkType = Integer.parseInt(type);
            }
            catch (Exception e)
            {
                return null;
            }
            // TYPE_HTTP and TYPE_FILE store the content as a URL, and TYPE_SELF as a page number,
            // with 1 when it does not parse. Other types return the link with neither set.
            switch (linkType)
            {
                case NoteLink.TYPE_FILE:
                case NoteLink.TYPE_HTTP:
                    link.setmType(linkType);
                    link.setmURL(linkContent);
                    break;
                case NoteLink.TYPE_SELF:
                    int linkNum = 1;
                    try
                    {
                        linkNum = Integer.parseInt(linkContent);
                    }
                    catch (Exception e)
                    {
                        linkNum = 1;
                    }
                    link.setmType(linkType);
                    link.setmPageType(6);
                    link.setmPageNum(linkNum);
                    break;
            }

            int colors = -65536;
            try
            {
                colors = Integer.parseInt(color.trim());
            }
            catch (NumberFormatException e)
            {
                colors = -65536;
            }
            link.setmPoints(sx, sy, ex, ey);
            // Links, highlights and rectangles always get pen width 10, whatever the line stores;
            // only lines, liberal lines and text read a <size> tag.
            link.setmPaint(10, colors);
            link.setFlag(flag);
            link.setNew(false);
            return link;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 解析高亮
     *
     * @param temp
     * @return
     */
    private static HighLT parserHighLT(String temp)
    {
        try
        {
            int start = temp.indexOf("<highlt>") + "<highlt>".length();
            int end = temp.indexOf("</highlt>");
            String content = temp.substring(start + 1, temp.indexOf("]", start));
            start = temp.indexOf("<flag>") + "<flag>".length();
            end = temp.indexOf("</flag>");
            String flag = "unupload";
            if (start != 5 && end != -1)
            {
                flag = temp.substring(start, end);
            }
            start = temp.indexOf("<color>") + "<color>".length();
            end = temp.indexOf("</color>");
            String color = temp.substring(start, end);

            String[] chs = content.split(",");
            // Any count other than four numbers returns null; e.g. "[10,20,110,40]" gives corners
            // (10,20) and (110,40).
            if (chs.length == 4)
            {
                PointF p1 = new PointF();
                PointF p2 = new PointF();
                p1.x = Float.parseFloat(chs[0].trim());
                p1.y = Float.parseFloat(chs[1].trim());
                p2.x = Float.parseFloat(chs[2].trim());
                p2.y = Float.parseFloat(chs[3].trim());
                HighLT lt = new HighLT(p1, p2);
                int colors = -65536;
                try
                {
                    colors = Integer.parseInt(color.trim());
                }
                catch (NumberFormatException e)
                {
                    colors = -65536;
                }
                lt.setFlag(flag);
                lt.setNew(false);
                lt.setmPaint(10, colors);
                return lt;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 解析矩形
     *
     * @param temp
     * @return
     */
    private static Rectangle parserRect(String temp)
    {
        try
        {
            int start = temp.indexOf("<rect>") + "<rect>".length();
            int end = temp.indexOf("</rect>");
            String content = temp.substring(start + 1, temp.indexOf("]", start));
            start = temp.indexOf("<flag>") + "<flag>".length();
            end = temp.indexOf("</flag>");
            String flag = "unupload";
            if (start != 5 && end != -1)
            {
                flag = temp.substring(start, end);
            }
            start = temp.indexOf("<color>") + "<color>".length();
            end = temp.indexOf("</color>");
            String color = temp.substring(start, end);

            String[] chs = content.split(",");
            // Same bracketed four-number form as parserHighLT, with the same fixed width of 10.
            if (chs.length == 4)
            {
                PointF p1 = new PointF();
                PointF p2 = new PointF();
                p1.x = Float.parseFloat(chs[0].trim());
                p1.y = Float.parseFloat(chs[1].trim());
                p2.x = Float.parseFloat(chs[2].trim());
                p2.y = Float.parseFloat(chs[3].trim());
                Rectangle rect = new Rectangle(p1, p2);
                int colors = -65536;
                try
                {
                    colors = Integer.parseInt(color.trim());
                }
                catch (NumberFormatException e)
                {
                    colors = -65536;
                }
                rect.setFlag(flag);
                rect.setNew(false);
                rect.setmPaint(10, colors);
                return rect;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 解析直线
     *
     * @param line
     * @return
     */
    private static Line parserLine(String line)
    {
        try
        {
            int start = line.indexOf("<line>") + "<line>".length();
            int end = line.indexOf("</line>");
            String content = line.substring(start, end);
            start = line.indexOf("<flag>") + "<flag>".length();
            end = line.indexOf("</flag>");
            String flag = "unupload";
            if (start != 5 && end != -1)
            {
                flag = line.substring(start, end);
            }
            start = line.indexOf("<size>") + "<size>".length();
            end = line.indexOf("</size>");
            String size = line.substring(start, end);
            start = line.indexOf("<color>") + "<color>".length();
            end = line.indexOf("</color>");
            String color = line.substring(start, end);

            // The part between the tags is split on "> "; e.g. "<10 20> <30 40> " gives "<10 20"
            // and "<30 40", since split drops the trailing empty piece. Each piece then loses its
            // first character and is split on a space into x and y.
            String[] arr = content.split("> ");
            if (arr.length >= 2)
            {
                // With more than two pieces, the last one becomes the end point and the middle
                // ones are ignored; fewer than two return null.
                if (arr.length > 2)
                {
                    arr[1] = arr[arr.length - 1];
                }
                String[] chs = arr[0].substring(1).split(" ");
                PointF p1 = new PointF();
                PointF p2 = new PointF();
                // A piece that does not split into exactly two parts leaves that point at (0,0),
                // PointF's default, rather than failing.
                if (chs.length == 2)
                {
                    p1.x = Float.parseFloat(chs[0].trim());
                    p1.y = Float.parseFloat(chs[1].trim());
                }
                chs = arr[1].substring(1).split(" ");
                if (chs.length == 2)
                {
                    p2.x = Float.parseFloat(chs[0].trim());
                    p2.y = Float.parseFloat(chs[1].trim());
                }
                Line lines = new Line(p1, p2);
                // Widths above 15 become 3, as in parserLiberal. The resolved color goes both into
                // the paint and into the line's own color field.
                lines.setmPenWidth(Float.parseFloat(size.trim()) > 15 ? 3 : Float.parseFloat(size.trim()));
                int colors = -65536;
                try
                {
                    colors = Integer.parseInt(color.trim());
                }
                catch (NumberFormatException e)
                {
                    colors = -65536;
                }
                lines.setFlag(flag);
                lines.setNew(false);
                lines.setmPaint(lines.getmPenWidth(), colors);
                lines.setColor(colors);
                return lines;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 解析文本
     *
     * @param line
     * @return
     */
    public static TextLink parserText(String line, Context context)
    {
        try
        {
            int start = line.indexOf("<text>") + "<text>".length();
            int end = line.indexOf("</text>");
            String content = line.substring(start, end);
            start = line.indexOf("<flag>") + "<flag>".length();
            end = line.indexOf("</flag>");
            String flag = "unupload";
            if (start != 5 && end != -1)
            {
                flag = line.substring(start, end);
            }
            start = line.indexOf("<size>") + "<size>".length();
            end = line.indexOf("</size>");
            String size = line.substring(start, end);
            start = line.indexOf("<color>") + "<color>".length();
            end = line.indexOf("</color>");
            String color = line.substring(start, end);

            String[] arr = content.split(" ");
            if (arr.length > 3)
            {
                // Words after the third piece are joined back into arr[2] with single spaces, so
                // text containing spaces survives; e.g. "<5 6> see page 3 " gives "<5", "6>" and
                // "see page 3".
                for (int i = 3; i < arr.length; i++)
                {
                    arr[2] = arr[2] + " " + arr[i];
                }
            }
            TextLink text = null;
            // Fewer than three pieces, such as "<5 6> " with no text, leave text null, and null is
            // returned.
            if (arr.length >= 3)
            {
                // x drops the leading "<" and y the trailing ">"; "<-1 -1>" gives -1 and -1.
                // Unlike lines, the text size is used without any clamp.
                text = new TextLink(context, Float.parseFloat(arr[0].substring(1).trim()), Float.parseFloat(arr[1].substring(0, arr[1].length() - 1).trim()));
                text.setText(arr[2].trim());
                text.setmPenWidth(Float.parseFloat(size.trim()));

                // Color is parsed as a decimal int. The "-65536.0" written by saveNotes(Context,
                // HashMap) and writeToFile does not parse, so those notes fall back here to
                // -65536, the same number.
                int colors = -65536;
                try
                {
                    colors = Integer.parseInt(color.trim(), 10);
                }
                catch (NumberFormatException e)
                {
                    colors = -65536;
                }
                text.setmPaint(text.getmPenWidth(), colors);
                text.setFlag(flag);
                text.setNew(false);
            }
            return text;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 解析文本
     *
     * @param line
     * @return
     */
    public static String parserTextContent(String line)
    {
        // Null is returned when the line has fewer than three pieces or parsing throws, e.g. on a
        // line without "</text>".
        String content = null;
        try
        {
            int start = line.indexOf("<text>") + "<text>".length();
            int end = line.indexOf("</text>");
            String size = line.substring(start, end);

            String[] arr = size.split(" ");
            if (arr.length > 3)
            {
                for (int i = 3; i < arr.length; i++)
                {
                    arr[2] = arr[2] + " " + arr[i];
                }
            }

            // "&nbsp;" in the stored text is turned back into line breaks. The result "text[x y]"
            // is the form regMatcher reads back. Notes at "<-1 -1>" give the bare text, and notes
            // holding attachments or links give "-1".
            if (arr.length >= 3)
            {
                String url = arr[2].trim();
                url = url.replaceAll("&nbsp;", "\n");
                if (url.trim().contains("/attachment") || url.contains("file://") || url.contains("http://")
                        || (url.contains("link:") && url.contains("</br>")))
                {
                    return "-1";
                }
                else
                {
                    // E.g. "<text><12 40> hello </text>" gives "hello[12 40]", while the same text
                    // at "<-1 -1>" gives just "hello".
                    if (!line.contains("<-1 -1>"))
                        content = url + "[" + arr[0].substring(1).trim() + " "
                                + arr[1].substring(0, arr[1].length() - 1).trim() + "]";
                    else
                        content = url;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * 笔记上传
     *
     * @param handler
     * @param db
     * @param path
     * @param ids
     */
    public static void upload(final Handler handler, final Database db, final String path, final int ids)
    {
        // The upload runs on a new thread and reports through handler: code 0 sends -11000, 1
        // sends 10000, 404 sends -11001, 2 sends -11002, and any other code sends -10000.
        Thread upload = new Thread()
        {
            public void run()
            {
                final String id = String.valueOf(ids);
                try
                {
                    File file = new File(path + "/" + id + ".npd");
                    // A missing page file sends no message at all, and neither does an exception.
                    if (file.exists())
                    {
                        db.open();
                        int upload = doPostWithFile(file, null, db, id);
                        if (upload == 0)
                        {
                            handler.sendEmptyMessage(-11000);
                        }
                        else if (upload == 1)
                        {
                            handler.sendEmptyMessage(10000);
                        }
                        else if (upload == 404)
                        {
                            handler.sendEmptyMessage(-11001);
                        }
                        else if (upload == 2)
                        {
                            handler.sendEmptyMessage(-11002);
                        }
                        else
                            handler.sendEmptyMessage(-10000);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
        upload.start();
    }

    /**
     * 上传资源
     *
     * @param file
     * @return 输入新的 URL 组成新的书籍信息
     */
    @SuppressWarnings("resource")
    private static ArrayList<String> uploadResource(File file)
    {
        // gloab is replaced by a new list on every call, so only one upload's original lines are
        // held at a time.
        ArrayList<String> mNewNotes = new ArrayList<String>();
        gloab = new ArrayList<String>();
        isUpdate = false;
        try
        {
            if (file.exists())
            {
                FileReader fr = new FileReader(file);
                BufferedReader buff = new BufferedReader(fr);
                String temp = buff.readLine();
                // Reading stops at the first empty line as well as at end of file, so lines after
                // a blank one are neither sent nor kept in gloab.
                while (temp != null && temp.length() > 0)
                {
                    int start = temp.indexOf("<flag>unupload</flag>");
                    if (start != -1)
                        isUpdate = true;

                    start = temp.indexOf("file://");
                    if (isUpdate && start != -1)
                    {
                        int ends = temp.indexOf(" ", start + 1);
                        if (ends != -1)
                        {
                            String fpath = temp.substring(start, ends);
                            String url = uploadSingleRes(fpath);
                            if (url != null && url.length() >= 1)
                            {
                                String newNote = temp.replace(fpath, url);
                                mNewNotes.add(newNote);
                            }
                            else
                            {
                                // One failed resource aborts the whole file: gloab is dropped and
                                // null returned, which doPostWithFile reports as code 2.
                                gloab.clear();
                                gloab = null;
                                isUpdate = false;
                                return null;
                            }
                        }
                        else
                        {
                            // A reference with no space after it is sent unchanged.
                            mNewNotes.add(temp);
                        }
                    }
                    else
                    {
                        mNewNotes.add(temp);
                    }
                    gloab.add(temp);
                    isUpdate = false;
                    temp = buff.readLine();
                }
            }
        }
        catch (Exception e)
        {
            // Any exception also returns null, which doPostWithFile likewise reports as 2.
            mNewNotes = null;
        }
        return mNewNotes;
    }

    /**
     * 上传单个文件
     *
     * @param path
     * @return
     */

    private static String uploadSingleRes(String path)
    {
        String imgUrl = null;
        path = path.replace("file://", "");
        File file = new File(path);
        if (!file.exists())
            return null;
        // Files over 5,120,000 bytes, like missing ones, return null before any connection is
        // made.
        if (file.length() > 5120000)
            return null;
        HttpURLConnection con = null;
        boolean falg = true;
        try
        {
            if (Global.dimainUrl == null || Global.dimainUrl.equals("") || Global.dimainUrl.length() <= 0)
                return null;
            String urlStr = Global.dimainUrl + Global.uploadResUrl;
            URL httpurl = new URL(urlStr);
            con = (HttpURLConnection) httpurl.openConnection();
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Charset", "ISO-8859-1");
            con.setRequestProperty("Content-Type", "multipart/form-data;boundary=---------------------------7da2137580612");
            // On API levels above 13, the Keep-Alive header set above is replaced by Close, since
            // setRequestProperty overwrites a header of the same name.
            if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > 13)
            {
                con.setRequestProperty("Connection", "Close");
            }
            con.connect();
            DataOutputStream out = new DataOutputStream(con.getOutputStream());
            StringBuffer sb1 = new StringBuffer();
            // The shared param fields go first, each as its own part. getBytes() here uses the
            // platform default charset, while the file name in part c1 below is encoded as gb2312.
            Set<Entry<String, String>> set = param.entrySet();
            Iterator<Entry<String, String>> it = set.iterator();
            while (it.hasNext())
            {
                Entry<String, String> entry = it.next();
                sb1.append("-----------------------------7da2137580612\r\n");
                sb1.append("Content-Disposition: form-data; name=" + "\"" + entry.getKey() + "\"" + "\r\n" + "\r\n");
                sb1.append(entry.getValue() + "\r\n");
            }
            out.write(sb1.toString().getBytes());
            out.writeBytes("-----------------------------7da2137580612" + "\r\n");
            out.writeBytes("Content-Disposition: form-data; name=\"c1\"" + "\r\n\r\n");
            String filename = path.substring(path.lastIndexOf("/") + 1);
            out.write(filename.getBytes("gb2312"));
            out.writeBytes("\r\n");
            StringBuffer sb = new StringBuffer();
            sb.append("-----------------------------7da2137580612" + "\r\n");
            // Part c2 carries the raw file bytes under the same file name, copied in 1 KB chunks;
            // the closing boundary line ends with "--".
            sb.append("Content-Disposition: form-data; " + "name=" + "\"c2\"" + "; " + "filename=" + "\"" + filename + "\"" + "\r\n");
            sb.append("\r\n");
            out.writeBytes(sb.toString());
            int bytes = 0;
            byte[] bufferOut = new byte[1024];
            FileInputStream fis = new FileInputStream(file);
            while ((bytes = fis.read(bufferOut)) != -1)
            {
                out.write(bufferOut, 0, bytes);
            }
            out.writeBytes("\r\n");
            out.writeBytes("-----------------------------7da2137580612--" + "\r\n");
            out.flush();
            out.close();

            if (fis != null)
            {
                fis.close();
            }
            // Only a 200 response is read, and only the first read of up to 1024 bytes, decoded as
            // gb2312. The URL is the trimmed text between the first "<!--" after the marker "上传成功"
            // and the first "-->" after that marker; e.g. "上传成功<!-- /res/a.png -->" gives
            // "/res/a.png". An empty body makes len -1, so the String constructor throws and null
            // is returned.
            int responseCode = con.getResponseCode();
            if (responseCode == 200)
            {
                InputStream in = con.getInputStream();
                byte[] bufferin = new byte[1024];
                int len = in.read(bufferin);
                String temp = new String(bufferin, 0, len, "gb2312");
                int start = temp.indexOf("上传成功");
                if (start != -1)
                {
                    int start2 = temp.indexOf("<!--", start + 1);
                    int end = temp.indexOf("-->", start);
                    if (start2 != -1 && end != -1)
                    {
                        imgUrl = temp.substring(start2 + 4, end);
                        imgUrl = imgUrl.trim();
                        return imgUrl;
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (falg && con != null)
            {
                con.disconnect();
            }
        }
        return null;
    }

    /**
     * 上传文件
     *
     * @param file
     * @return 0 表示未配置服务器地址 1 表示上传成功 2 表示资源上传失败 -1 表示上传失败
     */
    @SuppressWarnings("unused")
    public static int doPostWithFile(File file, String postData, Database db, String id)
    {
        // param is rebuilt on every call, before uploadResource runs, because uploadSingleRes
        // sends these fields with each resource file.
        param = new HashMap<String, String>();
        param.put("tmp",
                "*******************************************************************************" +
                        "*******************************************************************************" +
                        "*******************************************************************************" +
                        "*******************************************************************************" +
                        "*******************************************************************************" +
                        "*******************************************************************************" +
                        "*******************************************************************************" +
                        "*****************************************************************************"
        );
        param.put("zoompicturewidth_c2", "480");
        param.put("c3", "e");
        param.put("c4", "");
        param.put("database", Global.database);
        param.put("uid", Global.uid);
        param.put("runid", Global.run_id);

        ArrayList<String> newNotes = null;
        if (file != null)
        {
            /** 顺序上传笔记 **/
            newNotes = uploadResource(file);
            // An empty file, a failed resource or an exception while reading returns 2 before any
            // note connection is opened.
            if (newNotes == null || newNotes.size() == 0)
            {
                gloab = null;
                return 2;
            }
        }
        boolean falg = true;
        int statu = -1;
        StringBuffer sbuff = new StringBuffer();
        HttpURLConnection con = null;
        try
        {
            if (Global.dimainUrl == null || Global.dimainUrl.equals("") || Global.dimainUrl.length() <= 0)
                return 0;
            String temp = "笔记信息";
            String uploadUrl = "/cgi-bin/input?" + URLEncoder.encode(temp, "gbk") + "+TXTBOOKREMARKOK";
            URL httpurl = new URL(Global.dimainUrl + uploadUrl);
            con = (HttpURLConnection) httpurl.openConnection();
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Charset", "gb2312");
            con.setRequestProperty("Content-Type", "multipart/form-data;boundary=---------------------------7da2137580612");
            if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > 13)
            {
                con.setRequestProperty("Connection", "Close");
            }
            con.connect();
            DataOutputStream out = new DataOutputStream(con.getOutputStream());
            StringBuffer sb1 = new StringBuffer();
            // This local map shadows the static param, so the note upload sends only database, uid
            // and runid, not the resource fields set above.
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("database", Global.database);
            param.put("uid", Global.uid);
            param.put("runid", Global.run_id);
            Set<Entry<String, String>> set = param.entrySet();
            Iterator<Entry<String, String>> it = set.iterator();
            while (it.hasNext())
            {
                Entry<String, String> entry = it.next();
                sb1.append("-----------------------------7da2137580612\r\n");
                sb1.append("Content-Disposition: form-data; name=" + "\"" + entry.getKey() + "\"" + "\r\n" + "\r\n");
                sb1.append(entry.getValue() + "\r\n");
            }
            out.write(sb1.toString().getBytes());
            out.writeBytes("-----------------------------7da2137580612" + "\r\n");
            out.writeBytes("Content-Disposition: form-data; name=\"c1\"" + "\r\n\r\n");
            // c1 names the target: "notepad" when postData is given, otherwise "<bookid>_<page>",
            // where bookid is the name of the file's parent folder. E.g. .../123/7.npd with id "7"
            // gives "123_7", the same prefix form insertData reads back from downloads.
            String opt = "";
            if (postData != null)
                opt = "notepad";
            else
            {
                String bookid = file.getParentFile().getName();
                opt = bookid + "_" + id;
            }
            out.write(opt.getBytes("gb2312"));
            out.writeBytes("\r\n");
            // Fixed parts follow: c3 carries the user id, c1d the word "note" and c4 an empty
            // value.
            out.writeBytes("-----------------------------7da2137580612" + "\r\n");
            out.writeBytes("Content-Disposition: form-data; name=\"c3\"" + "\r\n\r\n");
            out.write(Global.uid.getBytes("gb2312"));
            out.writeBytes("\r\n");
            out.writeBytes("-----------------------------7da2137580612" + "\r\n");
            out.writeBytes("Content-Disposition: form-data; name=\"c1d\"" + "\r\n\r\n");
            out.write("note".getBytes("gb2312"));
            out.writeBytes("\r\n");
            out.writeBytes("-----------------------------7da2137580612" + "\r\n");
            out.writeBytes("Content-Disposition: form-data; name=\"c4\"" + "\r\n\r\n");
            out.writeBytes("");
            out.writeBytes("\r\n");
            // With postData the c2 part is that text; otherwise it is the note lines prepared by
            // uploadResource.
            if (postData != null)
            {
                out.writeBytes("-----------------------------7da2137580612" + "\r\n");
                out.writeBytes("Content-Disposition: form-data; name=\"c2\"" + "\r\n\r\n");
                out.write(postData.getBytes("gb2312"));
                out.writeBytes("\r\n");
            }
            else if (file.exists())
            {
                out.writeBytes("-----------------------------7da2137580612" + "\r\n");
                out.writeBytes("Content-Disposition: form-data; name=\"c2\"" + "\r\n\r\n");
                // newNotes and gloab are read by the same index: newNotes holds the line to send and
                // gloab the original line to write back. Both lists must keep the same length and
                // order as uploadResource built them.
                for (int i = 0; i < newNotes.size(); i++)
                {
                    String line = newNotes.get(i);
                    int start = line.indexOf("<flag>unupload</flag>");
                    // A line still flagged unupload is sent from just after its flag. Its original
                    // in gloab is kept with the flag set to Global.user, so after success it no
                    // longer counts as unuploaded. E.g. "<flag>unupload</flag><text><1 2> hi
                    // </text>..." sends "<text><1 2> hi </text>..." and keeps
                    // "<flag>u1</flag><text>...". Lines are sent back to back with no separator.
                    if (start != -1)
                    {
                        sbuff.append(gloab.get(i).replaceAll("<flag>unupload</flag>", "<flag>" + Global.user + "</flag>"));
                        line = line.substring(start + "<flag>unupload</flag>".length());
                        out.write(line.getBytes("gb2312"));
                    }
                    else
                    {
                        start = line.indexOf("</flag>");
                        if (start != -1)
                        {
                            line = line.substring(start + "</flag>".length());
                            out.write(line.getBytes("gb2312"));
                        }
                        else
                            out.write(line.getBytes("gb2312"));
                        // Lines with any other flag are sent from after "</flag>" and kept exactly
                        // as read.
                        sbuff.append(gloab.get(i));
                    }
                    sbuff.append("\n");
                }
                newNotes = null;
                gloab = null;
                out.writeBytes("\r\n");
            }
            out.writeBytes("-----------------------------7da2137580612--" + "\r\n");
            out.flush();
            out.close();
            int responseCode = con.getResponseCode();
            // Success needs a 200 response with a line containing "完成"; only then is the file
            // overwritten with sbuff and 1 returned. Any other outcome leaves the file as it was
            // and returns -1.
            if (responseCode == 200)
            {
                InputStream in = con.getInputStream();
                BufferedReader buff = new BufferedReader(new InputStreamReader(in, "gb2312"));
                String line = buff.readLine();
                while (line != null)
                {
                    Log.i("info", "line=" + line);
                    if (line.indexOf("完成") != -1)
                    {
                        statu = 1;
                        FileWriter fw = new FileWriter(file);
                        fw.write("");
                        fw.flush();
                        fw.write(sbuff.toString());
                        fw.flush();
                        fw.close();
                        sbuff.setLength(0);
                        break;
                    }
                    line = buff.readLine();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (falg && con != null)
            {
                con.disconnect();
            }
        }
        return statu;
    }

    /**
     * 下载笔记内容列表
     *
     * @param context
     * @param form
     * @return
     */
    public static int download(Context context, String form)
    {
        // form holds "key:value" pairs separated by ";". A pair that does not split into exactly
        // two parts on ":" is skipped; e.g. "a:1;b;c:2:3" keeps only a.
        HashMap<String, String> param = new HashMap<String, String>();
        String[] cn = form.split(";");
        if (cn != null && cn.length > 0)
        {
            for (String s : cn)
            {
                String[] ss = s.split(":");
                if (ss != null && ss.length == 2)
                {
                    param.put(ss[0].trim(), ss[1].trim());
                }
            }
        }

        // Put after the form pairs, so these three keys override form entries with the same name.
        param.put("database", Global.database);
        param.put("uid", Global.uid);
        param.put("runid", Global.run_id);
        boolean falg = true;
        int statu = 0;
        StringBuffer sbuff = new StringBuffer();
        HttpURLConnection con = null;
        try
        {
            if (Global.dimainUrl == null || Global.dimainUrl.equals("") || Global.dimainUrl.length() <= 0)
                return 0;
            URL httpurl = new URL(Global.dimainUrl + Global.downloadUrl);
            con = (HttpURLConnection) httpurl.openConnection();
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Charset", "gb2312");
            con.setRequestProperty("Content-Type", "multipart/form-data;boundary=---------------------------7da2137580612");
            con.connect();
            DataOutputStream out = new DataOutputStream(con.getOutputStream());
            StringBuffer sb1 = new StringBuffer();
            Set<Entry<String, String>> set = param.entrySet();
            Iterator<Entry<String, String>> it = set.iterator();
            while (it.hasNext())
            {
                Entry<String, String> entry = it.next();
                sb1.append("-----------------------------7da2137580612\r\n");
                sb1.append("Content-Disposition: form-data; name=" + "\"" + entry.getKey() + "\"" + "\r\n" + "\r\n");
                sb1.append(entry.getValue() + "\r\n");
            }
            out.write(sb1.toString().getBytes());
            out.writeBytes("-----------------------------7da2137580612" + "\r\n");
            int responseCode = con.getResponseCode();
            if (responseCode == 200)
            {
                InputStream in = con.getInputStream();
                BufferedReader buff = new BufferedReader(new InputStreamReader(in, "gb2312"));
                String line = buff.readLine();
                while (line != null)
                {
                    // Each line has "<eof>" removed and is trimmed before insertData. A line it
                    // rejects, a blank one included, ends the loop and leaves the status at 0.
                    line = line.replace("<eof>", "").trim();
                    boolean ishas = insertData(context, line);
                    if (ishas)
                    {
                        line = buff.readLine();
                    }
                    else
                        break;
                }
                // 只有全部行都写入成功才算下载成功
                if (line == null)
                    statu = 1;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (falg && con != null)
            {
                con.disconnect();
            }
        }
        return statu;
    }

    /**
     * 插入数据
     *
     * @param line
     * @return
     */
    public static boolean insertData(Context context, String line)
    {
        boolean isInsert = false;
        // A notepad line loses its first eight characters, "notepad" plus one separator; e.g.
        // "notepad:hello" stores "hello".
        if (line.startsWith("notepad"))
        {
            saveData(context, line.substring(8), null, null, null);
            isInsert = true;
        }
        else if (line.matches("^(\\d+_\\d+).+"))
        {
            String bookid = null;
            String pageid = null;
            String user = null;
            // The header before the first "<" must be "<bookid>_<page>,<user>" or
            // "<bookid>_<page>_<n>,<user>". E.g. "123_7,u1<line>..." saves to book 123, page 7
            // under flag "u1", and "123_7_2,u1<line>..." uses flag "u1_2". Any other header
            // returns false.
            int start = line.indexOf("<");
            if (start == -1)
                return isInsert;
            String nums = line.substring(0, start);
            String params[] = nums.split(",");
            if (params.length != 2)
                return isInsert;
            user = params[1].trim();
            String ids[] = params[0].split("_");
            if (ids.length == 2)
            {
                bookid = ids[0].trim();
                pageid = ids[1].trim();
            }
            else if (ids.length == 3)
            {
                bookid = ids[0].trim();
                pageid = ids[1].trim();
                user = user + "_" + ids[2].trim();
            }
            else
                return isInsert;
            saveData(context, line.substring(start), bookid, pageid, user);
            isInsert = true;
        }
        return isInsert;
    }

    /**
     * @param context
     * @param line
     * @param bookid
     * @param pageid
     * @param flag
     */
    public static void saveData(Context context, String line, String bookid, String pageid, String flag)
    {
        // Without a book id or flag, the line goes to the notepad table as a title, the full text,
        // the date and the time in milliseconds.
        if (flag == null || bookid == null)
        {
            Database db = new Database(context);
            db.open();
            String value[] = new String[4];
            // The title is the first 14 characters of a longer line, while a line of up to 15
            // characters is kept whole: 15 stays 15, but 16 becomes 14.
            value[0] = line.length() > 15 ? line.substring(0, 14) : line;
            value[1] = line;
            value[2] = Utils.getCurrDate();
            value[3] = System.currentTimeMillis() + "";
            db.insert(value, "notepad");
        }
        else
        {
            int ids = -1;
            try
            {
                // An unparseable page id leaves -1, so the notes go to "-1.npd".
                ids = Integer.parseInt(pageid);
            }
            catch (Exception e)
            {
            }
            try
            {
                // Global.bookpaths is joined with no separator, so it has to end with one for the
                // path to fall inside the books folder.
                File file = new File(Global.bookpaths + bookid + "/" + ids + ".npd");
                FileWriter fw;
                if (file.exists())
                {
                    FileReader fr = new FileReader(file);
                    BufferedReader buff = new BufferedReader(fr);
                    StringBuffer sbuff = new StringBuffer();
                    String tmp = buff.readLine();
                    while (tmp != null)
                    {
                        // Existing lines whose flag equals this flag, ignoring case, are dropped,
                        // and so are lines without a flag pair; the rest are kept. A repeat
                        // download for the same flag therefore replaces that flag's shapes instead
                        // of adding a second copy.
                        int start = tmp.indexOf("<flag>");
                        int end = tmp.indexOf("</flag>");
                        if (start != -1 && end != -1)
                        {
                            String fg = tmp.substring(start + "<flag>".length(), end);
                            if (flag.toLowerCase().equals(fg.toLowerCase()))
                            {
                                tmp = buff.readLine();
                            }
                            else
                            {
                                sbuff.append(tmp);
                                sbuff.append("\n");
                                tmp = buff.readLine();
                            }
                        }
                        else
                            tmp = buff.readLine();
                    }
                    fr.close();
                    // The writer opens only after reading is done, since opening it truncates the
                    // file; the kept lines are written first and the new shapes appended after
                    // them.
                    fw = new FileWriter(file);
                    fw.write("");
                    fw.flush();
                    fw.write(sbuff.toString());
                    fw.flush();
                    sbuff.setLength(0);
                }
                else
                {
                    // A page with no file yet gets its folder created too.
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                    fw = new FileWriter(file);
                }

                if (line.contains("<line>"))
                {
                    // Each shape tag gets its flag and a leading newline, so every shape lands on
                    // its own line. The doubled newlines this can produce are collapsed below, and
                    // the leading one dropped, as the kept lines already end with one.
                    // flag goes into a regex replacement string, so "$" or "\" in it would be read
                    // as replacement syntax.
                    line = line.replaceAll("<line>", "\n<flag>" + flag + "</flag><line>");
                }
                if (line.contains("<text>"))
                {
                    line = line.replaceAll("<text>", "\n<flag>" + flag + "</flag><text>");
                }
                if (line.contains("<liberal>"))
                {
                    line = line.replaceAll("<liberal>", "\n<flag>" + flag + "</flag><liberal>");
                }
                if (line.contains("<rect>"))
                {
                    line = line.replaceAll("<rect>", "\n<flag>" + flag + "</flag><rect>");
                }
                if (line.contains("<link>"))
                {
                    line = line.replaceAll("<link>", "\n<flag>" + flag + "</flag><link>");
                }
                if (line.contains("<highlt>"))
                {
                    line = line.replaceAll("<highlt>", "\n<flag>" + flag + "</flag><highlt>");
                }
                line = line.replaceAll("\n\n", "\n");
                if (line.startsWith("\n"))
                    line = line.substring(1);
                // The new shapes are appended with no newline after the last one.
                fw.append(line);
                fw.flush();
                fw.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * 下载笔记内容
     */
    public static void downLoad(Context context, String path, String book_id, String page, String flag)
    {
        if (Global.dimainUrl.equals(""))
        {
            Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
            return;
        }

        try
        {
            URL url = new URL(Global.dimainUrl + path);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Connect and read time out after 5 and 10 seconds; a timeout lands in the catch and
            // shows the failure toast.
            conn.setConnectTimeout(5000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setReadTimeout(10000);

            conn.connect();
            InputStream in = conn.getInputStream();
            // The response is decoded as GBK here, where the multipart methods use gb2312.
            InputStreamReader isr = new InputStreamReader(in, "gbk");

            BufferedReader br = new BufferedReader(isr);

            String line = br.readLine();
            StringBuilder sb = new StringBuilder();

            // Without a book id, all response lines are joined with no separator and saved as one
            // notepad entry, with the same 14-character title rule as saveData.
            if (book_id == null || book_id.equals(""))
            {
                while (line != null)
                {
                    sb.append(line);
                    line = br.readLine();
                }
                Database db = new Database(context);
                db.open();
                String value[] = new String[4];
                value[0] = sb.toString().length() > 15 ? sb.toString().substring(0, 14) : sb.toString();
                value[1] = sb.toString();
                value[2] = Utils.getCurrDate();
                value[3] = System.currentTimeMillis() + "";
                db.insert(value, "notepad");
                Toast.makeText(context, "下载成功", Toast.LENGTH_SHORT).show();
                return;
            }
            else
            {
                // In net-note mode the page file is not touched: each shape gets the flag and its
                // own line in a fresh tempFile, which readNotes then reads instead. This branch
                // shows no toast.
                if (Global.isNetNote)
                {
                    if (tempFile != null && tempFile.exists())
                        tempFile.delete();
                    tempFile = File.createTempFile("temp", "txt");
                    FileWriter fw = new FileWriter(tempFile);
                    while (line != null)
                    {
                        if (line.contains("<line>"))
                        {
                            line = line.replaceAll("<line>", "\n<flag>" + flag + "</flag><line>");
                        }
                        if (line.contains("<text>"))
                        {
                            line = line.replaceAll("<text>", "\n<flag>" + flag + "</flag><text>");
                        }
                        if (line.contains("<liberal>"))
                        {
                            line = line.replaceAll("<liberal>", "\n<flag>" + flag + "</flag><liberal>");
                        }
                        if (line.contains("<rect>"))
                        {
                            line = line.replaceAll("<rect>", "\n<flag>" + flag + "</flag><rect>");
                        }
                        if (line.contains("<link>"))
                        {
                            line = line.replaceAll("<link>", "\n<flag>" + flag + "</flag><link>");
                        }
                        if (line.contains("<highlt>"))
                        {
                            line = line.replaceAll("<highlt>", "\n<flag>" + flag + "</flag><highlt>");
                        }
                        fw.append(line);
                        line = br.readLine();
                    }
                    fw.flush();
                    fw.close();
                }
                else
                {
                    int ids = -1;
                    try
                    {
                        ids = Integer.parseInt(page);
                    }
                    catch (Exception e)
                    {
                    }
                    File file = new File(Global.bookpaths + book_id + "/" + ids + ".npd");
                    StringBuffer sbuff = new StringBuffer();
                    FileWriter fw;
                    if (file.exists())
                    {
                        FileReader fr = new FileReader(file);
                        BufferedReader buff = new BufferedReader(fr);
                        String tmp = buff.readLine();
                        while (tmp != null)
                        {
                            int start = tmp.indexOf("<flag>");
                            int end = tmp.indexOf("</flag>");
                            if (start != -1 && end != -1)
                            {
                                String fg = tmp.substring(start + "<flag>".length(), end);
                                // Lines carrying this flag are dropped, as the downloaded notes
                                // replace them. Lines without a flag pair are dropped too.
                                if (flag.toLowerCase().equals(fg.toLowerCase()))
                                {
                                    tmp = buff.readLine();
                                }
                                else
                                {
                                    sbuff.append(tmp);
                                    sbuff.append("\n");
                                    tmp = buff.readLine();
                                }
                            }
                            else
                                tmp = buff.readLine();
                        }
                        // 先读出原有内容再打开写入，避免文件被提前清空
                        fw = new FileWriter(file);
                        fw.write("");
                        fw.flush();
                    }
                    else
                    {
                        file.createNewFile();
                        fw = new FileWriter(file);
                    }
                    fw.write(sbuff.toString());
                    sbuff.setLength(0);
                    // Only response lines with "<line>" or "<text>" are stored; other shape kinds
                    // are dropped here, unlike in saveData. A newline after each "</color>" puts
                    // every shape in a response line on its own file line.
                    while (line != null)
                    {
                        if (line.contains("<line>"))
                        {
                            line = line.replaceAll("<line>", "<flag>" + flag + "</flag><line>");
                            line = line.replaceAll("<text>", "<flag>" + flag + "</flag><text>");
                            line = line.replaceAll("</color>", "</color>\n");
                            fw.append(line);
                        }
                        else if (line.contains("<text>"))
                        {
                            line = line.replaceAll("<text>", "<flag>" + flag + "</flag><text>");
                            line = line.replaceAll("</color>", "</color>\n");
                            fw.append(line);
                        }
                        line = br.readLine();
                    }
                    fw.flush();
                    fw.close();
                    Toast.makeText(context, "下载成功", Toast.LENGTH_SHORT).show();
                }
            }
        }
        catch (Exception e)
        {
            Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * 下载笔记内容
     */
    public static void downLoads(String path, String book_id, String page)
    {
        try
        {
            URL url = new URL(Global.dimainUrl + path);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setReadTimeout(10000);

            conn.connect();
            InputStream in = conn.getInputStream();
            InputStreamReader isr = new InputStreamReader(in, "gbk");

            BufferedReader br = new BufferedReader(isr);

            String line = br.readLine();
            int ids = -1;
            try
            {
                ids = Integer.parseInt(page);
            }
            catch (NumberFormatException e)
            {
            }
            File file = new File(Global.bookpaths + book_id + "/" + ids + ".npd");
            // Appends: earlier lines stay and no flags are added, so a repeated call adds the same
            // shapes again, and the parsers read them as "unupload". The page folder must already
            // exist, or the writer throws into the catch.
            FileWriter fw = new FileWriter(file, true);
            if (!file.exists())
                file.createNewFile();
            while (line != null)
            {
                // Only line and text shapes are kept, with a newline after each "</color>".
                if (line.contains("<line>") || line.contains("<text>"))
                {
                    line = line.replaceAll("</color>", "</color>\n");
                    fw.append(line);
                }
                line = br.readLine();
            }
            fw.flush();
            fw.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 存储书籍ID号
     *
     * @param id
     */

    @SuppressLint("NewApi")
    public static void storeBookid(Context context, String id)
    {

        try
        {
            // An id already listed, compared after trimming, returns at once and skips
            // saveNoteBook. A missing unupload.txt throws into the catch, and the id is then
            // appended below.
            FileInputStream fis = context.openFileInput("unupload.txt");
            InputStreamReader isr = new InputStreamReader(fis, "gb2312");
            BufferedReader br = new BufferedReader(isr);
            String line = br.readLine();
            while (line != null)
            {
                if (line.trim().equals(id))
                {
                    fis.close();
                    return;
                }
                line = br.readLine();
            }
            fis.close();
            isr.close();
            br.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // 追加记录，文件不存在时会新建
        try
        {
            FileOutputStream fos = context.openFileOutput("unupload.txt", Context.MODE_APPEND);
            DataOutputStream dos = new DataOutputStream(fos);
            dos.write(id.getBytes(Charset.forName("gb2312")));
            dos.writeBytes("\n");
            fos.close();
            dos.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // The part before the last "/" is the book folder; e.g. "/books/123/7" gives "/books/123".
        // An id with no "/" makes substring throw out of this method.
        saveNoteBook(context, id.substring(0, id.lastIndexOf("/")));
    }

    /**
     * 保存笔记本信息
     *
     * @param dir
     */
    public static void saveNoteBook(Context context, String dir)
    {
        Database db = new Database(context);
        db.open();
        // A notebook row is added only when none exists for this dir. It is copied from the books
        // row with the same dir, using bookname as both title and bookname and pageurl as img. A
        // dir absent from books adds nothing.
        String sql = "select *from notebook where dir=?";
        String bookname = null;
        String tmpdir = null;
        Cursor cursor = db.rawQuery(sql, new String[]{dir});
        if (cursor == null || cursor.getCount() <= 0)
        {
            sql = "select pageurl, bookname,dir from books where dir=?";
            cursor = db.rawQuery(sql, new String[]{dir});
            if (cursor != null && cursor.getCount() >= 1)
            {
                cursor.moveToFirst();
                bookname = cursor.getString(1);
                String title = bookname;
                tmpdir = cursor.getString(2);

                String img = cursor.getString(0);
                sql = "insert into notebook(title,dir,img,bookname) values(?,?,?,?)";
                db.execSQL(sql, new String[]{title, tmpdir, img, bookname});
            }
        }
    }

    /**
     * 上传书籍信息
     *
     * @param context
     */
    public static void uploads(Context context)
    {
        // unupload collects the entries to keep in unupload.txt; the uploads run on the calling
        // thread, one after another.
        ArrayList<String> unupload = new ArrayList<String>();
        try
        {
            Database db = new Database(context);
            db.open();
            FileInputStream fis = context.openFileInput("unupload.txt");
            InputStreamReader ip = new InputStreamReader(fis, "gb2312");
            BufferedReader buff = new BufferedReader(ip);
            String line = buff.readLine();
            while (line != null)
            {
                // Entries containing the name of the book being read are kept without being
                // uploaded, unless Global.readingBook is empty.
                if (!Global.readingBook.equals("") && line.contains(Global.readingBook))
                {
                    unupload.add(line);
                    line = buff.readLine();
                    continue;
                }
                // Entries are stored without ".npd", as storeBookid writes them; an entry whose
                // file is gone is dropped from the list.
                File file = new File(line + ".npd");
                if (!file.exists())
                {
                    line = buff.readLine();
                    continue;
                }
                String id = line.substring(line.lastIndexOf("/") + 1);
                int upload = doPostWithFile(file, null, db, id);
                // Only -1 keeps an entry for another try; codes 0, 1 and 2 all drop it, so a page
                // whose resource failed is no longer listed.
                if (upload == -1)
                {
                    unupload.add(line);
                }
                line = buff.readLine();
            }
            fis.close();
            ip.close();
            buff.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // With nothing left, deleteFile empties the app's files directory, removing
            // unupload.txt and every other file there. This also happens when unupload.txt cannot
            // be opened, since the list then stays empty.
            if (unupload.size() == 0)
            {
                File file = context.getFilesDir();
                deleteFile(file);
            }
            else
                saveFile(context, unupload);
        }
    }

    /**
     * 保存文件
     *
     * @param context
     */
    protected static void saveFile(Context context, ArrayList<String> content)
    {
        try
        {
            // MODE_PRIVATE replaces the whole list with the kept entries; writeBytes writes one
            // byte per char, its low eight bits.
            FileOutputStream fos = context.openFileOutput("unupload.txt", Context.MODE_PRIVATE);
            DataOutputStream dos = new DataOutputStream(fos);
            for (String line : content)
            {
                dos.writeBytes(line + "\n");
            }
            fos.close();
            dos.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every regular file under file, at any depth, but no directory, file itself included;
     * a plain file argument is left alone.
     */
    protected static void deleteFile(File file)
    {
        if (file.isDirectory())
        {
            File[] fs = file.listFiles();
            if (fs == null)
                return;
            for (File f : fs)
            {
                if (f.isDirectory())
                    deleteFile(f);
                else if (f.isFile())
                    f.delete();
            }
        }
    }

    /**
     * Map keys are "dir", "index" (an Integer), "content" and "hasLink". A non-empty hasLink
     * merges content into the existing text notes through writeToFile instead of overwriting the
     * page file. Otherwise the page file becomes one text note, in the line form writeToFile
     * writes, since ViewFlowActivity reads pages back from their "<text>" lines only.
     */
    public static void saveNotes(Context context, HashMap<String, Object> m) throws Exception
    {
        String dir = (String) m.get("dir");
        int id = (Integer) m.get("index");
        String hasLink = (String) m.get("hasLink");
        // The page file is <dir>/<index>.npd, created empty when missing so that writeToFile can
        // read it.
        File file = new File(dir + "/" + id + ".npd");
        if (!file.exists())
            file.createNewFile();
        if (hasLink != null && !hasLink.equals(""))
            writeToFile(file, m.get("content").toString());
        else
        {
            FileWriter fw = new FileWriter(file, false);
            // The content is trimmed and its newlines stored as "&nbsp;", which parserTextContent
            // turns back; e.g. "a", a line break and "b" give "<flag>unupload</flag><text><-1 -1>
            // a&nbsp;b </text><size>20.0</size><color>-65536.0</color>".
            fw.write("<flag>unupload</flag><text><-1 -1> " + m.get("content").toString().trim().replaceAll("\n", "&nbsp;")
                    + " </text><size>20.0</size><color>-65536.0</color>\n");
            fw.flush();
            fw.close();
        }
        // Pages in a folder whose name ends with "原笔记" are not recorded for upload.
        if (!dir.endsWith("原笔记"))
        {
            storeBookid(context, dir + "/" + id);
        }
    }

    /**
     * @param file
     * @param string
     * @throws Exception
     */
    private static void writeToFile(File file, String string) throws Exception
    {
        // Empty input gives an empty list and returns here, leaving the file untouched.
        ArrayList<HashMap<String, String>> result = regMatcher(string);
        if (result == null || result.size() < 1)
            return;
        ArrayList<String> al = new ArrayList<String>();
        FileReader fr = new FileReader(file);
        BufferedReader br = new BufferedReader(fr);
        String line = br.readLine();
        while (line != null)
        {
            // Every "eof" is removed from each line, including inside note text.
            line = line.replaceAll("eof", "");
            if (line.contains("<text>"))
            {
                // Text lines holding attachments or links are kept as they are; these are the
                // lines parserTextContent gives as "-1".
                if (line.trim().contains("/attachment") || line.contains("file://") || line.contains("http://")
                        || (line.contains("link:") && line.contains("</br>")))
                {
                    al.add(line);
                    line = br.readLine();
                    continue;
                }
                Iterator<HashMap<String, String>> it = result.iterator();
                while (it.hasNext())
                {
                    HashMap<String, String> m = it.next();
                    String location = m.get("location");
                    // The first remaining entry whose "<x y>" occurs in the line replaces
                    // everything from that location up to the space before "</text>". E.g. line
                    // "<text><12 40> old </text>" and entry "<12 40>" with "new" give "<text><12
                    // 40> new </text>". The entry is then removed so it is used only once.
                    if (!location.equals("-1"))
                    {
                        int start = line.indexOf(location);
                        if (start != -1)
                        {
                            int end = line.indexOf("</text>");
                            if (end >= start)
                            {
                                String oldch = line.substring(start, end - 1);
                                String con = m.get("content").replaceAll("\n", "&nbsp;");
                                line = line.replace(oldch, location + " " + con);
                                // Text lines matched by no entry, those at "<-1 -1>" included, are
                                // not added to al and so disappear from the rewritten file.
                                al.add(line);
                                it.remove();
                                break;
                            }
                        }
                    }
                }
            }
            else
            {
                al.add(line);
            }
            line = br.readLine();
        }
        fr.close();
        br.close();
        String con = null;
        // Leftover entries, meaning the trailing "-1" text and any location not found in the file,
        // are appended as new notes at "<-1 -1>", so an unmatched note loses its position; blank
        // content is skipped.
        if (result.size() > 0)
        {
            Iterator<HashMap<String, String>> it = result.iterator();
            while (it.hasNext())
            {
                con = it.next().get("content").trim();
                if (con != null && con.length() > 0)
                {
                    con = con.replaceAll("\n", "&nbsp;");
                    line = "<flag>unupload</flag><text><-1 -1> " + con + " </text><size>20.0</size><color>-65536.0</color>";
                    al.add(line);
                }
            }
        }
        FileWriter fw = new FileWriter(file, false);
        for (String str : al)
        {
            fw.append(str + "\n");
        }
        fw.flush();
        fw.close();
    }

    private static ArrayList<HashMap<String, String>> regMatcher(String input)
    {
        // Matches "[x y]" where each number has at least two digits, with one optional character
        // of any kind between them. "[12 40]" and "[1.5 2.5]" match, but "[5 6]" and "[-1 -1]" do
        // not and stay in the content.
        Pattern p = Pattern.compile("\\[(\\d+.?\\d+ \\d+.?\\d+)\\]");
        Matcher m = p.matcher(input);
        int start = 0;
        int end = 0;
        int index = 0;
        ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
        while (m.find())
        {
            HashMap<String, String> item = new HashMap<String, String>();
            start = m.start(1);
            end = m.end(1);
            item.put("location", "<" + m.group(1) + ">");
            // Each entry's content is the text between the previous "]" and this "["; e.g.
            // "hello[12 40]world" gives location "<12 40>" with "hello", then the trailing "world"
            // under location "-1".
            item.put("content", input.substring(index, start - 1).trim());
            result.add(item);
            index = end + 1;
        }
        // Text after the last match becomes one entry with location "-1", untrimmed here; none is
        // added when the input ends right at a "]".
        if (index < input.length())
        {
            HashMap<String, String> item = new HashMap<String, String>();
            item.put("location", "-1");
            item.put("content", input.substring(index));
            result.add(item);
        }
        return result;
    }

    public static ArrayList<String> regMatchers(String input)
    {
        // Global.SDPATH is used as a regex, and ".png" matches any character followed by "png".
        // The k-th path match pairs with the k-th ".png" match, and the span from the first's
        // start to the second's end is kept when they are in order.
        Pattern p = Pattern.compile(Global.SDPATH);
        Pattern p1 = Pattern.compile(".png");
        Matcher m = p.matcher(input);
        Matcher m1 = p1.matcher(input);
        ArrayList<String> result = new ArrayList<String>();
        // Both matchers advance together, so the list ends when either runs out; e.g. with a path
        // pattern matching "/s/", "x /s/a.png y /s/b.png" gives "/s/a.png" and "/s/b.png".
        while (m.find() && m1.find())
        {
            int start = m.start(0);
            int end = m1.end(0);
            if (start < end)
                result.add(input.substring(start, end));
        }
        return result;
    }
}
