/*
 * Process-wide static state shared across the app. It holds server paths and credentials filled in
 * at run time, storage paths under external storage, message codes, drawing and note settings,
 * fixed book ids and a page-order table. testBitmap is the only method; it returns a copy of a
 * bitmap with its blue channel raised.
 */
package com.cn.vellarex.ebook;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Environment;

import java.util.ArrayList;

/**
 * 存放全局变量
 * 
 */
public class Global {
	/**
	 * Empty until assigned at run time; the same holds for uid, user, passwd, dimain and the empty
	 * URL fields.
	 */
	public static String run_id = "";
	public static String uid = "";
	public static String user = "";//googleuser
	public static String passwd = "";
	public static String database = "assessment";
	public static String dimain = "";//dismain ip
	/**
	 * Message codes; every one declared in this class differs from the others, so a handler can
	 * tell them apart by value.
	 */
	public static final int DOWNLOADUPDATE = 0x8899;// 下载图书数量更新
	public static final int DOWNLOADED = 0x8900;// 已加入队列图书
	public static final int DOWNLOADDELETE = 0x8901;// 取消下载图书
	public static final int DOWNLOADING = 0x8903;// 正在下载图书
	public static final int UPDATE = 0x8902;// 正在下载更新
	public static final int DOWNLOADPAUSE = 0x8904;//暂停下载
	public static final int UPDATEGLOBAL = 0x8905;//更新全球通用信息
	/**
	 * Evaluated once at class load. bookpaths, keyPath and netpaths are built from it at that
	 * moment and do not follow later changes to dirPath.
	 */
	public static String dirPath = Environment.getExternalStorageDirectory()+"/Ebook";
	public static String SDPATH=""+Environment.getExternalStorageDirectory();
	public static String readingBook="";
	public static String barLink="http://www.config-host.example/config/site/config.xml";
	public static String loginUrl="/cgi-bin/login?TXTCBLMWAP";
	public static String dimainUrl="";
	public static String homeUrl="";
	public static String taskUrl="";
	//上传资源地址
	public static String uploadResUrl="/cgi-bin/input?table-picdb+TXTRESOURCESOK";
	public static String recorderUrl="/cgi-bin/upfile";
	public static String downloadUrl="/cgi-bin/input?NONE+TXTBOOKSEL";
	//默认电子课本存储地址
	public static String bookpaths=dirPath+"/book/";
	public static String bookPath="";
	public static String keyPath=bookpaths+"key.key";
	public static final int LOGIN=0x8909;
	public static final int REGISTRA=0x8908;
	public static final int MENU=0x8906;//菜单弹出消息
	public static final int NOTIFYMSG=0x8907;
	public static final int RECORDED=0x8910;
	public static final int MESSAGECOUNT=0x8888;//消息数量提示
	//网络笔记标题
	public static String[] nettitles={"高考常备题(一)","高考古诗鉴赏题目预测","高三英语Unit 9-10 Sports and Detective Stories练习","全国高中数学联赛模拟试题"};
	//网络笔记书籍存放地址
	public static String netpaths=dirPath+"/netbook/";
	//网络笔记代号标识
	public static int[] bookids={183326,183328,183329,183330,183340,183341,183331,183333,183334,183342,183335,
		184401,184402,184403,184404,184405,184406,184407,184408,184409,
		184410,184411,184412,184413,184414,184415,184416,184417,184418,184419,
		184420,184421,184422,184423,184424,184425,184426,184427,184428,184429,
		184430,184431,184432,184433,184434,184435,184436,184437,184438,184439,
		184440
		};
	//屏幕宽高
	public static int screenx=0;
	public static int screeny=0;
	//是否启动轨迹记录程序
	public static boolean isStart=false;
	//当前主页面显示为menu
	public static boolean isNow=false;
	/**
	 * These lists stay null until some code assigns them; FaceAdapter's constructor fills faces
	 * with the skin file paths.
	 */
	public static ArrayList<String>  images = null;//皮肤目录
	public static ArrayList<String>  faces = null;
	public static int index=-1;
	public static Path path=null;
	public static ArrayList<String>  pptImages = null;//ppt目录
	//改动souce与电子课本
	public static boolean isLoad=false;
	public static int LOAD=0xaaaaa;
	//是否重温笔记
	public static boolean isReSave=false;
	//是否为网络笔记
	public static boolean isNetNote=false;
	//颜色，字号，透明度，当前书籍,背景,drawsurface,页码坐标
	public static int COLOR=Color.RED;
	public static int FONT=20;
	public static float scale=1.0f;
	public static int BOOKINDEX=0;
	public static int selected=-1;//是否选中题目区域
	public static int pageWidth;
	public static int pageHeight;
	public static boolean isDraw=false;
	public static boolean isDrawLine=false;
	public static boolean isDrawText=false;
	public static int mNoteStyle = 0;//正在加载的网络笔记是否带有范例解析
	public static int backgroundH=0;//网络笔记范例高
	public static int backgroundW=0;//网络笔记范例宽
	public static int leftW=0;
	public static int rightW=0;
	//======高三英语练习册页码与pdf页码对应
	public static int[] pageno={1,10,11,12,13,14,15,16,17,18,19,
		2,20,21,22,23,24,25,26,27,28,29,
		3,30,31,32,33,34,35,36,37,38,39,
		4,40,41,42,43,44,45,46,47,48,49,
		5,50,51,52,53,54,55,56,57,58,59,
		6,60,61,62,63,64,65,66,67,68,69,
		7,70,71,
		8,9};
	/**
	 * 通过颜色矩阵提高蓝色通道，生成偏蓝色调的图片
	 * @param bitmap
	 * @return
	 */
	public static Bitmap testBitmap(Bitmap bitmap){
		// The copy uses RGB_565, which has no alpha channel, so any transparency in the source is
		// lost.
		Bitmap target = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(target);
		Paint paint = new Paint();
		ColorMatrix colorMatrix = new ColorMatrix();
		
		// The rows are R, G, B and A. The third row adds 150 to blue, clamped at 255, so blue 50
		// becomes 200 and blue 120 becomes 255; red, green and alpha pass through unchanged.
		float[] value2 = new float[]{
				1,0,0,0,0,
				0,1,0,0,0,
				0,0,1,0,150,
				0,0,0,1,0
		};
		colorMatrix.set(value2);
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
		paint.setColorFilter(filter);
		// Drawing through the filtered paint at the origin fills the same-sized target one pixel
		// to one pixel.
		canvas.drawBitmap(bitmap,0,0,paint);
		return target;
	}
}
