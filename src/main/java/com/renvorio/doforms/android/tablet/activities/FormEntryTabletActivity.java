/*
 * Shows a form as one long scrolling list of question, table and repeat-section views, split into
 * pages by page-break questions, and opens a single-question panel when a question is tapped.
 * showQuestionsInFullWidget walks the whole form into a tree of questions, groups and repeat
 * instances; printTree then turns the part that falls on the current page into views, reusing the
 * ones cached in the index- and name-keyed tables. Page bounds live in mPageBreakList, rebuilt by
 * getAllBreakPageQuestions, and the 1-based mCurrentPage picks the pair of entries that bound a
 * page. Most handlers move the shared controller to another index to save or read an answer and
 * then move it back, so callers rely on the current index being restored. Moving between the list
 * and the single panel goes through toggleSingleOrFullWidget, which first saves whatever answer
 * has focus.
 */
package com.renvorio.doforms.android.tablet.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.listeners.ScrollViewListener;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.LookupUtils;
import com.renvorio.doforms.android.utilities.TreeIndexElement;
import com.renvorio.doforms.android.views.FixedTableQuesionView;
import com.renvorio.doforms.android.views.FlipView;
import com.renvorio.doforms.android.views.FormEntryBottomMenu;
import com.renvorio.doforms.android.views.HintImageView;
import com.renvorio.doforms.android.views.PaginationView;
import com.renvorio.doforms.android.views.QuestionNavigation;
import com.renvorio.doforms.android.views.ScoreCardView;
import com.renvorio.doforms.android.views.SynchronizerScrollView;
import com.renvorio.doforms.android.views.TableTextView;
import com.renvorio.doforms.android.views.TabletQuesionView;
import com.renvorio.doforms.android.views.TabletRepeatQuesionView;
import com.renvorio.doforms.android.views.doFormsButton;
import com.renvorio.doforms.android.views.doFormsEditText;
import com.renvorio.doforms.android.views.doFormsLinearLayout;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.condition.Triggerable;
import org.elrovex.core.model.data.EmailReportData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.tasks.FormLoaderTask;
import org.raltalor.collect.android.utilities.FileUtils;
import org.raltalor.collect.android.utilities.GestureDetector;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.GeoPointWidget;
import org.raltalor.collect.android.widgets.IFormViewQuestionWidget;
import org.raltalor.collect.android.widgets.IQuestionWidget;
import org.raltalor.collect.android.widgets.ImageWidget;
import org.raltalor.collect.android.widgets.TableLookupWidget;

