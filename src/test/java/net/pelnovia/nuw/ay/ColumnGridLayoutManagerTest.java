/*
 * Robolectric tests of how ColumnGridLayoutManager picks its span count from the screen
 * configuration. In landscape it replaces the given count with the count whose column width is
 * closest to a portrait column, and in portrait it keeps the given count. layOut builds an
 * activity under the configured qualifiers, attaches a RecyclerView asking for 2 columns, and
 * idles the looper so layout runs before the width and span count are read.
 */
package net.pelnovia.nuw.ay;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

	private RecyclerView layOut() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView recyclerView = new RecyclerView(activity);
		recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
		activity.setContentView(recyclerView);
		// Lets the attach and layout passes run, so getWidth reports the screen width.
		shadowOf(getMainLooper()).idle();
		return recyclerView;
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land")
	public void landscapeGetsTheColumnsClosestToThePortraitWidth() {
		RecyclerView recyclerView = layOut();
		// Reference column: 360 / 2 = 180; 640 / 4 = 160 is the closest.
		assertEquals(640, recyclerView.getWidth());
		assertEquals(4, ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
		// Each reattach adapts the given count again, not the one adapted before.
		ViewGroup parent = (ViewGroup) recyclerView.getParent();
		// Two detach and attach cycles: the count stays 4 only if each attach starts again from
		// the given 2.
		for (int i = 0; i < 2; i++) {
			parent.removeView(recyclerView);
			parent.addView(recyclerView);
			shadowOf(getMainLooper()).idle();
		}
		assertEquals(4, ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-port")
	public void portraitKeepsTheGivenCount() {
		RecyclerView recyclerView = layOut();
		assertEquals(360, recyclerView.getWidth());
		assertEquals(2, ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
	}
}
