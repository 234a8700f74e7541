/*
 * Shows a TextDisplay's text inside a display view and rebuilds the styled text from the display's
 * state on each update. update splits the text into whitespace-separated words and wraps each word
 * in a clickable span that knows its word index. When drawn, each span reads the display's
 * highlight and shadow bit masks, and a click on it flips those bits. Touches passed in through
 * onDisplayTouched reach the spans only while link handling is briefly switched on. The inner
 * TextView is sized and placed to the content rectangle computed by the base class.
 */
package com.valrilor.android.views;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.s4d.utils.Observer;
import com.valrilor.android.valrilor.TextDisplay;
import com.valrilor.android.valrilor.Valrilor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValrilorTextView extends ValrilorDisplayView implements Observer {
	
	private static final String TAG = "ValrilorTextView";
	
	private TextDisplay display;
	private TextView textView;
	private String text;
	
	// time of the last span click, used to detect a second click on a word
	private long lastClickTimestamp;
	
	public ValrilorTextView(Context context, Valrilor valrilor, TextDisplay display, ValrilorView parentView) {
		super(context, valrilor, display, parentView);
		this.textView = new TextView(context);
		this.textView.setClickable(false);
		addView(this.textView);
		this.display = display;
		this.display.addObserver(this);
		
		// A display with no position yet is placed at the centre (0.5, 0.5) and given dimensions
		// 0.8 by 0.25.
		if (display.getPosition() == null) {
			display.setPosition(new PointF(0.5f, 0.5f));
			display.setDimensions(0.8f, 0.25f);
		}
		
		update();
	
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Log.d(TAG, "ValrilorTextView onMeasure, content width: " + getContentWidth() +  ", content height: " + getContentHeight());
        // The inner TextView is forced to exactly the content size the base class measured.
        textView.measure(MeasureSpec.makeMeasureSpec(getContentWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getContentHeight(), MeasureSpec.EXACTLY));
        
        // When both content sizes are zero, update runs again so that the text size and shadow
        // sizes, which scale with getValrilorSize, are recomputed.
        if (getContentWidth() == 0 && getContentHeight() == 0)
        	update();
	}
	
	@Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Log.d(TAG, "ValrilorTextView onLayout(), left: " + left + ", right: " + right);
        super.onLayout(changed, left, top, right, bottom);
        
        textView.layout(getContentLayout().left, getContentLayout().top, getContentLayout().right, getContentLayout().bottom);
    }
	
	/**
	 * The event is copied with obtain so the inner view gets its own event, which is recycled
	 * after dispatch. Clickable and LinkMovementMethod are set only for the dispatch so that the
	 * tap is routed to a word's ClickableSpan. Afterwards both are cleared so the TextView stops
	 * handling touches.
	 */
	protected void onDisplayTouched(MotionEvent event) {
		MotionEvent ev = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), 
											event.getX(), event.getY(),	event.getPressure(), event.getSize(), 
											event.getMetaState(), event.getXPrecision(),event.getYPrecision(),
											event.getDeviceId(), event.getEdgeFlags());
		
		textView.setClickable(true);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.dispatchTouchEvent(ev);
		ev.recycle();
		textView.setMovementMethod(null);
		textView.setClickable(false);
	}
	
	public void update () {
		super.update();
		Typeface tf;
		if (display.getTypeface() != null)
			tf = Typeface.createFromAsset(textView.getContext().getAssets(), display.getTypeface());
		else
			tf = Typeface.DEFAULT;
		
		long bitmask = display.getHighlights();
		Log.i(TAG, "Bitmask: " + bitmask);
		
		Spannable spannable = new SpannableString(display.getText());
		// Each maximal run of non-whitespace is one word. For example, "Hello  big world" gives
		// word 0 at 0-5, word 1 at 7-10 and word 2 at 11-16.
		String patternStr = "(\\S+)";
		Pattern pattern = Pattern.compile(patternStr);
		Matcher matcher = pattern.matcher(display.getText());
		int matchStart;
		int matchEnd;
		int wordCount = 0;
		// Shadow blur and offset are fractions of the valrilor size turned into whole pixels. For
		// example, 0.01 of 500 gives 5 px.
		int shadowBlur = (int)(display.getShadowBlurPercent() * getValrilorSize());
		int shadowOffset = (int)(display.getShadowOffsetPercent() * getValrilorSize());
		while (matcher.find()) {
		    matchStart = matcher.start();
		    matchEnd = matcher.end();
		    final HighlightableSpan clickHighlightSpan = new HighlightableSpan(wordCount, shadowBlur, shadowOffset);
		    // With exclusive-exclusive flags, text inserted at a word's edges is not added to its
		    // span.
		    spannable.setSpan(clickHighlightSpan, matchStart, matchEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		    wordCount++;
		}		
		
		if (display.isSelected())
			textView.setMovementMethod(LinkMovementMethod.getInstance());
		else
			textView.setMovementMethod(null);
		
		textView.setText(spannable);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, display.getProjectedTextSize(this.getValrilorSize()));
		textView.setTypeface(tf);
		
		// assuming 1.0 is default line spacing
		textView.setLineSpacing(0, display.getLineSpacing());
		textView.setTextColor(display.getTextColor());
		
		// The switch has no default, so any other alignment value leaves the previous gravity in
		// place.
		switch (display.getAlignment()) {
			case RIGHT:
				textView.setGravity(Gravity.RIGHT);
				break;
			case CENTER:
				// CENTER also sets TOP for the vertical axis, while RIGHT and LEFT set no vertical
				// flag.
				textView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				break;
			case LEFT:
				textView.setGravity(Gravity.LEFT);
				break;
		}
	}
	
    /**
     * One span exists per word, and its wordIndex is the bit position in the display's highlight
     * and shadow masks. Colours are read from the display at draw time.
     */
    private class HighlightableSpan extends ClickableSpan {
    	private int wordIndex;
    	private int blur;
    	private int offset;
    	
        public HighlightableSpan(int wordIndex, int blur, int offset) {
            super();
            this.wordIndex = wordIndex;
            this.blur = blur;
            this.offset = offset;
        }

        @Override
        public void onClick(View widget) {
        	Log.i(TAG, "Span was clicked");
            display.toggleWordHighlight(wordIndex);
            
        	/*
        	 * A second click within 250 ms toggles the word's shadow.
        	 */
            if (Math.abs(System.currentTimeMillis() - lastClickTimestamp) < 250) {
            	// Every click toggles the highlight. A click within 250 ms of the previous click
            	// toggles the shadow as well, and the shared timestamp means the earlier click may
            	// have been on any word. The timestamp is reset to 0 so that a third quick click
            	// starts a new pair. For example, clicks at 1000 and 1200 toggle the shadow, and a
            	// click at 1300 only records its time.
            	display.toggleWordShadow(wordIndex);
            	lastClickTimestamp = 0;
            }
        	
            // remember the click time to detect a second click
            else {
            	lastClickTimestamp = System.currentTimeMillis();
            }
            
        }
        
        private boolean isHighlighted() {
        	// Word 3 is highlighted when bit 1L << 3 (value 8) is set in the mask.
        	return (display.getHighlights() & (1L << this.wordIndex)) != 0;
        }
        
        private boolean isShadowed() {
        	return (display.getShadows() & (1L << this.wordIndex)) != 0;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
        	if (isHighlighted())
                ds.setColor(display.getHighlightColor());
            else
    			ds.setColor(display.getTextColor());

        	if (isShadowed()) {
                Log.d(TAG, "Applying shadow with color: " + display.getShadowColor());
        		// The shadow falls straight down by offset pixels, blurred by blur pixels.
        		ds.setShadowLayer(blur, 0, offset, display.getShadowColor());
        	}
        			
            // This turns off the underline that ClickableSpan draws by default.
            ds.setUnderlineText(false);
        }
    }
	
}
