/*
 * Builds a horizontally scrolling menu bar from two lists of menu entries, adds one view per entry
 * to a row, and keeps the highlighted entry centred on screen. createNavigationBar must run first:
 * it fills elements and vElements in the same order, picks the default entry and schedules the
 * first centring scroll. selectElement either opens a different entry through the main activity
 * or, for the entry already current, falls through to markElement, which moves the highlight and
 * animates the scroll with a Flinger. onScrollChanged records the offset that getCenterElement
 * reads, and scrollerTask polls the scroll position to report when scrolling stops.
 */
package com.symerex.client.tv.ui.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Scroller;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.utils.HandleNavigationBar;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.locals.bo.BoTopMenuElement;
import com.symerex.common.locals.bo.BoTopMenuElementExt;
import com.symerex.common.utils.BaseAsyncTask;

import java.util.ArrayList;

public class GuideBarNavigationNew extends HorizontalScrollView {

	/**
	 * The last top-menu entry gets MENU_CONTENT_DELIMITER and the last genre entry gets
	 * MENU_END_DELIMITER; every other entry keeps DEFAULT_MENU_DELIMITER, as assigned in
	 * createNavigationBar.
	 */
	public static final String MENU_CONTENT_DELIMITER = "|";
	public static final String MENU_END_DELIMITER = " ";
	public static final String DEFAULT_MENU_DELIMITER = "\u00b7";

	public static String TAG = GuideBarNavigationNew.class.getSimpleName();

	private OnScrollStoppedListener onScrollStoppedListener;

	/**
	 * Delay in milliseconds between two reads of the scroll position by scrollerTask.
	 */
	private int newCheck = 150;
	ArrayList<BoTopMenuElementExt> elements;
	int counter = 0;
	@SuppressWarnings("rawtypes")
	ElementTopNavigation currentElement = null,
	nextElement = null, previousElement = null;
	ElementTopNavigation defaultElement;
	private String subitemID;
	private Class<?> subitemClass;
	/**
	 * Filled in createNavigationBar in the same order as elements, so an index found in one list
	 * is used directly on the other.
	 */
	ArrayList<ElementTopNavigation> vElements = new ArrayList<ElementTopNavigation>();
	private float scale;
	private int initialPosition;
	/**
	 * Horizontal scroll offset in pixels, recorded only while scrolling is enabled;
	 * getCenterElement adds half to it to get the screen centre.
	 */
	private int scrollOffset;
	private int initialScroll = 0;
	boolean forceSelect = false;
	int currentIndex = 0;
	boolean justMark = false;
	/**
	 * Half the screen width in pixels, used both as the outer margins of the row and to turn an
	 * element's centre into a scroll position.
	 */
	private int half;
	private boolean scrollEnabled = true;
	ListView listView;
	Context context;

	@SuppressWarnings("rawtypes")
	private Runnable scrollerTask;

	public GuideBarNavigationNew(final Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		// Compares the current scrollX with the value saved at the previous poll; if they match
		// (say 300 and 300) the bar has stopped and the listener is told once, otherwise the new
		// value is saved and the check runs again after newCheck ms.
		scrollerTask = new Runnable() {

			public void run() {

				int newPosition = getScrollX();
				if (initialPosition - newPosition == 0) {//has stopped

					if (GuideBarNavigationNew.this.onScrollStoppedListener != null) {

						GuideBarNavigationNew.this.onScrollStoppedListener.onScrollStopped();
					}
				} else {
					GuideBarNavigationNew.this.initialPosition = getScrollX();
					GuideBarNavigationNew.this.postDelayed(scrollerTask, newCheck);
				}
			}
		};
	}

	public ElementTopNavigation getDefaultElement() {
		return defaultElement;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		// While scrolling is disabled the recorded offset stays frozen, so centre lookups keep
		// using the last enabled position.
		if (isScrollEnabled()) {
			scrollOffset = l;
		}
	}

	/**
	 * @return the currentIndex
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public ElementTopNavigation getPreviousElement() {
		return previousElement;
	}

	public ElementTopNavigation getNextElement() {
		return nextElement;
	}

	public void setOnScrollStoppedListener(OnScrollStoppedListener listener) {
		onScrollStoppedListener = listener;
	}

	/**
	 * Starts the polling loop; the first comparison runs newCheck ms later against the position
	 * saved here.
	 */
	public void startScrollerTask() {
		initialPosition = getScrollX();
		Log.d("element", String.valueOf(currentElement));
		postDelayed(scrollerTask, newCheck);
	}

	public ElementTopNavigation getCurrentElement() {
		return currentElement;
	}

