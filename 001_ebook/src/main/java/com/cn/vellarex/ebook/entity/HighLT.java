/*
 * Draws, hit-tests and saves one highlight stroke between two points. While the inherited isNew
 * flag is true, the points are in screen coordinates. store() converts them to page coordinates
 * using the view matrix values and clears isNew. After that, draw() and isSelected() convert
 * between the two with the matrix's scale and translation entries.
 */
package com.cn.vellarex.ebook.entity;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Shader;

import com.cn.vellarex.ebook.utils.NoteUtils;

import java.io.FileWriter;
import java.io.IOException;

public class HighLT extends Shape {
	
	/**
	 * The PointF constructor and setters keep the given objects, so store() changes the caller's
	 * points in place.
	 */
	private PointF start;
	
	private PointF end;
	
	@Override
	public String getFlag(){
		return flag;
	}
	@Override
	public void setFlag(String flag){
		this.flag=flag;
	}
	
	public PointF getStartPoint(){
		return start;
	}
	
	public PointF getEndPoint(){
		return end;
	}
	
	public HighLT(){
	 
	}
	
	public HighLT(PointF start,PointF end) {
		this.start = start;
		this.end = end;
	}
	
	public HighLT(float startx,float starty,float endx,float endy){
		start = new PointF();
	    this.start.x=startx;
	    this.start.y=starty;
	    end = new PointF();
	    this.end.x=endx;
	    this.end.y=endy;
	}
	
	public void setStartPoint(float startx , float starty){
	    start = new PointF();
		start.x=startx;
		start.y=starty;
	}
	
	public void setStartPoint(PointF start){
		this.start=start;
	}
	
	public void setEndPoint(float endx , float endy){
	    end = new PointF();
		end.x=endx;
		end.y=endy;
	}
	
	public void setEndPoint(PointF end){
		this.end=end;
	}

	@Override
	public void draw(Canvas canvas,float[] values) {
		// For stored strokes, screen = page * scale + translation on each axis; e.g. x 10 at scale
		// 2 and translation 5 draws at 25.
		float sx=start.x,sy=start.y,ex=end.x,ey=end.y;
		if(!isNew){
			sx=start.x*values[Matrix.MSCALE_X]+values[Matrix.MTRANS_X];
			ex=end.x*values[Matrix.MSCALE_X]+values[Matrix.MTRANS_X];
			sy=start.y*values[Matrix.MSCALE_Y]+values[Matrix.MTRANS_Y];
			ey=end.y*values[Matrix.MSCALE_Y]+values[Matrix.MTRANS_Y];
		}
		// A selected stroke gets a gradient along the line from mColor to opaque black, mirrored
		// beyond its ends.
		if(isChecked){
		    Shader mshader=new LinearGradient(sx,sy+2,  
		    	ex, ey+2,  
		    		mColor,0xff000000,Shader.TileMode.MIRROR);  
		    mPaint.setShader(mshader);
		}
		canvas.drawLine(sx, sy, ex, ey, mPaint);
	}
	
	public Paint getmPaint() {
		return mPaint;
	}
	public void setmPaint(float width, int color) {
		// The stroke width passed to paintChooser is always 20, with square caps; only the color
		// comes from the caller.
		paintChooser(Paint.Style.STROKE,Paint.Cap.SQUARE,20,color);
	}
	
	@Override
	public boolean isSelected(float x, float y,float[] values) {
		// A touch is accepted when its distances to the two ends add up to at most 25 more than
		// the line's length, an ellipse around the segment, and the result also sets isChecked.
		// E.g. ends (0,0) and (100,0) with touch (50,10) give 50.99 + 50.99 - 100 = 1.98, so the
		// stroke is selected.
		float allow = 25;
		if(!isNew){
			x=(x-values[Matrix.MTRANS_X])/values[Matrix.MSCALE_X];
			y=(y-values[Matrix.MTRANS_Y])/values[Matrix.MSCALE_Y];
		}
		double destins = Math.sqrt(Math.pow(end.y - y, 2) + Math.pow(end.x - x, 2))+ 
		                Math.sqrt(Math.pow(start.y - y, 2) + Math.pow(start.x - x, 2));
		double dis = Math.sqrt(Math.pow(end.y - start.y, 2) + Math.pow(start.x - end.x, 2));
		dis = Math.abs(dis - destins);
		if (dis <= allow) {
			isChecked = true;
			return true;
		} else {
			isChecked = false;
			return false;
		}
	}

	@Override
	public int getmStyle() {
		return NoteUtils.HighLt;
	}

	@Override
	public void store(FileWriter fw,float[] values) throws IOException {
		fw.append("<flag>"+getFlag()+"</flag>");
		fw.append("<highlt>");
		// New points are converted once to page space by removing translation, then scale; isNew
		// is then cleared, so a second store writes them unchanged.
		if(isNew){
			start.x=(start.x-values[Matrix.MTRANS_X])/values[Matrix.MSCALE_X];
			start.y=(start.y-values[Matrix.MTRANS_Y])/values[Matrix.MSCALE_Y];
		}
		if(isNew){
			end.x=(end.x-values[Matrix.MTRANS_X])/values[Matrix.MSCALE_X];
			end.y=(end.y-values[Matrix.MTRANS_Y])/values[Matrix.MSCALE_Y];
		}
		isNew=false;
		// Written as [sx,sy,ex,ey] between the flag and color tags.
		fw.append("["+start.x+","+start.y+","+end.x+","+end.y+"]");
		fw.append("<color>"+getColor()+"</color>");
		fw.append("</highlt>\n");
	}
}
