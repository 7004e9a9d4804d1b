/*
 * Runs a swipeable, full-screen help overlay, either for the book reader or for the bookshelf,
 * picked by intent extras and device type. onCreate reads the extras and then calls
 * chooseOverlayLayout. That method sets the content view, fills layoutIds for the chosen variant
 * and builds the pager adapter. For some variants it also adds the page-indicator dots. As each
 * page is inflated, OverlayPagerAdapter sends it to a bind method by position, text direction and
 * variant. Those bind methods style the text, build HTML-coloured captions and show or hide hints
 * by resource flags, intent extras and the book count. Only the "Got it" button closes the screen
 * and records that the overlay was shown.
 */
package com.tordenex.main;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.cambridge.he.spiral.R;

import app.util2.AppConstants;
import app.book.data.UserProxy;
import app.core.ServiceLocator;
import app.storage.Settings2;
import app.book.reader.AppUtils;

import java.util.ArrayList;

/* UserInstructionOverlay display user instruction overlay
*
*/
public class UserInstructionOverlay extends BaseActivity{

	/**
	 * Built in setupPager from layoutIds. setupSmartphoneDots and setupTabletDots read its page
	 * count, so they must run after setupPager.
	 */
	private OverlayPagerAdapter adapter;
	
	/**
	 * Captions and images of the reader's first page, filled by firstOverLayInitialise when that
	 * page is inflated.
	 */
	TextView libraryFirstText;
	TextView librarySecondText;
	TextView previousFirstText;
	TextView previousSecondText;
	TextView previousThirdText;
	TextView contentsFirstText;
	TextView searchFirstText;
	TextView searchSecondText;
	TextView paResultFirstText;
	TextView paResultSecondText;
	TextView swipeText;
	TextView swipeSecondText;
	TextView paResultThirdText;
	TextView pageSliderText;
	TextView jumpToText;
	TextView bookmarkText;
	
	/**
	 * Views of the reader's annotation and result pages and of the bookshelf pages, assigned by
	 * the bind methods as the pager inflates each page. They stay null until their page has been
	 * bound once.
	 */
	private TextView tapDoneText;
	private TextView actionDoneText;
	private TextView noteText;
	private TextView highlightText;
	private TextView webLinkText;
	private TextView hyperlinkText;
	private TextView voiceNoteText;
	private TextView filesArrowText;
	private TextView settingText;
	private TextView moreIconText;
	private TextView moreIconBelowText;
	private TextView annotationText;
	private TextView overlayAnnotationText;
	private TextView quickLinksText;
	private TextView overviewText;
	private TextView searchBooksText;
	private TextView redeemPointsText;
	private TextView arrowToggleText;
	private TextView pullDownText;
	
	/**
	 * Arrows that point at screen features. hideOverviewIfNoBooks and hideSearchIfNoBooks check
	 * them for null, because their page may not be bound yet.
	 */
	private ImageView overviewArrow;
	private ImageView searchBooksArrow;
	private ImageView filesArrow;
	private ImageView voiceArrow;
	private ImageView hyperlinkArrow;
	private ImageView rightHandImage;
	
	/**
	 * Rows around the file, voice-note and hyperlink hints, toggled together with their arrow and
	 * caption by the set...AnnotationVisible methods.
	 */
	private LinearLayout fileAnnotationWrapper;
	private LinearLayout voiceNoteAnnotationWrapper;
	private LinearLayout hyperlinkAnnotationWrapper;
	private LinearLayout dotsContainer;
	
	private ViewPager pager;
	private View portraitOverlay, landscapeOverlay;
	
	/**
	 * One bullet TextView per pager page, with dotCount holding the array length.
	 * pageChangeListener indexes this array by page position, so it has to match the adapter's
	 * page count.
	 */
	private TextView[] dotViews;
	private int dotCount;
	/**
	 * Read from the AppConstants.gridViewMode intent extra. It differs from useAlternateLayout,
	 * which asks AppUtils.isTablet about the device. It only chooses the margins used on the
	 * overview page.
	 */
	private boolean isTablet = false;
	/**
	 * True for the bookshelf variants and false for the reader overlay. The adapter's bind methods
	 * branch on it.
	 */
	private boolean isBookshelfOverlay = false;
	private boolean isRightToLeft;
	/**
	 * Set only on the bookshelf path, to the device tablet check. In that case the pager has two
	 * pages instead of three, and the adapter maps positions differently.
	 */
	private boolean useAlternateLayout;
	/**
	 * Layout resource IDs, one per pager page in display order. For right-to-left text they are
	 * stored reversed.
	 */
	private ArrayList<Integer> layoutIds;
	/**
	 * From the "books_count" extra, default 0. Zero or less hides the search and overview hints.
	 */
	private int booksCount;
	
	Typeface typeface;
	/**
	 * Opening and closing font tags wrapped around highlighted words in the HTML captions.
	 * onCreate writes the colour resource's int value into the attribute, so every caption built
	 * afterwards uses that colour.
	 */
	String textColorTag = "";
	String closeTag = "</font>";
	/**
	 * Intent extras read in onCreate. showGlossary defaults to true, while showGpa and
	 * showPaResult default to false. bindPaResultPage unboxes all three.
	 */
	private Boolean showGlossary;
	private Boolean showGpa;
	private Boolean showPaResult;
	/**
	 * Font tag built from the white colour resource. buildQuickLinksText uses it for the joining
	 * word between the last two links.
	 */
	String whiteFontTag = "";
	
	/* invoked when the activity is launched. It initialises the overlay layout*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature has to be requested before any setContentView call, and
		// chooseOverlayLayout makes that call later in this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Shared font applied to every caption by the bind methods. It has to be loaded before the
		// pager inflates any page.
		typeface = Typeface.createFromAsset(getAssets(), "fonts/jrh.ttf");
		// getColor returns a packed ARGB int, which is concatenated here as a decimal number.
		textColorTag = "<font color='"+getResources().getColor(R.color.overlay_textcolor)+"'>";
		whiteFontTag = "<font color='"+getResources().getColor(R.color.white)+"'>";
		// With no intent, no extras are read and no content view is set.
		if(getIntent() != null) {
			this.booksCount = getIntent().getIntExtra("books_count", 0);
			this.isTablet = getIntent().getBooleanExtra(AppConstants.gridViewMode, false);
			this.isBookshelfOverlay = getIntent().getBooleanExtra("bookshelf_overlay_key", false);
			this.showGlossary = getIntent().getBooleanExtra("showGlossary",true);
			this.showGpa = getIntent().getBooleanExtra("showGPA", false);
			this.showPaResult = getIntent().getBooleanExtra("showPAResult", false);
			// Runs last, so every extra the bind methods depend on is already set.
			chooseOverlayLayout(this.isBookshelfOverlay);
		}
	}
	
	/**
	 * Picks one of three setups. On the bookshelf path a tablet gets the two-page overlay and a
	 * phone the three-page one. The reader path always uses the default three-page overlay.
	 * isRightToLeft has to be read first, because page order and the starting page both depend on
	 * it.
	 */
	private void chooseOverlayLayout(boolean boxshelfOverlay) {
		this.isRightToLeft = AppUtils.getInstance().isRtl(UserInstructionOverlay.this);
		if(boxshelfOverlay) {
			useAlternateLayout = AppUtils.isTablet(UserInstructionOverlay.this) ? true : false;
			if(useAlternateLayout) {
				showBookshelfOverlay();
			} else {
				showSmartphoneBookshelfOverlay();
			}
		} else {
			showDefaultOverlay();
		}
	}
	