	/**
	 * Wraps each top-menu entry and then each genre entry in a BoTopMenuElementExt, creates one
	 * view per entry in parent order, and returns the view list; each view's click selects its own
	 * entry by index.
	 */
	public ArrayList<ElementTopNavigation> createNavigationBar(
			ArrayList<BoTopMenuElement> menus, ArrayList<BoTopMenuElement> genreElements, final FrameLayout movie_box, LinearLayout parentNavBar, View guideMenu, ListView listView)
	{
		this.listView = listView;
		elements = new ArrayList<BoTopMenuElementExt>();
		Log.d(TAG + "Menus count", "" + menus.size());
		for (BoTopMenuElement el : menus) {
			elements.add(new BoTopMenuElementExt(el.title, DEFAULT_MENU_DELIMITER, el.mappedGenreName, el.content));
		}
		if (elements.size() > 0) {
			elements.get(elements.size() - 1).delimiter = MENU_CONTENT_DELIMITER;
		}
		for (BoTopMenuElement el : genreElements) {
			elements.add(new BoTopMenuElementExt(el.title, DEFAULT_MENU_DELIMITER, el.mappedGenreName, el.content));
		}
		if (genreElements.size() > 0) {
			elements.get(elements.size() - 1).delimiter = MENU_END_DELIMITER;
		}

		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		scale = dm.density;
		half = dm.widthPixels / 2;
		for (int i = 0; i < elements.size(); i++) {
			final int currentPosition = i;
			BoTopMenuElementExt el = elements.get(i);
			final ElementTopNavigation etn = new ElementTopNavigation(context, el);
			etn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					selectElement(vElements.get(currentPosition).getElement());
				}
			});

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// The first view gets a left margin of half the screen and the last a right margin of
			// half the screen, so both end entries can be scrolled to the centre; gaps between
			// views are 15 dp, e.g. 22 px at density 1.5.
			if (i == 0) {
				params.leftMargin = half;
			} else {
				params.leftMargin = (int) (scale * 15);
			}
			params2.rightMargin = half;
			params2.leftMargin = (int) (scale * 15);
			etn.setLayoutParams(params);
			// With a single entry, params2 replaces params, so that entry's left margin is 15 dp
			// rather than half the screen.
			if (i == elements.size() - 1) {
				etn.setLayoutParams(params2);
			}
			parentNavBar.addView(etn);
			vElements.add(etn);
		}

		// The configured selectedIndex counts within the genre entries, so it is offset by the
		// number of top-menu entries: 3 menus and selectedIndex 2 give view index 5. An index past
		// the end throws.
		defaultElement = vElements.get(DataServerCommunication.getInstance().getConfiguration().selectedIndex + menus.size());
		((ElementTopNavigation) defaultElement).setSelected(true);
		currentIndex = DataServerCommunication.getInstance().getConfiguration().selectedIndex + menus.size();
		currentElement = (ElementTopNavigation) (defaultElement);
		// Posted rather than run now, since the views just added have not been laid out yet; the
		// target is the element centre minus half the screen, e.g. left 1200, width 200, half 960
		// gives 340.
		post(new Runnable() {
			public void run() {
				scrollTo(defaultElement.getLeft() + defaultElement.getWidth() / 2 - half, 0);
			}
		});

		return vElements;
	}

	/**
	 * Returns the first item of HandleNavigationBar.menuItems whose horizontal span contains the
	 * screen centre in content coordinates, or null; both bounds are inclusive, so at a shared
	 * edge the earlier item wins.
	 */
	public ElementTopNavigation getCenterElement() {
		ElementTopNavigation element = null;
		ElementTopNavigation text;
		for (int i = 0; i < HandleNavigationBar.menuItems.size(); i++) {
			text = HandleNavigationBar.menuItems.get(i);
			if (text.getLeft() <= scrollOffset + half && text.getLeft() + text.getWidth() >= scrollOffset + half) {
				element = text;
				break;
			} else {
				continue;
			}
		}
		return element;
	}

	/**
	 * Matches by id ignoring case and returns whether a match was found. A different entry, or any
	 * entry after enableReselectMenuItem, clears the back stack and opens it, passing subitemID
	 * and subitemClass when set; only currentIndex changes on that path. The current entry is only
	 * re-marked.
	 */
	public boolean selectElement(BoTopMenuElement el) {
		Log.d(TAG + "Selected element", el.id + " - " + el.title);
		boolean result = false;
		for (int i = 0; i < elements.size(); i++) {
			if (elements.get(i).id.equalsIgnoreCase(el.id)) {
				result = true;
				if (i != currentIndex || forceSelect) {
					currentIndex = i;
					forceSelect = false;
					((MainActivity) context).clearBackStack();
					if (subitemID == null) {
						((MainActivity) context).initMenuElement(vElements.get(i).getElement());
					} else {
						((MainActivity) context).initMenuElement(vElements.get(i).getElement(), 0, subitemID, subitemClass);
					}
				} else {
					markElement(el);
				}
				break;
			}
		}
		return result;
	}

	public synchronized boolean markElement(BoTopMenuElement el) {
		return markElement(el, null);
	}

	/**
	 * Moves the highlight to the matching view, animates the scroll so its centre reaches the
	 * screen centre, and updates currentIndex; animationEnd runs when that scroll finishes.
	 * Returns true even when no id matches.
	 */
	public synchronized boolean markElement(BoTopMenuElement el, final IAnimationEnd animationEnd) {
		boolean result = true;
		justMark = true;
		for (int i = 0; i < elements.size(); i++) {
			if (elements.get(i).id.equalsIgnoreCase(el.id)) {
				if (currentElement != null) {
					currentElement.setSelected(false);
				}
				currentElement = vElements.get(i);
				currentElement.setSelected(true);
				Flinger flinger = new Flinger(getContext(), this, animationEnd);
				int left = vElements.get(i).getLeft();
				flinger.start(left + vElements.get(i).getWidth() / 2 - half);
				currentIndex = i;
				break;
			}
		}
		return result;
	}

	/**
	 * Animates scrollX by stepping a Scroller and reposting itself to the view until the scroll is
	 * done.
	 */
	private class Flinger implements Runnable {
		private final Scroller scroller;
		View scrollingView;
		IAnimationEnd animationEnd;

		Flinger(Context context, View scrollingView, final IAnimationEnd animationEnd) {
			scroller = new Scroller(context, new AccelerateDecelerateInterpolator());
			this.scrollingView = scrollingView;
			this.animationEnd = animationEnd;
		}

		void start(int newX) {
			int initialX = scrollingView.getScrollX();
			// The scroll always lasts 400 ms over the distance newX minus the current position,
			// e.g. from 340 to 900 moves 560 px.
			scroller.startScroll(initialX, 0, newX - initialX, 0, 400);
			Log.i(TAG, "starting fling at " + initialX + ", newX " + newX);
			scrollingView.post(this);
		}

		public void run() {
			// computeScrollOffset still returns true on the step that reaches the end, so the
			// callback fires on the pass after the last position is applied.
			if (scroller.isFinished()) {
				Log.i(TAG, "scroller is finished, done with fling");
				if (animationEnd != null) {
					animationEnd.animationEnded();
				}
				return;
			}
			boolean more = scroller.computeScrollOffset();
			int x = scroller.getCurrX();
			if (x != 0) {
				scrollingView.scrollTo(x, 0);
			}

			if (more)
				scrollingView.post(this); // Post back if there's more to go
		}
	}

	public BoTopMenuElementExt getSelectedMenuelement() {
		// Returns null when currentIndex is out of range; elements must already exist, which
		// createNavigationBar ensures.
		return currentIndex >= 0 && currentIndex < elements.size() ? elements.get(currentIndex) : null;
	}

	public static interface OnScrollStoppedListener {
		void onScrollStopped();
	}

	public static interface IAnimationEnd {
		void animationEnded();
	}

	/**
	 * @return the scrollEnabled
	 */
	public boolean isScrollEnabled() {
		return scrollEnabled;
	}

	/**
	 * @param scrollEnabled the scrollEnabled to set
	 */
	public void setScrollEnabled(boolean scrollEnabled) {
		this.scrollEnabled = scrollEnabled;
	}

	/**
	 * Waits 100 ms three times while holding its own monitor, publishing progress 25, 50 and 75 as
	 * i goes from 1 to 3, then returns its first argument unchanged; at least one argument is
	 * required.
	 */
	public static class LoadViewTask extends BaseAsyncTask<Integer, Integer, Integer> {
		public GuideBarNavigationNew navigation;

		public LoadViewTask(GuideBarNavigationNew navigation) {
			this.navigation = navigation;
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			int value = params[0];

			try {
				synchronized (this) {
					for (int i = 0; i <= 2;) {
						this.wait(100);
						publishProgress(++i * 25);
					}
				}
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			return value;

		}

	}

	public boolean gotoDefault() {
		boolean result = false;

		// The empty branch is taken when there is no default, or when the default is current and
		// the call stack is empty; otherwise the default is selected and true returned, which
		// re-marks it if it is already current.
		if (defaultElement == null || (MainActivity.getInstance().getCallstack().size() <= 0 || defaultElement != currentElement) && defaultElement == currentElement) {
		} else {
			selectElement(((ElementTopNavigation) defaultElement).getElement());
			result = true;
		}
		return result;
	}

	/**
	 * Lets the next selectElement call reopen the current entry instead of only marking it;
	 * selectElement clears the flag after one use.
	 */
	public void enableReselectMenuItem() {
		forceSelect = true;
	}

	/**
	 * Case-insensitive linear search over the menu entries; returns the first match or null.
	 */
	public BoTopMenuElementExt findElementById(String id) {
		BoTopMenuElementExt element = null;
		for (int i = 0; i < elements.size(); i++) {
			if (elements.get(i).id.equalsIgnoreCase(id)) {
				element = elements.get(i);
				break;
			}
		}
		return element;
	}
}