public class FormEntryTabletActivity extends FormEntryActivity implements
		OnClickListener, ScrollViewListener {
	/**
	 * Log tag used by every log call in this class.
	 */
	private final String tag = "FormEntryTabletActivity";
	/**
	 * Bundle key written in onSaveInstanceState and read back in onCreate to restore the
	 * single-panel mode.
	 */
	private static final String SINGLE_WIDGET = "single widget";
	/**
	 * Bundle key for mCurrentPage, written and restored alongside SINGLE_WIDGET.
	 */
	private static final String CURRENT_PAGE = "current page";
	/**
	 * The view currently drawn as selected; every path that selects a new view first clears this
	 * one so at most one highlight shows.
	 */
	View lastSelected = null;
	/**
	 * Question and repeat-header views on the current page, keyed by form index; lookups go
	 * through getQuestionViewByIndex, which matches keys by equals.
	 */
	private Hashtable<FormIndex, View> mFormIndexQuestionViewList = new Hashtable<FormIndex, View>();
	/**
	 * Repeat header rows, keyed by the name of their tree element; created hidden and shown only
	 * when the section has a visible child.
	 */
	private Hashtable<String, TabletRepeatQuesionView> mRepeatViewList = new Hashtable<String, TabletRepeatQuesionView>();
	/**
	 * End-of-repeat rows, keyed like mRepeatViewList; printTree inserts a section's children in
	 * front of this row.
	 */
	private Hashtable<String, TabletRepeatQuesionView> mEndRepeatViewList = new Hashtable<String, TabletRepeatQuesionView>();
	/**
	 * Table views keyed by tree element name; cleanUpView and deleteAllRepeatSectionN look them up
	 * by fi.toString().
	 */
	private Hashtable<String, FixedTableQuesionView> mFixedTableViewList = new Hashtable<String, FixedTableQuesionView>();
	/**
	 * Maps each repeat group element of the tree to the index of that group's prompt-new-repeat
	 * event, which the add and delete section buttons act on.
	 */
	private Hashtable<TreeIndexElement, FormIndex> mNewRepeatIdx = new Hashtable<TreeIndexElement, FormIndex>();

	// Page-break indexes bounding the pages of the form
	private List<FormIndex> mPageBreakList = new ArrayList<FormIndex>();
	/**
	 * Page n covers indexes greater than entry n-1 and up to entry n of mPageBreakList, so the
	 * last page is size()-1. Example: [begin, pb1, end] gives page 1 = (begin, pb1] and page 2 =
	 * (pb1, end].
	 */
	private int mCurrentPage = 1;
	private boolean isImageWidget = false;
	/**
	 * While false, showQuestionsInFullWidget creates a first instance for each empty repeat and
	 * saves a thumbnail; it is set true after the first build, after a restore, and when an
	 * existing record key is present.
	 */
	private boolean bPlaceHolder = false;

	protected AlertDialog mAlertDialog;
	/**
	 * Detects horizontal swipes over the page handle in onTouchEvent to move between pages.
	 */
	public GestureDetector mGestureDetector2;

	public FormEntryTabletActivity() {
		super();
	}

	/**
	 * Close button returns from the single-question panel to the full list.
	 */
	private OnClickListener mCloseOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			viewForm();
		}
	};

	/**
	 * First relevant, non-table prompt-new-repeat on the current page whose group has no
	 * instances; drives the "add new section" banner. Reset at the start of each
	 * showQuestionsInFullWidget.
	 */
	FormIndex emptyGroupIdx = null;

	/**
	 * Opens the tapped table cell's question in the single panel. If that throws, the inner block
	 * jumps again only to log the cell's index, data name and lookup.
	 */
	private final OnClickListener tableCellClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				FormIndex key = ((TableTextView) v).getFormIndex();
				mFormEntryController.jumpToIndex(key);
				refreshCurrentView();
				toggleSingleOrFullWidget(true);
			} catch (Exception e) {
				try {
					FormIndex key = ((TableTextView) v).getFormIndex();
					mFormEntryController.jumpToIndex(key);
					FormEntryPrompt p = mFormEntryModel.getQuestionPrompt();
					Log.e(tag, "tableCellClickListener onClick: FormIndex: " + key);
					Log.e(tag, "tableCellClickListener onClick p.getDataName(): "
							+ p.getDataName());
					Log.e(tag, "tableCellClickListener onClick p.getLookup(): "
							+ p.getLookup());
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				e.printStackTrace();
			}
		}
	};

	/**
	 * Cleared by the question-view button while it switches to the single panel, so edit-change
	 * events fired during the switch do not save.
	 */
	private boolean bNeedToSaveOnFocusChanged = true;

	/**
	 * Keeps the model in step with edits made directly in the full list.
	 */
	private final QuestionView.OnQuestionViewChangeListener questionViewChangeListener = new QuestionView.OnQuestionViewChangeListener() {
		@Override
		public void onEditTextChanged(QuestionView questionView) {
			Log.i(tag, "OnQuestionViewChangeListener onEditTextChanged , questionView.getFormIndex():"
					+ questionView.getFormIndex() + ", questionView.getWidgetClass():"
					+ questionView.getWidgetClass() + ", bIsFlipping: " + bIsFlipping
					+ ", bNeedToSaveOnFocusChanged: " + bNeedToSaveOnFocusChanged
					+ ", mbSingleWidget: " + mbSingleWidget);
			if (!bNeedToSaveOnFocusChanged) {
				Log.i(tag, "OnQuestionViewChangeListener onEditTextChanged Not save due to bNeedToSaveOnFocusChanged = false");
			} else if (!mbSingleWidget) {
				View backQv = mCurrentView;
				FormIndex currIdx = mFormEntryModel.getFormIndex();
				mCurrentView = questionView;
				FormIndex key = questionView.getFormIndex();
				mFormEntryController.jumpToIndex(key);
				Vector<Triggerable> triggerRelevants = mFormEntryModel.getForm()
						.getTriggerTriggerables(key.getReference());
				Log.i(tag, "OnQuestionViewChangeListener onEditTextChanged getTriggerTriggerables: "
						+ triggerRelevants);
				// Redraw the form when the answer may affect other questions
				if (saveCurrentAnswer(false)
						&& !bIsFlipping
						&& (triggerRelevants != null || questionView.getWidgetClass() instanceof TableLookupWidget)) {
					showQuestionsInFullWidget();
				}
				// Restoring the index and view lets other handlers keep assuming the controller
				// sits where the user navigated.
				mFormEntryController.jumpToIndex(currIdx);
				mCurrentView = backQv;
			}
		}

		@Override
		public void onCheckedChanged(QuestionView questionView) {
		}

		@Override
		public void onButtonClicked(QuestionView questionView) {
			Log.i(tag, "OnQuestionViewChangeListener onButtonClicked , questionView.getFormIndex():"
					+ questionView.getFormIndex() + ", questionView.getWidgetClass():"
					+ questionView.getWidgetClass() + ", mbSingleWidget: "
					+ mbSingleWidget);
			// Unlike onEditTextChanged, this leaves the controller at the button's question so the
			// action it starts runs there.
			if (!mbSingleWidget) {
				mCurrentView = questionView;
				FormIndex key = questionView.getFormIndex();
				mFormEntryController.jumpToIndex(key);
			}
		}
	};

	/**
	 * Saves the score card choice at the card's index and leaves the controller there. When the
	 * answer drives other logic, tables are refreshed and pending comment and focus answers are
	 * saved before the list is rebuilt.
	 */
	private final ScoreCardView.OnScoreCardChangeListener scoreCardChangeListener = new ScoreCardView.OnScoreCardChangeListener() {
		@Override
		public void onCheckedChanged(ScoreCardView scoreCardView) {
			Log.i(tag, "OnScoreCardChangeListener onCheckedChanged scoreCardView.getFormIndex():"
					+ scoreCardView.getFormIndex());
			FormIndex key = scoreCardView.getFormIndex();
			mFormEntryController.jumpToIndex(key);
			saveAnswer(scoreCardView.getAnswer(), true);
			Vector<Triggerable> triggerRelevants = mFormEntryModel.getForm()
					.getTriggerTriggerables(key.getReference());
			Log.i(tag, "OnScoreCardChangeListener onCheckedChanged getTriggerTriggerables: "
					+ triggerRelevants);
			if (triggerRelevants != null) {
				refreshTablesByRelevant(triggerRelevants);
				saveScoreCardComment(false);
				saveCurrentFocusAnswer(false);
				showQuestionsInFullWidget();
			}
			// The choice is finished, so the highlight and keyboard are dropped.
			if (lastSelected != null) {
				lastSelected.setSelected(false);
				lastSelected = null;
			}
			clearFocusAndHideKeyboard();
		}

		@Override
		public void onCommentChanged(doFormsEditText editTextComment) {
			Log.i(tag, "OnScoreCardChangeListener onCommentChanged editTextComment.getFormIndex():"
					+ editTextComment.getFormIndex() + ", mbSingleWidget: "
					+ mbSingleWidget);
			// Comments are only written from list mode; the controller index is put back
			// afterwards.
			if (!mbSingleWidget) {
				FormIndex currIdx = mFormEntryModel.getFormIndex();
				FormIndex key = editTextComment.getFormIndex();
				mFormEntryController.jumpToIndex(key);
				saveAnswer(editTextComment.getAnswer(), true);
				mFormEntryController.jumpToIndex(currIdx);
			}
		}
	};

	/**
	 * Sets up the tablet layout after the base activity has loaded the form. With saved state it
	 * restores mode and page and rebuilds the list; otherwise it only sets the title. It then
	 * sizes the header, wires layout, scroll, swipe and page listeners, and widens the question
	 * panel if the full-question preference is on.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(tag, "onCreate");
		super.onCreate(savedInstanceState);

		FormEntryBottomMenu bottomMenu = (FormEntryBottomMenu) findViewById(R.id.bottom_menu_container);
		bottomMenu.invalidate2();
		mbSingleWidget = false;
		createFullWidgetLayout();
		initMenuButtons();
		// Restoring after rotation or process death; bPlaceHolder true stops the rebuild from
		// creating new repeat instances.
		if (savedInstanceState != null) {
			mbSingleWidget = savedInstanceState.getBoolean(SINGLE_WIDGET);
			mCurrentPage = savedInstanceState.getInt(CURRENT_PAGE);
			bPlaceHolder = true;
			// Restore after the process was killed: the form definition is read back from what
			// onSaveInstanceState (or onDestroy, mid-save) serialized, and the form view is used.
			if (mFormEntryController == null) {
				Log.i(tag, "deserialize FormDef for null pointer");
				FormDef fd = deserializeFormDef();
				if (fd != null) {
					mFormEntryModel = new FormEntryModel(fd);
					mFormEntryController = new FormEntryController(mFormEntryModel);
				}
				// A freshly deserialized form always opens in list mode.
				mbSingleWidget = false;
			} else {
				if (mFormEntryModel == null) {
					mFormEntryModel = mFormEntryController.getModel();
					mbSingleWidget = false;
				}
			}
			// Rebuilds the list for the restored page before the mode is applied below.
			showQuestionsInFullWidget();
		} else {
			// New session: the title says "enter" for a new record and "review" when a record key
			// was passed in.
			bPlaceHolder = false;
			if (mKeyId == null || mKeyId.equals("")) {
				((TextView) findViewById(R.id.title_text))
						.setText(mFormName + " > "
								+ getString(R.string.enter_data));
			} else {
				((TextView) findViewById(R.id.title_text))
						.setText(mFormName + " > "
								+ getString(R.string.review_data));
			}
		}
		((TextView) findViewById(R.id.form_name)).setText(mFormName);
		// Applies the mode; this also saves any focused answer and sets the panel and menu
		// visibility.
		toggleSingleOrFullWidget(mbSingleWidget);

		// Header width = screen width minus container left and right padding, the drawn width of
		// the "required" label and 5 px. Example: 1280 - (20 + 20 + 100 + 5) = 1135.
		TextView titleName = (TextView) findViewById(R.id.form_name);
		TextView requiredText = (TextView) findViewById(R.id.required_title);
		Paint paint = new Paint();
		paint.setTextSize(requiredText.getTextSize());
		paint.setTypeface(requiredText.getTypeface());
		Rect bounds = new Rect();
		String reqStr = requiredText.getText().toString();
		paint.getTextBounds(reqStr, 0, reqStr.length(), bounds);
		int textWidth = bounds.width();
		int paddingLR = (int) getResources().getDimension(
				R.dimen.inside_widget_container_padding_left)
				+ (int) getResources().getDimension(
						R.dimen.inside_widget_container_padding_right);
		int newWidth = getWindowManager().getDefaultDisplay().getWidth()
				- (paddingLR + textWidth + 5);
		titleName.setWidth(newWidth);

		// Only the width matters here; the header text is cleared.
		titleName.setText("");

		// A record key means an existing record, so empty repeats must not be auto-filled.
		if (mKeyId != null && !mKeyId.equals("")) {
			bPlaceHolder = true;
		}

		((Button) findViewById(R.id.close_button))
				.setOnClickListener(mCloseOnClickListener);

		// Invisible full-size view whose onLayout runs on every relayout, for example when the
		// keyboard opens. In list mode it hides the keyboard unless focus is in a comment edit
		// text or a form-view widget; in single mode it pulls focus off form-view widgets.
		View viewForCheckLayoutChange = new View(this) {
			@Override
			protected void onLayout(boolean changed, int left, int top,
					int right, int bottom) {
				super.onLayout(changed, left, top, right, bottom);
				doFormsLinearLayout insideWidgetCont = (doFormsLinearLayout) FormEntryTabletActivity.this
						.findViewById(R.id.inside_widget_container);
				View currFocus = insideWidgetCont.getCurrentFocus();
				Log.i(tag, "onLayout hideSoftKey in currFocus:" + currFocus);
				if (!mbSingleWidget && !(currFocus instanceof doFormsEditText)
						&& !(currFocus instanceof IFormViewQuestionWidget)) {
					Log.i(tag, "onLayout hideSoftKey in widget_full_view");
					hideSoftKey();
				}
				if (mbSingleWidget && currFocus instanceof IFormViewQuestionWidget) {
					insideWidgetCont.requestFocus();
				}
			}
		};
		// The content root's first child is cast to RelativeLayout, so the layout must keep that
		// structure.
		ViewGroup vg = (ViewGroup) findViewById(android.R.id.content);
		((RelativeLayout) vg.getChildAt(0)).addView(viewForCheckLayoutChange,
				new LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT));

		((doFormsLinearLayout) findViewById(R.id.inside_widget_container))
				.setOnLayoutListener(this);

		// Only layouts with a horizontal scroll handle have these views; the handle's scroll is
		// mirrored by onScrollChanged.
		if (findViewById(R.id.horizontal_scroll_handle) != null) {
			((SynchronizerScrollView) findViewById(R.id.horizontal_scroll_handle))
					.setScrollViewListener(this);
			/**
			 * Prevent swiping when content view wider than screen.
			 */
			((HorizontalScrollView) findViewById(R.id.HorizontalScrollView01))
					.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// Consuming every touch stops the wide content from scrolling by hand;
							// it only moves via the handle.
							return true;
						}

					});
		}

		mGestureDetector2 = new GestureDetector();

		// The next page exists while mCurrentPage < size()-1. Example: 4 entries give 3 pages, so
		// page 3 stops here.
		Button pageNextButton = (Button) findViewById(R.id.page_next_button);
		if (pageNextButton != null) {
			pageNextButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mCurrentPage < mPageBreakList.size() - 1) {
						mCurrentPage++;
						showPage(AnimationType.RIGHT);
					}
				}
			});
		}

		// Page 1 is the first page, so going back needs mCurrentPage > 1 and a built list.
		Button pagePrevButton = (Button) findViewById(R.id.page_prev_button);
		if (pagePrevButton != null) {
			pagePrevButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mCurrentPage > 1 && mPageBreakList.size() > 0) {
						mCurrentPage--;
						showPage(AnimationType.LEFT);
					}
				}
			});
		}

		PaginationView pg = (PaginationView) findViewById(R.id.paginationview);
		pg.setPageButtonListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Page buttons start from id = 100
				Log.i(tag, "setPageButtonListener onClick "
						+ (v.getId() - 100));
				// showPage drops every view, so focused comment and widget answers are saved
				// before the page changes. Button id 103 selects page 3.
				saveScoreCardComment(false);
				saveCurrentFocusAnswer(false);
				mCurrentPage = v.getId() - 100;
				if (mPageBreakList.size() > 0) {
					showPage(AnimationType.FADE);
				}
			}
		});

		// The full-question preference makes the question panel fill the screen.
		boolean bShowFullQuestionView = CommonUtils.getInstance()
				.isShowFullQuestion(this);
		if (bShowFullQuestionView) {
			showFullQuestionView();
		}
	}

	/**
	 * Handles rotation without recreating the activity: resizes the question panel, recomputes the
	 * header width as in onCreate, redraws list children and menus, then reapplies the mode.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i(tag, "onConfigurationChanged " + newConfig.orientation);
		if (mFormEntryModel != null) {
			boolean bShowFullQuestionView = CommonUtils.getInstance()
					.isShowFullQuestion(this);

			if (bShowFullQuestionView) {
				showFullQuestionView();
			} else {
				// Without the full-question preference the panel and navigation get the fixed
				// widget size from resources.
				RelativeLayout mRelativeLayout = (RelativeLayout) findViewById(R.id.rl);
				mRelativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(
						(int) getResources().getDimension(R.dimen.widget_width),
						(int) getResources().getDimension(
								R.dimen.widget_height)));
				RelativeLayout mRelativeLayout2 = (RelativeLayout) findViewById(R.id.question_navigation);
				mRelativeLayout2
						.setLayoutParams(new RelativeLayout.LayoutParams(
								(int) getResources().getDimension(
										R.dimen.widget_width),
								(int) getResources().getDimension(
										R.dimen.widget_height)));
				mRelativeLayout2.invalidate();
			}

			TextView titleName = (TextView) findViewById(R.id.form_name);
			TextView requiredText = (TextView) findViewById(R.id.required_title);
			Paint paint = new Paint();
			paint.setTextSize(requiredText.getTextSize());
			paint.setTypeface(requiredText.getTypeface());
			Rect bounds = new Rect();
			String reqStr = requiredText.getText().toString();
			paint.getTextBounds(reqStr, 0, reqStr.length(), bounds);
			int textWidth = bounds.width();
			int paddingLR = (int) getResources().getDimension(
					R.dimen.inside_widget_container_padding_left)
					+ (int) getResources().getDimension(
							R.dimen.inside_widget_container_padding_right);
			int newWidth = getWindowManager().getDefaultDisplay().getWidth()
					- (paddingLR + textWidth + 5);
			titleName.setWidth(newWidth);
			Log.i(tag, "onConfigurationChanged newWidth: " + newWidth);

			titleName.setText("");

			LinearLayout parent = (LinearLayout) findViewById(R.id.full_widget_container);
			Log.i(tag, "onConfigurationChanged full_widget_container: "
					+ parent.getWidth());

			parent.invalidate();
			// Table views redraw through invalidate2; other children use the standard invalidate.
			for (int i = 0; i < parent.getChildCount(); i++) {
				View v = parent.getChildAt(i);
				if (v instanceof FixedTableQuesionView) {
					((FixedTableQuesionView) v).invalidate2();
				} else {
					v.invalidate();
				}
			}

			FormEntryBottomMenu bottomMenu = (FormEntryBottomMenu) findViewById(R.id.bottom_menu_container);
			bottomMenu.invalidate2();

			// Menu buttons are rebound for the new layout. mCurrentView is kept and restored
			// because toggleSingleOrFullWidget(false) removes and nulls it.
			initMenuButtons();
			refreshMenuButtons();
			View back = mCurrentView;
			toggleSingleOrFullWidget(mbSingleWidget);
			mCurrentView = back;
		}
	}

	/**
	 * Releases the menu arrows' background drawables. If a save task is still referenced
	 * (savingComplete clears it), the form definition is serialized so onCreate can rebuild the
	 * model.
	 */
	@Override
	protected void onDestroy() {
		Log.d(tag, "onDestroy()");
		super.onDestroy();

		try {
			Button controlling_menu_button_up = (Button) findViewById(R.id.bottom_menu_controlling_button_up);
			Button controlling_menu_button_down = (Button) findViewById(R.id.bottom_menu_controlling_button_down);
			// Free resources
			if (controlling_menu_button_down != null) {
				// Detaching the callback unlinks the drawable from the button before the
				// background is cleared.
				controlling_menu_button_down.getBackground().setCallback(null);
				controlling_menu_button_down.setBackgroundDrawable(null);
			}

			if (controlling_menu_button_up != null) {
				controlling_menu_button_up.getBackground().setCallback(null);
				controlling_menu_button_up.setBackgroundDrawable(null);
			}
			if (mSaveToDiskTask != null) {
				Log.d(tag, "onDestroy() - serializeFormDef");
				serializeFormDef();
			}
		} catch (Exception e) {
			Log.e(tag, "onDestroy error !");
			e.printStackTrace();
		}
	}

	/**
	 * Copies the view's drawing cache into a new bitmap, then trims the scrollbars. The untrimmed
	 * copy is recycled, so a null crop result comes back as null.
	 */
	private Bitmap getScreenViewBitmap(View v) {
		v.setDrawingCacheEnabled(true);
		v.buildDrawingCache(true);
		Bitmap b = Bitmap.createBitmap(v.getDrawingCache());
		v.setDrawingCacheEnabled(false);
		Log.i(tag, "getScreenViewBitmap thumbnail Path :" + b);
		if (b != null) {
			Bitmap tmp = cropScrollBars(b);
			b.recycle();
			b = tmp;
		}
		return b;
	}

	/**
	 * Cuts a 10 px strip off the right and bottom edges, for example 800x1200 becomes 790x1190.
	 * Any error, such as a bitmap 10 px wide or less, is logged and null is returned.
	 */
	private Bitmap cropScrollBars(Bitmap orgBitmap) {
		Bitmap bitmap = null;
		Matrix matrix = new Matrix();
		matrix.postScale(1, 1);
		int SCROLLBAR_WIDTH = 10;
		try {
			bitmap = Bitmap.createBitmap(orgBitmap, 0, 0, orgBitmap.getWidth()
					- SCROLLBAR_WIDTH, orgBitmap.getHeight() - SCROLLBAR_WIDTH,
					null, false);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	/**
	 * In list mode the keyboard is hidden. When the current index is a real question, it is
	 * highlighted if the panel is open or the prompt has no action (action < 0).
	 */
	@Override
	protected void onResume() {
		Log.d(tag, "onResume" + mbSingleWidget);
		super.onResume();
		if (!mbSingleWidget) {
			hideSoftKey();
			clearFocusAndHideKeyboard();
		}
		if (mFormEntryModel != null) {
			FormIndex formIndex = mFormEntryModel.getFormIndex();
			if (mFormEntryModel.getForm().getChild(formIndex) instanceof QuestionDef) {
				if (!formIndex.isBeginningOfFormIndex()
						&& !formIndex.isEndOfFormIndex()) {
					if (mbSingleWidget
							|| mFormEntryModel.getQuestionPrompt(formIndex)
									.getAction() < 0) {
						setSelectedIntactByFormIndex(formIndex, 1000);
					}
				}
			}
		}

		// Header and status title are redrawn on every return to the activity.
		CommonUtils.getInstance().setdoFormsHeader(this);

		setStatusTitle();
	}

	/**
	 * Pending focused answers are saved first. The scalable UI uses a three-button dialog: BUTTON1
	 * yes leads to the save choices, BUTTON3 no leads to discard, BUTTON2 cancel keeps editing.
	 */
	@Override
	protected void createQuitDialog() {
		saveScoreCardComment(false);
		saveCurrentFocusAnswer(false);

		if (!CommonUtils.getInstance().isScalableUI(this)) {
			super.createQuitDialog();
		} else {
			mAlertDialog = new AlertDialog.Builder(this).create();
			mAlertDialog.setTitle(getString(R.string.exit_form_title));
			mAlertDialog.setMessage(getString(R.string.exit_form_confirm_save));
			mAlertDialog.setCancelable(false);
			DialogInterface.OnClickListener quitListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {
					switch (i) {
					case DialogInterface.BUTTON1: // Save and exit
						createSaveAndExitDialog();
						break;
					case DialogInterface.BUTTON3: // Discard and exit
						createExitWithoutSavingDialog();
						break;
					case DialogInterface.BUTTON2: // Keep editing
						break;
					}
				}
			};
			// Html.fromHtml renders the "yes" label in bold.
			String yesInBold = "<font><b>" + getString(R.string.yes)
					+ "</b></font>";
			mAlertDialog.setButton(Html.fromHtml(yesInBold), quitListener);
			mAlertDialog.setButton2(getString(R.string.cancel), quitListener);
			mAlertDialog.setButton3(getString(R.string.no), quitListener);
			mAlertDialog.show();
		}
	}

	/**
	 * If the file table has no row for this instance path, the record was never saved: its image
	 * rows in the media store and the instance folder are deleted. Otherwise the saved data is
	 * imported again and temporary media are cleaned up.
	 */
	protected void cleanUpTempForm() {
		// Remove temporary media files if they weren't saved at first place
		FileDbAdapter fda = new FileDbAdapter(this);
		fda.open();
		Cursor fileCursor = null;
		try {
			fileCursor = fda.fetchFilesByPath(mInstancePath, null);
			if (fileCursor == null || fileCursor.getCount() <= 0) {
				// Folder is the path up to and including the last slash, e.g. "/a/b/x.xml" gives
				// "/a/b/".
				String instanceFolder = mInstancePath.substring(0,
						mInstancePath.lastIndexOf("/") + 1);
				try {
					// clean up any temporary new rows in mediaTables
					String[] projection = { MediaStore.Images.ImageColumns._ID };
					// Single quotes are doubled so the folder is a valid SQL literal; LIKE with %
					// on both sides matches it anywhere in the image path.
					Cursor imageCursor = getContentResolver().query(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							projection,
							MediaStore.Images.ImageColumns.DATA + " like '%"
									+ instanceFolder.replace("'", "''") + "%'",
							null, null);
					int del = 0;
					try {
						if (imageCursor.getCount() > 0) {
							// delete all the items
							while (imageCursor.moveToNext()) {
								// get and delete just this row
								String id = imageCursor
										.getString(imageCursor
												.getColumnIndex(MediaStore.Images.ImageColumns._ID));
								Log.i(tag,
										"attempting to delete unused image: "
												+ Uri.withAppendedPath(
														MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
														id));
								// Each row is deleted by its own content URI and the counts are
								// summed for the log.
								del += getContentResolver()
										.delete(Uri
												.withAppendedPath(
														MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
														id), null, null);
							}
						}
					} finally {
						imageCursor.close();
					}
					Log.i(tag, "Deleted " + del
							+ " images from content provider");
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Delete orphan files.
				FileUtils.deleteFolder(instanceFolder);

			} else {
				// data was saved previously so reimport data
				FormLoaderTask.importData(mInstancePath, mFormEntryController);
				cleanUpMediaFiles();
				Log.i(tag, "prevously saved");
				deleteBackupInstance();
			}
		} finally {
			// The cursor and adapter are closed in every branch.
			if (fileCursor != null && !fileCursor.isClosed())
				fileCursor.close();
			fda.close();
		}
	}

	/**
	 * True while the page flip runs or views are being removed; it blocks the redraw in
	 * onEditTextChanged and page swipes in onTouchEvent.
	 */
	boolean bIsFlipping = false;

	/**
	 * Confirms discarding changes; yes removes temporary data with cleanUpTempForm, then finishes
	 * the activity.
	 */
	protected void createExitWithoutSavingDialog() {

		mAlertDialog = new AlertDialog.Builder(this).create();
		mAlertDialog.setTitle(getString(R.string.exit_form_title));
		mAlertDialog.setMessage(getString(R.string.exit_form_confirm_exit));
		mAlertDialog.setCancelable(false);
		DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				switch (i) {
				case DialogInterface.BUTTON1: // yes
					cleanUpTempForm();
					FormEntryTabletActivity.this.finish();
					break;
				case DialogInterface.BUTTON2: // cancel
					break;
				}
			}
		};
		mAlertDialog.setButton(getString(R.string.yes), exitListener);
		mAlertDialog.setButton2(getString(R.string.cancel), exitListener);
		mAlertDialog.show();
	}

	@Override
	protected void createSaveExitDialog(boolean bComplete) {
		super.createSaveExitDialog(bComplete);
	}

	/**
	 * Returning false keeps the options menu from opening; the menu key toggles the bottom menu in
	 * onKeyDown instead.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * Saves form entry state on rotation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		// Read back in onCreate together with CURRENT_PAGE.
		outState.putBoolean(SINGLE_WIDGET, mbSingleWidget);
		outState.putInt(CURRENT_PAGE, mCurrentPage);
	}

	/**
	 * In single mode this saves through the base class and mirrors the answer into the list. In
	 * list mode it saves only when mCurrentView is a question whose widget is a form-view widget,
	 * or an auto-stamping geopoint while bExecuteAutoStamp is set; in every other case it returns
	 * true without saving.
	 */
	@Override
	protected boolean saveCurrentAnswer(boolean evaluateConstraints) {
		boolean ret = true;
		if (mbSingleWidget) {
			ret = super.saveCurrentAnswer(evaluateConstraints);
			if (ret) {
				// Writes the stored answer back into the matching list view or table cell.
				saveAnswerQuestionViewByIndex(mFormEntryModel.getFormIndex());
			}
		} else {
			if (mCurrentView instanceof QuestionView) {
				IQuestionWidget qWidget = ((QuestionView) mCurrentView)
						.getWidgetClass();
				if (qWidget instanceof IFormViewQuestionWidget
						|| (qWidget instanceof GeoPointWidget && ((GeoPointWidget) qWidget)
								.isAutoStamp() && bExecuteAutoStamp)) {
					Log.i(tag, "saveCurrentAnswer for GeoPointWidget");
					ret = super.saveCurrentAnswer(evaluateConstraints);
					if (ret) {
						saveAnswerQuestionViewByIndex(mFormEntryModel
								.getFormIndex());
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Saves the comment edit text that has focus, if any. With bChangeIndex true the controller
	 * stays at the comment's index; otherwise it returns to where it was.
	 */
	private void saveScoreCardComment(boolean bChangeIndex) {
		doFormsLinearLayout insideWidgetCont = (doFormsLinearLayout) findViewById(R.id.inside_widget_container);
		View currFocus = insideWidgetCont.getCurrentFocus();
		Log.i(tag, "saveScoreCardComment currFocus: " + currFocus
				+ ", bChangeIndex: " + bChangeIndex);
		if (currFocus instanceof doFormsEditText) {
			doFormsEditText editTextComment = (doFormsEditText) currFocus;
			Log.i(tag, "saveScoreCardComment idx: "
					+ editTextComment.getFormIndex());

			FormIndex currIdx = mFormEntryModel.getFormIndex();
			mFormEntryController.jumpToIndex(editTextComment.getFormIndex());
			saveAnswer(editTextComment.getAnswer(), true);
			if (!bChangeIndex) {
				mFormEntryController.jumpToIndex(currIdx);
			}
		}
	}

	@Override
	protected void createConstraintToast(String questionName,
			String constraintText, int saveStatus) {
		super.createConstraintToast(questionName, constraintText, saveStatus);
	}

	/**
	 * Saves the form-view widget that has focus. mCurrentView is pointed at its question view
	 * because the list-mode branch of saveCurrentAnswer reads from it; both index and view are
	 * restored unless bChangeIndex is true.
	 */
	private void saveCurrentFocusAnswer(boolean bChangeIndex) {
		doFormsLinearLayout insideWidgetCont = (doFormsLinearLayout) findViewById(R.id.inside_widget_container);
		View currFocus = insideWidgetCont.getCurrentFocus();

		Log.i(tag, "saveCurrentFocusAnswer currFocus: " + currFocus
				+ ", bChangeIndex: " + bChangeIndex
				+ " instance of IFormViewQuestionWidget: "
				+ (currFocus instanceof IFormViewQuestionWidget));
		QuestionView qv = null;
		if (currFocus instanceof IFormViewQuestionWidget) {
			qv = ((IFormViewQuestionWidget) currFocus).getQuesionView();
		}
		if (qv != null) {
			Log.i(tag, "saveCurrentFocusAnswer idx: " + qv.getFormIndex());

			FormIndex currIdx = mFormEntryModel.getFormIndex();
			mFormEntryController.jumpToIndex(qv.getFormIndex());
			View backQv = mCurrentView;
			mCurrentView = qv;
			saveCurrentAnswer(false);
			if (!bChangeIndex) {
				mFormEntryController.jumpToIndex(currIdx);
				mCurrentView = backQv;
			}
		}
	}

	/**
	 * Runs only while the current event is a question. When the store id has changed, every
	 * facings repeat section is removed and the new id remembered; mStoreId must already be
	 * non-null for the comparison.
	 */
	private void refreshFacingsTables() {
		if (mFormEntryModel.getEvent() == FormEntryController.EVENT_QUESTION) {
			String newStoreId = CommonUtils.getInstance().getStoreIdValue(
					mFormEntryController, null);
			if (!mStoreId.equals(newStoreId)) {
				// reset Repeatable group
				deleteAllRepeatSectionN();
				mStoreId = newStoreId;
			}
			Log.i(tag, "refreshFacingsTables mStoreId: " + mStoreId
					+ ", newStoreId: " + newStoreId);
		}
	}

	/**
	 * Insert position for a new view: the first question, table or indexed repeat row whose index
	 * is at or after formIdx, else the end. Example: children at indexes 3, 5, 8 and target 6
	 * gives position 2.
	 */
	private int getViewPositionByFormIndex(FormIndex formIdx) {
		int pos = 0;
		LinearLayout parent = (LinearLayout) findViewById(R.id.full_widget_container);

		Log.i(tag, "getViewPositionByFormIndex formIdx: " + formIdx);
		for (int i = 0; i < parent.getChildCount(); i++) {
			View v = parent.getChildAt(i);
			if ((v instanceof TabletQuesionView
					&& ((TabletQuesionView) v).getFormIndex().compareTo(formIdx) >= 0)
					|| (v instanceof FixedTableQuesionView && ((FixedTableQuesionView) v)
							.getFormIndex().compareTo(formIdx) >= 0)) {
				pos = i;
				break;
			} else if (v instanceof TabletRepeatQuesionView) {
				FormIndex idx = ((TabletRepeatQuesionView) v).getFormIndex();
				if (idx != null && idx.compareTo(formIdx) >= 0) {
					Log.i(tag,
							"getViewPositionByFormIndex TabletRepeatQuesionView: idx:"
									+ idx);
					pos = i;
					break;
				}
			}
		}
		if (pos == 0) {
			pos = parent.getChildCount();
		}
		Log.i(tag, "getViewPositionByFormIndex pos: " + pos + ", count: "
				+ parent.getChildCount());
		return pos;
	}

	/**
	 * Drops question and table views outside (entry n-1, entry n] of the current page, cleaning
	 * each up and removing it from the index map.
	 */
	private void removeViewIfNotOnPage() {
		LinearLayout parent = (LinearLayout) findViewById(R.id.full_widget_container);
		Vector<View> removeList = new Vector<View>();
		for (int i = 0; i < parent.getChildCount(); i++) {
			View v = parent.getChildAt(i);
			FormIndex formIdx = null;
			if (v instanceof TabletQuesionView) {
				formIdx = ((TabletQuesionView) v).getFormIndex();
			} else if (v instanceof FixedTableQuesionView) {
				formIdx = ((FixedTableQuesionView) v).getFormIndex();
			}
			if (formIdx != null && mPageBreakList.size() > 0) {
				if (formIdx.compareTo(mPageBreakList.get(mCurrentPage - 1)) <= 0
						|| formIdx.compareTo(mPageBreakList.get(mCurrentPage)) > 0) {
					if (v instanceof TabletQuesionView) {
						((TabletQuesionView) v).cleanUp();
					} else if (v instanceof FixedTableQuesionView) {
						((FixedTableQuesionView) v).cleanUp();
					}
					removeList.add(v);
					removeQuestionViewByIndex(formIdx);
				}
			}
		}
		// Views are removed only after the scan, since removing while walking by position would
		// skip the next child.
		for (int i = 0; i < removeList.size(); i++) {
			parent.removeView(removeList.get(i));
		}
	}

	@Override
	public void deleteAllRepeatSectionN() {
		Log.i(tag, "deleteAllRepeatSectionN");
		FormEntryModel mFormEntryModel = mFormEntryController.getModel();
		FormIndex fi = mFormEntryModel.getFormIndex();
		FormIndex current = fi;
		try {
			do {
				fi = mFormEntryModel.getForm().incrementIndex(fi);
				FormEntryCaption fc = mFormEntryModel.getCaptionPrompt(fi);
				if (mFormEntryModel.getEvent(fi) == FormEntryController.EVENT_REPEAT) {
					Log.i(tag, "deleteAllRepeatSectionN " + fc.getLongText());
					if (CommonUtils.getInstance().isLUFacings(mFormEntryModel,
							fi)) {
						Log.i(tag, "deleteAllRepeatSectionN deleteRepeat "
								+ fc.getLongText());
						FixedTableQuesionView qv = mFixedTableViewList.get(fi
								.toString());
						if (qv != null) {
							qv.cleanUp();
							((LinearLayout) qv.getParent()).removeView(qv);
						}
						mFixedTableViewList.remove(fi.toString());
						fi = mFormEntryController.deleteRepeat(fi);
						// After a deletion the following instance slides into the deleted slot;
						// stepping back one makes the next increment land on it.
						fi = mFormEntryModel.getForm().decrementIndex(fi);
					}
				}
			} while (fi.isInForm());
		} catch (OutOfMemoryError e) {
			Log.i(tag, "deleteAllRepeatSectionN OutOfMemoryError");
		} catch (StackOverflowError e) {
			e.printStackTrace();
			Log.i(tag, "deleteAllRepeatSectionN StackOverflowError");
		} catch (Exception e) {
			e.printStackTrace();
		}
		mFormEntryController.jumpToIndex(current);
	}

	@Override
	protected void newRepeat() {
		boolean bShowFullQuestionView = CommonUtils.getInstance()
				.isShowFullQuestion(this);
		Log.i(tag, "newRepeat bShowFullQuestionView:" + bShowFullQuestionView
				+ ", mbSingleWidget:" + mbSingleWidget);
		if (!mbSingleWidget
				|| (mbSingleWidget && !bShowFullQuestionView)) {
			showQuestionsInFullWidget();
			setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 1000);
		}
	}

	/**
	 * Lets question and table views release their resources; it does not detach them, so callers
	 * remove the views afterwards.
	 */
	protected void cleanUpViews() {
		LinearLayout parent = (LinearLayout) findViewById(R.id.full_widget_container);
		View v;
		int index = 0;
		for (index = 0; index < parent.getChildCount(); index++) {
			v = parent.getChildAt(index);
			if (v instanceof TabletQuesionView) {
				((TabletQuesionView) v).cleanUp();
			}
			if (v instanceof FixedTableQuesionView) {
				((FixedTableQuesionView) v).cleanUp();
			}
		}

	}

	@Override
	protected void deleteRepeat() {
		super.deleteRepeat();
		LinearLayout parent = (LinearLayout) findViewById(R.id.full_widget_container);
		mFormIndexQuestionViewList.clear();
		mRepeatViewList.clear();
		mFixedTableViewList.clear();
		mEndRepeatViewList.clear();
		mPageBreakList.clear();

		cleanUpViews();
		parent.removeAllViews();

		showQuestionsInFullWidget();
		setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 1000);
	}

	/** Full widget Layout ***********************************************************************/
	private void createFullWidgetLayout() {
		// A tap on the single panel outside the widget goes back to the list, unless the touch was
		// a swipe.
		findViewById(R.id.single_widget_container).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!mBeenSwiped) {
							viewForm();
						}
					}
				});
	}

	/**
	 * Wires the bottom menu. It runs again after rotation, and the optional buttons are checked
	 * for null because the layouts differ.
	 */
	private void initMenuButtons() {
		((Button) findViewById(R.id.save_and_continue_button))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Focused answers are saved before isPressable decides whether the save
						// may run.
						saveScoreCardComment(false);
						saveCurrentFocusAnswer(false);
						if (isPressable()) {
							saveAndContinue();
						} else {
							Log.i(tag,
									"save_and_continue_button click: isPressable=false");
						}
					}
				});

		if (findViewById(R.id.save_and_exit_button) != null) {
			((Button) findViewById(R.id.save_and_exit_button))
					.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							createSaveAndExitDialog();
						}
					});
		}

		((Button) findViewById(R.id.save_form_button))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						createSaveFormDialog();
					}
				});
		((Button) findViewById(R.id.exit1_button))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						createQuitDialog();
					}
				});
		((Button) findViewById(R.id.exit2_button))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						createQuitDialog();
					}
				});
		((Button) findViewById(R.id.clear_answer_button))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Clear and remember are skipped on read-only questions.
						if (!mFormEntryModel.isIndexReadonly()) {
							createClearDialog();
						}
					}
				});
		((Button) findViewById(R.id.done_with_question_button))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						viewForm();
					}
				});
		((Button) findViewById(R.id.remember_answer_button))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (!mFormEntryModel.isIndexReadonly()) {
							createRememberDialog();
						}
					}
				});
		if (findViewById(R.id.delete_section_button) != null) {
			((Button) findViewById(R.id.delete_section_button))
					.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							if (doesIndexContainRepeatableGroup(mFormEntryModel
									.getFormIndex())) {
								createDeleteRepeatConfirmDialog();
							}
						}
					});
		}
		// With a record key both delete buttons get handlers, otherwise the first is hidden; both
		// are hidden at the end of this method in every case.
		if (mKeyId != null && !mKeyId.equals("")) {
			((Button) findViewById(R.id.delete_from_device_button_1))
					.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							createDeleteDialog();
						}
					});

			((Button) findViewById(R.id.delete_from_device_button_2))
					.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							createDeleteDialog();
						}
					});
		} else {
			((Button) findViewById(R.id.delete_from_device_button_1))
					.setVisibility(View.GONE);
			int rotate = getWindowManager().getDefaultDisplay().getOrientation();
			Log.i(tag, "rotate : " + rotate);
			if (rotate == 1 || rotate == 3) {
				((Button) findViewById(R.id.delete_from_device_button_2))
						.setEnabled(false);
			} else {
				((Button) findViewById(R.id.delete_from_device_button_2))
						.setEnabled(false);
			}
		}
		((Button) findViewById(R.id.settings_button))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(FormEntryTabletActivity.this,
								ServerPreferences.class);
						startActivity(intent);
					}
				});
		if (findViewById(R.id.question_view_button) != null) {
			((Button) findViewById(R.id.question_view_button))
					.setOnClickListener(new OnClickListener() {
						// Saves with bChangeIndex true so the controller sits on the focused
						// question, then finds a question to open. On a non-question it steps
						// forward to the next shown question, or back from the start point when
						// the end is reached, and gives up if none exists. On a page-break
						// question it steps back to the previous question.
						public void onClick(View v) {
							saveScoreCardComment(true);
							saveCurrentFocusAnswer(true);
							FormIndex currentIndx = mFormEntryModel
									.getFormIndex();
							Log.i(tag,
									"question_view_button click: event:"
											+ mFormEntryModel.getEvent());
							int event = mFormEntryModel.getEvent();
							if (event != FormEntryController.EVENT_QUESTION) {
								// Step forward to the next shown question
								while (event != FormEntryController.EVENT_QUESTION
										&& event != FormEntryController.EVENT_END_OF_FORM) {
									event = stepEventForQuestionView(true);
									Log.i(tag,
											"question_view_button click: stepToNextEvent event:"
													+ event);
								}
								if (event == FormEntryController.EVENT_END_OF_FORM) {
									// Undo stepToNext if currentIndx question
									// hide.
									mFormEntryController.jumpToIndex(currentIndx);
									while (event != FormEntryController.EVENT_QUESTION
											&& event != FormEntryController.EVENT_BEGINNING_OF_FORM) {
										event = stepEventForQuestionView(false);
										Log.i(tag,
												"question_view_button click: stepToPreviousEvent event:"
														+ event);
									}
									if (event == FormEntryController.EVENT_QUESTION) {
										// Found nearest question
									} else {
										// Back to CurrentIndex
										Log.i(tag,
												"question_view_button click: not show QuestionView due to no question existed !");
										mFormEntryController
												.jumpToIndex(currentIndx);
										return;
									}
								}
							} else {
								// Step back from a page-break question
								FormEntryPrompt fp = mFormEntryModel
										.getQuestionPrompt(currentIndx);
								if (fp.getDataType() == Constants.DATATYPE_PAGE_BREAK) {
									event = stepEventForQuestionView(false);
									while (event != FormEntryController.EVENT_QUESTION
											&& event != FormEntryController.EVENT_BEGINNING_OF_FORM) {
										event = stepEventForQuestionView(false);
									}
									Log.i(tag,
											"question_view_button click: step back due to page-break event:"
													+ event);
								}
							}
							// Edit events fired while the panel replaces the list must not trigger
							// saves; the flag is restored afterwards.
							bNeedToSaveOnFocusChanged = false;
							toggleSingleOrFullWidget(true);
							refreshCurrentView();
							bNeedToSaveOnFocusChanged = true;
						}
					});
		}
		Button controlling_menu_button_up = (Button) findViewById(R.id.bottom_menu_controlling_button_up);
		if (controlling_menu_button_up != null) {
			controlling_menu_button_up
					.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							animateBottomMenu();
						}
					});
		}
		Button controlling_menu_button_down = (Button) findViewById(R.id.bottom_menu_controlling_button_down);
		if (controlling_menu_button_down != null) {
			controlling_menu_button_down
					.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							animateBottomMenu();
						}
					});
		}

		// Sets the arrow buttons for the menu's current state.
		refreshControllingMenuButton();

		((Button) findViewById(R.id.delete_from_device_button_1))
				.setVisibility(View.GONE);
		((Button) findViewById(R.id.delete_from_device_button_2))
				.setVisibility(View.GONE);
		QuestionNavigation qn = (QuestionNavigation) findViewById(R.id.question_navigation);
		if (qn != null) {
			qn.setMenuControllingButtonListener(new OnClickListener() {
				public void onClick(View v) {
					animateBottomMenu();
				}
			});
		}

		if (findViewById(R.id.save_and_continue_in_qv_button) != null) {
			((Button) findViewById(R.id.save_and_continue_in_qv_button))
					.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							if (isPressable()) {
								saveAndContinue();
							} else {
								Log.i(tag,
										"save_and_continue_in_qv_button click: isPressable=false");
							}
						}
					});
		}
	}

	/**
	 * Moves one index at a time, skipping irrelevant indexes and hidden or page-break questions,
	 * then jumps there and returns the event jumpToIndex reports. Example: [q1 hidden, q2]
	 * stepping forward from the start lands on q2.
	 */
	private int stepEventForQuestionView(boolean forward) {
		Log.i(tag, "stepEventForQuestionView");
		FormEntryModel mFormEntryModel = mFormEntryController.getModel();
		FormIndex fi = mFormEntryModel.getFormIndex();
		try {
			boolean bHideOrPageBreak = false;
			do {
				if (forward) {
					// At the start of the form the controller is stepped once so the model's
					// current event is no longer the beginning before the walk.
					if (mFormEntryController.getModel().getEvent() == FormEntryController.EVENT_BEGINNING_OF_FORM) {
						mFormEntryController.stepToNextEvent();
					}
					fi = mFormEntryController.getModel().getForm()
							.incrementIndex(fi);

				} else {
					if (mFormEntryController.getModel().getEvent() == FormEntryController.EVENT_END_OF_FORM) {
						mFormEntryController.stepToPreviousEvent();
					}
					fi = mFormEntryController.getModel().getForm()
							.decrementIndex(fi);
				}
				bHideOrPageBreak = false;
				// Only questions can be hidden or page breaks; any other event ends the skip
				// unless it is irrelevant.
				if (mFormEntryModel.getEvent(fi) == FormEntryController.EVENT_QUESTION) {
					FormEntryPrompt fp = mFormEntryModel
							.getQuestionPrompt(fi);
					// skip hidden and page-break questions
					if (fp.isHideInMobile()
							|| fp.getDataType() == Constants.DATATYPE_PAGE_BREAK) {
						bHideOrPageBreak = true;
					}
				}
			} while ((fi.isInForm() && !(mFormEntryController.getModel()
					.isIndexRelevant(fi))) || bHideOrPageBreak);
		} catch (OutOfMemoryError e) {
			Log.i(tag, "stepEventForQuestionView OutOfMemoryError");
		} catch (StackOverflowError e) {
			e.printStackTrace();
			Log.i(tag, "stepEventForQuestionView StackOverflowError");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mFormEntryController.jumpToIndex(fi);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			// Show Menu
			animateBottomMenu();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Visibility changes before the slide animation starts, so the arrow buttons update at once.
	 */
	private void animateBottomMenu() {
		FormEntryBottomMenu bottomMenuButton = (FormEntryBottomMenu) findViewById(R.id.bottom_menu_container);
		bottomMenuButton.clearAnimation();
		Animation animation;
		if (bottomMenuButton.isShown()) {
			bottomMenuButton.setVisibility(View.GONE);
			animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_down);
		} else {
			bottomMenuButton.setVisibility(View.VISIBLE);
			animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);
		}
		refreshControllingMenuButton();

		bottomMenuButton.startAnimation(animation);
	}

	/**
	 * The up arrow shows while the menu is hidden and the down arrow while it is shown; the
	 * navigation bar's listener gets the same state.
	 */
	private void refreshControllingMenuButton() {
		QuestionNavigation qn = (QuestionNavigation) findViewById(R.id.question_navigation);
		FormEntryBottomMenu bottomMenuButton = (FormEntryBottomMenu) findViewById(R.id.bottom_menu_container);
		RelativeLayout controlling_menu = (RelativeLayout) findViewById(R.id.bottom_menu_controlling_container);
		if (controlling_menu != null) {
			Button controlling_menu_button_up = (Button) findViewById(R.id.bottom_menu_controlling_button_up);
			Button controlling_menu_button_down = (Button) findViewById(R.id.bottom_menu_controlling_button_down);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			if (bottomMenuButton.isShown()) {
				controlling_menu_button_up.setVisibility(View.GONE);
				controlling_menu_button_down.setVisibility(View.VISIBLE);
				qn.refreshMenuControllingButtonListener(false);
			} else {
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				controlling_menu_button_up.setVisibility(View.VISIBLE);
				controlling_menu_button_down.setVisibility(View.GONE);
				qn.refreshMenuControllingButtonListener(true);
			}

			// The arrow bar gets a solid background only while the pagination bar is visible.
			PaginationView pg = (PaginationView) findViewById(R.id.paginationview);
			if (pg.isShown()) {
				controlling_menu.setBackgroundColor(Color.parseColor("#D9D9D9"));
			} else {
				controlling_menu.setBackgroundDrawable(null);
			}
		}
	}

	/**
	 * Choices are matched by their label text. Save-and-send clears bSaveAndSendCheckUntilCurrent,
	 * while the in-list save-and-send buttons set it with mCurrentIndex.
	 */
	protected void createSaveAndExitDialog() {
		final CharSequence[] items = {
				getString(R.string.save_for_later),
				getString(R.string.finalize_for_send),
				getString(R.string.widget_save_and_send) };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.save_and_continue));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (items[item]
						.equals(getString(R.string.save_for_later))) {
					createSaveExitDialog(false);
				} else if (items[item]
						.equals(getString(R.string.finalize_for_send))) {
					createSaveExitDialog(true);
				} else if (items[item]
						.equals(getString(R.string.widget_save_and_send))) {
					bSaveAndSendCheckUntilCurrent = false;
					showDialog(SAVE_AND_SEND_DIALOG);
				}
			}
		});
		builder.setPositiveButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		mAlertDialog = builder.create();
		mAlertDialog.show();
	}

	/**
	 * Same choices as createSaveAndExitDialog plus save-and-continue; anything not matched falls
	 * to save-and-send.
	 */
	protected void createSaveFormDialog() {
		final CharSequence[] items = {
				getString(R.string.save_and_continue),
				getString(R.string.save_for_later),
				getString(R.string.finalize_for_send),
				getString(R.string.widget_save_and_send) };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.save_form));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (items[item].equals(getString(R.string.save_and_continue))) {
					saveAndContinue();
				} else if (items[item]
						.equals(getString(R.string.save_for_later))) {
					createSaveExitDialog(false);
				} else if (items[item]
						.equals(getString(R.string.finalize_for_send))) {
					createSaveExitDialog(true);
				} else {
					bSaveAndSendCheckUntilCurrent = false;
					showDialog(SAVE_AND_SEND_DIALOG);
				}
			}
		});
		mAlertDialog = builder.create();
		mAlertDialog.show();
	}

	protected void refreshMenuButtons() {
		((Button) findViewById(R.id.clear_answer_button))
				.setEnabled(!mFormEntryModel.isIndexReadonly());
		((Button) findViewById(R.id.remember_answer_button))
				.setEnabled(!mFormEntryModel.isIndexReadonly());
		// Delete-section is enabled only when the index holds a repeatable group that is not a
		// table group.
		if (findViewById(R.id.delete_section_button) != null) {
			((Button) findViewById(R.id.delete_section_button))
					.setEnabled(!doesIndexContainRepeatableGroup(mFormEntryModel
							.getFormIndex())
							|| (CommonUtils
									.getInstance()
									.isTableGroup(
											mFormEntryModel,
											mFormEntryModel.getFormIndex())) ? false
							: true);
		}

		if (findViewById(R.id.delete_from_device) != null) {
			((Button) findViewById(R.id.delete_from_device))
					.setVisibility(View.GONE);
		}
	}

	/**
	 * After the base class shows the next view, the page and highlight follow it unless the
	 * full-screen panel hides the list, and the panel border is chosen. Once navigation passes
	 * mIndexForAction in the swipe direction (RIGHT and at or after it, or LEFT and at or before
	 * it), the marker is cleared, auto-stamp is re-enabled and the list rebuilt.
	 */
	@Override
	public void showView(View next, AnimationType from) {
		Log.i(tag, "showView start");
		super.showView(next, from);

		boolean bShowFullQuestionView = CommonUtils.getInstance()
				.isShowFullQuestion(this);
		refreshMenuButtons();

		if (!mbSingleWidget || (mbSingleWidget && !bShowFullQuestionView)) {
			refreshCurrentPage();

			refreshFullWidgets();
		}

		setStatusTitle();

		boolean bCheck = CommonUtils.getInstance().isTransparencyQuestionView(
				this);

		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.rl);
		if (bShowFullQuestionView) {
			relativeLayout.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.single_widget_border_blue_solid_full));
		} else if (mFormEntryModel.getEvent() == FormEntryController.EVENT_BEGINNING_OF_FORM
				|| mFormEntryModel.getEvent() == FormEntryController.EVENT_END_OF_FORM) {
			relativeLayout.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.single_widget_border_blue_solid));
		} else if (!bCheck) {
			relativeLayout.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.single_widget_border_blue_solid));
		} else {
			relativeLayout.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.single_widget_border_blue_transparent));
		}

		if (mFormEntryModel.getFormIndex() != null && mIndexForAction != null) {
			if ((from == AnimationType.RIGHT && mFormEntryModel
					.getFormIndex().compareTo(mIndexForAction) >= 0)
					|| (from == AnimationType.LEFT && mFormEntryModel
							.getFormIndex().compareTo(mIndexForAction) <= 0)) {
				Log.i(tag, "showView reset mIndexForAction");
				mIndexForAction = null;
				bExecuteAutoStamp = true;
				if (!mbSingleWidget
						|| (mbSingleWidget && !bShowFullQuestionView)) {
					showQuestionsInFullWidget();
					Log.i(tag, "showView showQuestionsInFullWidget done!");
				}
			}
		}
		Log.i(tag, "showView end");
	}

	private void setStatusTitle() {
		TextView title = ((TextView) findViewById(R.id.title_text));
		// The form name is trimmed to fit three screen widths before the navigation hint is added.
		int expectedWidth = getWindowManager().getDefaultDisplay().getWidth() * 3;
		String status = CommonUtils.getInstance().getStringByWidth(mFormName, title,
				expectedWidth);
		if (mbSingleWidget) {

			status += " > "
					+ getString(
							R.string.swipe_screen_to_nav);
		} else {
			status += " > "
					+ getString(
							R.string.swipe_screen_vertically_to_nav);
		}

		title.setText(status);
	}

	/**
	 * bShow true opens the single panel, false returns to the list. Pending focused answers are
	 * saved first. Leaving the panel removes the current view and remembers its index; with the
	 * full-question preference, opening the panel clears the whole list, and leaving only rebuilds
	 * it when the current question is a page break.
	 */
	@Override
	protected void toggleSingleOrFullWidget(final boolean bShow) {
		// Save current answer
		saveScoreCardComment(false);
		saveCurrentFocusAnswer(false);

		if (bShow) {
			findViewById(R.id.bottom_menu_container1).setVisibility(View.GONE);
		} else {
			findViewById(R.id.bottom_menu_container1).setVisibility(
					View.VISIBLE);
		}

		int singleWidget = View.VISIBLE;

		if (bShow) {
			singleWidget = View.VISIBLE;
		} else {
			singleWidget = View.GONE;
		}

		FormIndex currentViewFormIndex = null;
		// The image widget's cleanUp runs before the view is detached and mCurrentView is nulled.
		if (!bShow) {
			if (mCurrentView != null) {

				hideSoftKey();
				RelativeLayout mRelativeLayout = (RelativeLayout) findViewById(R.id.rl);
				mRelativeLayout.removeView(mCurrentView);
				if (mCurrentView instanceof QuestionView) {
					IQuestionWidget qWidget = ((QuestionView) mCurrentView)
							.getWidgetClass();
					if (qWidget instanceof ImageWidget) {
						((ImageWidget) qWidget).cleanUp();
					}
					currentViewFormIndex = ((QuestionView) mCurrentView)
							.getFormIndex();
				}
				mCurrentView = null;
			}
		}
		findViewById(R.id.single_widget_container).setVisibility(singleWidget);

		findViewById(R.id.bottom_menu_container2).setVisibility(singleWidget); // clear_answer
		findViewById(R.id.bottom_menu_container3)
				.setVisibility(singleWidget); // remember answer
		findViewById(R.id.bottom_menu_container4)
				.setVisibility(singleWidget); // delete repeat

		// Set before setStatusTitle so the hint matches the new mode.
		mbSingleWidget = bShow;

		setStatusTitle();

		boolean bShowFullQuestionView = CommonUtils.getInstance()
				.isShowFullQuestion(this);
		if (bShowFullQuestionView) {
			Log.i(tag,
					"singleWidget==View.VISIBLE: "
							+ (singleWidget == View.VISIBLE));
			if (singleWidget == View.VISIBLE) {
				findViewById(R.id.required_title).setVisibility(View.GONE);
				LinearLayout parent = (LinearLayout) findViewById(R.id.full_widget_container);
				mFormIndexQuestionViewList.clear();
				mRepeatViewList.clear();
				mEndRepeatViewList.clear();
				mPageBreakList.clear();
				mFixedTableViewList.clear();

				cleanUpViews();
				parent.removeAllViews();
			} else {
				// Back in the list with the full-question preference, the list was cleared when
				// the panel opened, so it is rebuilt for the page-break question's page and the
				// previously shown question highlighted.
				findViewById(R.id.required_title).setVisibility(View.VISIBLE);
				if (mFormEntryModel != null) {
					FormIndex formIndex = mFormEntryModel.getFormIndex();
					if (mFormEntryModel.getForm().getChild(formIndex) instanceof QuestionDef) {
						if (!formIndex.isBeginningOfFormIndex()
								&& !formIndex.isEndOfFormIndex()) {
							// page-break question
							if (mFormEntryModel.getQuestionPrompt()
									.getDataType() == Constants.DATATYPE_PAGE_BREAK) {
								Log.i(tag,
										"toggleSingleOrFullWidget Go back FormView due to auto return at page-break");
								refreshCurrentPageNotShowPage();
								showQuestionsInFullWidget();
								if (currentViewFormIndex != null) {
									mFormEntryController
											.jumpToIndex(currentViewFormIndex);
									setSelectedIntactByFormIndex(
											mFormEntryModel.getFormIndex(),
											1000);
								}
							}
						}
					}
				}
			}

		} else {
			findViewById(R.id.required_title).setVisibility(View.VISIBLE);
		}

		// The remember-answer row is hidden here in both modes, after the visibility set above.
		findViewById(R.id.bottom_menu_container3).setVisibility(View.GONE);
		RelativeLayout controlling_menu = (RelativeLayout) findViewById(R.id.bottom_menu_controlling_container);
		if (controlling_menu != null) {
			// The arrow bar and bottom menu are hidden while the panel is open.
			if (bShow) {
				controlling_menu.setVisibility(View.GONE);
				((FormEntryBottomMenu) findViewById(R.id.bottom_menu_container))
						.setVisibility(View.GONE);
				refreshControllingMenuButton();
			} else {
				controlling_menu.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Makes the question panel and navigation bar fill their parent.
	 */
	private void showFullQuestionView() {
		RelativeLayout mRelativeLayout = (RelativeLayout) findViewById(R.id.rl);
		mRelativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));

		RelativeLayout mRelativeLayout2 = (RelativeLayout) findViewById(R.id.question_navigation);
		mRelativeLayout2.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		mRelativeLayout2.invalidate();
	}

	/**
	 * Clearing the task stops onDestroy from serializing the form definition after a completed
	 * save.
	 */
	@Override
	public void savingComplete(int saveStatus) {
		super.savingComplete(saveStatus);
		mSaveToDiskTask = null;
		if (!mbSingleWidget) {
			hideSoftKey();
		}
	}

	/**
	 * Swiping between questions works only while the single panel is visible.
	 */
	@Override
	protected boolean isSwipable() {
		if (findViewById(R.id.single_widget_container).isShown()) {
			return super.isSwipable();
		} else {
			return false;
		}
	}

	/**
	 * Layouts without a flip view use the default handling. In list mode, a swipe inside the page
	 * handle's screen rectangle moves pages: right goes back, left goes forward, within the page
	 * bounds.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		if(findViewById(R.id.flip_view) == null){
			return super.onTouchEvent(motionEvent);
		}

		if (!findViewById(R.id.single_widget_container).isShown()) {
			View v = findViewById(R.id.swipe_page_handle);
			if(v != null){
				int[] location = new int[2];
				v.getLocationOnScreen(location);
				// The handle's screen rectangle, from its on-screen location and size.
				Rect rangeRec2 = new Rect(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
				boolean bContain = rangeRec2.contains((int)motionEvent.getX(), (int)motionEvent.getY());

				if(bContain && !bIsFlipping){
					try {
						// Paging swipe detection outside the single-widget panel
						switch (mGestureDetector2.getGesture(motionEvent)) {
						case SWIPE_RIGHT:
							Log.i(tag, "onTouchEvent SWIPE_RIGHT");
							if (mCurrentPage > 1 && mPageBreakList.size() > 0) {
								mCurrentPage--;
								showPage(AnimationType.LEFT);
							}
							break;
		
						case SWIPE_LEFT:
							Log.i(tag, "onTouchEvent SWIPE_LEFT");
							if (mCurrentPage < mPageBreakList.size() - 1) {
								mCurrentPage++;
								showPage(AnimationType.RIGHT);
							}
							break;
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					Log.i(tag, "onTouchEvent exit due to flipping !");
				}
			}
		}
		return super.onTouchEvent(motionEvent);
	}

	/**
	 * Hides the soft keyboard of the current question view.
	 */
	private void hideSoftKey() {
		if (mCurrentView instanceof QuestionView) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(
					mCurrentView.getWindowToken(), 0);
			Log.i(tag, "hideSoftKey: SDK Version: " + Build.VERSION.SDK);
		}
	}

	/**
	 * The keyboard is only offered in single mode; the list manages focus itself.
	 */
	@Override
	protected void showSoftInput() {
		if (mbSingleWidget) {
			super.showSoftInput();
		}
	}

	/**
	 * A question panel 170 px high or less is taken as squeezed by the keyboard: the bottom menu
	 * is hidden in single mode but kept in list mode. The change is posted so it runs after the
	 * current layout pass.
	 */
	private void hideMenuButtonsIfKeyboard() {
		RelativeLayout singleQuestionLayout = (RelativeLayout) findViewById(R.id.rl);
		if (singleQuestionLayout != null) {
			Log.i(tag,
					"hideMenuButtonsIfKeyboard view[R.id.rl] height: "
							+ singleQuestionLayout.getHeight());
			if (singleQuestionLayout.getHeight() > 0) {
				// the single view is this short when the keyboard is shown
				if (singleQuestionLayout.getHeight() <= 170) {
					Handler mHandler = new Handler();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							View bottomMenuButton = findViewById(R.id.bottom_menu_container);
							if (!mbSingleWidget) {
								bottomMenuButton.setVisibility(View.VISIBLE);
								Log.i(tag,
										"hideMenuButtonsIfKeyboard VISIBLE due to FormView");
							} else {
								bottomMenuButton.setVisibility(View.GONE);
								Log.i(tag, "hideMenuButtonsIfKeyboard GONE");
							}

						}
					});
				} else {
					Handler mHandler = new Handler();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							View bottomMenuButton = findViewById(R.id.bottom_menu_container);
							bottomMenuButton.setVisibility(View.VISIBLE);
							Log.i(tag,
									"hideMenuButtonsIfKeyboard VISIBLE");
						}
					});
				}
			}
		}
	}

	/**
	 * Returns null for a terminal index; otherwise each level is rebuilt around the result for the
	 * next level, so the chain returned has one level fewer than the input.
	 */
	public FormIndex stepIndexOut(FormIndex index) {
		if (index.isTerminal()) {
			return null;
		} else {
			return new FormIndex(stepIndexOut(index.getNextLevel()), index);
		}
	}

	/**
	 * Rebuilds mPageBreakList as [beginning, each page-break question, end] and restores the
	 * controller index. Example: [q1, pb, q2] gives [begin, pb, end], two pages.
	 */
	private void getAllBreakPageQuestions(FormEntryController mFormEntryController) {
		Log.i(tag, "getAllBreakPageQuestions");
		FormEntryModel mFormEntryModel = mFormEntryController.getModel();

		FormIndex current = mFormEntryModel.getFormIndex();

		try {
			mFormEntryController.jumpToIndex(FormIndex
					.createBeginningOfFormIndex());

			mPageBreakList.clear();

			mPageBreakList.add(mFormEntryModel.getFormIndex());
			mFormEntryController.stepToNextEvent();
			while (mFormEntryModel.getEvent() != FormEntryController.EVENT_END_OF_FORM) {
				// page-break question
				if (mFormEntryModel.getEvent() == FormEntryController.EVENT_QUESTION
						&& mFormEntryModel
								.getQuestionPrompt(
										mFormEntryModel.getFormIndex())
								.getDataType() == Constants.DATATYPE_PAGE_BREAK) {
					mPageBreakList.add(mFormEntryModel.getFormIndex());
					FormIndex idx = mFormEntryModel.getFormIndex();
					// A page break that is the first top-level item (local index 0, instance -1)
					// would leave page 1 empty, so the beginning entry is dropped: [pb, q1] gives
					// [pb, end], one page.
					if (idx.getLocalIndex() == 0
							&& idx.getInstanceIndex() == -1) {
						mPageBreakList.remove(0);
					}
				}
				mFormEntryController.stepToNextEvent();
			}
			mPageBreakList.add(FormIndex.createEndOfFormIndex());
		} catch (OutOfMemoryError e) {
			Log.i(tag, "getAllBreakPageQuestions OutOfMemoryError");
		} catch (StackOverflowError e) {
			e.printStackTrace();
			Log.i(tag, "getAllBreakPageQuestions StackOverflowError");
		} catch (Exception e) {
			e.printStackTrace();
		}

		mFormEntryController.jumpToIndex(current);
	}

	/**
	 * Returns the template element name for the index's instance reference, or "" when there is
	 * none or the lookup throws; repeat instances of one group share it.
	 */
	private String getGroupName(FormIndex formIndex) {
		String ret = "";
		try {
			TreeReference destRef = mFormEntryModel.getForm()
					.getChildInstanceRef(formIndex);

			if (destRef != null) {
				TreeElement template = mFormEntryModel.getForm().getInstance()
						.getTemplatePath(destRef); // the prototype
				ret = template.getName();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Rebuilds the list for the current page. It walks the form from start to end into a tree:
	 * questions become leaves and each repeat group gets a group element with one child per
	 * instance. printTree then makes or refreshes views for the page, the pagination bar and
	 * add-section banner are updated, and the controller index is restored.
	 */
	@Override
	protected void showQuestionsInFullWidget() {
		Log.i(tag, "showQuestionsInFullWidget mCurrentPage: " + mCurrentPage);
		if (mFormEntryController == null) {
			return;
		}
		try {
			// Facings tables are reset before the walk when the store id has changed.
			refreshFacingsTables();
			FormLoaderTask formLoaderTask = new FormLoaderTask();
			formLoaderTask.setFormLoaderListener(this);
			// Runs before the walk below, so the walk reads the form as this call leaves it.
			formLoaderTask.createRepeatSectionN(mFormEntryController, false);

			// The walk keeps currentView as a cursor that moves down into repeat instances and
			// back up when a group ends.
			TreeIndexElement treeView = new TreeIndexElement("root");
			TreeIndexElement currentView = treeView;
			// Maps group name to whether the walk is currently inside an instance of that group.
			Hashtable<String, Boolean> repeatList = new Hashtable<String, Boolean>();

			FormIndex current = mFormEntryModel.getFormIndex(); // remember where
			// we are
			mFormEntryController.jumpToIndex(FormIndex
					.createBeginningOfFormIndex()); // jump to beginning

			FormIndex fi = mFormEntryModel.getFormIndex();
			// getAllBreakPageQuestions walks the form itself and puts the controller back at the
			// beginning, so fi stays valid here.
			mPageBreakList.clear();
			// load all the break page questions
			getAllBreakPageQuestions(mFormEntryController);
			emptyGroupIdx = null;
			mNewRepeatIdx.clear();
			FormEntryCaption fc;
			do {
				fi = mFormEntryModel.getForm().incrementIndex(fi);
				String groupName = getGroupName(fi);
				fc = mFormEntryModel.getCaptionPrompt(fi);
				boolean bStartRepeat = false;
				if (groupName != null && repeatList.get(groupName) != null) {
					bStartRepeat = (repeatList.get(groupName));
				}

				switch (mFormEntryModel.getEvent(fi)) {
				case FormEntryController.EVENT_BEGINNING_OF_FORM:
					break;
				case FormEntryController.EVENT_END_OF_FORM:
					break;

				case FormEntryController.EVENT_QUESTION:
					TreeIndexElement elm = new TreeIndexElement(fc
							.getLongText(), fi);
					// Questions marked hidden on mobile get no tree node and so no view.
					if (!mFormEntryModel.getQuestionPrompt(fi).isHideInMobile()) {
						currentView.addChild(elm, true);
					}
					break; // question

				// A group with no instances (multiplicity 0) that may be created. While
				// bPlaceHolder is false a first instance is created and the cursor moves into it;
				// otherwise only a placeholder node without an index is added, which printTree
				// shows as hidden header and end rows.
				case FormEntryController.EVENT_PROMPT_NEW_REPEAT:
					if (mFormEntryModel.canCreateModelIfNecessary(fi)
							&& fc.getMultiplicity() == 0) {
						// Records the first such group that lies on the current page, is relevant
						// and is not a table.
						if (fi.compareTo(mPageBreakList.get(mCurrentPage - 1)) > 0
								&& fi.compareTo(mPageBreakList
										.get(mCurrentPage)) <= 0
								&& emptyGroupIdx == null
								&& mFormEntryModel.isIndexRelevant(fi)
								&& !CommonUtils.getInstance().isTableGroup(
										mFormEntryModel, fi)) {
							emptyGroupIdx = fi;
						}
						Log.i(tag,
								"showQuestionsInFullWidget canCreateModelIfNecessary true");
						if (!bPlaceHolder) {
							if (!CommonUtils.getInstance().isTableGroup(
									mFormEntryModel, fi)) {
								mFormEntryController.newRepeat(fi);
								elm = new TreeIndexElement(fi.toString(), groupName);
								currentView.addChild(elm, false);
								TreeIndexElement repeatElm = new TreeIndexElement(groupName, fi);
								elm.addChild(repeatElm);
								currentView = repeatElm;
								repeatList.put(groupName, new Boolean(true));
							}
						} else {
							elm = new TreeIndexElement(fi.toString(),groupName);
							currentView.addChild(elm, false);
						}
					}

					else {
						// Otherwise the group's instances have ended: climb from the instance node
						// past the group node, back to the group's parent.
						if (currentView != null && bStartRepeat) {
							currentView = currentView.getParent()
									.getParent();
							if (currentView == null) {
								currentView = treeView;
							}
							repeatList.put(groupName, new Boolean(false));
						}
					}

					break;

				// The first instance of a group adds the group node, with table and checklist
				// flags, and records its add-new index; later instances climb back to that group
				// node. Example: two instances of G give G with children instance1 and instance2.
				case FormEntryController.EVENT_REPEAT:
					if (!bStartRepeat) {
						repeatList.put(groupName, new Boolean(true));
						elm = new TreeIndexElement(fi.toString(), groupName);
						elm.setTable(CommonUtils.getInstance()
								.isTableGroup(mFormEntryModel, fi));
						elm
								.setUseCheckList(CommonUtils.getInstance()
										.isUseCheckList(mFormEntryModel, fi)
										|| CommonUtils.getInstance()
												.isLUFacings(
														mFormEntryModel, fi));

						if (CommonUtils.getInstance().isTableGroup(
								mFormEntryModel, fi)) {
							elm.setValue(fi);
						}
						currentView.addChild(elm, false);
						currentView = elm;
						if (!CommonUtils.getInstance().isTableGroup(
								mFormEntryModel, fi)) {
							mNewRepeatIdx.put(elm, getAddNewFormIndex(fi));
						}
					} else {
						currentView = currentView.getParent();
					}
					// Each instance gets its own node holding its index, and the cursor moves into
					// it.
					elm = new TreeIndexElement(groupName, fi);
					currentView.addChild(elm, true);
					currentView = elm;
					break;
				}
			} while (fi.isInForm());
			mFormEntryController.jumpToIndex(current);

			PaginationView pg = (PaginationView) findViewById(R.id.paginationview);
			// More than two entries means at least two pages, so the pagination bar is shown.
			if (mPageBreakList.size() > 2) {
				pg.setVisibility(View.VISIBLE);
				pg.setPageCount(mPageBreakList, mFormEntryModel);
				pg.setSelectedIndex(mCurrentPage);
				if (findViewById(R.id.paginationview_cont) != null) {
					findViewById(R.id.paginationview_cont).setVisibility(
							View.VISIBLE);
				}
			} else {
				pg.setVisibility(View.GONE);
				if (findViewById(R.id.paginationview_cont) != null) {
					findViewById(R.id.paginationview_cont).setVisibility(
							View.GONE);
				}
			}

			refreshControllingMenuButton();

			printTree(treeView, 0, null);
			LinearLayout parent = (LinearLayout) findViewById(R.id.full_widget_container);
			// The banner shows when no visible view comes before the first question at or after
			// the empty group, or when the list is empty.
			if (emptyGroupIdx != null) {
				boolean bEmpty = true;
				for (int i = 0; i < parent.getChildCount(); i++) {
					View v = parent.getChildAt(i);
					if (v instanceof TabletQuesionView
							&& ((TabletQuesionView) v).getFormIndex().compareTo(
									emptyGroupIdx) >= 0) {
						break;
					} else if (v.getVisibility() == View.VISIBLE) {
						bEmpty = false;
						break;
					}
				}
				if (bEmpty) {
					fc = mFormEntryModel.getCaptionPrompt(emptyGroupIdx);
					findViewById(R.id.add_new_sectione_container).setVisibility(
							View.VISIBLE);
					((TextView) findViewById(R.id.add_new_section))
							.setText(getString(R.string.add_new_section, fc
									.getLongText()));
					((TextView) findViewById(R.id.add_new_section))
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// Creates the first instance, copies default media, moves on
									// and rebuilds so the new section appears.
									mFormEntryController
											.newRepeat(emptyGroupIdx);
									copyDefaultMediaFiles(mFormEntryModel
											.getForm(), true);
									showNextView();
									showQuestionsInFullWidget();
								}
							});

				} else {
					findViewById(R.id.add_new_sectione_container).setVisibility(
							View.GONE);
				}
			} else {
				findViewById(R.id.add_new_sectione_container).setVisibility(
						View.GONE);
			}
			// The thumbnail is taken only on the first build of this session.
			if (!bPlaceHolder) {
				saveFormThumbnail();
			}

			bPlaceHolder = true;
			Log.i(tag, "showQuestionsInFullWidget total of view: "
					+ parent.getChildCount());
			Log
					.i(tag, "showQuestionsInFullWidget current index: "
							+ current);

			mFormEntryController.jumpToIndex(current); // return to where we once
			// were
		} catch (OutOfMemoryError e) {
			// Any failure ends the flip state so swipes and redraws are not blocked for good.
			bIsFlipping = false;
			e.printStackTrace();
		} catch (StackOverflowError e) {
			bIsFlipping = false;
			e.printStackTrace();
		} catch (Exception e) {
			bIsFlipping = false;
			e.printStackTrace();
		}
		findViewById(R.id.flip_progress_bar).setVisibility(View.GONE);

		// Runs after every build, so views left from another page are dropped even after an error.
		removeViewIfNotOnPage();
	}

	/**
	 * Drops every view and cache, since page bounds and views are rebuilt together. With the flip
	 * view ready and a left or right move, the flip runs and the list is rebuilt when it
	 * completes; otherwise the list is rebuilt after PROCESSING_DIALOG_DELAY and the current
	 * question highlighted.
	 */
	private void showPage(final AnimationType from) {
		boolean flipNext = true;
		try {
			switch (from) {
			case RIGHT:
				AnimationUtils.loadAnimation(this, R.anim.push_left_in);
				AnimationUtils.loadAnimation(this, R.anim.push_left_out);
				flipNext = true;
				break;
			case LEFT:
				AnimationUtils.loadAnimation(this, R.anim.push_right_in);
				AnimationUtils.loadAnimation(this, R.anim.push_right_out);
				flipNext = false;
				break;
			default:
				AnimationUtils.loadAnimation(this, R.anim.fade_in);
				AnimationUtils.loadAnimation(this, R.anim.fade_out);
				break;
			}
			
			mFormIndexQuestionViewList.clear();
			mRepeatViewList.clear();
			mEndRepeatViewList.clear();

			mPageBreakList.clear();
			mFixedTableViewList.clear();
			
			HorizontalScrollView view = (HorizontalScrollView) findViewById(R.id.HorizontalScrollView01);
			LinearLayout parent = (LinearLayout) findViewById(R.id.full_widget_container);

			if (from != AnimationType.FADE
					&& CommonUtils.getInstance().isFlipViewReady()) {
				bIsFlipping = true;
					
				Handler handler = new Handler() {
		            @Override
		            public void handleMessage(Message msg) {
		                if(msg == null) return;
		               	if(msg.what == FlipView.START_FLIP){
		               		
		               	}else if(msg.what == FlipView.COMPLETED_FLIP){
		               		// The rebuild waits for the flip to finish, then runs after a short
		               		// delay so the processing dialog can draw.
		               		bIsFlipping = false;
							Handler mHandler = new Handler();
							mHandler.postDelayed(new Runnable(){
								public void run(){
									showQuestionsInFullWidget();
			
									findViewById(R.id.widget_full_view).invalidate();
									if (findViewById(R.id.form_view_footer_container) != null) {
										findViewById(R.id.form_view_footer_container).invalidate();
									}
									removeDialog(PROCESSING_DIALOG);
									Log.i(tag,"removeDialog PROCESSING_DIALOG A2");
								}
							}, PROCESSING_DIALOG_DELAY);
		               	}
		            }
		        };
		        Log.i(tag, "showDialog PROCESSING_DIALOG A2");
				showDialog(PROCESSING_DIALOG);
				((FlipView) findViewById(R.id.flip_view)).runFlip(flipNext, handler, findViewById(R.id.form_view_container));
			}
			
			Log.i(tag, "showDialog PROCESSING_DIALOG A1");
			showDialog(PROCESSING_DIALOG);
			cleanUpViews();
			
			doFormsLinearLayout insideWidgetCont = (doFormsLinearLayout) findViewById(R.id.inside_widget_container);
			View currFocus = insideWidgetCont.getCurrentFocus();
			Log.i(tag, "showPage currFocus: " + currFocus);
			
			// Raised around the removal, so edit events fired as views detach do not trigger a
			// redraw.
			bIsFlipping = true;
			parent.removeAllViews();
			bIsFlipping = false;

			((ScrollView) findViewById(R.id.widget_full_view)).scrollTo(0, 0);

			if(from == AnimationType.FADE || !CommonUtils.getInstance().isFlipViewReady()){
				Handler mHandler = new Handler();
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						showQuestionsInFullWidget();
	
						FormIndex formIndex = mFormEntryModel.getFormIndex();
						if (mFormEntryModel.getForm().getChild(formIndex) instanceof QuestionDef) {
							if (!formIndex.isBeginningOfFormIndex()
									&& !formIndex.isEndOfFormIndex()) {
								if (mFormEntryModel.getQuestionPrompt(formIndex)
										.getTreeElement() != null) {
									// Highlights only a real question with a tree element; a score
									// table in list mode is left unselected.
									if (mbSingleWidget
											|| mFormEntryModel
													.getQuestionPrompt(formIndex)
													.getAction() < 0) {
										if (!mbSingleWidget
												&& mFormEntryModel
														.getQuestionPrompt(formIndex)
														.isScoreTable()) {
										} else {
											setSelectedIntactByFormIndex(
													mFormEntryModel.getFormIndex(),
													1000);
										}
									}
								}
							}
						}
						showSoftInput();
						removeDialog(PROCESSING_DIALOG);
						Log.i(tag,"removeDialog PROCESSING_DIALOG A1");
					}
				}, PROCESSING_DIALOG_DELAY);
			}
		} catch (OutOfMemoryError e) {
			bIsFlipping = false;
			findViewById(R.id.flip_progress_bar).setVisibility(View.GONE);
			e.printStackTrace();
		} catch (StackOverflowError e) {
			bIsFlipping = false;
			findViewById(R.id.flip_progress_bar).setVisibility(View.GONE);
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			bIsFlipping = false;
			findViewById(R.id.flip_progress_bar).setVisibility(View.GONE);
		}
	}

	/**
	 * Adds or refreshes views for the tree's children on the current page, recursing into groups.
	 * v is the anchor: new views go in front of it, which keeps a repeat's content before its end
	 * row; when v is null they are appended. deep is passed to the views.
	 */
	private void printTree(TreeIndexElement tree, int deep, View v) {
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);

		LinearLayout parent = (LinearLayout) findViewById(R.id.full_widget_container);
		FormIndex formIdx = null;
		TabletRepeatQuesionView qv;
		try {
			TreeIndexElement child;
			for (int i = 0; i < tree.getNumChildren(); i++) {
				child = tree.getChildAt(i);

				formIdx = child.getValue();
				// Children are in form order, so ones at or before the page start are skipped and
				// the first past the page end stops the loop.
				if (formIdx != null && mPageBreakList.size() > 0) {
					if (formIdx.compareTo(mPageBreakList.get(mCurrentPage - 1)) <= 0) {
						continue;
					} else if (formIdx
							.compareTo(mPageBreakList.get(mCurrentPage)) > 0) {
						break;
					}
				}
				// Tables are reused by name and refreshed, or created only when relevant.
				if (child.isTable()) {
					if (mFixedTableViewList.containsKey(child.getName())) {
						FixedTableQuesionView qv1 = mFixedTableViewList.get(child
								.getName());
						qv1.setAnswer(child, mFormEntryModel);
						if (!mFormEntryController.getModel().isIndexRelevant(
								formIdx)) {
							qv1.setVisibility(View.GONE);
						} else {
							qv1.setVisibility(View.VISIBLE);
						}
						if (formIdx
								.compareTo(mPageBreakList.get(mCurrentPage)) > 0) {
							qv1.setVisibility(View.GONE);
						}
					} else {
						if (mFormEntryController.getModel().isIndexRelevant(
								formIdx)) {
							FixedTableQuesionView qv1 = new FixedTableQuesionView(this,
									child.getAltValue(), child, mFormEntryModel, child
											.isUseCheckList(), tableCellClickListener,
									scoreCardChangeListener,
									questionViewChangeListener, mInstancePath);
							if (CommonUtils.getInstance().isLUFacings(
									mFormEntryModel, formIdx)) {
								parent.addView(qv1, getViewPositionByFormIndex(formIdx));
							} else {
								parent.addView(qv1, getViewPositionByFormIndex(formIdx));
							}
							mFixedTableViewList.put(child.getName(), qv1);
							if (formIdx.compareTo(mPageBreakList
									.get(mCurrentPage)) > 0) {
								qv1.setVisibility(View.GONE);
							}
						}
					}
				}
				/**
				 * Process leaf event
				 */
				else if (child.isLeaf()) {
					TabletQuesionView qv1 = null;

					// Without an index this leaf is a placeholder for a repeat with no instances;
					// its header and end rows exist but stay hidden.
					if (formIdx == null) { // deal with non-previously-opened
											// repeat
						if (!mRepeatViewList.containsKey(child.getName())) {
							qv = new TabletRepeatQuesionView(
									this,
									getString(R.string.entering_repeat_tablet,
											child.getAltValue()), deep);
							if (v != null) {
								parent.addView(qv, parent.indexOfChild(v));
							} else {
								parent.addView(qv);
							}
							mRepeatViewList.put(child.getName(), qv);
							qv.setVisibility(View.GONE);
						} else {
							mRepeatViewList.get(child.getName()).setVisibility(
									View.GONE);
						}

						if (!mEndRepeatViewList.containsKey(child.getName())) {
							qv = new TabletRepeatQuesionView(
									this,
									getString(R.string.end_of_repeatable_section,
											child.getAltValue()), deep);
							if (v != null) {
								parent.addView(qv, parent.indexOfChild(v));
							} else {
								parent.addView(qv);
							}
							mEndRepeatViewList.put(child.getName(), qv);
							qv.setVisibility(View.GONE);
						} else {
							mEndRepeatViewList.get(child.getName())
									.setVisibility(View.GONE);
						}
					}
					/**
					 * Normal question processing
					 */
					else {
						// Page-break questions get no view, and an irrelevant question gets a
						// dummy view so later relevance changes have a slot.
						qv1 = (TabletQuesionView) getQuestionViewByIndex(formIdx);
						// skip page-break questions
						if (mFormEntryModel.getEvent(formIdx) == FormEntryController.EVENT_QUESTION
								&& mFormEntryModel.getQuestionPrompt(formIdx)
										.getDataType() != Constants.DATATYPE_PAGE_BREAK) {
							if (qv1 == null) {
								if (mFormEntryController.getModel()
										.isIndexRelevant(formIdx)) {
									qv1 = new TabletQuesionView(
											mFormEntryModel
													.getQuestionPrompt(formIdx),
											this, mInstancePath, deep);
									qv1.setOnClickListener(this);
								} else {
									// Create fake QuestionView to display for
									// non
									// relevant
									Log
											.i(
													tag,
													"printTree create dummy question for non relevant "
															+ formIdx
															+ ", name: "
															+ mFormEntryModel
																	.getQuestionPrompt(
																			formIdx)
																	.getDataName());
									qv1 = new TabletQuesionView(
											mFormEntryModel
													.getQuestionPrompt(formIdx),
											this, mInstancePath, deep, true);
								}
								if (v != null) {
									parent.addView(qv1, parent.indexOfChild(v));
								} else {
									parent.addView(qv1);
								}

								mFormIndexQuestionViewList.put(formIdx, qv1);
							} else if (!qv1.isDummy()) {
								qv1.setAnswer(mFormEntryModel
										.getQuestionPrompt(formIdx));
							} else if (mFormEntryController.getModel()
									.isIndexRelevant(formIdx)) {
								Log
										.i(tag,
												"printTree re-create question from dummy "
														+ formIdx);
								// A dummy whose question has become relevant is replaced by a real
								// view in the same position.
								TabletQuesionView newQv = new TabletQuesionView(
										mFormEntryModel
												.getQuestionPrompt(formIdx),
										this, mInstancePath, deep);
								newQv.setOnClickListener(this);
								parent.addView(newQv, parent.indexOfChild(qv1));
								parent.removeView(qv1);

								removeQuestionViewByIndex(formIdx);
								qv1 = newQv;
								mFormIndexQuestionViewList.put(formIdx, qv1);
							}

							// Visibility follows relevance on every pass; anything past the page
							// end stays hidden.
							if (!mFormEntryController.getModel()
									.isIndexRelevant(formIdx)) {
								qv1.setVisibility(View.GONE);
							} else {
								qv1.setVisibility(View.VISIBLE);
							}
							if (formIdx.compareTo(mPageBreakList
									.get(mCurrentPage)) > 0) {
								qv1.setVisibility(View.GONE);
							}
						}
					}
				}
				/**
				 * Process Group or Repeat event
				 */
				else {
					// A repeat group node without an index: header row, its instances placed
					// before the end row, then the end row. Both rows show only when some child is
					// visible.
					if (formIdx == null) {
						if (!mRepeatViewList.containsKey(child.getName())) {
							qv = new TabletRepeatQuesionView(
									this,
									getString(R.string.entering_repeat_tablet,
											child.getAltValue()), deep);
							if (v != null) {
								parent.addView(qv, parent.indexOfChild(v));
							} else {
								parent.addView(qv);
							}
							mRepeatViewList.put(child.getName(), qv);
						}

						// Using the end row as the anchor places the children between the header
						// and end rows.
						if (mEndRepeatViewList.containsKey(child.getName())) {
							printTree(child, deep + 1, mEndRepeatViewList
									.get(child.getName()));
						} else {
							printTree(child, deep + 1, v);
						}

						if (child.getNumChildren() > 0) {
							if (mRepeatViewList.containsKey(child.getName())) {
								mRepeatViewList.get(child.getName())
										.setVisibility(View.VISIBLE);
							}
							if (mEndRepeatViewList.containsKey(child.getName())) {
								mEndRepeatViewList.get(child.getName())
										.setVisibility(View.VISIBLE);
							}
						}

						if (!mEndRepeatViewList.containsKey(child.getName())) {
							qv = new TabletRepeatQuesionView(this,
									getString(R.string.end_of_repeatable_section,
											child.getAltValue()), deep);
							if (v != null) {
								parent.addView(qv, parent.indexOfChild(v));
							} else {
								parent.addView(qv);
							}
							mEndRepeatViewList.put(child.getName(), qv);
							qv.setVisibility(View.GONE);
						} else {
							qv = mEndRepeatViewList.get(child.getName());
						}
						// Wires the delete and add buttons on the end row for this group.
						refreshDeleteSectionControls(child, qv);
						refreshAddNewSectionControls(child, qv);
						if (child.getNumChildren() > 0) {
							boolean hasVisibleChild = isVisibleChildren(child);
							if (mRepeatViewList.containsKey(child.getName())) {
								if (hasVisibleChild) {
									mRepeatViewList.get(child.getName())
											.setVisibility(View.VISIBLE);
								} else {
									mRepeatViewList.get(child.getName())
											.setVisibility(View.GONE);
								}
							}
							if (mEndRepeatViewList.containsKey(child.getName())) {
								if (hasVisibleChild) {
									mEndRepeatViewList.get(child.getName())
											.setVisibility(View.VISIBLE);
								} else {
									mEndRepeatViewList.get(child.getName())
											.setVisibility(View.GONE);
								}
							}
						}
					} else {
						getAddNewFormIndex(formIdx);
						// A repeat instance gets one header view per index; children are laid out
						// at the same depth.
						qv = (TabletRepeatQuesionView) getQuestionViewByIndex(formIdx);
						if (qv == null) {
							int multiplicity = mFormEntryModel
									.getCaptionPrompt(formIdx)
									.getMultiplicity() + 1;
							qv = new TabletRepeatQuesionView(this, mFormEntryModel
									.getCaptionPrompt(formIdx), deep);

							if (v != null) {
								parent.addView(qv, parent.indexOfChild(v));
							} else {
								parent.addView(qv);
							}
							mFormIndexQuestionViewList.put(formIdx, qv);
						}
						if (!mFormEntryController.getModel().isIndexRelevant(
								formIdx)) {
							qv.setVisibility(View.GONE);
						} else {
							qv.setVisibility(View.VISIBLE);
						}
						if (formIdx.compareTo(mPageBreakList.get(mCurrentPage)) > 0) {
							qv.setVisibility(View.GONE);
						}
						printTree(child, deep, v);
					}
				}

			}
		} catch (Exception e) {
			// Any failure here finishes the activity.
			Log.i(tag, "printTree Exception");
			e.printStackTrace();
			finish();
		} catch (OutOfMemoryError e) {
			Log.i(tag, "printTree OutOfMemoryError:");
			e.printStackTrace();
			finish();
		} catch (StackOverflowError e) {
			Log.i(tag, "printTree StackOverflowError");
			e.printStackTrace();
			finish();
		}

		parent.invalidate();

		findViewById(R.id.widget_full_view);
	}

	/**
	 * Depth-first check that shows or hides nested repeat headers on the way. A nested node with a
	 * view is visible if any descendant is; a node without an index is searched through; a leaf
	 * counts when its view is visible. The first visible child returns true at once.
	 */
	private boolean isVisibleChildren(TreeIndexElement child) {
		boolean hasVisibleChild = false;
		for (int k = 0; k < child.getNumChildren(); k++) {
			TreeIndexElement childElm = child.getChildAt(k);
			FormIndex childIdx = childElm.getValue();
			View childView = getQuestionViewByIndex(childIdx);
			if (childElm.getNumChildren() > 0 && childView != null) {
				hasVisibleChild = isVisibleChildren(childElm);
				if (hasVisibleChild) {
					childView.setVisibility(View.VISIBLE);
					return hasVisibleChild;
				} else {
					childView.setVisibility(View.GONE);
				}
			} else if (childElm.getNumChildren() > 0 && childIdx == null) {
				hasVisibleChild = isVisibleChildren(childElm);
			} else {
				if (childView != null && childView.getVisibility() == View.VISIBLE) {
					return true;
				}
			}
		}
		return hasVisibleChild;
	}

	/**
	 * Hint and form buttons carry an action code: 0 and 5 jump to a question or page, 6 saves and
	 * sends up to that question, other codes go to processActionEvent. A tap with no action (-1)
	 * selects the tapped question.
	 */
	@Override
	public void onClick(View v) {
		Log.i(tag, "onClick: " + v.toString());
		int action = -1;
		HintImageView hintView = null;
		doFormsButton formButton = null;
		FormEntryPrompt entryPrompt = null;

		// The save-and-send button sends at once, with the check limited to its prompt's index, or
		// to none when it has no prompt.
		if (v instanceof doFormsButton) {
			formButton = (doFormsButton) v;
			if (formButton.getId() == R.id.hint_button) {
				action = ((doFormsButton) v).getFormEntryPrompt().getAction();
				entryPrompt = ((doFormsButton) v).getFormEntryPrompt();
			} else if (formButton.getId() == R.id.save_and_send_button) {
				Log.i(tag, "onClick: save_and_send_button");
				bSaveAndSendCheckUntilCurrent = true;
				if (formButton.getFormEntryPrompt() != null) {
					mCurrentIndex = formButton.getFormEntryPrompt().getIndex();
				} else {
					mCurrentIndex = null;
				}
				Log.i(tag, "onClick: mCurrentIndex: " + mCurrentIndex);
				saveAndSend(false);
				return;
			}
		} else if (v instanceof HintImageView) {
			hintView = (HintImageView) v;
			action = hintView.getFormEntryPrompt().getAction();
			entryPrompt = hintView.getFormEntryPrompt();
		}

		Log.i(tag, "onClick: action = " + action);
		if (action >= 0) {
			clearFocusAndHideKeyboard();
			switch (action) {
			case 0:
			case 5:
				// jump to question or jump to page
				Log.i(tag,
						"action: ACTION_JUMP_TO_QUESTION or ACTION_JUMP_TO_PAGE");
				if (hintView != null) {
					mFormEntryController.jumpToIndex(hintView
							.getFormEntryPrompt().getIndex());
					processActionJumpTo(hintView.getFormEntryPrompt());
				} else if (formButton != null) {
					mFormEntryController.jumpToIndex(formButton
							.getFormEntryPrompt().getIndex());
					processActionJumpTo(formButton.getFormEntryPrompt());
				}
				break;
			case 6:
				// save and send
				bSaveAndSendCheckUntilCurrent = true;
				if (hintView != null) {
					mCurrentIndex = hintView.getFormEntryPrompt().getIndex();
				} else if (formButton != null) {
					mCurrentIndex = formButton.getFormEntryPrompt().getIndex();
				}
				saveAndSend(false);
				break;
			default:
				processActionEvent(entryPrompt);
			}
		} else {
			setSelectedIntactByView(v);
		}
	}

	@Override
	protected boolean refreshCurrentPage() {
		boolean ret = false;
		getAllBreakPageQuestions(mFormEntryController);
		FormIndex currentIdx = mFormEntryModel.getFormIndex();
		// Finds i with the current index in (entry i-1, entry i]. Example: [begin, pbA, pbB, end]
		// with the index between pbA and pbB gives page 2; a changed page fades in.
		for (int i = 1; i < mPageBreakList.size(); i++) {
			if (currentIdx != null && currentIdx.compareTo(mPageBreakList.get(i - 1)) > 0
					&& currentIdx.compareTo(mPageBreakList.get(i)) <= 0) {
				if (i != mCurrentPage) {
					mCurrentPage = i;
					showPage(AnimationType.FADE);
					ret = true;
				}
				break;
			}
		}
		// The beginning index is never greater than entry 0, so it is mapped to page 1 here.
		if (currentIdx.isBeginningOfFormIndex() && mCurrentPage != 1) {
			mCurrentPage = 1;
			showPage(AnimationType.FADE);
			ret = true;
		}
		return ret;
	}

	@Override
	protected void refreshFullWidgets() {
		FormIndex formIndex = mFormEntryModel.getFormIndex();
		if (mFormEntryModel.getForm().getChild(formIndex) instanceof QuestionDef) {
			if (!formIndex.isBeginningOfFormIndex()
					&& !formIndex.isEndOfFormIndex()) {
				if (mbSingleWidget
						|| mFormEntryModel.getQuestionPrompt(formIndex)
								.getAction() < 0) {
					setSelectedIntactByFormIndex(formIndex, 1000);
				}
			}
		}
	}

	/**
	 * Opens the question whose view contains the tapped view in the single panel, then moves the
	 * highlight to the tapped view.
	 */
	private void setSelectedIntactByView(View view) {
		Enumeration<FormIndex> k = mFormIndexQuestionViewList.keys();
		while (k.hasMoreElements()) {
			FormIndex key = k.nextElement();
			if (!(mFormIndexQuestionViewList.get(key) instanceof TabletQuesionView)) {
				continue;
			}
			TabletQuesionView questionView = (TabletQuesionView) mFormIndexQuestionViewList
					.get(key);
			boolean bBreak = questionView.containsQuestionIntact(view);
			if (bBreak) {
				Log.i(tag, "contains intact !!!! ");
				mFormEntryController.jumpToIndex(key);
				refreshCurrentView();
				toggleSingleOrFullWidget(true);
				break;
			}
		}

		if (view != lastSelected) {
			view.setSelected(true);
			if (lastSelected != null) {
				lastSelected.setSelected(false);
			}
			lastSelected = view;
		}
	}

	/**
	 * Moves to an action's target. When the target comes before the current question, the answer
	 * is saved with constraints through the single-mode path; if that fails the page and highlight
	 * are refreshed and nothing moves. Targets at or before the current index step to the next
	 * non-group event; later targets are jumped to.
	 */
	private void processActionMoveNext(final FormIndex formIndex) {
		Log.d(tag, "processActionMoveNext: " + formIndex);
		if (mFormEntryModel.getEvent() != FormEntryController.EVENT_END_OF_FORM) {
			FormIndex curIndex = mFormEntryModel.getFormIndex();
			Log.d(tag, "processActionMoveNext: Current Index: " + curIndex
					+ "mbSingleWidget = " + mbSingleWidget);
			if (currentPromptIsQuestion()) {
				if (formIndex.compareTo(curIndex) < 0) { // If the target is
															// before the
															// current index
					mbSingleWidget = true;
					// Setting single mode makes saveCurrentAnswer use the base-class path that
					// checks constraints.
					if (!saveCurrentAnswer(true)) {
						// An answer constraint was violated, so we need to
						// display the proper toast().
						mbSingleWidget = false;
						refreshCurrentPage();
						refreshFullWidgets();
						return;
					}
					mbSingleWidget = false;
				}

			}

			if (formIndex.compareTo(curIndex) <= 0) {
				Log.d(tag, "formIndex.compareTo(curIndex): "
						+ formIndex.compareTo(curIndex));
				getNextNotGroupEvent();
				refreshCurrentPage();
				refreshFullWidgets();
			} else {
				mFormEntryController.jumpToIndex(formIndex);
				refreshCurrentView();
				toggleSingleOrFullWidget(false);
			}
		}
	}

	private void setSelectedIntactByFormIndex(FormIndex index, int delay) {
		Log.i(tag, "setSelectedIntactByFormIndex index:" + index);
		doFormsLinearLayout insideWidgetCont = (doFormsLinearLayout) findViewById(R.id.inside_widget_container);
		View currFocus = traverseQuestionWidget(insideWidgetCont, index);
		Log.i(tag, "setSelectedIntactByFormIndex currFocus: " + currFocus);

		// In list mode a form-view widget for the index gets focus; if it refuses, the keyboard is
		// hidden instead.
		if (currFocus instanceof IFormViewQuestionWidget && !mbSingleWidget) {
			if (currFocus instanceof IFormViewQuestionWidget) {
				final boolean bReq = currFocus.requestFocus();
				Log.i(tag, "setSelectedIntactByFormIndex requestFocus: " + bReq);
				if (!bReq) {
					clearFocusAndHideKeyboard();
				}
			}
		} else {
			// Repeat headers cannot be selected, so the method ends there.
			QuestionView tmpQv = getQuestionViewByIndex(index);
			if (tmpQv instanceof TabletRepeatQuesionView) {
				Log.e(tag,
						"setSelectedIntactByFormIndex return due to TabletRepeatQuesionView");
				return;
			}
			TabletQuesionView qv = (TabletQuesionView) tmpQv;
			if (qv != null) {
				// Set view intact selected
				final View intact = qv.getIntactView();
				// The question's selectable area is highlighted and scrolled to after the delay.
				if (intact != null) {
					intact.setSelected(true);
					if (intact != lastSelected && lastSelected != null) {
						lastSelected.setSelected(false);
					}
					lastSelected = intact;
					scrollToCurrentQuestion(qv, delay);
				}

			} else {
				// On the beginning or end there is nothing to select; the beginning also scrolls
				// to the top.
				if (lastSelected != null
						&& (mFormEntryModel.getEvent(index) == FormEntryController.EVENT_BEGINNING_OF_FORM || mFormEntryModel
								.getEvent(index) == FormEntryController.EVENT_END_OF_FORM)) {
					lastSelected.setSelected(false);
					lastSelected = null;
					if (mFormEntryModel.getEvent(index) == FormEntryController.EVENT_BEGINNING_OF_FORM) {
						((ScrollView) findViewById(R.id.widget_full_view))
								.scrollTo(0, 0);
					}
				}
			}

			// A question inside a table selects its cell and the table becomes the highlighted
			// view.
			Enumeration<String> k = mFixedTableViewList.keys();
			while (k.hasMoreElements()) {
				String key = k.nextElement();
				FixedTableQuesionView ft = mFixedTableViewList.get(key);
				if (ft.containsQuestion(index)) {
					ft.setSelectedCell(index);

					ft.setSelected(true);
					if (ft != lastSelected && lastSelected != null) {
						lastSelected.setSelected(false);
					}
					lastSelected = ft;
					scrollToCurrentQuestion(ft, delay);
					break;
				}
			}

		}

	}

	/**
	 * Clear focus and hide keyboard if necessary.
	 * 
	 */
	private void clearFocusAndHideKeyboard() {
		// Hides the keyboard and moves focus to the container when an edit text or form-view
		// widget holds it.
		final doFormsLinearLayout insideWidgetCont = (doFormsLinearLayout) findViewById(R.id.inside_widget_container);
		View currFocus = insideWidgetCont.getCurrentFocus();
		Log.d(tag, "clearFocusAndHideKeyboard currFocus:" + currFocus);
		if (currFocus instanceof EditText
				|| currFocus instanceof IFormViewQuestionWidget) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(
					currFocus.getWindowToken(), 0);

			Log.d(tag, "clearFocusAndHideKeyboard clear focus: " + currFocus);
			insideWidgetCont.requestFocus();
		}
	}

	/**
	 * Scrolls to y = header height - 10 + the view's top, or the selected cell's top for tables.
	 * Example: 50 - 10 + 400 = 440. A positive delay waits so the view has been laid out.
	 */
	private void scrollToCurrentQuestion(final View qv, int delay) {
		if (delay > 0) {
			Handler mHandler = new Handler();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						TextView titleName = (TextView) findViewById(R.id.form_name);
						TextView view1 = (TextView) findViewById(R.id.required_title);
						float offsetY = titleName.getHeight() - 10;
						int intX = qv.getLeft();
						int intY = qv.getTop();
						if (qv instanceof FixedTableQuesionView) {
							intY = ((FixedTableQuesionView) qv).getCellTop();
						}
						Log.i(tag, "scrollTo with delay");
						ScrollView scrollView = (ScrollView) findViewById(R.id.widget_full_view);
						scrollView.scrollTo(intX, ((int) offsetY) + intY);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, delay);
		} else {
			TextView titleName = (TextView) findViewById(R.id.form_name);
			TextView view1 = (TextView) findViewById(R.id.required_title);
			float offsetY = titleName.getHeight() - 10;
			int intX = qv.getLeft();
			int intY = qv.getTop();
			if (qv instanceof FixedTableQuesionView) {
				intY = ((FixedTableQuesionView) qv).getCellTop();
			}
			ScrollView scrollView = (ScrollView) findViewById(R.id.widget_full_view);
			scrollView.scrollTo(intX, ((int) offsetY) + intY);
		}

	}

	/**
	 * Scans the keys and matches with equals only, so the result does not depend on hashCode;
	 * returns null when absent.
	 */
	private QuestionView getQuestionViewByIndex(FormIndex index) {
		Enumeration<FormIndex> k = mFormIndexQuestionViewList.keys();
		QuestionView retQv = null;
		while (k.hasMoreElements()) {
			FormIndex key = k.nextElement();
			if (key.equals(index)) {
				retQv = (QuestionView) mFormIndexQuestionViewList.get(key);
				break;
			}
		}
		return retQv;
	}

	/**
	 * Removes the entry whose key equals index.
	 */
	private QuestionView removeQuestionViewByIndex(FormIndex index) {
		Enumeration<FormIndex> k = mFormIndexQuestionViewList.keys();
		QuestionView retQv = null;
		while (k.hasMoreElements()) {
			FormIndex key = k.nextElement();
			if (key.equals(index)) {
				mFormIndexQuestionViewList.remove(key);
				break;
			}
		}
		return retQv;
	}

	@Override
	protected void saveAnswerQuestionViewByIndex(FormIndex index) {
		if (mFormEntryModel.getEvent(index) == FormEntryController.EVENT_QUESTION) {

			View qv = getQuestionViewByIndex(index);
			if (qv instanceof TabletQuesionView) {
				((TabletQuesionView) qv).setAnswer(mFormEntryModel
						.getQuestionPrompt(index));
			} else {
				Enumeration<String> k = mFixedTableViewList.keys();
				while (k.hasMoreElements()) {
					String key = k.nextElement();
					FixedTableQuesionView ft = mFixedTableViewList.get(key);
					if (ft.containsQuestion(index)) {
						ft.setAnswerForCell(index, mFormEntryModel);
					}
				}
			}
		}
	}

	/**
	 * Posted 10 ms later so the list has drawn. The file is named from the form path between the
	 * last slash and the last dot, e.g. ".../visit.xml" gives "visit.jpg", rescaled to the
	 * thumbnail size and written as JPEG at quality 100.
	 */
	private void saveFormThumbnail() {
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (FileUtils.isStorageAvailable()) {
					if (FileUtils.createFolder(GlobalConstants.FORM_THUMBNAIL_PATH)) {
						int slash = mFormPath.lastIndexOf("/")+1;
						int period2 = mFormPath.lastIndexOf(".")+1;
						String filename = mFormPath.substring(slash,period2-1);
						
						String bitmapPath = GlobalConstants.FORM_THUMBNAIL_PATH + filename+".jpg";
						
						Log.i(tag, "saveFormThumbnail thumbnail Path :"
								+ bitmapPath);
						try {
							Bitmap bmp = getScreenViewBitmap(findViewById(R.id.widget_full_view));
							Log.i(tag, "saveFormThumbnail bmp: " + bmp);
							if (bmp != null) {
								FileOutputStream fos = new FileOutputStream(bitmapPath);
								CommonUtils.getInstance()
										.rescaleBitmapAspectRatio(
												bmp,
												getResources()
														.getInteger(
																R.integer.form_thumbnail_width),
												getResources()
														.getInteger(
																R.integer.form_thumbnail_height))
										.compress(Bitmap.CompressFormat.JPEG,
												100, fos);
								fos.flush();
								fos.close();
							}
						} catch (OutOfMemoryError e) {
							Log.i(tag,"saveFormThumbnail OutOfMemoryError error :");
							e.printStackTrace();
						} catch (Exception e) {
							Log.i(tag, "saveFormThumbnail error :");
							e.printStackTrace();
						}
					}
				}
			}// end run()
		}, 10);
	}

	// Recursively finds the question widget bound to the given index.
	private View traverseQuestionWidget(ViewGroup v, FormIndex idx) {
		View foundView = null;
		try {
			for (int i = 0; i < v.getChildCount(); i++) {
				View child = v.getChildAt(i);
				// A widget matches when its question view's index equals idx; other groups are
				// searched in child order and the first match wins.
				if (child instanceof IFormViewQuestionWidget) {
					IFormViewQuestionWidget e = (IFormViewQuestionWidget) child;
					if (e.getQuesionView() != null) {
						if (e.getQuesionView().getFormIndex().equals(idx)) {
							foundView = child;
							return foundView;
						}
					}
				} else if (child instanceof ViewGroup) {
					foundView = traverseQuestionWidget((ViewGroup) child, idx);
					if (foundView != null) {
						return foundView;
					}
				}
			}
		} catch (Error e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return foundView;
	}

	/**
	 * Steps the controller forward once and fills the list with a fixed set of sample question and
	 * repeat views.
	 */
	void testLoop() {
		mFormEntryController.stepToNextEvent();
		TreeIndexElement treeView = new TreeIndexElement("root");
		TreeIndexElement child1 = new TreeIndexElement("child1");
		treeView.addChild(child1);
		TabletQuesionView qv;
		LinearLayout root = (LinearLayout) findViewById(R.id.full_widget_container);
		qv = new TabletQuesionView(
				mFormEntryModel.getQuestionPrompt(), this,
				mInstancePath,0);
		root.addView(qv);

		qv = new TabletQuesionView(
				mFormEntryModel.getQuestionPrompt(), this,
				mInstancePath,0);
		root.addView(qv);

		TabletRepeatQuesionView qv1 = new TabletRepeatQuesionView("repeat root 1",
				this, false);
		root.addView(qv1);
		qv1 = new TabletRepeatQuesionView("repeat section 1", this, true, 1);
		root.addView(qv1);
		qv = new TabletQuesionView(
				mFormEntryModel.getQuestionPrompt(), this,
				mInstancePath,1);
		root.addView(qv);
		
		qv1 = new TabletRepeatQuesionView("repeat root 2",
				this, false, 1);
		root.addView(qv1);
		qv1 = new TabletRepeatQuesionView("repeat section 2", this, true, 2);
		root.addView(qv1);
		qv = new TabletQuesionView(
				"child 4", this,
				mInstancePath,2);
		root.addView(qv);

		
		qv1 = new TabletRepeatQuesionView("repeat root 3",
				this, false, 2);
		root.addView(qv1);
		qv1 = new TabletRepeatQuesionView("repeat section 3", this, true, 3);
		root.addView(qv1);
		qv = new TabletQuesionView(
				"child 4", this,
				mInstancePath,3);
		root.addView(qv);
		
		qv = new TabletQuesionView(
				"child 5", this,
				mInstancePath,3);
		root.addView(qv);
		
		qv = new TabletQuesionView(
				mFormEntryModel.getQuestionPrompt(), this,
				mInstancePath);
		root.addView(qv);
	}
	
	/**
	 * Mirrors the scroll handle's position onto the wide content.
	 */
	@Override
	public void onScrollChanged(int x, int y, int oldx, int oldy) {
		HorizontalScrollView view = (HorizontalScrollView) findViewById(R.id.HorizontalScrollView01);
		view.scrollTo(x, y);
	}

	/**
	 * On a layout change, posted so it runs after the pass: before Froyo every list child is
	 * invalidated, and the scroll handle width becomes right plus the placeholder's width.
	 */
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (changed) {
			Handler mHandler = new Handler();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Log.i(tag, "onLayout OS version: " + Build.VERSION.SDK);
					if (Integer.valueOf(Build.VERSION.SDK).intValue() < Build.VERSION_CODES.FROYO) {
						LinearLayout parent3 = (LinearLayout) findViewById(R.id.full_widget_container);
						Log.i(tag, "onLayout invalidate intact views ");
						for (int i = 0; i < parent3.getChildCount(); i++) {
							View child = parent3.getChildAt(i);
							child.invalidate();
						}
					}
					SynchronizerScrollView scrollHandle = (SynchronizerScrollView) findViewById(R.id.horizontal_scroll_handle);
					View hScrollCnt = findViewById(R.id.menu_controlling_place_holder);
					int extraWidth = 0;
					if (hScrollCnt != null) {
						extraWidth = hScrollCnt.getWidth();
					}
					if (scrollHandle != null) {
						scrollHandle.setScrollWidth(right, extraWidth);
					}
				}
			});
		}
	}

	protected void createRepeatDialog(FormIndex fi) {
		mRepeatShow = true;
		mAlertDialog = new AlertDialog.Builder(this).create();
		DialogInterface.OnClickListener repeatListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				switch (i) {
				// Yes creates the instance at fi, creates empty nested repeats inside it, fills
				// default lookups and media, rebuilds through newRepeat, and reopens the keyboard
				// when the current view needs it.
				case DialogInterface.BUTTON1:
					try {
						dialog.dismiss();
						mFormEntryController.jumpToIndex(fi);

						mFormEntryController.newRepeat(fi);
						createAllSubGroup(fi);
						LookupUtils.getInstance().fillDefaultLookup(
								FormEntryTabletActivity.this,
								mFormEntryController, fi);
						copyDefaultMediaFiles(mFormEntryModel.getForm(), true); // Copy
																				// extra
																				// default
																				// media
						newRepeat();
						if (mCurrentView instanceof QuestionView) {
							if (((QuestionView) mCurrentView)
									.isNeededSoftkey()) {
								((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
										.toggleSoftInput(
												InputMethodManager.SHOW_FORCED,
												InputMethodManager.HIDE_IMPLICIT_ONLY);
							}

						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(tag, "createRepeatDialog onClick null");
					}
					// Swipe state is reset whether or not the creation threw.
					startTouch = new Date();
					mBeenSwiped = false;
					mRepeatShow = false;
					break;

				case DialogInterface.BUTTON2:
					dialog.dismiss();
					mBeenSwiped = false;
					mRepeatShow = false;
					break;
				}
			}
		};
		// A group's own transition text is used when set, otherwise the default "add another"
		// message.
		FormEntryCaption fep = mFormEntryModel.getCaptionPrompt(fi);
		String repeateTxt = fep.getRepeateTransitionText();
		if (repeateTxt != null && !repeateTxt.equals("")) {
			mAlertDialog.setMessage(repeateTxt);
		} else {
			mAlertDialog.setMessage(getString(R.string.add_new_add_another_repeat));
		}
		mAlertDialog.setButton(getString(R.string.yes), repeatListener);
		mAlertDialog.setButton2(getString(R.string.no), repeatListener);
		mAlertDialog.setCancelable(false);
		mAlertDialog.show();
	}

	/**
	 * Add-new works only when the last section has an answer and the model allows another
	 * instance; otherwise the listener is removed.
	 */
	private void refreshAddNewSectionControls(TreeIndexElement elm, TabletRepeatQuesionView qv) {
		if (qv != null) {
			try {
				final FormIndex fi = mNewRepeatIdx.get(elm);
				Log.i(tag, "refreshAddNewSectionControls index " + fi);

				if (isLastSectionNotEmpty(fi)
						&& mFormEntryModel.canCreateModelIfNecessary(fi)) {
					qv
							.setNewRepeatOnClickListener(new OnClickListener() {
								public void onClick(View arg0) {
									Log
											.i(tag,
													"refreshAddNewSectionControls [Add new] ");
									createRepeatDialog(fi);
								}
							});
				} else {
					qv.setNewRepeatOnClickListener(null);
				}
			} catch (Exception e) {
				Log.e(tag, "refreshAddNewSectionControls Error");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Steps back from a prompt-new-repeat index to the nearest repeat event of the same group,
	 * which is the last instance; returns null when none is found before the group changes.
	 */
	private FormIndex getQuestionInLastSection(FormIndex searchIndex) {
		FormIndex ret = null;
		Log.i(tag, "getQuestionInLastSection searchIndex , group name: "
				+ getGroupName(searchIndex));

		FormIndex fi = searchIndex;
		try {
			do {
				fi = mFormEntryModel.getForm().decrementIndex(fi);
				Log.i(tag, "getQuestionInLastSection fi , group name: "
						+ getGroupName(fi));

				if (mFormEntryController.getModel().getEvent(fi) == FormEntryController.EVENT_REPEAT
						&& getGroupName(fi) == getGroupName(searchIndex)) {
					Log.i(tag, "getQuestionInLastSection FOUND EVENT_REPEAT");
					ret = fi;
					break;
				}
			} while (fi.isInForm() && getGroupName(fi) != getGroupName(searchIndex));
		} catch (OutOfMemoryError e) {
			Log.i(tag, "getQuestionInLastSection OutOfMemoryError");
		} catch (StackOverflowError e) {
			e.printStackTrace();
			Log.i(tag, "getQuestionInLastSection StackOverflowError");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i(tag, "getQuestionInLastSection ret: " + ret);
		return ret;
	}

	/**
	 * True when the child's template element has the parent's template as its parent.
	 */
	private boolean isChildFormIndex(FormIndex parent, FormIndex child) {
		boolean ret = false;
		try {
			TreeReference destRef = mFormEntryModel.getForm()
					.getChildInstanceRef(parent);
			if (destRef != null) {
				TreeElement templatePrt = mFormEntryModel.getForm()
						.getInstance().getTemplatePath(destRef); // the
																	// prototype

				TreeReference destRefChild = mFormEntryModel.getForm()
						.getChildInstanceRef(child);
				if (destRefChild != null) {
					TreeElement templateChild = mFormEntryModel.getForm()
							.getInstance().getTemplatePath(destRefChild); // the
																			// prototype
					if (templatePrt == templateChild.getParent()) {
						ret = true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i(tag, "isChildFormIndex: " + ret);
		return ret;
	}

	/**
	 * Asks before deleting the instance at fi. The name shows a 1-based number, e.g. multiplicity
	 * 2 gives "(3)". The controller is moved to fi only to read the caption and is restored in
	 * finally.
	 */
	protected void createDeleteSectionConfirmDialog(final FormIndex fi) {
		mAlertDialog = new AlertDialog.Builder(this).create();
		FormIndex currentIndex = mFormEntryModel.getFormIndex();

		mFormEntryController.jumpToIndex(fi);
		try {
			FormEntryCaption fc = mFormEntryModel.getCaptionPrompt(fi);
			int mutiplicity = fc.getMultiplicity() + 1;
			String name = fc.getLongText() + " (" + mutiplicity
					+ ")";

			mAlertDialog.setTitle(getString(R.string.delete_repeat));
			mAlertDialog.setMessage(getString(R.string.delete_repeat_confirm,
					name));
			DialogInterface.OnClickListener quitListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {
					switch (i) {
					case DialogInterface.BUTTON1: // yes, delete

						FormEntryCaption fc = mFormEntryModel
								.getCaptionPrompt(fi);
						// Multiplicity 0 means the last instance is also the first, so it is the
						// only one: its answers are cleared instead of deleting it.
						if (fc.getMultiplicity() + 1 == 1) {
							// only section left, just clear its values
							Log
									.i(tag,
											"deleteRepeat last section: CLEAR VALUE ONLY!");
							clearAllDataOfLastSection(fi);
							showQuestionsInFullWidget();
							break;
						}
						// Deleting shifts later indexes, so the controller moves to the index
						// deleteRepeat returns and the list is rebuilt from scratch.
						FormIndex validIndex = mFormEntryController
								.deleteRepeat(fi);

						mFormEntryController.jumpToIndex(validIndex);

						LinearLayout parent = (LinearLayout) findViewById(R.id.full_widget_container);
						mFormIndexQuestionViewList.clear();
						mRepeatViewList.clear();
						mFixedTableViewList.clear();
						mEndRepeatViewList.clear();
						mPageBreakList.clear();
						cleanUpViews();
						parent.removeAllViews();

						showQuestionsInFullWidget();
						setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 1000);
						break;
					case DialogInterface.BUTTON2: // no, stay at the form
						break;
					}
				}
			};
			mAlertDialog.setCancelable(false);
			mAlertDialog
					.setButton(getString(R.string.yes), quitListener);
			mAlertDialog.setButton2(getString(R.string.no),
					quitListener);
			mAlertDialog.show();
		} finally {
			// return us to the prior state of the world
			mFormEntryController.jumpToIndex(currentIndex);
		}
	}

	/**
	 * The end row's delete button acts on the last instance, found at click time from the group's
	 * add-new index.
	 */
	private void refreshDeleteSectionControls(TreeIndexElement elm, TabletRepeatQuesionView qv) {
		if (qv != null) {
			try {
				final FormIndex index1 = mNewRepeatIdx.get(elm);
				Log.i(tag, "refreshDeleteSectionControls index " + index1);
					
					qv
					.setDeleteSectionOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							FormIndex fi = getQuestionInLastSection(index1);
							createDeleteSectionConfirmDialog(fi);
						}
					});
			} catch (Exception e) {
				Log.e(tag, "refreshDeleteSectionControls Error");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Steps back from a prompt-new-repeat index until the group changes; true on the first
	 * relevant question with a non-null answer.
	 */
	private boolean isLastSectionNotEmpty(FormIndex searchIndex) {
		boolean ret = false;
		Log.i(tag, "isLastSectionNotEmpty searchIndex , group name: "
				+ getGroupName(searchIndex));

		FormIndex fi = searchIndex;
		try {
			do {
				fi = mFormEntryModel.getForm().decrementIndex(fi);
				Log.i(tag, "isLastSectionNotEmpty fi , group name: "
						+ getGroupName(fi));
				if (mFormEntryController.getModel().getEvent(fi) == FormEntryController.EVENT_QUESTION) {
					FormEntryPrompt fep = mFormEntryController.getModel()
							.getQuestionPrompt(fi);
					if (fep.getAnswerValue() != null) {
						if (mFormEntryController.getModel().isIndexRelevant(fi)) {
							if (fep.getAnswerValue() instanceof EmailReportData) {
								if (((EmailReportData) fep.getAnswerValue())
										.isNull()) {
									Log
											.i(tag,
													"isLastSectionNotEmpty EmailReportData isNull ");
									// An empty email report counts as no answer; continue goes to
									// the loop condition and keeps walking back.
									continue;
								}
							}
							Log.i(tag, "isLastSectionNotEmpty value: "
									+ fep.getAnswerText());
							ret = true;
							break;
						}
					}
				}
			} while (fi.isInForm() && getGroupName(fi) != getGroupName(searchIndex));
		} catch (OutOfMemoryError e) {
			Log.i(tag, "isLastSectionNotEmpty OutOfMemoryError");
		} catch (StackOverflowError e) {
			e.printStackTrace();
			Log.i(tag, "isLastSectionNotEmpty StackOverflowError");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i(tag, "isLastSectionNotEmpty ret: " + ret);
		return ret;
	}

	/**
	 * Searches forward for the prompt-new-repeat event with the same local index and group name as
	 * searchIndex; null if none.
	 */
	private FormIndex getAddNewFormIndex(FormIndex searchIndex) {
		FormIndex ret = null;
		Log.i(tag, "getAddNewFormIndex searchIndex LocalIndex: "
				+ searchIndex.getLocalIndex() + ", InstanceIndex: "
				+ searchIndex.getInstanceIndex() + ", Terminal.LocalIndex: "
				+ searchIndex.getTerminal().getLocalIndex() + ", group name: "
				+ getGroupName(searchIndex));

		FormIndex fi = searchIndex;
		try {
			do {
				fi = mFormEntryModel.getForm().incrementIndex(fi);
				if (mFormEntryModel.getEvent(fi) == FormEntryController.EVENT_PROMPT_NEW_REPEAT
						&& fi.getLocalIndex() == searchIndex.getLocalIndex()
						&& getGroupName(fi).equals(getGroupName(searchIndex))) {
					Log.i(tag, "getAddNewFormIndex MATCH ");
					ret = fi;
					break;
				}
			} while (fi.isInForm());
		} catch (OutOfMemoryError e) {
			Log.i(tag, "getAddNewFormIndex OutOfMemoryError");
		} catch (StackOverflowError e) {
			e.printStackTrace();
			Log.i(tag, "getAddNewFormIndex StackOverflowError");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i(tag, "getAddNewFormIndex ret: " + ret);
		return ret;
	}

	/**
	 * Sets every question answer to null from searchIndex forward, including nested groups, until
	 * the group's own prompt-new-repeat, which is returned.
	 */
	private FormIndex clearAllDataOfLastSection(FormIndex searchIndex) {
		FormIndex ret = null;
		Log.i(tag, "clearAllDataOfLastSection searchIndex , group name: "
				+ getGroupName(searchIndex));

		FormIndex fi = searchIndex;
		try {
			do {
				fi = mFormEntryModel.getForm().incrementIndex(fi);
				if (mFormEntryModel.getEvent(fi) == FormEntryController.EVENT_PROMPT_NEW_REPEAT
						&& getGroupName(fi).equals(getGroupName(searchIndex))) {
					Log.i(tag, "clearAllDataOfLastSection EVENT_PROMPT_NEW_REPEAT ");
					ret = fi;
					break;
				} else if (mFormEntryModel.getEvent(fi) == FormEntryController.EVENT_QUESTION) {
					Log.i(tag, "clearAllDataOfLastSection EVENT_QUESTION: "+mFormEntryModel.getQuestionPrompt(fi).getDataName());
					mFormEntryController.saveAnswer(fi, null);
				}
			} while (fi.isInForm());
		} catch (OutOfMemoryError e) {
			Log.i(tag, "clearAllDataOfLastSection OutOfMemoryError");
		} catch (StackOverflowError e) {
			e.printStackTrace();
			Log.i(tag, "clearAllDataOfLastSection StackOverflowError");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i(tag, "clearAllDataOfLastSection ret: " + ret);
		return ret;
	}

	/**
	 * After a new instance, gives each nested repeat with no instances its first one, stopping at
	 * the group's own prompt-new-repeat.
	 */
	private FormIndex createAllSubGroup(FormIndex searchIndex) {
		FormIndex ret = null;
		Log.i(tag, "createAllSubGroup searchIndex " + searchIndex
				+ ", group name: " + getGroupName(searchIndex));

		FormIndex fi = searchIndex;
		try {
			do {
				fi = mFormEntryModel.getForm().incrementIndex(fi);
				FormEntryCaption fc = mFormEntryModel.getCaptionPrompt(fi);
				if (mFormEntryModel.getEvent(fi) == FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
					Log.i(tag, "createAllSubGroup EVENT_PROMPT_NEW_REPEAT: "
							+ getGroupName(fi));
					if (getGroupName(fi).equals(getGroupName(searchIndex))) {
						Log.i(tag, "createAllSubGroup break at " + fi);
						ret = fi;
						break;
					}

					else if (mFormEntryModel.canCreateModelIfNecessary(fi)
							&& fc.getMultiplicity() == 0) {
						mFormEntryController.newRepeat(fi);
						Log.i(tag, "createAllSubGroup newRepeat: "
								+ fc.getLongText());
					}
				}
			} while (fi.isInForm());
		} catch (OutOfMemoryError e) {
			Log.i(tag, "createAllSubGroup OutOfMemoryError");
		} catch (StackOverflowError e) {
			e.printStackTrace();
			Log.i(tag, "createAllSubGroup StackOverflowError");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i(tag, "createAllSubGroup ret: " + ret);
		return ret;
	}

	/**
	 * Saves the panel's answer and returns to the list. With the full-question preference the list
	 * was cleared when the panel opened, so it is always rebuilt, after dropping caches when the
	 * page changed. Otherwise it is rebuilt only if the save succeeded. Action prompts do not keep
	 * the highlight.
	 */
	private void viewForm() {
		boolean ret = saveCurrentAnswer(false);

		boolean bShowFullQuestionView = CommonUtils.getInstance()
				.isShowFullQuestion(this);
		if (bShowFullQuestionView) {
			int oldPage = mCurrentPage;
			refreshCurrentPageNotShowPage();
			Log.i(tag, "viewForm oldPage: " + oldPage + ",mCurrentPage: "
					+ mCurrentPage);
			if (oldPage != mCurrentPage) {
				mFormIndexQuestionViewList.clear();
				mRepeatViewList.clear();
				mEndRepeatViewList.clear();
				mPageBreakList.clear();
				mFixedTableViewList.clear();

				cleanUpViews();
				LinearLayout parent = (LinearLayout) findViewById(R.id.full_widget_container);
				parent.removeAllViews();
			}
			showQuestionsInFullWidget();
		} else {
			if (ret) {
				showQuestionsInFullWidget();
			}
		}
		toggleSingleOrFullWidget(false);
		hideSoftKey();
		setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 1000);
		FormIndex formIndex = mFormEntryModel.getFormIndex();
		if (mFormEntryModel.getForm().getChild(formIndex) instanceof QuestionDef) {
			if (!formIndex.isBeginningOfFormIndex()
					&& !formIndex.isEndOfFormIndex()) {
				FormEntryPrompt entryPrompt = mFormEntryModel
						.getQuestionPrompt(formIndex);
				if (entryPrompt != null) {
					if (entryPrompt.getAction() >= 0 && lastSelected != null) {
						lastSelected.setSelected(false);
						lastSelected = null;
					}
				}
			}
		}
	}
	
	/**
	 * Same page lookup as refreshCurrentPage but without showPage, so callers can rebuild in their
	 * own way.
	 */
	protected boolean refreshCurrentPageNotShowPage() {
		boolean ret = false;
		getAllBreakPageQuestions(mFormEntryController);
		FormIndex currentIdx = mFormEntryModel.getFormIndex();
		for (int i = 1; i < mPageBreakList.size(); i++) {
			if (currentIdx != null && currentIdx.compareTo(mPageBreakList.get(i - 1)) > 0
					&& currentIdx.compareTo(mPageBreakList.get(i)) <= 0) {
				if (i != mCurrentPage) {
					mCurrentPage = i;
					ret = true;
				}
				break;
			}
		}
		if (currentIdx.isBeginningOfFormIndex() && mCurrentPage != 1) {
			mCurrentPage = 1;
			ret = true;
		}
		return ret;
	}

	@Override
	public void cleanUpView(FormIndex fi) {
		Log.i(tag,"cleanUpView fi: "+fi);
		FixedTableQuesionView qv = mFixedTableViewList.get(fi.toString());
		if(qv != null){
			qv.cleanUp();
			((LinearLayout)qv.getParent()).removeView(qv);
			mFixedTableViewList.remove(fi.toString());
		}
	}
	
	@Override
	protected void showBeginningView(boolean bFormView) {
		viewForm();
		refreshCurrentPage();
	}

	@Override
	protected void refreshFormView() {
		viewForm();
	}
}
