/*
 * Draws the values in result as a line chart with node markers on a transparent SurfaceView and
 * scrolls it sideways on horizontal drags. The surface callback creates a MyDraw when the surface
 * exists and drops it when the surface is destroyed; setResult and drag moves redraw only while it
 * exists. When a drag is clamped at the left limit, the registered ScrollToEndListener is
 * notified.
 */
package com.melsalio.weimi.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.melsalio.weimi.R;

public class MyCustomCurve {
	Context context;
	SurfaceView surfaceView1;
	SurfaceHolder surfaceHolder;
	MySurfaceCallback mMySurfaceCallback;
	ScrollToEndListener mScrollToEndListener;

	public MyCustomCurve(Context context, SurfaceView surfaceView1) {
		this.context = context;
		this.surfaceView1 = surfaceView1;

		// The view sits above the window with a translucent format, so areas cleared to
		// transparent show the content behind it.
		this.surfaceView1.setZOrderOnTop(true);
		this.surfaceView1.getHolder().setFormat(PixelFormat.TRANSLUCENT);

		surfaceView1.setOnTouchListener(new View.OnTouchListener() {
			// state is 1 between DOWN and UP, so a MOVE counts only during a press that began on
			// this view.
			int state = 0;
			float x_start;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					state = 1;
					x_start = event.getX();
				}
				if(event.getAction() == MotionEvent.ACTION_UP) {
					state = 0;
					x_start = 0;
				}
				if(event.getAction() == MotionEvent.ACTION_MOVE && state == 1) {
					if(mMySurfaceCallback != null && mMySurfaceCallback.mMyDraw!=null) {
						float x_end = event.getX();
						// The drag is damped: a finger move of 13 px shifts the chart 10 px.
						// Resetting x_start afterwards makes each MOVE pass only the change since
						// the previous event.
						float x_changed = (float) ((x_end - x_start)/1.3);
						Log.i("PDWY", "移动了 " + x_changed);
						mMySurfaceCallback.mMyDraw.onFliing(x_changed);
						x_start=x_end;
					}
				}
				
				// Returning true consumes DOWN, so the later MOVE and UP events keep arriving
				// here.
				return true;
			}

		});

		surfaceHolder = surfaceView1.getHolder();
		mMySurfaceCallback = new MySurfaceCallback();
		surfaceHolder.addCallback(mMySurfaceCallback);
	}

	float[] result;

	/**
	 * If no surface exists yet, the new array is drawn when surfaceCreated runs.
	 */
	public void setResult(float[] result) {
		this.result = result;
		if(mMySurfaceCallback!=null && mMySurfaceCallback.mMyDraw!=null){
			mMySurfaceCallback.mMyDraw.draw();
		}
	}

	class MySurfaceCallback implements SurfaceHolder.Callback {
		MyDraw mMyDraw;

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			mMyDraw.onSurfaceChanged();
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// A new MyDraw starts at origin (50, 550), so the scroll position resets each time the
			// surface is recreated.
			mMyDraw = new MyDraw();
			mMyDraw.draw();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// No surface to draw on until the next surfaceCreated, which draws the latest result.
			mMyDraw = null;
		}

	}

	class MyDraw {
		Canvas canvas;
		/**
		 * Each sample is 80 px apart horizontally, and each unit of value is 10 px high.
		 */
		int unit_x = 80;
		int unit_y = 10;
		final int preInit_x = 50;
		/**
		 * Baseline y of the chart: a value of 20 is drawn at 550 - 20 * 10 = 350.
		 */
		final int preInit_y = 550;
		final int MAX_Fliing_X = unit_x * 20;
		final int max_unit = 6;
		Paint p = new Paint();
		Point origin = new Point(preInit_x, preInit_y);

		/** 左右移动 **/
		public void onFliing(float x_changed) {
			float x = origin.x + x_changed;
			
			// The origin never moves right of 50, so the first point cannot be dragged away from
			// the left edge.
			if(x>50) {
				x=50;
			}
			// No result counts as no points. Example: 30 points * 80 = 2400 with width 1080 gives
			// minx = -1320. A curve narrower than the view does not scroll: minx stays at 50.
			int minx = -(((result == null ? 0 : result.length)*unit_x)-surfaceView1.getWidth());
			if(minx>50) {
				minx=50;
			}
			
			boolean raiseToend = false;
			// The listener fires only when the origin is clamped here and has also moved (see
			// below); a drag that lands exactly on minx does not fire it.
			if(x<minx) {
				x=minx;
				raiseToend = true;
			}
			int newX = (int) x;
			if(newX != origin.x) {
				origin = new Point(newX, origin.y);
				draw();
				if (raiseToend) {
					raiseScrollToEnd();
				}
			}
			
			
		}

		public void onSurfaceChanged() {
		}

		public void draw() {
			canvas = surfaceHolder.lockCanvas();
			onDdraw(canvas);
			surfaceHolder.unlockCanvasAndPost(canvas);
		}

		public void onDdraw(Canvas c) {
			// j is the canvas height and k is the width; the border is drawn over the full canvas.
			int j = c.getHeight();
			int k = c.getWidth();

			Log.i("PDWY", String.format("新原点位置 :(%s, %s)", origin.x, origin.y));

			// 清除屏幕
			c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			// 画边框
			p.setColor(Color.parseColor("#D3D4DC"));
			p.setStrokeWidth(20f);
			p.setStyle(Paint.Style.STROKE);
			Rect r = new Rect(0, 0, k, j);
			c.drawRect(r, p);

			p.reset();
			p.setColor(Color.parseColor("#D3D4DC"));
			p.setStrokeWidth(15f);
			
			// 画折线
			float points[] = evalPosition(result, unit_x, unit_y, origin);
			// Each point is stored as x,y,x,y. Starting at offset 2 pairs each point with the
			// next. With 3 points, 12 floats give count 10 and two segments; no points, no lines.
			if (points.length > 0) {
				c.drawLines(points, 2, points.length - 2, p);
			}

			// 画节点
			p.reset();
			p.setColor(Color.parseColor("#dcdcdc"));
			// The loop treats count as an end index. With 3 points (12 floats), i takes 2, 4, 6
			// and 8, which marks point 0, point 1 twice and point 2; a fresh bitmap is decoded for
			// each node.
			drawEndPoint(points, 2, points.length - 2, p, c);
		}

		private void drawEndPoint(float pos[], int offset, int count, Paint p,
				Canvas c) {
			for (int i = offset; i < count; i += 2) {
				// 绘制圆点和带边白点
				float x = pos[i];
				float y = pos[i + 1];
				c.drawCircle(x, y, 30f, p);
				c.drawBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.history_jiehued_pressed), x-40, y-40, this.p);
			}
		}

		/**
		 * 将result转换为坐标样本点
		 * 
		 * @param result
		 * @return 坐标样本点
		 */
		private float[] evalPosition(float[] result, int unit_widht,
				int unit_height, Point origin) {
			float[] val;
			if (result == null) {
				val = new float[0];
			} else {
				// Each sample is written twice as x,y,x,y, so drawLines can read each group of
				// four floats as one segment.
				val = new float[result.length * 4];

				// 样本点转换 为坐标和高度

				for (int i = 0; i < result.length; i++) {
					// Canvas y grows downward, so larger values are drawn higher up.
					float y = origin.y - result[i] * unit_height;
					float x = origin.x + unit_widht * i;
					val[i * 4 + 0] = x;
					val[i * 4 + 1] = y;
					val[i * 4 + 2] = x;
					val[i * 4 + 3] = y;
				}

			}
			return val;
		}
	}

	private void raiseScrollToEnd() {
		if(mScrollToEndListener!=null) {
			mScrollToEndListener.onScrollToEnd();
		}
	}
	
	public void setScrollToEndListener(ScrollToEndListener l) {
		mScrollToEndListener = l;
	}
	
	/**
	 * onScrollToEnd is called from the touch handler, on the thread that delivers touch events.
	 */
	public interface ScrollToEndListener {
		public void onScrollToEnd();
	}
}
