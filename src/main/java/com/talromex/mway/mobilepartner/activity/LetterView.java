/*
 * Draws a vertical index strip of '#' and A to Z and turns touches on it into letter selections.
 * Sizes are computed once in the first onDraw, while width is still 0, and notifyListUpdate uses
 * the same fontSize and padding to map a y coordinate to a letter. Touch events store point_y,
 * which drives highlighting on the next draw, and report to the LetterInterface given by
 * setActivity, which must be set before the first touch.
 */
package com.talromex.mway.mobilepartner.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.talromex.mway.mobilepartner.R;
import com.talromex.mway.mobilepartner.interfaces.LetterInterface;

public class LetterView extends View {

	private final static int PADDING = 10 ;  
	private final static String LETTER = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	
	private int length = 0;
	private int width=0;
	private int height=0;
	
	/**每个字母的间距*/
	private int padding = 0;
	
	/**
	 * -1 means no touch is active; onDraw then draws no background and grey letters.
	 */
	private float point_y = -1;
	
	private char[] letters ;
	private Paint paint;
	private Bitmap bitmap = null;
	
	private int fontSize = 0;
	
	/**最大宽度*/
	private final static int MAX_WIDTH = 45;	
	
	
	private LetterInterface activity;
	
	public LetterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		/**获取字符*/
		length = LETTER.length();
		letters = LETTER.toCharArray();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		/**首先对界面进行初始化*/
		if(width == 0){
			/**获取控件的高度*/
			height = this.getHeight();
			/**计算fontsize*/
			fontSize = height / (length + 1);
			// For a height of 1400 and 27 letters, fontSize is 1400 / 28 = 50, capped here to 45;
			// width becomes 45 + 20 = 65, and padding below is (1400 - 1215) / 28 = 6 pixels.
			if(fontSize > MAX_WIDTH){
				fontSize = MAX_WIDTH;
			}
			width = fontSize + PADDING * 2;
			
			/**计算间距*/
			padding = (int) ((height - length * fontSize) / (length + 1));
			if(padding < 0){
				padding = 0;
			}
			 
			/**改变尺寸*/
			Bitmap bitmapTemp = BitmapFactory.decodeResource(this.getResources(), R.drawable.letter_bar_bg);
			// The background is scaled once to the strip size and reused on every later draw.
			bitmap = Bitmap.createScaledBitmap(bitmapTemp, width, height, true);
			/**实例化画笔*/
			paint = new Paint();
			paint.setTextSize(fontSize);
			paint.setTextAlign(Paint.Align.CENTER);	
		}
		
		if(point_y > 0){
			/**绘制背景*/
			canvas.drawBitmap(bitmap, 0, 0, null);
		}
		
		/**绘制字符*/
		int halfWidth = width / 2;
		// Each letter occupies a fontSize-high cell starting at padding_y, with its text centred
		// horizontally and its baseline at the bottom of the cell.
		int padding_y = padding;
		for(int i = 0; i < length; i++){
			/**字符范围*/
			if(padding_y <= point_y && fontSize + padding_y >= point_y){
				/**绘制长方形背景*/
				paint.setColor(0xff399FD9);
				Rect rect = new Rect (
					0, 
					padding_y, 
					width, 
					padding_y + fontSize
				);
				canvas.drawRect(rect, paint);
				
				/**绘制字符*/
				paint.setColor(Color.WHITE);
				canvas.drawText("" + letters[i], halfWidth, padding_y + fontSize, paint);
			}else{
				// While the finger is down the other letters are white over the background bitmap;
				// otherwise they are grey.
				if(point_y > 0){
					paint.setColor(Color.WHITE);
				}else{
					paint.setColor(0xff696969);
				}
				canvas.drawText("" + letters[i], halfWidth, padding_y + fontSize, paint);
			}
			
			padding_y = padding_y + fontSize + padding;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		int action = event.getAction();
		switch(action){
		/**按下*/
		case MotionEvent.ACTION_DOWN:
			
			/**记录点的Y轴坐标*/
			point_y = event.getY();
			/**按下时重新绘制列表*/
			notifyListUpdate();
			/**显示中间提示文本框*/
			activity.loading();
			break;
		/**在屏幕上滑动*/
		case MotionEvent.ACTION_MOVE:
			/**获取Y轴坐标*/
			point_y = event.getY();
			// A move reports a new letter only for non-negative y, but always redraws and returns
			// true.
			if(point_y >= 0){
				/**重新绘制列表*/
				notifyListUpdate();
			}
			invalidate();
			return true;
		/**抬起*/
		case MotionEvent.ACTION_UP:
			/**隐藏掉中间提示文本框*/
			activity.noLoading();
			// Resetting to -1 removes the highlight and background on the next draw.
			point_y = -1;
			invalidate();
			break;
		}
		
		return super.onTouchEvent(event); 
	}
	
	/**
	 * 用于更新列表
	 */
	public void notifyListUpdate(){
		/**获取需要选择的列表项*/
		int index  = (int) (point_y - padding) / (padding + fontSize);
		/**
		 * 如果点超出范围，则处理器在最下面
		 */
		if(index >= length){
			// Touches below the last cell clamp to 'Z'. With padding 6 and fontSize 45, a touch at
			// y = 100 gives (100 - 6) / 51 = 1, the letter 'A'.
			index = length - 1;
		}
		/**获取字符*/
		String l = "" + letters[index];
		/**设置列表*/
		if(!l.equals(letter)){
			// letter holds the last reported letter, so the activity is told only when the finger
			// crosses into a different cell.
			letter = l;
			activity.setListSeletion(letter);
		}
	}
	
	private String letter = "";
	
	public void setActivity(LetterInterface activity){
		this.activity = activity;
	}
}
