/*
 * Wires the guide screen's touch and scroll handling across a horizontal navigation bar
 * (guideBar), a vertical ListView of guide rows, a separate menu view (guideMenu) and marketing
 * tiles. After construction, attachListener must be called. It builds the bar's items and installs
 * a swipe detector on the list that moves the bar selection one step. It also adds row click
 * handling, snaps the bar to its center element when scrolling stops, and adds a scroll listener
 * that slides guideMenu away while the list scrolls. The inner SwipeDetector records touch-down
 * and move Y positions in down2Y and up2Y, which that scroll listener compares to decide when to
 * hide the menu.
 */
package com.symerex.client.tv.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.ui.views.ElementTopNavigation;
import com.symerex.client.tv.ui.views.GuideBarNavigationNew;
import com.symerex.client.tv.ui.views.GuideItemSetting;
import com.symerex.client.tv.ui.views.GuideSearchElement;
import com.symerex.client.tv.ui.views.GuideStrip;
import com.symerex.client.tv.ui.views.MarketingTiles;
import com.symerex.common.locals.bo.BoTopMenuElement;
import com.symerex.common.logging.bo.BoLogNavigation;
import com.symerex.common.utils.PhoneUtils;

import java.util.ArrayList;

public class HandleNavigationBar
{
    public static String TAG = "HandleNavigationBar";

    private int currentNavBarState;

    public static int NAVBAR_STATE_SHOWED = 0;

    public static int NAVBAR_STATE_SHOWING = 1;

    public static int NAVBAR_STATE_HIDED = 2;

    public static int NAVBAR_STATE_HIDING = 3;

    /**
     * Static, so every instance shares it, and each construction or attachListener call replaces
     * it.
     */
    public static ArrayList<ElementTopNavigation> menuItems;

    GuideBarNavigationNew guideBar;

    Context context;

    Object mutex = new Object();

    TextView navLayout;

    /**
     * Touch listener that detects horizontal swipes.
     */
    SwipeDetector detector;

    ElementTopNavigation previousLoadedElement;

    int count = 0;

    ListView listView;

    ArrayList<BoTopMenuElement> menus;

    ArrayList<BoTopMenuElement> content;

    FrameLayout movie_box;

    LinearLayout parentNavigationBar;

    View guideMenu;

    /**
     * Minimum gap in milliseconds between accepted taps on a GuideStrip row.
     */
    public static int DOUBLE_TAP_THRESHOLD = 500;

    int countY;
    
    private MarketingTiles tiles;

    public HandleNavigationBar(
        Context context,
        ArrayList<BoTopMenuElement> menus,
        ArrayList<BoTopMenuElement> content,
        GuideBarNavigationNew guideBar,
        ListView listView,
        FrameLayout movie_box,
        LinearLayout parentNavBar,
        View guideMenu,
        MarketingTiles tiles)
    {
        this.listView = listView;
        this.context = context;
        // Pixels per dp. For example, 2.0 on a screen at twice the baseline density.
        this.scale = context.getResources().getDisplayMetrics().density;

        this.movie_box = movie_box;
        this.guideBar = guideBar;
        this.parentNavigationBar = parentNavBar;
        this.guideMenu = guideMenu;
        this.menus = menus;
        this.content = content;
        this.menuItems = new ArrayList<ElementTopNavigation>();
        // 218 dp in pixels. At density 2.0 this is 436.
        this.countY = (int) (218.0f * scale);
        this.tiles = tiles;
    }

    float scale;

    private int firstVisibleItem;

    private int visibleItemsCount;

