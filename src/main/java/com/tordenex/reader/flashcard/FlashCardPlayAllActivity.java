/*
 * Full-screen flashcard player. It picks a card list from the feeds mediator according to the type
 * extra and shows it in a horizontal RecyclerView that snaps one card at a time. A 1-based counter
 * and two arrow buttons are kept in step with the visible card. The arrows scroll by one card, and
 * the counter updates once scrolling stops.
 */
package com.tordenex.reader.flashcard;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;

import com.tordenex.main.BaseActivity;

import app.events.Facade;
import app.core.ServiceLocator;
import app.feeds2.FeedsViewMediator;
import app.annotations2.Highlight;
import app.flashcard.ui.FlashcardAdapter;

import java.util.ArrayList;

import org.cambridge.he.spiral.R;

public class FlashCardPlayAllActivity extends BaseActivity implements View.OnClickListener {

	private FeedsViewMediator mediator;
	private LinearLayoutManager layoutManager;
	private FlashcardAdapter adapter;
	private RecyclerView recyclerView;
    private ArrayList<Highlight> cards;
    /**
     * position is 1-based, so the first card is 1. total is fixed at the list size when the cards
     * load.
     */
    private int total, position = 1;
    private ImageView leftArrow, rightArrow, dismissButton;
    private TextView counterText, titleText;
    
    /**
     * Order matters here: titleText must be found before loadCards sets it, and cards and total
     * must be known before updateCounter and setupRecycler run.
     */
    private void initViews() {
		setContentView(R.layout.flashcard_playall_activity);
		Facade facade = ServiceLocator.getInstance();
		mediator = (FeedsViewMediator) facade.getEventStrict("FeedsViewMediator");		
		leftArrow=(ImageView) findViewById(R.id.left_arrow);
		rightArrow=(ImageView) findViewById(R.id.right_arrow);
		counterText=(TextView) findViewById(R.id.flashcard_number_txt);
		titleText = (TextView) findViewById(R.id.txtTitle);
		recyclerView = (RecyclerView)findViewById(R.id.playall_recycler_view);
		this.recyclerView.setItemViewCacheSize(Integer.MIN_VALUE);
		this.recyclerView.getRecycledViewPool().clear();
		dismissButton = (ImageView)findViewById(R.id.btn_dismiss);
		dismissButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		leftArrow.setOnClickListener(this);
		rightArrow.setOnClickListener(this);
		cards = loadCards();
		total = cards.size();
		updateCounter();
		setupRecycler();
	}

	private void setupRecycler() {
		this.recyclerView.setHasFixedSize(true);
        this.adapter = new FlashcardAdapter(this, cards, true);
        layoutManager = new LinearLayoutManager(this,  LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // The snap helper settles each scroll on a single card, so the first visible item is the
        // card being shown.
        new PagerSnapHelper().attachToRecyclerView(recyclerView);
		addScrollListener();
	}
    
    private void addScrollListener() {
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				// State 0 is RecyclerView.SCROLL_STATE_IDLE, so the counter changes only once a
				// swipe or arrow scroll ends. For example, a first visible index of 2 gives
				// position 3, shown as "3/7" for seven cards.
				if (newState == 0) {
					position = layoutManager.findFirstVisibleItemPosition();
					position++;
 					updateCounter();
				}
			}
		});
	}

	/**
	 * Matches the type extra against localized titles, and any other value gives an empty list
	 * without setting the title. Extras are read without a null check, so the intent must carry a
	 * type.
	 */
	private ArrayList<Highlight> loadCards() {
		
		String type = getIntent().getExtras().getString("type");
		if(type.equals(getString(R.string.READER_FLASHCARDS_ALL_CARDS))){
			titleText.setText(getString(R.string.READER_FLASHCARDS));
			return mediator.getVisibleFeedList();
		}
		if(type.equals(getString(R.string.READER_FLASHCARDS_KEYFACTS))){
			titleText.setText(getString(R.string.READER_FLASHCARDS_KEYFACTS));
			return mediator.getFlashcardNotesList();
		}
		if(type.equals(getString(R.string.READER_FLASHCARDS_REVISION_CARDS))){
			titleText.setText(getString(R.string.READER_FLASHCARDS_REVISION_CARDS));
			return mediator.getNotesList();
		}
		return new ArrayList<>();
	}

	/**
	 * Dims an arrow to half alpha at its end of the list. With five cards, position 1 dims the
	 * left arrow, 5 dims the right and 3 dims neither. With one card, the last check dims both and
	 * overrides the earlier ones.
	 */
	private void updateArrows() {
		boolean leftenable = position == 1;
		boolean rightenable = position == total;
		if (leftenable) {
			leftArrow.setAlpha(0.5f);
			rightArrow.setAlpha(1f);
		}
		if (rightenable) {
			leftArrow.setAlpha(1f);
			rightArrow.setAlpha(0.5f);
		}
		if (!leftenable && !rightenable) {
			leftArrow.setAlpha(1f);
			rightArrow.setAlpha(1f);
		}
		if (total == 1) {
			leftArrow.setAlpha(0.5f);
			rightArrow.setAlpha(0.5f);
		}
	}
  
  	private void updateCounter() {
        this.counterText.setText(position + "/" + total);
        updateArrows();
    }

	/**
	 * Steps one card from the first visible index and ignores steps past either end. The scroll
	 * listener refreshes the counter, not this method.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.left_arrow:
			int leftIndex = layoutManager.findFirstVisibleItemPosition();
			leftIndex -= 1;
			if (leftIndex < 0) {
				return;
			}
			recyclerView.smoothScrollToPosition(leftIndex);
			break;
		case R.id.right_arrow:
			int rightIndex = layoutManager.findFirstVisibleItemPosition();
			rightIndex += 1;
			if (rightIndex >= cards.size()) {
				return;
			}
			recyclerView.smoothScrollToPosition(rightIndex);
			break;
		}
	}
  
	@Override
  protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
  }

}