	/**
	 * Reader overlay order: set the layout, fill the three page IDs, attach the adapter, then wire
	 * "Got it" and add the dots. The dots need the adapter from setupPager.
	 */
	private void showDefaultOverlay() {
		setContentView(R.layout.user_instruction_overlay);
		setupTabletReaderPages();
		setupPager();	
		setupGotItDismissForReader();
	}
	
	/**
	 * Phone bookshelf overlay with three pages. Its layout holds both a portrait and a landscape
	 * frame.
	 */
	private void showSmartphoneBookshelfOverlay() {
		setContentView(R.layout.smartphone_bookshelf_overlay_screen);
		portraitOverlay = findViewById(R.id.overlay_portrait);
		landscapeOverlay = findViewById(R.id.overlay_landscape);
		
		// Shows only the frame that matches the current orientation. If the orientation is neither
		// landscape nor portrait, both frames keep the visibility set in the layout XML.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			portraitOverlay.setVisibility(View.GONE);
			landscapeOverlay.setVisibility(View.VISIBLE);	
			
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			portraitOverlay.setVisibility(View.VISIBLE);
			landscapeOverlay.setVisibility(View.GONE);			
		}
		// Page IDs before the pager, and the pager before the dots, which read the adapter count.
		// No "Got it" listener is set here; the bind methods set it as pages are inflated.
		setupSmartphoneBookshelfPages();
		setupPager();
		
