package it.medieval.dualfm;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
@RunWith(RobolectricTestRunner.class)
public class AppDbgTest {
	static void dump(android.view.View v, String ind) {
		System.out.println(ind + v + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : ""));
		if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
	}
	@Test public void dbg() throws Exception {
		TestApp.passAdCheck();
		System.out.println("id=" + com.admob.android.ads.az.d(null));
		org.robolectric.android.controller.ActivityController<AMain> c = Robolectric.buildActivity(AMain.class, TestApp.launcher());
		c.create();
		AMain m = c.get();
		Object ad = m.findViewById(R.main_id.ad);
		System.out.println("ad=" + ad + " page=" + m.localPage + " fin=" + m.isFinishing());
		if (ad != null) { android.view.View v=(android.view.View)ad; System.out.println(v.getVisibility()+" "+v.isEnabled()+" "+v.isClickable()); }
		java.lang.reflect.Method meth = AMain.class.getDeclaredMethod("checkLicense", android.content.Context.class, com.admob.android.ads.AdView.class);
		meth.setAccessible(true);
		System.out.println("check=" + meth.invoke(null, m, ad));
		System.out.println("tabs=" + m.getTabWidget().getTabCount()+" "+m.getTabHost().getTabWidget().getChildCount()+" host="+m.getTabHost()+" w="+m.getTabWidget()+" cur="+m.getTabHost().getCurrentTab()+" tag="+m.getTabHost().getCurrentTabTag());
		c.start().postCreate(null).resume().visible();
		System.out.println("tabs=" + m.getTabWidget().getTabCount()+" fin="+m.isFinishing()+" title="+m.getTitle());
		TestApp.idle(m);
		dump(m.getWindow().getDecorView(), "");
		System.out.println("tabs=" + m.getTabWidget().getTabCount()+" fin="+m.isFinishing()+" title="+m.getTitle());
	}
}
