/*
 * Reaches into the menu's internal views by reflection to find the text view of the "More" item,
 * then sets its label to the app's own string; every failure is swallowed, so callers get null or
 * no change.
 */
package it.medieval.dualfm;

import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Gives access to the "More" item of the menu and sets its text.
 */
public final class MenuHelper {
   public static final TextView findMoreItem(Menu menu) {
      TextView textView = null;
      
      try {
         final Method getMenuView;
         
         // getDeclaredMethod only finds getMenuView(int, ViewGroup) if the menu's exact runtime
         // class declares it; otherwise the exception lands in the catch.
         getMenuView = menu.getClass().getDeclaredMethod("getMenuView",new Class[]{int.class, ViewGroup.class});
         getMenuView.setAccessible(true);
            
         final Object panel;
         
         panel = getMenuView.invoke(menu,Integer.valueOf(0),null);
      
         final Field mMoreItemView;
         
         mMoreItemView = panel.getClass().getDeclaredField("mMoreItemView");
            
         mMoreItemView.setAccessible(true);
         // A null panel, a missing field or a value that is not a TextView all end in the catch,
         // leaving textView null.
         textView = (TextView)mMoreItemView.get(panel);
      } catch(Throwable thr) {
         // do nothing on exception
      }
      
      return textView;
   }
   
   public static final void setMoreLabel(TextView textView) {
      try {
         // A null from findMoreItem is simply skipped.
         if(textView != null)
            textView.setText(R.string.common_more);
      } catch(Throwable thr) {
         // do nothing on exception
      }
   }
}