    public void attachListener()
    {
        {
            DisplayMetrics dm = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Half the screen width in pixels. For example, 960 on a 1920-pixel-wide display.
            half = dm.widthPixels / 2;
            menuItems =
                guideBar.createNavigationBar(menus, content, movie_box, parentNavigationBar,
                    guideMenu, listView);
            guideBar.getDefaultElement();

            detector = new SwipeDetector(context, new SwipeInterface() {
                @Override
                public void onRightToLeft(View v)
                {
                    // A right-to-left swipe selects the next bar element; the bound check keeps
                    // the index below the last item.
                    if (guideBar != null && guideBar.getCurrentIndex() < menuItems.size() - 1)
                    {
                        ElementTopNavigation text = menuItems.get(guideBar.getCurrentIndex() + 1);
                        if (text != null)
                        {
                            guideBar.selectElement(text.getElement());
                        }
                    }

                }

                @Override
                public void onLeftToRight(View v)
                {
                    // A left-to-right swipe selects the previous element, never going below index
                    // 0.
                    if (guideBar != null && guideBar.getCurrentIndex() > 0)
                    {
                        ElementTopNavigation text = menuItems.get(guideBar.getCurrentIndex() - 1);
                        if (text != null)
                        {
                            guideBar.selectElement(text.getElement());
                        }
                    }
                }
            });
        }

        guideBar.setOverScrollMode(View.OVER_SCROLL_NEVER);

        try
        {
            // Blocks the calling thread for 400 ms before the remaining listeners are installed.
            // An interrupt only prints the stack trace, and setup continues.
            Thread.sleep(400);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            // Last playable strip that was tapped, so its playing state can be cleared when a
            // different playable strip is tapped.
            private GuideStrip prevClicked = null;

            // Set when the listener is created, so a tap within 500 ms of attachListener is not
            // passed to doClick.
            private long lastTapTime = System.currentTimeMillis();

            @Override
            public void onItemClick(android.widget.AdapterView<?> parent,
                final View view, final int pos, long id)
            {
                Log.d(TAG + "ccca", pos + "");
                boolean isPlayable = false;
                if (view instanceof GuideStrip)
                {
                    if (((GuideStrip) view).isPlayable()) {
                        if (prevClicked != null && prevClicked != view) {
                            prevClicked.setPlaying(false);
                        }
                        prevClicked = (GuideStrip) view;
                        isPlayable = true;
                    }
                    // Only taps more than 500 ms after the last accepted tap reach doClick. For
                    // example, with taps at 0 ms and 300 ms, only the first fires. lastTapTime
                    // moves only on accepted taps.
                    if (System.currentTimeMillis() - lastTapTime > DOUBLE_TAP_THRESHOLD)
                    {
                        ((GuideStrip) view).doClick();
                        lastTapTime = System.currentTimeMillis();
                    }
                    if (isPlayable) {
                        // Two seconds after a playable row is tapped, if that row is no longer
                        // shown, the list scrolls back to its position.
                        Handler h = new Handler();
                        h.postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                if (!view.isShown())
                                {
                                    listView.setSelection(pos);
                                }
                            };
                        }, 2000);
                    }
                }
                // Settings and search rows delegate to doClick with no tap throttling.
                if (view instanceof GuideItemSetting)
                {
                    ((GuideItemSetting) view).doClick();
                }
                if (view instanceof GuideSearchElement)
                {
                    ((GuideSearchElement) view).doClick();
                }
            }
        });
        listView.setOnTouchListener(detector);

        guideBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {

                // Finger lift or cancel starts the bar's scroller task. Returning false lets the
                // bar still handle the touch itself.
                if (event.getAction() == MotionEvent.ACTION_UP ||
                    event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    guideBar.startScrollerTask();
                }
                return false;
            }
        });

        guideBar.setOnScrollStoppedListener(new GuideBarNavigationNew.OnScrollStoppedListener() {
            @Override
            public void onScrollStopped()
            {
                if (guideBar != null)
                {
                    // On scroll stop, the current element is logged as a menu click. Logging
                    // failures are caught, so snapping to the center element below still runs.
                    previousLoadedElement = guideBar.getCurrentElement();
                    try 
                    {
                        if (previousLoadedElement != null) 
                        {
                            BoLogNavigation.LogNavigation(new BoLogNavigation.NavScrn(BoLogNavigation.getSelectedScreen(
                                previousLoadedElement.getElement()), ""),
                                new BoLogNavigation.NavActn(BoLogNavigation.NAV_ACTN.clkMenu, ""));
                        }
                    }
                    catch (Exception e) 
                    {
                        Log.e(TAG, "LogNavigation", e);
                    }
                    ElementTopNavigation el = guideBar.getCenterElement();
                    if (el != null)
                    {
                        guideBar.selectElement(el.getElement());
                    }
                }
            }
        });

        // An empty 60 dp TextView is added as a footer, leaving blank space after the last row.
        navLayout = new TextView(context);

        navLayout.setHeight(PhoneUtils.convertDipToPixels(60, context));
        listView.addFooterView(navLayout);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // animate allows only one hide animation per scroll gesture; visible tracks whether
            // guideMenu is currently shown.
            boolean animate = true;

            boolean visible = true;

            Handler handler = new Handler();

            // Slides the menu back in and resets both flags so the next scroll can hide it again.
            Runnable runnable = new Runnable() {

                @Override
                public void run()
                {
                    showNavBarwithAnimation(true);
                    animate = true;
                    visible = true;
                    handler.removeCallbacks(runnable);

                }
            };

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {

                int countElements = ((MainActivity) context).getGuideList().getAdapter().getCount();

                // Recomputed when the cached value is zero or differs from the adapter's item
                // count. The value is (count - 2) rows of 55 dp minus the tiles' height. For
                // example, 12 items at density 2.0 with 300 px tiles give 10 * 110 - 300 = 800.
                if (heightOfListView == 0 || heightOfListView != countElements)
                {
                    // Get virtual pixels per density independent pixel

                    float pix = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        (float) 55, context.getResources().getDisplayMetrics());
                    heightOfListView =
                        ((int) (((((MainActivity) context).getGuideList().getAdapter().getCount() - 2) * pix) - tiles
                            .getHeight()));
                }
                // down2Y - up2Y > 6 means the finger moved up by more than 6 px since touch-down.
                // While the list is moving, the menu is hidden once and any pending re-show is
                // cancelled.
                if (down2Y - up2Y > 6 && scrollState != SCROLL_STATE_IDLE)
                {
                    if (animate)
                    {
                        animate = false;
                        visible = false;
                        showNavBarwithAnimation(false);
                    }
                    handler.removeCallbacks(runnable);

                }
                else if (scrollState == SCROLL_STATE_IDLE && !visible)
                {
                    // When scrolling settles with the menu hidden, it is shown again after 500 ms
                    // unless another scroll cancels it first.
                    handler.postDelayed(runnable, 500);

                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount)
            {

                // Stores the visible range through the setters so getFirstVisibleItem and
                // getVisibleItemsCount reflect the latest scroll.
                currentlyListScrolling = true;

                HandleNavigationBar.this.setFirstVisibleItem(firstVisibleItem);
                HandleNavigationBar.this.setVisibleItemsCount(visibleItemCount);
            }
        });
    }

    /**
     * Cached list height estimate in pixels; 0 forces a recompute on the next scroll-state change.
     */
    private int heightOfListView = 0;

    /**
     * Hiding also removes the swipe detector, so swipes cannot change the bar selection while it
     * is hidden. The detector is reattached only if attachListener has created it.
     */
    public void displayNavBar(boolean display)
    {
        if (guideMenu != null)
        {
            guideMenu.setVisibility(display ? View.VISIBLE : View.GONE);
        }
        if (!display)
        {
            listView.setOnTouchListener(null);
        }
        else if (detector != null)
        {
            listView.setOnTouchListener(detector);
        }
        return;
    }

    /**
     * Reports GONE when there is no menu view.
     */
    public int getNavBarVisibility()
    {
        if (guideMenu != null)
        {
            return guideMenu.getVisibility();
        }
        return View.GONE;
    }

    private int half;

    private int scrollIncrement =0;
    
    private boolean navBarScrolling = false;

    long time = 0;

    private boolean currentlyListScrolling = false;

    private boolean navBarAppearanceCycle = false;

    private static final int ANIMATION_DURATION_MILLIS = 400;

    // Callbacks for horizontal swipes
    public interface SwipeInterface
    {
        public void onLeftToRight(View v);

        public void onRightToLeft(View v);
    }

    /**
     * Touch-down Y and the latest move Y, written by SwipeDetector and read by the list's scroll
     * listener.
     */
    float down2Y = 0, up2Y = 0;

    /**
     * Hiding slides guideMenu down by its own height and showing slides it back from there, each
     * over 400 ms with deceleration. setFillAfter keeps the end position. This view animation
     * moves only the drawing, not the view's layout or visibility. Hiding also records the time
     * and sets navBarAppearanceCycle; showing clears that flag.
     */
    public synchronized void showNavBarwithAnimation(boolean showNavBar)
    {
        TranslateAnimation animation;
        if (!showNavBar)
        {

            // track system time

            time = System.currentTimeMillis();
            navBarAppearanceCycle = true;
            animation =
                new TranslateAnimation(
                    Animation.ABSOLUTE,
                    (float) 0.0,
                    Animation.ABSOLUTE,
                    (float) 0.0,
                    Animation.ABSOLUTE,
                    (float) 0.0,
                    Animation.ABSOLUTE,
                    guideMenu.getHeight());
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setDuration(ANIMATION_DURATION_MILLIS);
            animation.setFillAfter(true);
            guideMenu.startAnimation(animation);

        }
        else if (showNavBar)
        {
            navBarAppearanceCycle = false;
            animation =
                new TranslateAnimation(
                    Animation.ABSOLUTE,
                    (float) 0.0,
                    Animation.ABSOLUTE,
                    (float) 0.0,
                    Animation.ABSOLUTE,
                    guideMenu.getHeight(),
                    Animation.ABSOLUTE,
                    (float) 0.0);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setDuration(ANIMATION_DURATION_MILLIS);
            animation.setFillAfter(true);

            guideMenu.startAnimation(animation);

        }
    }

    /**
     * INVISIBLE keeps the tiles' space in the layout, while collapseTiles uses GONE and frees it.
     */
    public void hideTiles()
    {
       if (tiles != null){
           tiles.setLayoutVisibility(View.INVISIBLE);
       }
    }

    public void collapseTiles()
    {
        if (tiles != null) {
            tiles.setLayoutVisibility(View.GONE);
        }
    }

    /**
     * Requires a list as well as tiles, and forces a redraw and relayout after making the tiles
     * visible.
     */
    public void showTiles() {
        if (listView != null && tiles != null)
        {
            tiles.setLayoutVisibility(View.VISIBLE);
            tiles.invalidate();
            tiles.requestLayout();
        }
    }
    
    /**
     * Inner class rather than static nested, so it can write the outer down2Y and up2Y fields.
     */
    public class SwipeDetector implements View.OnTouchListener
    {

        static final String logTag = "SwipeDetector";

        private final float MIN_DISTANCE;

        private final int VELOCITY;

        private final float MAX_OFF_PATH;

        private SwipeInterface activity;

        private long timeDown;

        private float downX;

        private float downY;

        public SwipeDetector(Context context, SwipeInterface activity)
        {
            this.activity = activity;
            ViewConfiguration vc = ViewConfiguration.get(context);
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // Minimum horizontal travel for a swipe: the scaled paging slop times density. For
            // example, a slop of 32 at density 2.0 gives 64.
            this.MIN_DISTANCE = vc.getScaledPagingTouchSlop() * dm.density;
            this.VELOCITY = vc.getScaledMinimumFlingVelocity();
            // Vertical drift beyond twice the minimum distance, 128 in that example, cancels swipe
            // detection.
            this.MAX_OFF_PATH = MIN_DISTANCE * 2;
        }
        
        public void onRightToLeftSwipe(View v)
        {
            activity.onRightToLeft(v);
        }

        public void onLeftToRightSwipe(View v)
        {
            activity.onLeftToRight(v);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN: {
                    // Records where and when the gesture started. Returning false lets the list
                    // still scroll and receive clicks.
                    this.timeDown = System.currentTimeMillis();
                    this.downX = event.getX();
                    this.downY = event.getY();

                    down2Y = event.getY();
                    return false; // allow other events like click to be processed
                }
                case MotionEvent.ACTION_UP: {
                    long timeUp = System.currentTimeMillis();
                    float upX = event.getX();
                    float upY = event.getY();

                    float deltaX = this.downX - upX;
                    float absDeltaX = Math.abs(deltaX);
                    float deltaY = this.downY - upY;
                    float absDeltaY = Math.abs(deltaY);
                    long time = timeUp - this.timeDown;

                    // Too much vertical movement is treated as a click, and performClick's result
                    // is returned.
                    if (absDeltaY > MAX_OFF_PATH)
                    {
                        return v.performClick();
                    }

                    // Horizontal travel must exceed both the minimum distance and the distance a
                    // minimum-velocity fling covers in the gesture's time. For example, with 200
                    // ms and VELOCITY 100 the second limit is 20 px, so 150 px passes both limits
                    // when the minimum is 64. A negative deltaX means the finger moved right.
                    if (absDeltaX > MIN_DISTANCE && absDeltaX > time * VELOCITY / 1000)
                    {
                        if (deltaX < 0)
                        {
                            this.onLeftToRightSwipe(v);
                            return true;
                        }
                        if (deltaX > 0)
                        {
                            this.onRightToLeftSwipe(v);
                            return true;
                        }
                    }
                    else
                    {
                        // A rejected swipe logs both tests, then falls through into the
                        // ACTION_MOVE case, which stores the lift Y in up2Y and returns false.
                        Log.i(
                            logTag,
                            String
                                .format(
                                    "absDeltaX=%.2f, MIN_DISTANCE=%.2f, absDeltaX > MIN_DISTANCE=%b",
                                    absDeltaX, MIN_DISTANCE, absDeltaX > MIN_DISTANCE));
                        Log
                            .i(
                                logTag,
                                String
                                    .format(
                                        "absDeltaX=%.2f, time=%d, VELOCITY=%d, time*VELOCITY/M_SEC=%d, absDeltaX > time * VELOCITY / M_SEC=%b",
                                        absDeltaX, time, VELOCITY, (time * VELOCITY / 1000),
                                        absDeltaX > time * VELOCITY / 1000));
                    }

                }
                case MotionEvent.ACTION_MOVE: {
                    // Keeps the latest finger Y for the scroll listener's upward-movement test.
                    up2Y = event.getY();
                    return false; // allow other events like click to be processed
                }
                default: {
                    return false;
                }
            }

        }
    }

    /**
     * Visible range as last reported by the list's onScroll callback; zero until the first scroll
     * event.
     */
    public int getFirstVisibleItem()
    {
        return firstVisibleItem;
    }

    public void setFirstVisibleItem(int firstVisibleItem)
    {
        this.firstVisibleItem = firstVisibleItem;
    }

    public int getVisibleItemsCount()
    {
        return visibleItemsCount;
    }

    public void setVisibleItemsCount(int visibleItemsCount)
    {
        this.visibleItemsCount = visibleItemsCount;
    }
}