		setupSmartphoneDots();
	}
	
	/**
	 * Tablet bookshelf overlay with two pages. Its dismiss flag is the bookshelf one, not the
	 * reader one.
	 */
	private void showBookshelfOverlay() {
		setContentView(R.layout.bookshelf_user_instruction_overlay);
		setupTabletBookshelfPages();
		setupPager();
		
		setupGotItDismissForBookshelf();
	}
	
	/**
	 * Fills three reader page layouts. For right-to-left text the list is reversed, so overlay1
	 * sits at index 2. setupPager then opens the pager on that last index, which still shows
	 * overlay1 first.
	 */
	private void setupTabletReaderPages() {
		this.pager = (ViewPager) findViewById(R.id.viewPager);
		this.layoutIds = new ArrayList<Integer>();
		if(isRightToLeft) {			
			layoutIds.add(0,R.layout.tablet_reader_overlay3);
			layoutIds.add(1,R.layout.tablet_reader_overlay2);
			layoutIds.add(2,R.layout.tablet_reader_overlay1);
		} else {
			this.layoutIds.add(0,R.layout.tablet_reader_overlay1);
			this.layoutIds.add(1,R.layout.tablet_reader_overlay2);
			this.layoutIds.add(2,R.layout.tablet_reader_overlay3);
		}
	}
	
	/**
	 * Binds the reader's first page. It styles the captions, builds the bookmark and contents
	 * texts as coloured HTML, and picks the pointer image and jump-to row from Settings2 flags. It
	 * also wires "Got it" to record the reader overlay as shown.
	 */
	public void firstOverLayInitialise(View view)
	{
		// Looked up on the activity, not on the page view, so the button belongs to the activity
		// layout. Each later setOnClickListener replaces the previous listener.
		Button gotIt = (Button) findViewById(R.id.btn_gotit);
		
		this.libraryFirstText = (TextView) view.findViewById(R.id.text_lib_first);
		this.librarySecondText = (TextView) view.findViewById(R.id.text_lib_second);
		this.previousFirstText = (TextView) view.findViewById(R.id.text_previous_first);
		this.previousSecondText = (TextView) view.findViewById(R.id.text_previous_second);
		this.previousThirdText = (TextView) view.findViewById(R.id.text_previous_third);
		this.contentsFirstText = (TextView) view.findViewById(R.id.text_contents_first);
		this.searchFirstText = (TextView) view.findViewById(R.id.text_search_first);
		this.searchSecondText = (TextView) view.findViewById(R.id.text_search_second);
		this.bookmarkText = (TextView) view.findViewById(R.id.txt_bookmark);
		this.swipeText = (TextView) view.findViewById(R.id.swipe_text);
		this.swipeSecondText = (TextView) view.findViewById(R.id.swipe_text1);
		this.pageSliderText = (TextView) view.findViewById(R.id.page_slider_text);
		this.jumpToText = (TextView) view.findViewById(R.id.jump_to_text);
		this.rightHandImage = (ImageView) view.findViewById(R.id.right_hand);
		
		
		this.libraryFirstText.setTypeface(typeface);
		this.librarySecondText.setTypeface(typeface);
		this.previousFirstText.setTypeface(typeface);
		this.previousSecondText.setTypeface(typeface);
		this.previousThirdText.setTypeface(typeface);
		this.contentsFirstText.setTypeface(typeface);
		this.searchFirstText.setTypeface(typeface);
		this.searchSecondText.setTypeface(typeface);
		this.bookmarkText.setTypeface(typeface);
		this.swipeText.setTypeface(typeface);
		this.swipeSecondText.setTypeface(typeface);	
		this.pageSliderText.setTypeface(typeface);
		this.jumpToText.setTypeface(typeface);
		
		// The first string is plain and the second is coloured, on the next line.
		this.bookmarkText.setText(Html.fromHtml(getResources().getString(R.string.READER_HELP_INDEX_OF)+" "+textColorTag+"<br>"+getResources().getString(R.string.READER_HELP_CONTENTS)+closeTag));
		LinearLayout jumpTo=(LinearLayout) view.findViewById(R.id.jump_to_layout);
		
		// The expanded pointer image is used when Settings2.isBusy is set.
		if(Settings2.isBusy) {
			this.rightHandImage.setImageResource(R.drawable.righthandpointerexpanded);
		} else {
			this.rightHandImage.setImageResource(R.drawable.righthandpointer);
		}
		// The jump-to row shows when either isBusy or trialMode is set, and is removed from the
		// layout otherwise.
		if(Settings2.isBusy || Settings2.trialMode) {
			jumpTo.setVisibility(View.VISIBLE);
		}else {
			jumpTo.setVisibility(View.GONE);
		}
		
		gotIt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppUtils.setHelpOverlayShown(UserInstructionOverlay.this, true);
				finish();
					
			}
		});
		

		
		// The bookmark word is coloured, followed by two plain lines.
		this.contentsFirstText.setText(Html.fromHtml(textColorTag+getResources().getString(R.string.COMMON_BOOKMARK)+closeTag+
				"<br>"+getResources().getString(R.string.READER_HELP_BOOKMARK2)+
				"<br>"+getResources().getString(R.string.READER_HELP_BOOKMARK3)));

	}
	
	/**
	 * Adds one bullet TextView per page to the phone dots container, sized by the phone dimension.
	 * The bullet for the starting page gets the focus colour: the last one for right-to-left,
	 * otherwise the first. Example: with three pages in RTL, dotViews[2] is highlighted, matching
	 * setCurrentItem(2).
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void setupSmartphoneDots() {
		dotsContainer = (LinearLayout) findViewById(R.id.viewPagerCountDots);	
		// The adapter must already exist, which means setupPager has run.
		dotCount = adapter.getCount();
		dotViews = new TextView[dotCount];
		for(int pos = 0; pos < dotCount; pos++) {
			dotViews[pos] = new TextView(this);
			dotViews[pos].setText(Html.fromHtml("&#8226;"));
			dotViews[pos].setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.smartphone_bookshelf_dots_size));
			dotViews[pos].setTextColor(getResources().getColor(android.R.color.white));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);					
			dotViews[pos].setLayoutParams(params);
			dotViews[pos].setGravity(Gravity.CENTER_VERTICAL);
			// Forcing LTR keeps the bullets in array-index order on screen, so the bullet at index
			// i stays at pager position i even in right-to-left locales.
			dotViews[pos].setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
			dotsContainer.addView(dotViews[pos]);
			dotsContainer.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		}
		if (isRightToLeft) {
			dotViews[dotViews.length - 1].setTextColor(getResources().getColor(
					R.color.overlay_dot_focus));	
		} else {
			dotViews[0].setTextColor(getResources().getColor(
					R.color.overlay_dot_focus));		
		}		
	}
	
	/**
	 * Same as setupSmartphoneDots but sized with the tablet dimension. Both fill the same
	 * dotsContainer ID and the same fields, so only one of them runs per screen.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void setupTabletDots() {
		dotsContainer = (LinearLayout) findViewById(R.id.viewPagerCountDots);	
		dotCount = adapter.getCount();
		dotViews = new TextView[dotCount];
		for(int pos = 0; pos < dotCount; pos++) {
			dotViews[pos] = new TextView(this);
			dotViews[pos].setText(Html.fromHtml("&#8226;"));
			dotViews[pos].setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dots_size));
			dotViews[pos].setTextColor(getResources().getColor(android.R.color.white));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);					
			dotViews[pos].setLayoutParams(params);
			dotViews[pos].setGravity(Gravity.CENTER_VERTICAL);
			dotViews[pos].setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
			dotsContainer.addView(dotViews[pos]);
			dotsContainer.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		}
		if (isRightToLeft) {
			dotViews[dotViews.length - 1].setTextColor(getResources().getColor(
					R.color.overlay_dot_focus));	
		} else {
			dotViews[0].setTextColor(getResources().getColor(
					R.color.overlay_dot_focus));		
		}		
	}

	
	
	/**
	 * Wires "Got it" on the reader overlay to record the reader help as shown and close. It then
	 * adds the dots, because the adapter is already built when this runs.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void setupGotItDismissForReader() {
		Button gotIt = (Button) findViewById(R.id.btn_gotit);
		gotIt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppUtils.setHelpOverlayShown(UserInstructionOverlay.this, true);
				finish();
			}
		});
		
		setupTabletDots();
	}
	
	/**
	 * Same as the reader version, but records the bookshelf help flag instead.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void setupGotItDismissForBookshelf() {
		Button gotIt = (Button) findViewById(R.id.btn_gotit);
		gotIt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppUtils.setBookshelfHelpOverlayShown(UserInstructionOverlay.this, true);
				finish();
			}
		});
		
		setupTabletDots();
	}
	
	/**
	 * Two tablet bookshelf pages, reversed for right-to-left. The adapter's two-page position
	 * mapping depends on this order.
	 */
	private void setupTabletBookshelfPages() {
		this.pager = (ViewPager) findViewById(R.id.viewPager_bookshelf);
		this.layoutIds = new ArrayList<Integer>();
		if(isRightToLeft) {
			layoutIds.add(0, R.layout.tablet_bookshelf_overlay2);
			layoutIds.add(1, R.layout.tablet_bookshelf_overlay1);
		} else {
			layoutIds.add(0, R.layout.tablet_bookshelf_overlay1);
			layoutIds.add(1, R.layout.tablet_bookshelf_overlay2);
		}
	}
	
	/**
	 * Three phone bookshelf pages, reversed for right-to-left just like the reader pages.
	 */
	private void setupSmartphoneBookshelfPages() {
		this.pager = (ViewPager) findViewById(R.id.viewPager);
		this.layoutIds = new ArrayList<Integer>();
		if(isRightToLeft) {
			layoutIds.add(0,R.layout.smartphone_bookshelf_overlay3);
			layoutIds.add(1,R.layout.smartphone_bookshelf_overlay2);
			layoutIds.add(2,R.layout.smartphone_bookshelf_overlay1);
		} else {
			this.layoutIds.add(0,R.layout.smartphone_bookshelf_overlay1);
			this.layoutIds.add(1,R.layout.smartphone_bookshelf_overlay2);
			this.layoutIds.add(2,R.layout.smartphone_bookshelf_overlay3);
		}
	}
	
	/**
	 * Requires pager and layoutIds to be set by one of the setup...Pages methods first.
	 */
	private void setupPager() {
		 adapter = new OverlayPagerAdapter(layoutIds);
		 pager.setAdapter(adapter);
		 // Opens on the page that holds the first layout. For example, RTL with 3 pages gives
		 // setCurrentItem(2). It runs before the listener is attached, so this first selection
		 // does not recolour the dots; the dots setup highlights the same index itself.
		 pager.setCurrentItem(isRightToLeft ? adapter.getCount()-1 : 0);
		 pager.setOnPageChangeListener(pageChangeListener);
	}
	
	/**
	 * Created with the activity and used only after setupPager attaches it. It depends on the dots
	 * having been built by then.
	 */
	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			// Resets every bullet to white and then highlights only the selected position. This
			// relies on the dots array having one entry per page.
			for(int index = 0; index < getDotCount(); index++) {
				getDotViews()[index].setTextColor(getResources().getColor(
						android.R.color.white));
			}
			getDotViews()[position].setTextColor(getResources().getColor(
					R.color.overlay_dot_focus));
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {			
			
		}
		
		@Override
		public void onPageScrollStateChanged(int arg0) {			
			
		}
	};
	
	/**
	 * Inflates one layout per page from its own copy of the ID list reference. Each position is
	 * sent to a bind method that depends on direction and variant. Pages are created and destroyed
	 * as the user swipes, so a bind method may run again for a page that had been dropped.
	 */
	public class OverlayPagerAdapter extends PagerAdapter {

		private LayoutInflater inflater;
		/**
		 * Same list object as the activity's layoutIds. instantiateItem, however, reads the
		 * activity's list through getLayoutIds().
		 */
		private ArrayList<Integer> layoutIds;

		public OverlayPagerAdapter(ArrayList<Integer> layoutIds) {
			this.layoutIds = layoutIds;
		}

		@Override
		public int getCount() {
			return layoutIds.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so identity comparison is
			// enough.
			return view == ((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Uses the application context's inflater, so pages are inflated without the activity
			// theme.
			inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated unattached and then added by hand below. The ViewPager decides when pages
			// are added and removed.
			View view = inflater.inflate(getLayoutIds().get(position), container, false);
			// Maps a position to its content page. Because layoutIds is reversed for
			// right-to-left, the bind method flips with it. Example, reader RTL: position 0 holds
			// overlay3 and gets bindThirdPage.
			switch (position) {
			// Tablet bookshelf has two pages, so in RTL position 0 is the second page. Three-page
			// variants in RTL put the third page here.
			case 0:
				if(useAlternateLayout) {					
					if(!isRightToLeft) {
						bindFirstPage(view);
					} else {
						bindSecondPage(view);
					}						
				} else {
					if (!isRightToLeft) {
						bindFirstPage(view);
					} else {
						bindThirdPage(view);
					}
				}
				break;
			// Position 1 is the middle page for three-page variants in either direction. For the
			// two-page tablet it flips with direction.
			case 1:
				if(useAlternateLayout) {
					if(!isRightToLeft) {
						bindSecondPage(view);
					} else {
						bindFirstPage(view);
					}
				} else {
					bindSecondPage(view);
				}
				break;
			// Only the three-page variants reach this position.
			case 2:
				if (!isRightToLeft) {
					bindThirdPage(view);
				} else {
					bindFirstPage(view);
				}
				break;
			}
			((ViewPager) container).addView(view);
			// Returned as the key that isViewFromObject and destroyItem receive.
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View view = (View) object;
			((ViewPager) container).removeView(view);
		}

		/**
		 * First content page: overview and search for tablet bookshelf, search and redeem for
		 * phone bookshelf, or the reader's first page.
		 */
		private void bindFirstPage(View view) {
			if(isBookshelfOverlay) {
				if(useAlternateLayout) {
					bindOverviewAndSearchPage(view);
				} else {
					bindSearchRedeemPage(view);
				}
				
			} else {
				firstOverLayInitialise(view);
			}
		}

		/**
		 * Second content page: pull-down hint for tablet bookshelf, the overview for phone
		 * bookshelf, or the reader's result page.
		 */
		private void bindSecondPage(View view) {
			if(isBookshelfOverlay) {
				if (useAlternateLayout) {
					bindPullDownPage(view);
				} else {
					bindOverviewPage(view);
				}
			} else {
				bindPaResultPage(view);
			}
		}

		/**
		 * Third content page, reached only in three-page variants: pull-down with "Got it" for the
		 * phone bookshelf, or the reader's annotation page.
		 */
		private void bindThirdPage(View view) {
			if(isBookshelfOverlay) {
				bindPullDownPageWithGotIt(view);
			} else {
				bindAnnotationPage(view);
			}

		}		
	}
	
	/**
	 * Tablet bookshelf first page. It styles and fills the quick links, overview, search, redeem
	 * and toggle captions. It shows the redeem hint only when its resource flag is set and wires
	 * "Got it" to the bookshelf flag. It moves the overview arrow and text by margins when the
	 * isTablet extra is set, then hides hints when there are no books.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void bindOverviewAndSearchPage(View view) {
		// Activity-level button; this listener replaces any set earlier.
		Button gotIt = (Button) findViewById(R.id.btn_gotit);
		ImageView arrowRedeem = (ImageView) view.findViewById(R.id.arrow_redeem_points);
		overviewArrow = (ImageView) view.findViewById(R.id.arrow_view_obverview);
		quickLinksText = (TextView) view.findViewById(R.id.text_view_your_quick_links);
		overviewText = (TextView) view.findViewById(R.id.text_view_obverview);
		searchBooksText = (TextView) view.findViewById(R.id.text_search_books);
		searchBooksArrow = (ImageView) view.findViewById(R.id.arrow_search_books);
		redeemPointsText = (TextView) view.findViewById(R.id.text_redeem_points);
		arrowToggleText = (TextView) view.findViewById(R.id.text_arrow_toggle);
		pullDownText = (TextView) view.findViewById(R.id.pullDown_text);
		
		quickLinksText.setTypeface(typeface);
		overviewText.setTypeface(typeface);
		searchBooksText.setTypeface(typeface);
		redeemPointsText.setTypeface(typeface);
		arrowToggleText.setTypeface(typeface);
		
		// The arrow and caption are removed together when the resource flag is off, so neither
		// leaves space behind.
		if(getResources().getBoolean(R.bool.showRedeemAccessCode)){
			arrowRedeem.setVisibility(View.VISIBLE);
			redeemPointsText.setVisibility(View.VISIBLE);
		}else{
			arrowRedeem.setVisibility(View.GONE);
			redeemPointsText.setVisibility(View.GONE);
		}
		
		// A coloured, comma-joined list of enabled menu entries, with the last entry joined by the
		// "and" string. See buildQuickLinksText.
		quickLinksText.setText(buildQuickLinksText());
		
		overviewText.setText(
				Html.fromHtml(getResources().getString(R.string.COMMON_VIEW)+" "+textColorTag+ 
				getResources().getString(R.string.BOOKSHELF_HELP_MY_GROUPS)+" "+closeTag+
				textColorTag+
				getResources().getString(R.string.BOOKSHELF_HELP_BOOK_OVERVIEW)+closeTag+
				"<br>"+
				textColorTag+
				getResources().getString(R.string.BOOKSHELF_HELP_DOWNLOAD)+closeTag +" "+ getResources().getString(R.string.BOOKSHELF_HELP_BOOK)+
				"<br>"+ 
				getResources().getString(R.string.BOOKSHELF_HELP_OR)+" "+textColorTag+
				getResources().getString(R.string.BOOKSHELF_HELP_UPDATE)+
				closeTag+
				" "+
				getResources().getString(R.string.BOOKSHELF_HELP_NEW_REVISION)
				));
		
		
		searchBooksText.setText(
				Html.fromHtml(textColorTag+ 
						getResources().getString(R.string.COMMON_SEARCH)+closeTag+" "+ 
					getResources().getString(R.string.BOOKSHELF_HELP_BOOKS)+
					"<br>"+
					getResources().getString(R.string.BOOKSHELF_HELP_IN_BOOKSHELF)
				));
		
		redeemPointsText.setText(
				Html.fromHtml(textColorTag+ 
						getResources().getString(R.string.BOOKSHELF_HELP_REDEEM)+closeTag+" "+ 
					getResources().getString(R.string.BOOKSHELF_HELP_YOUR)+
					"<br>"+
					getResources().getString(R.string.BOOKSHELF_HELP_ACCESSCODE)
				));
		
		arrowToggleText.setText(Html.fromHtml (getResources().getString(R.string.BOOKSHELF_HELP_TOGGLE)+" "+
				textColorTag+
				getResources().getString(R.string.BOOKSHELF_HELP_LIST_VIEW)+
				"<br>"+
				closeTag+
				getResources().getString(R.string.BOOKSHELF_HELP_AND)+" "+textColorTag+
				getResources().getString(R.string.BOOKSHELF_HELP_THUMBNAIL_VIEW)+
				closeTag
				));
		
		gotIt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppUtils.setBookshelfHelpOverlayShown(UserInstructionOverlay.this, true);
				finish();
					
			}
		});
		
		
		//Tablet: place the overview arrow and its text by margins
		if(this.isTablet) {
			// Replaces the layout XML params. Rules set there, such as alignment, are dropped and
			// only these margins apply.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(
					(int)getResources().getDimension(R.dimen.arrow_view_obverview_leftmargin), 
					(int)getResources().getDimension(R.dimen.arrow_view_obverview_topmargin), 
					0, 0
					);
			// Uses the same value as the left margin, so the offset follows the start side in
			// right-to-left layouts as well.
			params.setMarginStart((int)getResources().getDimension(R.dimen.arrow_view_obverview_leftmargin));
			overviewArrow.setLayoutParams(params);
			
			RelativeLayout.LayoutParams overviewParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			overviewParams.setMargins(
					(int)getResources().getDimension(R.dimen.txt_overviewDownload_leftmargin), 
					0, 
					0, 
					0
					);
			overviewParams.setMarginStart((int)getResources().getDimension(R.dimen.txt_overviewDownload_leftmargin));
			// Places the overview text under the arrow.
			overviewParams.addRule(RelativeLayout.BELOW, overviewArrow.getId());
			overviewText.setLayoutParams(overviewParams);
		}
		// Runs after binding so the null checks see the views from this page.
		hideSearchIfNoBooks();
		hideOverviewIfNoBooks();
	}
	
	/**
	 * Phone bookshelf overview page. It fills the quick-links and overview captions, then
	 * positions the overview arrow and text. One set of margins is used when bookshelf tabs are
	 * shown to an allowed user, another otherwise, and each set varies with the isTablet extra.
	 * Finally the overview is hidden when there are no books.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void bindOverviewPage(View view) {
		this.overviewArrow = (ImageView) view.findViewById(R.id.arrow_view_obverview);
		this.quickLinksText = (TextView) view.findViewById(R.id.text_view_your_quick_links);
		this.overviewText = (TextView) view.findViewById(R.id.text_view_obverview);
		this.quickLinksText.setTypeface(typeface);
		this.overviewText.setTypeface(typeface);
		
		quickLinksText.setText(buildQuickLinksText());
		
		overviewText.setText(Html.fromHtml(getResources().getString(R.string.COMMON_VIEW)+" "+textColorTag+ 
				getResources().getString(R.string.BOOKSHELF_HELP_MY_GROUPS)+" "+closeTag+
				textColorTag+
				getResources().getString(R.string.BOOKSHELF_HELP_BOOK_OVERVIEW)+closeTag+
				"<br>"+
				textColorTag+
				getResources().getString(R.string.BOOKSHELF_HELP_DOWNLOAD)+closeTag +" "+ getResources().getString(R.string.BOOKSHELF_HELP_BOOK)+
				"<br>"+ 
				getResources().getString(R.string.BOOKSHELF_HELP_OR)+" "+textColorTag+
				getResources().getString(R.string.BOOKSHELF_HELP_UPDATE)+
				closeTag+
				" "+
				getResources().getString(R.string.BOOKSHELF_HELP_NEW_REVISION)));		
		
		
		// The ternary equals showTabs && isAllowedUser(). isAllowedUser is only queried when tabs
		// are enabled.
		boolean showTabs = getResources().getBoolean(R.bool.showBookshelfTabs);
		//The tabs layout applies only when tabs are enabled and the user is allowed to see them
        if (showTabs ? isAllowedUser() : showTabs) {
        	
        	// With tabs, the arrow is pinned to the parent's end and right edges and the text sits
        	// to its start and left. The tablet and phone cases differ only in dimension resources
        	// and rotation.
        	if(isTablet) {
        		RelativeLayout.LayoutParams arrowViewObverview = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				
        		arrowViewObverview.setMargins(
						0, 
						(int)getResources().getDimension(R.dimen.smartphone_arrow_view_obverview_topmargin), 
						(int)getResources().getDimension(R.dimen.smartphone_arrow_view_obverview_end_margin), 
						0
						);
				arrowViewObverview.setMarginEnd((int)getResources().getDimension(R.dimen.smartphone_arrow_view_obverview_end_margin));
				arrowViewObverview.addRule(RelativeLayout.ALIGN_PARENT_END);
				arrowViewObverview.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				
				// setRotation takes degrees: 310 here, 320 in the other cases.
				this.overviewArrow.setRotation(310);
				this.overviewArrow.setLayoutParams(arrowViewObverview);
				
				
				RelativeLayout.LayoutParams viewObverview = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				viewObverview.setMargins(
						0,
						(int)getResources().getDimension(R.dimen.smartphone_textview_obverview_topmargin), 
						0, 
						0
				);
				// Both START_OF and LEFT_OF are set, so the text sits before the arrow whether or
				// not RTL-aware rules apply.
				viewObverview.addRule(RelativeLayout.START_OF, overviewArrow.getId());
				viewObverview.addRule(RelativeLayout.LEFT_OF, overviewArrow.getId());
				this.overviewText.setLayoutParams(viewObverview);
        	} else {
        		//Smartphone
        		
        		
        		RelativeLayout.LayoutParams arrowViewObverview = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				
        		arrowViewObverview.setMargins(
						0, 
						(int)getResources().getDimension(R.dimen.hc_smartphone_arrow_obverview_topmargin), 
						(int)getResources().getDimension(R.dimen.smartphone_arrow_view_obverview_end_margin), 
						0
						);
				arrowViewObverview.setMarginEnd((int)getResources().getDimension(R.dimen.smartphone_arrow_view_obverview_end_margin));
				arrowViewObverview.addRule(RelativeLayout.ALIGN_PARENT_END);
				arrowViewObverview.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				
				this.overviewArrow.setRotation(320);
				this.overviewArrow.setLayoutParams(arrowViewObverview);
				
				
				RelativeLayout.LayoutParams viewObverview = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				viewObverview.setMargins(
						0,
						(int)getResources().getDimension(R.dimen.hc_smartphone_text_view_obverview_topmargin), 
						0, 
						0
				);
				viewObverview.addRule(RelativeLayout.START_OF, overviewArrow.getId());
				viewObverview.addRule(RelativeLayout.LEFT_OF, overviewArrow.getId());
				this.overviewText.setLayoutParams(viewObverview);
        		
        	}
        	
        } else {
	        // Without tabs on the isTablet extra, the arrow is aligned to the parent's left and
	        // start edges.
	        if (isTablet) {
	    		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
	    				RelativeLayout.LayoutParams.WRAP_CONTENT,
	    				RelativeLayout.LayoutParams.WRAP_CONTENT);
	    		params.setMargins(
	    				(int)getResources().getDimension(R.dimen.smartphone_arrow_obverview_leftmargin), 
	    				(int)getResources().getDimension(R.dimen.hc_smartphone_arrow_view_obverview_topmargin),
	    				0, 
	    				0);
	    		// Both ALIGN_PARENT_LEFT and ALIGN_PARENT_START are set, as elsewhere, to cover
	    		// both left/right and start/end rule handling.
	    		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);  
	    		params.addRule(RelativeLayout.ALIGN_PARENT_START);
	    		
	    		this.overviewArrow.setLayoutParams(params);
	    		
	    		RelativeLayout.LayoutParams paramsText = new RelativeLayout.LayoutParams(
	    				RelativeLayout.LayoutParams.WRAP_CONTENT,
	    				RelativeLayout.LayoutParams.WRAP_CONTENT);
	    		paramsText.setMargins(
	    				(int)getResources().getDimension(R.dimen.smartphone_txt_view_your_quick_links_leftmargin), 
	    				(int)getResources().getDimension(R.dimen.hc_smartphone_textview_obverview_topmargin),
	    				0,
	    				0);
	    		// A subject of 0 leaves this alignment rule off, so the text is placed by its
	    		// margins alone.
	    		paramsText.addRule(RelativeLayout.ALIGN_PARENT_START, 0);
	    		this.overviewArrow.setRotation(320);
	    		this.overviewText.setLayoutParams(paramsText);	
	    		
	    		
	    	} else {
	    			    		
	    		//Smartphone
	    		RelativeLayout.LayoutParams arrowViewObverview = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				
				arrowViewObverview.setMargins(
						0, 
						(int)getResources().getDimension(R.dimen.hc_smartphone_arrow_obverview_topmargin), 
						(int)getResources().getDimension(R.dimen.smartphone_arrow_view_obverview_end_margin), 
						0
						);
				arrowViewObverview.setMarginEnd((int)getResources().getDimension(R.dimen.smartphone_arrow_view_obverview_end_margin));
				arrowViewObverview.addRule(RelativeLayout.ALIGN_PARENT_END);
				arrowViewObverview.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				
				this.overviewArrow.setLayoutParams(arrowViewObverview);
				this.overviewArrow.setRotation(320);
				
				RelativeLayout.LayoutParams viewObverview = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				viewObverview.setMargins(
						0,
						(int)getResources().getDimension(R.dimen.hc_smartphone_text_view_obverview_topmargin), 
						0, 
						0
				);
				viewObverview.addRule(RelativeLayout.START_OF, overviewArrow.getId());
				viewObverview.addRule(RelativeLayout.LEFT_OF, overviewArrow.getId());
				this.overviewText.setLayoutParams(viewObverview);
	    	}
        }
        
        // Only the overview is hidden here; on the phone layout the search hint is on another
        // page.
        hideOverviewIfNoBooks();
	}
	
	/**
	 * booksCount of zero or less, including a missing extra, removes the overview arrow and text.
	 * Each is checked for null because it is set only once its page has been bound.
	 */
	private void hideOverviewIfNoBooks() {
		if(booksCount <= 0) {
			if(overviewArrow != null) {
				overviewArrow.setVisibility(View.GONE);
			}			
			if(this.overviewText != null) {
				this.overviewText.setVisibility(View.GONE);
			}			
		}
	}
	
	/**
	 * Phone bookshelf first page: the search, redeem and toggle captions, with the redeem hint
	 * controlled by its resource flag. "Got it" is wired to the bookshelf flag, and search is
	 * hidden when there are no books.
	 */
	private void bindSearchRedeemPage(View view) {
		Button gotIt = (Button) findViewById(R.id.btn_gotit);
		ImageView arrowRedeem = (ImageView) view.findViewById(R.id.arrow_redeem_points);
		this.searchBooksText = (TextView) view.findViewById(R.id.text_search_books);
		this.searchBooksArrow = (ImageView) view.findViewById(R.id.arrow_search_books);
		redeemPointsText = (TextView) view.findViewById(R.id.text_redeem_points);
		arrowToggleText = (TextView) view.findViewById(R.id.text_arrow_toggle);
		
		searchBooksText.setTypeface(typeface);
		redeemPointsText.setTypeface(typeface);
		arrowToggleText.setTypeface(typeface);
		
		if(getResources().getBoolean(R.bool.showRedeemAccessCode)){
			arrowRedeem.setVisibility(View.VISIBLE);
			redeemPointsText.setVisibility(View.VISIBLE);
		}else{
			arrowRedeem.setVisibility(View.GONE);
			redeemPointsText.setVisibility(View.GONE);
		}
		
		this.searchBooksText.setText(
				Html.fromHtml(textColorTag+ 
						getResources().getString(R.string.COMMON_SEARCH)+closeTag+" "+ 
					getResources().getString(R.string.BOOKSHELF_HELP_BOOKS)+
					"<br>"+
					getResources().getString(R.string.BOOKSHELF_HELP_IN_BOOKSHELF)
				));
		
		this.redeemPointsText.setText(
				Html.fromHtml(  textColorTag+ 
						getResources().getString(R.string.BOOKSHELF_HELP_REDEEM)+closeTag+" "+ 
					getResources().getString(R.string.BOOKSHELF_HELP_YOUR)+
					"<br>"+
					getResources().getString(R.string.BOOKSHELF_HELP_ACCESSCODE)
			));
		
		arrowToggleText.setText(Html.fromHtml (getResources().getString(R.string.BOOKSHELF_HELP_TOGGLE)+" "+
				textColorTag+
				getResources().getString(R.string.BOOKSHELF_HELP_LIST_VIEW)+
				"<br>"+
				closeTag+
				getResources().getString(R.string.BOOKSHELF_HELP_AND)+" "+
				textColorTag+
				getResources().getString(R.string.BOOKSHELF_HELP_THUMBNAIL_VIEW)+
				closeTag
				));
		
		gotIt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppUtils.setBookshelfHelpOverlayShown(UserInstructionOverlay.this, true);
				finish();
					
			}
		});
		// Runs after the search views are assigned, so an empty shelf hides this page's hint.
		hideSearchIfNoBooks();
	}	

	
	/**
	 * Tablet bookshelf pull-down page. Only the caption is set; "Got it" keeps the listener from
	 * the other page or from setupGotItDismissForBookshelf.
	 */
	private void bindPullDownPage(View view) {
		this.pullDownText = (TextView) view.findViewById(R.id.pullDown_text);
		this.pullDownText.setTypeface(typeface);	
		this.pullDownText.setText(Html.fromHtml(getResources().getString(R.string.BOOKSHELF_HELP_PULL_DOWN_TXT)));
	}
	
	/**
	 * Last phone bookshelf page. Along with the caption it re-wires "Got it" to the bookshelf
	 * flag.
	 */
	private void bindPullDownPageWithGotIt(View view) {
		Button gotIt = (Button) findViewById(R.id.btn_gotit);
		this.pullDownText = (TextView) view.findViewById(R.id.pullDown_text);
		this.pullDownText.setTypeface(typeface);
		pullDownText.setText( Html.fromHtml(getResources().getString(R.string.BOOKSHELF_HELP_PULL_DOWN_TXT)));
		gotIt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppUtils.setBookshelfHelpOverlayShown(UserInstructionOverlay.this, true);
				finish();
					
			}
		});
	}
	
	/**
	 * Same rule as hideOverviewIfNoBooks, applied to the search arrow and caption.
	 */
	private void hideSearchIfNoBooks() {
		if(booksCount <= 0) {
			if(searchBooksArrow != null) {
				searchBooksArrow.setVisibility(View.GONE);
			}			
			if(this.searchBooksText != null) {
				this.searchBooksText.setVisibility(View.GONE);
			}			
		}
	}
	
	/**
	 * Builds the coloured quick-links caption. Each enabled entry is appended as ", X", and the
	 * raise-ticket entry always is. The leading comma is then dropped, and the last entry is split
	 * off to follow a white "and" on its own line. When three or more entries remain, a line break
	 * goes after the second. Example: ", A, B, C, D" becomes " A, B, C, D", so andStr is " D" and
	 * the rest " A, B, C" gives " A, B,<br>C".
	 */
	private Spanned buildQuickLinksText(){
		
		// Starts empty so each enabled entry can add its own ", " prefix, leaving exactly one
		// leading comma to strip.
		String quickLinksString = "";
		
		if(getResources().getBoolean(R.bool.useNativeAboutInBookshelf)){
			quickLinksString = quickLinksString +
			 ", "+getResources().getString(R.string.BOOKSHELF_HELP_ABOUT);
		}
		
			
		if(getResources().getBoolean(R.bool.useNativeHelpOverlay)){
			quickLinksString = quickLinksString+
					", "+
					getResources().getString(R.string.READER_HELP) ;
		}
			
		if(getResources().getBoolean(R.bool.useNativeHelp)){
			quickLinksString = quickLinksString+
					", "+
					getResources().getString(R.string.READER_HELP) ;
		}
			
		//The flag is read, but raise ticket is always listed
		getResources().getBoolean(R.bool.raise_ticket);
		// Appended in all cases, so the list is never left empty here.
		quickLinksString = quickLinksString+
				", "+
				getResources().getString(R.string.COMMON_RAISE_TICKET);
		
		if(getResources().getBoolean(R.bool.useLanguageOptionInBookshelf)){
			quickLinksString = quickLinksString+
					", "+
					getResources().getString(R.string.COMMON_LANGUAGE);
		}
		
		if(getResources().getBoolean(R.bool.useNativeSupportInBookshelf)){
			quickLinksString = quickLinksString+
					", "+
					getResources().getString(R.string.BOOKSHELF_HELP_SUPPORT);
		}
		
		if(getResources().getBoolean(R.bool.useNativeXAPIReportInBookshelf)){
			quickLinksString =  quickLinksString+
					", "+
					getResources().getString(R.string.BOOKSHELF_HELP_REPORT);
		}
		
		if(getResources().getBoolean(R.bool.useNativeLogoutOption)){
			 quickLinksString =  quickLinksString+
					", "+
					getResources().getString(R.string.COMMON_LOGOUT);
		}
		
		// replaceFirst takes a regex, but a single comma matches itself literally.
		if(quickLinksString.startsWith(",")){
			quickLinksString = quickLinksString.replaceFirst(",", "");
		}
		// Splits at the last comma: everything after it becomes the trailing "and" entry, and
		// everything before it stays in the main list.
		int lastIndexOfComma = quickLinksString.lastIndexOf(",");	
		// Keeps the space that followed the comma, so the entry reads " D" after the "and" word.
		String andStr = quickLinksString.substring(lastIndexOfComma+1,quickLinksString.length());
		quickLinksString = quickLinksString.substring(0,lastIndexOfComma);
		// Counts the remaining entries to decide whether to wrap. Example: " A, B, C" gives three
		// parts.
		String [] lines = quickLinksString.split(",");
		// line1 rebuilds the first two entries with their commas. replace removes that text, and
		// trim drops the leading space of what follows the break.
		if(lines.length>=3){
			String line1 = lines[0]+","+lines[1]+",";
			quickLinksString = line1+"<br>"+quickLinksString.replace(line1,"").trim();
		}
			
		// Coloured main list, a line break, the white "and" string, then the coloured last entry
		// and a final break.
		return Html.fromHtml(textColorTag+
				quickLinksString+
				closeTag+
				"<br>"+
				whiteFontTag+getResources().getString(R.string.BOOKSHELF_HELP_AND)+ closeTag+textColorTag+
				andStr+closeTag+"<br>");
	}
	
	/**
	 * Toggles the files arrow, row and caption together. Requires bindAnnotationPage to have
	 * assigned all three, or the calls fail on null.
	 */
	private void setFilesAnnotationVisible(boolean visible) {
		if(visible) {
			filesArrow.setVisibility(View.VISIBLE);
			fileAnnotationWrapper.setVisibility(View.VISIBLE);
			filesArrowText.setVisibility(View.VISIBLE);
		} else {
			filesArrow.setVisibility(View.GONE);
			fileAnnotationWrapper.setVisibility(View.GONE);
			filesArrowText.setVisibility(View.GONE);
		}
	}
	
	private void setVoiceNoteAnnotationVisible(boolean visible) {
		if(visible) {
			voiceArrow.setVisibility(View.VISIBLE);
			voiceNoteAnnotationWrapper.setVisibility(View.VISIBLE);
			voiceNoteText.setVisibility(View.VISIBLE);
		} else {
			voiceArrow.setVisibility(View.GONE);
			voiceNoteAnnotationWrapper.setVisibility(View.GONE);
			voiceNoteText.setVisibility(View.GONE);
		}
	}
	
	private void setHyperlinkAnnotationVisible(boolean visible) {
		if(visible) {
			hyperlinkArrow.setVisibility(View.VISIBLE);
			hyperlinkAnnotationWrapper.setVisibility(View.VISIBLE);
			hyperlinkText.setVisibility(View.VISIBLE);
		} else {
			hyperlinkArrow.setVisibility(View.GONE);
			hyperlinkAnnotationWrapper.setVisibility(View.GONE);
			hyperlinkText.setVisibility(View.GONE);
		}
	}
	
	
	
	/**
	 * Reader annotation page. It assigns and styles the hint captions, then sets the visibility of
	 * the three optional hint groups: files hidden, voice note by resource flag, hyperlink shown.
	 * The set...Visible helpers rely on the assignments above.
	 */
	protected void bindAnnotationPage(View view) {
		tapDoneText = (TextView) view.findViewById(R.id.ic_overlay_tapdonetxt);
		actionDoneText = (TextView) view.findViewById(R.id.overlay_actiondone);
		noteText = (TextView) view.findViewById(R.id.overlay_note);
		highlightText = (TextView) view.findViewById(R.id.overlay_highlight_txt);
		webLinkText = (TextView) view.findViewById(R.id.overlay_webliktxt);
		hyperlinkText = (TextView) view.findViewById(R.id.overlay_hyperlinktxt);
		voiceNoteText = (TextView) view.findViewById(R.id.overlay_voicenotetxt);
		filesArrowText = (TextView) view.findViewById(R.id.ic_files_arrowtxt);
		annotationText = (TextView) view.findViewById(R.id.annotataion_text);
		
		filesArrow = (ImageView) view.findViewById(R.id.ic_files_arrow);
		voiceArrow = (ImageView) view.findViewById(R.id.ic_voice_arrow);
		hyperlinkArrow = (ImageView) view.findViewById(R.id.ic_hyperlink_arrow);	
		
		fileAnnotationWrapper = (LinearLayout) view.findViewById(R.id.file_annotationWraper);
		voiceNoteAnnotationWrapper = (LinearLayout) view.findViewById(R.id.voice_note_annotationWraper);
		hyperlinkAnnotationWrapper = (LinearLayout) view.findViewById(R.id.hyperlink_annotationWraper);
		
		filesArrowText.setTypeface(typeface);
		voiceNoteText.setTypeface(typeface);
		hyperlinkText.setTypeface(typeface);
		webLinkText.setTypeface(typeface);
		highlightText.setTypeface(typeface);
		noteText.setTypeface(typeface);
		annotationText.setTypeface(typeface);
		tapDoneText.setTypeface(typeface);
		
		//The flag is read, but file annotations stay hidden
		getResources().getBoolean(R.bool.fileAnnotation);
		setFilesAnnotationVisible(false);
		
		// Voice-note hints follow the resource flag directly.
		boolean voiceNoteAnnotationVisible = getResources().getBoolean(R.bool.voiceNoteAnnotation);
		setVoiceNoteAnnotationVisible(voiceNoteAnnotationVisible);
		
		// Fixed to true, so the hyperlink hint group is always shown.
		boolean hyperLinkAnnotationVisible = true;
		setHyperlinkAnnotationVisible(hyperLinkAnnotationVisible);
		

		
	}
	
	/**
	 * Reader result page. showGpa controls the settings caption, the annotation caption and the
	 * icon. The numbered list under the more icon depends on the glossary flags, and showPaResult
	 * controls the result block. Hidden items use INVISIBLE, so they keep their space and the
	 * other hints do not shift.
	 */
	protected void bindPaResultPage(View view) {
		LinearLayout paresult=(LinearLayout) view.findViewById(R.id.paResult_Layout);
		ImageView arrowPaResult=(ImageView) view.findViewById(R.id.arrow_pa_result);
		paResultFirstText = (TextView) view.findViewById(R.id.text_pa_result_first);
		paResultSecondText = (TextView) view.findViewById(R.id.text_pa_result_second);
		paResultThirdText = (TextView) view.findViewById(R.id.text_pa_result_third);
		
		ImageView gpa=(ImageView) view.findViewById(R.id.ic_gpa);
		
		settingText = (TextView) view.findViewById(R.id.overlay_setting_txt);
		overlayAnnotationText = (TextView) view.findViewById(R.id.overlay_annotation_txt); 
		moreIconText = (TextView) view.findViewById(R.id.overlay_moreicon_txt);
		moreIconBelowText = (TextView) view.findViewById(R.id.overlay_moreicon_belowtxt);

		// Unboxes the Boolean set in onCreate from the "showGPA" extra.
		if(showGpa) {
			settingText.setVisibility(View.VISIBLE);
			overlayAnnotationText.setVisibility(View.VISIBLE);
			gpa.setVisibility(View.VISIBLE);
			settingText.setText(getResources().getString(R.string.READER_HELP_GENERATE_RESUME));
			overlayAnnotationText.setText(
					Html.fromHtml(
							getResources().getString(R.string.READER_HELP_SMALL_ANNOTATION)+
							getResources().getString(R.string.READER_HELP_PERSONAL)+
							"<br>"+
							getResources().getString(R.string.READER_HELP_ASSESSMENT)));
		}else {
			// INVISIBLE, not GONE, keeps the layout positions of the remaining hints unchanged.
			settingText.setVisibility(View.INVISIBLE);
			overlayAnnotationText.setVisibility(View.INVISIBLE);
			gpa.setVisibility(View.INVISIBLE);
		}		
		
		// The glossary line needs both the resource flag and the "showGlossary" extra, which
		// defaults to true.
		if(getResources().getBoolean(R.bool.showGlossary) && showGlossary) {
			
			// Five numbered lines with glossary as item 3. The other branch has four lines without
			// it, so sync and text-to-speech shift up by one number there.
			String moreAppText="1. "+getResources().getString(R.string.READER_HELP_VIEW_YOUR)+" "+
					getResources().getString(R.string.READER_HELP_SMALL_ANNOTATION)+" <font color='#E8A046'>"+
					getResources().getString(R.string.READER_HELP_FEEDS)+"</font><br>"+
					"2. <font color='#E8A046'>"+getResources().getString(R.string.READER_HELP_APPLICATION)+"</font>"+
					getResources().getString(R.string.READER_HELP_APPLICATION_SETTINGS)+"<br>"+
					"3. <font color='#E8A046'>"+getResources().getString(R.string.COMMON_GLOSSARY)+"</font> "+
					getResources().getString(R.string.READER_HELP_OF_IMPORTANT_WORDS)+"<br>"+
					"4. <font color='#E8A046'>"+getResources().getString(R.string.READER_HELP_SYNC)+"</font> "+
					getResources().getString(R.string.READER_HELP_BOOKMARK_ANNOTATION_CLOUD)+ "<br>"+
					"5. "+getResources().getString(R.string.READER_HELP_TEXT_TO_SPEECH)+"<br>";		

			// Adding additional string that takes the PA plan 
			
			StringBuffer appText=new StringBuffer();
			appText.append(moreAppText);
			// Adds the assessment-plan line as the next number: 6 here, 5 in the branch without
			// glossary.
			if(showGpa){
				appText.append("6. "+getResources().getString(R.string.READER_MENU_PERSONAL_ASSESSMENT_PLAN));	
			}
			
			moreIconBelowText.setText(Html.fromHtml(appText+""));
			
		}else {
			
			String moreAppText="1. "+getResources().getString(R.string.READER_HELP_VIEW_YOUR)+" "+
					getResources().getString(R.string.READER_HELP_SMALL_ANNOTATION)+" <font color='#E8A046'>"+
					getResources().getString(R.string.READER_HELP_FEEDS)+"</font><br>"+
					"2. <font color='#E8A046'>"+getResources().getString(R.string.READER_HELP_APPLICATION)+"</font>"+
					getResources().getString(R.string.READER_HELP_APPLICATION_SETTINGS)+"<br>"+
					"3. <font color='#E8A046'>"+getResources().getString(R.string.READER_HELP_SYNC)+"</font> "+
					getResources().getString(R.string.READER_HELP_BOOKMARK_ANNOTATION_CLOUD)+ "<br>"+
					"4. "+getResources().getString(R.string.READER_HELP_TEXT_TO_SPEECH)+"<br>";
			
			StringBuffer appText=new StringBuffer();
			appText.append(moreAppText);
			if(showGpa){
				appText.append("5. "+getResources().getString(R.string.READER_MENU_PERSONAL_ASSESSMENT_PLAN));	
			}
			moreIconBelowText.setText(Html.fromHtml(appText+""));
		}
		
		
		// Result block and its arrow follow the "showPAResult" extra, which defaults to false.
		// They stay INVISIBLE to keep their space.
		if(showPaResult){
			paresult.setVisibility(View.VISIBLE);
			arrowPaResult.setVisibility(View.VISIBLE);
		}else{
			paresult.setVisibility(View.INVISIBLE);
			arrowPaResult.setVisibility(View.INVISIBLE);
		}
		
		paResultThirdText.setTypeface(typeface);
		paResultFirstText.setTypeface(typeface);
		paResultSecondText.setTypeface(typeface);
		settingText.setTypeface(typeface);
		overlayAnnotationText.setTypeface(typeface);
		moreIconText.setTypeface(typeface);
		moreIconBelowText.setTypeface(typeface);

	}
	
	/**
	 * Empty, so back does nothing and only "Got it" closes the overlay.
	 */
	@Override
	public void onBackPressed() {
		//do nothing
	}
	
	/**
	 * Adds nothing to the saved state. On recreation, onCreate rebuilds everything from the
	 * intent.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
	}
	
	/**
	 * Returns false only when the user proxy exists and its model type is 2. A null proxy, another
	 * type or any exception during the lookup all give true.
	 */
	public boolean isAllowedUser() {
		try {
        	// getModelStrict may throw, which is why the call sits inside the try.
        	UserProxy u = (UserProxy) ServiceLocator.getInstance()
					.getModelStrict("USER_PROXY");
        	// users of category 2 are not allowed
        	if(u != null && u.getUserData().getRapplesModelType() == 2) {
        		return false;
        	}        	
        } catch (Exception e) {        	
            // The exception is only logged and execution falls through to return true.
            e.printStackTrace();           
        }
		return true;
	}	
	
	/**
	 * Used by pageChangeListener to reach the dots built by the setup...Dots methods.
	 */
	private TextView[] getDotViews() {
		return dotViews;
	}
	
	private int getDotCount() {
		return dotCount;
	}

	private ArrayList<Integer> getLayoutIds() {
		return layoutIds;
	}	
}
