/*
 * A TextView that always reports being focused and passes only focus gains on to TextView. As a
 * result, TextView behaviour that depends on focus, such as marquee scrolling, keeps running after
 * focus moves elsewhere.
 */
package com.mivorio.dev137436.app223581;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
  
  public ScrollingTextView(Context context) {
    super(context);
  }
  
  public ScrollingTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  
  public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
	    super(context, attrs, defStyleAttr);
	  }

  // always reports being focused
  @Override
  public boolean isFocused() {
    return true;
  }
  
  // only passes on gained focus
  @Override
  protected void onFocusChanged(boolean focused, int direction,
          Rect previouslyFocusedRect) {
    if (focused)
      super.onFocusChanged(focused, direction, previouslyFocusedRect);
  } 
  
  // only passes on gained window focus
  @Override
  public void onWindowFocusChanged(boolean focused) {
    if (focused)
      super.onWindowFocusChanged(focused);
  }
}
