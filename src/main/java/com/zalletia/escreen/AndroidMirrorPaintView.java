/*
 * A finger-drawing view: touches build a smoothed stroke path that is shown live and, on lift,
 * painted into an offscreen bitmap that holds every finished stroke. onTouchEvent routes down,
 * move and up to touchDown, touchMove and touchUp, and onDraw paints the bitmap first and the open
 * path over it. The bitmap is sized to the view in onSizeChanged, which also wipes earlier
 * strokes.
 */
package com.zalletia.escreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class AndroidMirrorPaintView extends View {
	private int viewWidth=1;
	private int viewHeight=1;
	
    private Path path;
    private float lastX;
    private float lastY;
    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private Paint strokePaint;
    private Paint bitmapPaint;
	
	public AndroidMirrorPaintView(Context context) {
		super(context);
		init(context);
	}
	public AndroidMirrorPaintView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public AndroidMirrorPaintView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context){
		strokePaint=new Paint(Paint.FILTER_BITMAP_FLAG|Paint.DITHER_FLAG);
		strokePaint.setAntiAlias(true);
		strokePaint.setDither(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStrokeWidth(6);
		
		if(bitmap!=null&&!bitmap.isRecycled())
			bitmap.recycle();
		
	    // Until onSizeChanged runs, the bitmap is only 1x1, from the default field values.
	    bitmap=Bitmap.createBitmap(viewWidth, viewHeight, 
	    		Bitmap.Config.ARGB_8888);
	    bitmapCanvas=new Canvas(bitmap);
	    path=new Path();
	    bitmapPaint=new Paint(Paint.FILTER_BITMAP_FLAG| 
	    		Paint.DITHER_FLAG);
	}
	private void touchDown(float x, float y){
		path.reset();
		path.moveTo(x,y);
		lastX=x;
		lastY=y;
	}

	public void resetBitmap(){
		if(bitmap!=null&&!bitmap.isRecycled())
			bitmap.recycle();
		bitmap=Bitmap.createBitmap(viewWidth, viewHeight, 
				Bitmap.Config.ARGB_8888);
		bitmapCanvas=new Canvas(bitmap);
		path.reset();
		this.invalidate();
	}
	public void touchMove(float x, float y){
		float dx=Math.abs(x-lastX);
		float dy=Math.abs(y-lastY);
		// Moves under 4 pixels on both axes are dropped and lastX/lastY stay put, so slow drift
		// accumulates until it crosses the threshold.
		if (dx >= 4|| dy >= 4) {
			// The curve uses the old point as control and ends at the midpoint of old and new:
			// from (0,0) to (10,4) it ends at (5,2), which keeps joined segments smooth.
			path.quadTo(lastX, lastY,(x + lastX) / 2, (y + lastY) / 2);
			lastX=x;
			lastY=y;
		}
	}
	public void touchUp(){
		// The closing line to the last accepted point covers the half segment the midpoint curves
		// left out; the path is then painted into the bitmap and cleared.
		path.lineTo(lastX, lastY);
		bitmapCanvas.drawPath(path,strokePaint);
		path.reset();
	}
	@Override
	public void onDraw(Canvas canvas){		
		canvas.drawBitmap(bitmap,0, 0, bitmapPaint);
		canvas.drawPath(path, strokePaint);
	}
	@Override
	public void onSizeChanged(int w,int h,int oldw,int oldh){
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth=w;viewHeight=h;
		resetBitmap();
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x=event.getX();
		float y=event.getY();
		switch (event.getAction()){
			case MotionEvent.ACTION_DOWN:
				touchDown(x, y);
				return true;
			case MotionEvent.ACTION_MOVE:
				touchMove(x, y);
				break;
			case MotionEvent.ACTION_UP:
				touchUp();
				break;
			// Other actions, such as cancel, leave the path as it is and skip the redraw.
			default:
				return true;
		}
		this.invalidate();
		return true;
	}
	public void setColor(int color) {
		strokePaint.setColor(color);
	}

}
