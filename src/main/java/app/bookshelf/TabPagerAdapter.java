/*
 * Keeps a TabHost and a ViewPager in step. Each added tab gets an empty placeholder view in the
 * TabHost and a fragment page in the pager, created from the tab's class and arguments. Selecting
 * a tab moves the pager, and selecting a page selects the tab, so tab index and page position must
 * stay equal. Live fragments are tracked by position from getItem until destroyItem, and the page
 * the pager marks primary is kept as the current fragment.
 */
package app.bookshelf;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;

import org.cambridge.he.spiral.R;

@SuppressWarnings("deprecation")
public class TabPagerAdapter extends FragmentStatePagerAdapter implements
		TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

	/**
	 * Set by the constructor.
	 */
	private Context hostContext;
	private final TabHost tabHost;
	private final ViewPager viewPager;
	private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
	private HashMap<Integer,Fragment> fragments; 
	private Fragment currentFragment;
	
	/**
	 * Sets every tab indicator's background to the app background color. onTabChanged calls it
	 * after each tab change.
	 */
	public static void applyTabBackground(TabHost tabHost){
		for(int i=0;i<tabHost.getTabWidget().getChildCount();i++) {
			tabHost.getTabWidget().getChildAt(i).setBackgroundColor(tabHost.getContext().getResources().getColor(R.color.background_color));
		}
	}
	

	static final class TabInfo {
		private final String tag;
		private final Class<?> clazz;
		private final Bundle args;

		TabInfo(String tag, Class<?> clazz, Bundle args) {
			this.tag = tag;
			this.clazz = clazz;
			this.args = args;
		}
	}

	/**
	 * Gives each tab a zero-size empty view, since the visible content of each tab is the pager's
	 * page.
	 */
	static class DummyTabContentFactory implements TabHost.TabContentFactory {
		private final Context context;

		public DummyTabContentFactory(Context context) {
			this.context = context;
		}

		@Override
		public View createTabContent(String tag) {
			View view = new View(this.context);
			view.setMinimumWidth(0);
			view.setMinimumHeight(0);
			return view;
		}
	}

	/**
	 * Registers this adapter as the TabHost's tab listener and as the pager's adapter and page
	 * listener, so both widgets report to it from then on.
	 */
	public TabPagerAdapter(FragmentActivity activity, TabHost tabHost,
			ViewPager pager) {
		super(activity.getSupportFragmentManager());
		hostContext = activity;
		this.tabHost = tabHost;
		this.viewPager = pager;
		this.tabHost.setOnTabChangedListener(this);
		this.viewPager.setAdapter(this);
		this.viewPager.setOnPageChangeListener(this);
		this.fragments = new HashMap<Integer, Fragment>();
	}

	/**
	 * Tabs are appended to both the list and the TabHost in the same order, which keeps a tab's
	 * index equal to its page position. notifyDataSetChanged lets the pager see the new count.
	 */
	public void addTab(TabHost.TabSpec tabSpec, Class<?> clazz, Bundle args) {
		tabSpec.setContent(new DummyTabContentFactory(hostContext));
		String tag = tabSpec.getTag();

		TabInfo info = new TabInfo(tag, clazz, args);
		this.tabs.add(info);
		this.tabHost.addTab(tabSpec);
		this.notifyDataSetChanged();
	}

	public Fragment getCurrentFragment(){
		return currentFragment;
	}

	/**
	 * Returns null when no fragment is tracked for the position, including before any page is
	 * created and after its page is destroyed.
	 */
	public Fragment getFragment(int position){
		if(fragments!=null && !fragments.isEmpty()){
			return fragments.get(position);
		}
		return null;
	}
	
	
	@Override
	public int getCount() {
		return this.tabs.size();
	}

	@Override
	public Fragment getItem(int position) {
		// Builds a new fragment from the tab's class name and arguments and records it under its
		// position, replacing any earlier entry.
		TabInfo info = this.tabs.get(position);
		Fragment fragment = Fragment
				.instantiate(hostContext, info.clazz.getName(),info.args);
		if(fragments!=null){
			fragments.put(position, fragment);
		}
		return fragment;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// Remembers the page the pager currently shows so getCurrentFragment can return it.
		if(getCurrentFragment()!= object){
			currentFragment =(Fragment)object;
		}
		super.setPrimaryItem(container, position, object);
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		Log.d("JSLogs","state:"+state);
	}

	@Override
	public void onPageSelected(int currentPosition) {
	// After the switch the widget's earlier focus setting is restored.
	ViewGroup tabWidget = tabHost.getTabWidget();
		int oldFocusability = tabWidget.getDescendantFocusability();
		// keep the tab widget from taking focus while the tab is switched
		tabWidget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		tabHost.setCurrentTab(currentPosition);
		tabWidget.setDescendantFocusability(oldFocusability);
	}

	@Override
	public void onTabChanged(String tag) {
		// The tab index is used directly as the page position. Passing false moves the pager
		// without a smooth scroll.
		int position = this.tabHost.getCurrentTab();
		this.viewPager.setCurrentItem(position, false );
		TabPagerAdapter.applyTabBackground(tabHost);
	}
	
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// A destroyed page's fragment is removed from the map.
		if(fragments!=null){
			fragments.remove(position);
		}
		super.destroyItem(container, position, object);
	}

	@Override
	public Parcelable saveState() {
		// The superclass's saved state is not used. The returned bundle holds a null "states"
		// array instead.
		super.saveState();
		Bundle bundle = new Bundle();
		bundle.putParcelableArray("states", null);
		return bundle;
		
	}

	}
