/*
 * Shows the form held by FormEntryActivity's shared entry controller as a scrollable list of
 * answered questions and repeat instances, one page at a time, where pages are bounded by
 * page-break questions. onCreate first collects those page-break indices into mPageBreakList and
 * works out which page holds the current question. refreshView then walks the form from its
 * beginning, keeps only the events inside the current page's bounds, turns each answer into
 * display text and builds HierarchyElement rows for the list adapter. Paging buttons and swipes
 * change mCurrentPage and call showPage, which runs the flip animation and rebuilds the list.
 * Tapping a question, jumping to the end, choosing a menu entry, pressing back or confirming a new
 * repeat moves the shared controller and finishes with RESULT_OK, so the controller's index must
 * be restored after every internal walk of the form.
 */
package org.raltalor.collect.android.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.doFormsActivity;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.views.FlipView;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.data.BigDecimalData;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.EmailReportData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity.AnimationType;
import org.raltalor.collect.android.adapters.HierarchyListAdapter;
import org.raltalor.collect.android.listeners.FormLoaderListener;
import org.raltalor.collect.android.logic.HierarchyElement;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.tasks.FormLoaderTask;
import org.raltalor.collect.android.utilities.GestureDetector;
import org.raltalor.collect.android.utilities.GestureDirection;

/**
 * Activity to display current question index and a hierarchy of parent
 * prompts.
 */
public class FormHierarchyActivity extends ListActivity implements
        AnimationListener, FormLoaderListener {

    private static final String TAG = "FormHierarchyActivity";

    /**
     * Extra key under which the result intent carries the chosen menu item id, or NEW_REPEAT when
     * the user confirmed adding a repeat instance.
     */
    public static final String MENU_FORM_HIER = "MenuItem";
    /**
     * Intent extra; when true the bottom button bar is hidden, the navigation instruction is
     * shown, and the back key moves the controller to the first real question before returning.
     */
    public static final String BEGINNING_OF_VIEW = "BeginningView";
    /**
     * Intent extra read with a default of true; only when it is false does the options menu offer
     * deleting the form from the device.
     */
    public static final String NEW_FORM = "NewForm";

    /**
     * Menu item ids; apart from MENU_PREFERENCES and MENU_SUBMENU, each id is also what the caller
     * receives under MENU_FORM_HIER.
     */
    public static final int DELETE_FORM = 5;
    public static final int MENU_PREFERENCES = 6;
    public static final int MENU_SUBMENU = 1;
    public static final int MENU_SAVE = 2;
    public static final int MENU_COMPLETE = 3;
    public static final int MENU_SAVE_AND_SEND = 7;
    public static final int MENU_SAVE_AND_CONTINUE = 8;
    /**
     * Not a menu item; sent under MENU_FORM_HIER after the user confirms the add-repeat dialog.
     */
    public static final int NEW_REPEAT = 9;
    public static final int EXIT_NO_SAVE = 4;

    /**
     * Both are taken from FormEntryActivity's static controller, so every jump made here also
     * moves the position the calling activity sees.
     */
    private FormEntryController mFormEntryController;
    private FormEntryModel mFormEntryModel;
    private boolean mNewForm = false;

    /**
     * Bundle key used to keep mCurrentPage across recreation of the activity.
     */
    private static final String CURRENT_PAGE = "current page";

    /**
     * Prefix placed before the caption of repeat-instance rows so they stand out from question
     * rows.
     */
    private final String mIndent = "     ";

    protected String mFormPath;
    protected View mCurrentView;
    protected boolean mRepeatShow;
    /**
     * Rows built by the last refreshView; onListItemClick reuses this list when it resets the
     * adapter.
     */
    List<HierarchyElement> formList;

    /**
     * Ordered page bounds: entry 0 is the beginning-of-form index, then each page-break question's
     * index, then the end-of-form index. Page p (1-based) covers indices greater than entry p-1
     * and up to entry p, so there are size-1 pages; two page breaks give four entries and three
     * pages.
     */
    private List<FormIndex> mPageBreakList = new ArrayList<FormIndex>();

    /**
     * 1-based page number; valid values run from 1 to mPageBreakList.size() - 1.
     */
    private int mCurrentPage = 1;
    protected AlertDialog mAlertDialog;

    public boolean mBeenSwiped;
    /**
     * Upper length for question text, answers and repeat captions passed through getLimitString;
     * onCreate sets it per platform release.
     */
    int ITEM_MAX_LENGTH = 255;

    /**
     * First repeat prompt on the current page whose repeat has no instances yet; refreshView uses
     * it to show the "add new section" banner and resets it on every rebuild.
     */
    FormIndex emptyGroupIdx = null;

    TextView mPath;
    int state;
    private GestureDetector mGestureDetector;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        doFormsActivity.setLocalLanguage(this);

        // Releases whose version string contains "2.1" get a 255-character cap; all others get
        // 255,000 characters.
        if (Build.VERSION.RELEASE.contains("2.1")) {
            ITEM_MAX_LENGTH = 255;
        } else {
            ITEM_MAX_LENGTH = 255 * 1000;
        }

        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.hierarchy_layout);

        // Requires FormEntryActivity's static controller to be set before this activity starts,
        // since getModel is called on it directly.
        mFormEntryController = FormEntryActivity.mFormEntryController;
        mFormEntryModel = mFormEntryController.getModel();
        String formName = mFormEntryModel.getFormTitle();
        Intent intent = getIntent();
        if (intent != null) {
            // When an intent is present the title comes from its "form_name" extra rather than
            // from the model's form title.
            formName = intent.getStringExtra("form_name");
            mNewForm = intent.getBooleanExtra(NEW_FORM, true);
            boolean bBeginView = intent.getBooleanExtra(BEGINNING_OF_VIEW, false);

            // The button bar and the navigation instruction are shown mutually exclusively,
            // depending on the beginning-of-view flag.
            if(bBeginView)
            {
                findViewById(R.id.buttonholder2).setVisibility(View.GONE);
                findViewById(R.id.navi_instruction).setVisibility(View.VISIBLE);
            }else{
                findViewById(R.id.buttonholder2).setVisibility(View.VISIBLE);
                findViewById(R.id.navi_instruction).setVisibility(View.GONE);
            }

        }
        if (savedInstanceState != null) {
            // The restored page is only a starting value; refreshCurrentPage below replaces it
            // whenever the current index falls inside one of the pages.
            mCurrentPage = savedInstanceState.getInt(CURRENT_PAGE);

        }

        // The page bounds must be collected before refreshCurrentPage and refreshView, because
        // both index into mPageBreakList.
        getAllBreakPageQuestions(mFormEntryController);
        refreshCurrentPage();

        // The custom title layout is applied after setContentView, matching the
        // FEATURE_CUSTOM_TITLE request made before it.
        getWindow().setFeatureInt(
                Window.FEATURE_CUSTOM_TITLE,
                R.layout.main_menu_title);
        CommonUtils.getInstance().setdoFormsTitle(this, formName);
        mPath = (TextView) findViewById(R.id.pathtext);

        Button btn = (Button) findViewById(R.id.jumpBeginningButton);
        btn.setOnClickListener(new OnClickListener() {
            public void onClick(View v)
            {
                // Jumping to the beginning also resets to page 1 and marks the intent so a later
                // back press positions the controller on the first real question.
                mFormEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
                mCurrentPage = 1;

                getIntent().putExtra(BEGINNING_OF_VIEW, true);
                findViewById(R.id.buttonholder2).setVisibility(View.GONE);
                findViewById(R.id.navi_instruction).setVisibility(View.VISIBLE);

                // true makes refreshView restart its walk from the beginning of the form for the
                // new page.
                refreshView(true);
                showHidePrevNextPageButtons();
            }

        });

        Button btnEnd = (Button) findViewById(R.id.jumpEndButton);
        btnEnd.setOnClickListener(new OnClickListener() {
            public void onClick(View v)
            {
                // Leaves the controller at the end of the form and returns to the caller, which
                // then shows whatever it shows at that index.
                mFormEntryController.jumpToIndex(FormIndex.createEndOfFormIndex());
                Intent i = new Intent();
                setResult(RESULT_OK, i);
                finish();
            }

        });

        // Initial build of the list for the page chosen above.
        refreshView(false);

        mGestureDetector = new GestureDetector();
        // Returns false for every gesture, so list touches still reach the ListView; page swipes
        // are handled by onTouchEvent through dispatchTouchEvent.
        getListView().setOnTouchListener(new OnTouchListener() {

            public boolean onTouch(View v, MotionEvent me) {
                boolean returnVal = false;
                if (mGestureDetector != null) {
                    switch (mGestureDetector.getGesture(me)) {
                        case SWIPE_RIGHT:
                            break;
                        case SWIPE_LEFT:
                            break;
                        default:
                            returnVal = false;
                            break;
                    }

                }
                return returnVal;
            }
        });

        Button btnNext = (Button) findViewById(R.id.page_next_button);
        btnNext.setOnClickListener(new OnClickListener() {
            public void onClick(View v)
            {
                // Advances only while a later page exists; with four bounds the last page is 3, so
                // from page 3 nothing happens.
                if (mCurrentPage < mPageBreakList.size() - 1) {
                    mCurrentPage++;
                    showPage(AnimationType.RIGHT);
                }
            }

        });

        Button btnPrev = (Button) findViewById(R.id.page_prev_button);
        btnPrev.setOnClickListener(new OnClickListener() {
            public void onClick(View v)
            {
                // Goes back only from page 2 or later, and only when page bounds were collected.
                if (mCurrentPage > 1 && mPageBreakList.size() > 0) {
                    mCurrentPage--;

                    showPage(AnimationType.LEFT);
                }
            }

        });
        // Hides the previous and next buttons that cannot be used on the page shown first.
        showHidePrevNextPageButtons();
    }

    /**
     * Moves the controller to the enclosing group: on a repeat event one level out is enough,
     * otherwise it strips two levels; whenever stripping leaves no index it jumps to the beginning
     * of the form, then rebuilds the list.
     */
    private void goUpLevel() {
        FormIndex fi = stepIndexOut(mFormEntryModel.getFormIndex());
        int event = mFormEntryModel.getEvent();
        if (fi == null) {
            mFormEntryController.jumpToIndex(FormIndex
                    .createBeginningOfFormIndex());
        } else {

            if (event == FormEntryController.EVENT_REPEAT) {
                // on a repeat one step out is enough
                mFormEntryController.jumpToIndex(fi);
            } else {
                fi = stepIndexOut(fi);
                if (fi == null) {
                    mFormEntryController.jumpToIndex(FormIndex
                            .createBeginningOfFormIndex());
                } else {
                    mFormEntryController.jumpToIndex(fi);
                }
            }
        }
        refreshView(false);
    }

    /**
     * Builds a breadcrumb from the outermost group down to the parent of the current index, each
     * level shown as its caption and 1-based instance number. For a question in instance 0 of
     * "Visit" inside instance 1 of "Household" the loop prepends "Visit (1) > ", then "Household
     * (2) > ", and the trim gives "Household (2) > Visit (1)".
     */
    private String getCurrentPath() {
        FormIndex i = mFormEntryModel.getFormIndex();
        i = stepIndexOut(i); // this is the series of indicies that we care
        // about.
        String path = "";
        while (i != null) {
            int multiplicity = mFormEntryModel.getCaptionPrompt(i)
                    .getMultiplicity()
                    + 1;
            path = mFormEntryModel.getCaptionPrompt(i)
                    .getLongText() + " (" + multiplicity + ") > " + path;
            i = stepIndexOut(i);
        }
        // Each level adds a trailing " > ", which is three characters, so the last three are cut
        // off; an empty path is returned as is.
        if (!path.equals("")) {
            // remove the last delimiter
            path = path.substring(0, path.length() - 3);
        }
        return path;

    }

    /**
     * Null passes through unchanged; with the 255 cap a 300-character text becomes its first 255
     * characters plus "...".
     */
    private String getLimitString(String src) {
        if (src != null) {
            if (src.length() > ITEM_MAX_LENGTH) {
                return src.substring(0, ITEM_MAX_LENGTH) + "...";
            }
        }
        return src;
    }

    /**
     * Rebuilds the list for mCurrentPage by walking every event of the form in order, skipping
     * events before the page's lower bound and stopping after its upper bound. Questions become
     * type 1 rows with formatted answers, repeat starts become type 2 rows and repeat prompts of
     * repeats with instances become type 3 rows. It also finds the row for the index current at
     * entry so it can be selected, decides whether to show the add-new-section banner, and leaves
     * the controller back at that index.
     */
    public void refreshView(boolean bPage) {
        FormLoaderTask task = new FormLoaderTask();
        task.setFormLoaderListener(this);
        task.createRepeatSectionN(mFormEntryController, false);
        // Captured before any jump so the controller can be put back at the end and the matching
        // row selected.
        FormIndex i = mFormEntryModel.getFormIndex();

        // The page label is refreshed first so it matches the page about to be built.
        refreshPageCount();

        // Used when the page changes: the walk then starts from the beginning rather than from the
        // current position.
        if (bPage) {

            mFormEntryController
                    .jumpToIndex(FormIndex.createBeginningOfFormIndex());
        }

        String repeatedGroupName = "";

        String name = "";
        // Cleared on each rebuild so only a repeat prompt found in this walk can show the banner.
        emptyGroupIdx = null;

        formList = new ArrayList<HierarchyElement>();
        int event = mFormEntryModel.getEvent();

        if (event == FormEntryController.EVENT_REPEAT) {
            name = getGroupName(mFormEntryModel.getFormIndex());
            event = mFormEntryController.stepToNextEvent();
        } else {
            if (!bPage) {
                FormIndex fi = stepIndexOut(i);
                if (fi == null) {
                    mFormEntryController.jumpToIndex(FormIndex
                            .createBeginningOfFormIndex());
                } else {
                    Log.e("robin", "not at root, what does this mean?");
                    mFormEntryController.jumpToIndex(fi);
                }
                event = mFormEntryModel.getEvent();
                if (event == FormEntryController.EVENT_REPEAT) {
                    name = getGroupName(mFormEntryModel.getFormIndex());
                    event = mFormEntryController.stepToNextEvent();
                }
            }
        }

        // Whatever position the steps above reached, the walk below always restarts from the
        // beginning of the form; currPos stays 0 unless the captured index is met on this page.
        int currPos = 0;
        mFormEntryController.jumpToIndex(FormIndex
                .createBeginningOfFormIndex());
        event = mFormEntryController.stepToNextEvent();

        mPath.setVisibility(View.GONE);
        ScrollView scroll = (ScrollView) findViewById(R.id.pathtext_container);
        scroll.setVisibility(View.GONE);
        // The event is read from the model so the loop condition reflects the controller's actual
        // position after the step.
        event = mFormEntryModel.getEvent();
        while (event != FormEntryController.EVENT_END_OF_FORM) {
            // check if its in the range one more time.
            FormIndex curIndex = mFormEntryModel.getFormIndex();
            // The walk is in form order, so anything at or before the lower bound is skipped and
            // the first index past the upper bound ends the walk. With bounds [begin, P1, P2, end]
            // on page 2, indices up to P1 are skipped, P2 itself is still in range, and the walk
            // stops after it.
            if (curIndex != null && mPageBreakList.size() > 0
                    && mCurrentPage > 0) {

                if (curIndex.compareTo(mPageBreakList.get(mCurrentPage - 1)) <= 0) {
                    event = mFormEntryController.stepToNextEvent();
                    continue;
                } else if (curIndex.compareTo(mPageBreakList.get(mCurrentPage)) > 0) {
                    break;
                }

            }

            switch (event) {
                case FormEntryController.EVENT_QUESTION:
                    if (repeatedGroupName.equalsIgnoreCase("")) {

                        FormEntryPrompt fp = mFormEntryModel
                                .getQuestionPrompt();

                        // Questions hidden on mobile produce no row and skip all formatting.
                        if (fp.isHideInMobile()) {
                            event = mFormEntryController.stepToNextEvent();
                            continue;
                        }
                        String value = null;
                        // If the answer text cannot be produced the value stays null and the row
                        // is added with an empty answer.
                        try {
                            value = fp.getAnswerText();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (value != null) {

                            // show the full precision of decimal answers (data type 1: text)
                            if (fp.getDataType() == Constants.DATATYPE_TEXT) {
                                // toPlainString avoids exponent notation, so a stored 1E+3 is
                                // shown as 1000.
                                if (fp.getAnswerValue() instanceof BigDecimalData) {
                                    BigDecimalData bigd = (BigDecimalData) fp
                                            .getAnswerValue();
                                    String fullDecimalStr = ((BigDecimal) bigd
                                            .getValue()).toPlainString();
                                    value = fullDecimalStr;
                                }
                            }

                            // Calculated text answers are turned into a BigDecimal from decimal,
                            // long or string data and printed with exactly the prompt's decimal
                            // places, English symbols and no grouping; with 2 places, 1234.5
                            // becomes "1234.50".
                            if (fp.getDataType() == Constants.DATATYPE_TEXT &&
                                    fp.isCalculate()) {
                                BigDecimal answer = null;
                                Log.d(TAG,
                                        "DATATYPE_TEXT and isCalculate :"
                                                + fp.getAnswerValue()
                                                .getClass().getName());
                                if (fp.getAnswerValue() instanceof BigDecimalData) {
                                    answer = (BigDecimal) ((BigDecimalData) fp
                                            .getAnswerValue()).getValue();
                                } else if (fp.getAnswerValue() instanceof LongData) {
                                    LongData vd = (LongData) fp.getAnswerValue();
                                    answer = new BigDecimal((Long) vd.getValue());
                                } else if (fp.getAnswerValue() instanceof StringData) {

                                    // A string answer is parsed with up to 100 significant digits;
                                    // when it is not a number it is tried as a time and then as a
                                    // date-time, and if neither parses the answer text is kept and
                                    // no number formatting happens.
                                    int MAX_PRECISION = 100;
                                    try {
                                        MathContext mc = new MathContext(
                                                MAX_PRECISION,
                                                RoundingMode.HALF_EVEN);
                                        answer = new BigDecimal(value, mc);
                                    } catch (Exception ex) {
                                        Log.d(TAG, name.toString());

                                        // check to see if its a time or
                                        // dateTime
                                        Date dt = DateUtils.parseTime(fp
                                                .getAnswerText());
                                        SimpleDateFormat sdf;
                                        if (dt == null) {
                                            dt = DateUtils
                                                    .parseDateTime(fp
                                                            .getAnswerText());
                                            if (dt != null) {
                                                String format = "MM/dd/yy HH:mm:ss";
                                                // Military time selects the 24-hour pattern;
                                                // otherwise a 12-hour pattern with an AM/PM marker
                                                // is used, the same rule as the date-time and time
                                                // branches below.
                                                if (!fp.isMilitaryTime()) {
                                                    format = "MM/dd/yy hh:mm:ss aa";
                                                }
                                                sdf = new SimpleDateFormat(format);
                                                value = sdf.format(dt.getTime());
                                            }

                                        } else {
                                            String format = "HH:mm:ss";
                                            if (!fp.isMilitaryTime()) {
                                                format = "hh:mm:ss aa";
                                            }
                                            sdf = new SimpleDateFormat(format);
                                            value = sdf.format(dt.getTime());
                                        }

                                    }

                                }
                                if (answer != null) {

                                    NumberFormat df = NumberFormat
                                            .getNumberInstance(Locale.ENGLISH);

                                    // Setting both minimum and maximum fraction digits fixes the
                                    // count, padding with zeros or rounding with NumberFormat's
                                    // default half-even rule.
                                    df.setMaximumFractionDigits(fp.getDecPlace());
                                    df.setMinimumFractionDigits(fp.getDecPlace());
                                    df.setGroupingUsed(false);
                                    // Use English symbols to keep consistent
                                    // between calculating
                                    value = df.format(answer);
                                }

                            }

                            // show short descriptionof gpslocation (data type 10)
                            if (fp.getDataType() == Constants.DATATYPE_GEOPOINT) {
                                // The special no-fix, error and last-location display texts are
                                // replaced by short labels; any other answer of four
                                // space-separated fields is read as latitude, longitude, altitude
                                // and a fourth field kept as written.
                                if (value
                                        .equals(CommonConsts.GEOPOINT_NO_GPS.getDisplayText())) {
                                    value = "no gps";
                                } else if (value
                                        .equals(CommonConsts.GEOPOINT_GPS_ERROR
                                                .getDisplayText())) {
                                    value = "gps error";
                                } else if (value
                                        .equals(CommonConsts.GEOPOINT_LAST_LOC
                                                .getDisplayText())) {
                                    value = "last location";
                                } else if (value != null
                                        && value.split(" ").length == 4) {
                                    try {
                                        String[] parts = value.split(" ");

                                        double lat = Double
                                                .parseDouble(parts[0]);
                                        double lon = Double
                                                .parseDouble(parts[1]);
                                        double alt = Double
                                                .parseDouble(parts[2]);

                                        // The three numbers get between 1 and 6 fraction digits:
                                        // "12.3456789 45.1 100 5" becomes "12.345679 45.1 100.0
                                        // 5". If parsing fails the value is left unchanged.
                                        NumberFormat df = NumberFormat
                                                .getNumberInstance(Locale.ENGLISH);

                                        df.setMaximumFractionDigits(6);
                                        df.setMinimumFractionDigits(1);
                                        df.setGroupingUsed(false);

                                        value = df.format(lat) + " "
                                                + df.format(lon) + " "
                                                + df.format(alt) + " "
                                                + parts[3];

                                    } catch (Exception e) {
                                    }

                                }
                            }

                            // data type 13: e-mail report
                            if (fp.getDataType() == Constants.DATATYPE_EMAIL_REPORT) {
                                // Shown on two lines, recipient then content, each after its
                                // label; a missing part is shown as empty.
                                EmailReportData answerData = (EmailReportData) fp.getAnswerValue();
                                value = getString(R.string.widget_mail_to) + " " + (answerData.getMailTo() != null ? answerData.getMailTo() : "") + "\n" + getString(R.string.widget_mail_content) + " " + (answerData.getMailContent() != null ? answerData.getMailContent() : "");
                            }
                            // data type 6: date and time
                            if (fp.getDataType() == Constants.DATATYPE_DATE_TIME
                                    && fp.getAnswerValue() instanceof DateTimeData) {
                                DateTimeData answerData = (DateTimeData) fp
                                        .getAnswerValue();
                                String format = "MM/dd/yy HH:mm:ss";
                                if (!fp.isMilitaryTime()) {
                                    format = "MM/dd/yy hh:mm:ss aa";
                                }
                                SimpleDateFormat sdf = new SimpleDateFormat(
                                        format);

                                value = sdf.format(((Date) answerData.getValue())
                                        .getTime());
                            }

                            // data type 4: date
                            if (fp.getDataType() == Constants.DATATYPE_DATE
                                    && fp.getAnswerValue() instanceof DateData) {

                                DateData answerData = (DateData) fp
                                        .getAnswerValue();

                                // Dates always use month/day/two-digit-year order regardless of
                                // locale.
                                value = String.valueOf(DateFormat
                                        .format(
                                                "MM/dd/yy",
                                                ((Date) answerData.getValue()).getTime()));
                            }

                            // data type 5: time
                            if (fp.getDataType() == Constants.DATATYPE_TIME
                                    && fp.getAnswerValue() instanceof TimeData) {
                                TimeData answerData = (TimeData) fp
                                        .getAnswerValue();
                                String format = "HH:mm:ss";
                                if (!fp.isMilitaryTime()) {
                                    format = "hh:mm:ss aa";
                                }
                                SimpleDateFormat sdf = new SimpleDateFormat(
                                        format);

                                value = sdf.format(((Date) answerData.getValue())
                                        .getTime());

                            }
                            // This runs after the type-specific branches above, so for any
                            // calculated prompt its result replaces whatever they produced.
                            if (fp.isCalculate()) {
                                value = DateUtils.formatDateTime(fp);
                            }

                            // fix for number format definition (data type 3: decimal)
                            if (fp.getDataType() == Constants.DATATYPE_DECIMAL
                                    && fp.getAnswerValue() instanceof BigDecimalData) {
                                BigDecimalData vd = (BigDecimalData) fp
                                        .getAnswerValue();
                                if (vd != null) {
                                    // With a currency symbol the pattern groups thousands and
                                    // prints 2 to 6 fraction digits, so 1234.5 shows as
                                    // "1,234.50"; otherwise the shared decimal formatter decides
                                    // the text.
                                    if (fp.isUseCurrencySymbol()) {
                                        DecimalFormat numberFormat = new DecimalFormat(
                                                "#,###,##0.00####");

                                        value = numberFormat.format(vd
                                                .getValue());
                                    } else {
                                        value = CommonUtils.getInstance()
                                                .decimalFormatText(
                                                        vd.getValue());
                                    }

                                }
                            }

                            // data type 2: integer
                            if (fp.getDataType() == Constants.DATATYPE_INTEGER
                                    && fp.isUseCurrencySymbol()) {
                                // Integers shown with a currency symbol get thousands grouping and
                                // no fraction, so 1234567 shows as "1,234,567".
                                DecimalFormat numberFormat = new DecimalFormat(
                                        "#,###,###");
                                value = numberFormat.format(fp.getAnswerValue().getValue());

                            }

                            // control type 2: select one
                            if (fp.getControlType() == Constants.CONTROL_SELECT_ONE) {
                                // The stored choice value is replaced by the caption of the first
                                // choice with that value; a value matching no choice is shown raw.
                                Vector<SelectChoice> mItems = fp
                                        .getSelectChoices();

                                if (mItems != null) {
                                    for (int x = 0; x < mItems.size(); x++) {
                                        SelectChoice choice = mItems.get(x);
                                        if (choice.getValue().equals(value)) {
                                            value = choice.getCaption();
                                            break;
                                        }
                                    }
                                }
                            }

                            // control type 3: select multiple
                            if (fp.getControlType() == Constants.CONTROL_SELECT_MULTI) {
                                // Captions are listed in the order of the choice list, not the
                                // order of selection, joined by ", "; selected values that match
                                // no choice are left out.
                                Vector<SelectChoice> mItems = fp
                                        .getSelectChoices();
                                StringBuilder msc = new StringBuilder();

                                @SuppressWarnings("unchecked")
                                Vector<Selection> selections = (Vector<Selection>) fp
                                        .getAnswerValue().getValue();

                                if (mItems != null) {
                                    // The flag keeps a separator from being written before the
                                    // first caption.
                                    Boolean bFirst = true;
                                    for (int x = 0; x < mItems.size(); x++) {
                                        for (int selIndex = 0; selIndex < selections
                                                .size(); selIndex++) {
                                            if (mItems.get(x).getValue()
                                                    .equals(selections
                                                            .elementAt(selIndex)
                                                            .getValue())) {
                                                if (!bFirst) {
                                                    msc.append(", ");
                                                } else {
                                                    bFirst = false;
                                                }
                                                msc.append(mItems
                                                        .get(x)
                                                        .getCaption());
                                                break;
                                            }
                                        }
                                    }

                                    value = msc.toString();
                                }
                            }
                        }
                        // data types 16 and 17 are not listed (17 marks a page break)
                        if (fp.getDataType() != Constants.DATATYPE_SAVE_AND_SEND
                                && fp.getDataType() != Constants.DATATYPE_PAGE_BREAK) {

                            // The currency symbol is prefixed only to a non-blank value, giving
                            // for example the symbol followed by "1,234.50".
                            if (fp.isUseCurrencySymbol()
                                    && value != null
                                    && !value.trim().equals("")) {
                                value = fp.getCurrencySymbol() + value;
                            }

                            // element type 1: question
                            formList.add(new HierarchyElement(
                                    getLimitString(fp.getLongText()),
                                    getLimitString(value),
                                    null,
                                    -1,
                                    1, fp.getIndex(), fp));

                            Log.d(TAG, "ADD  HierarchyElement.TYPE_QUESTION");
                            // Remembers the row of the question that was current on entry so the
                            // list can scroll to it.
                            if (i.equals(fp.getIndex())) {
                                currPos = formList.size() - 1;
                            }

                        }

                    }
                    break;
                // A repeat prompt follows the existing instances of a repeat; it decides both the
                // banner and the end-of-group row.
                case FormEntryController.EVENT_PROMPT_NEW_REPEAT:
                    String groupName = getGroupName(mFormEntryModel
                            .getFormIndex());

                    // Only the first prompt on this page of a repeat that can still be created,
                    // has no instances yet, is relevant and is not a table group is recorded for
                    // the banner.
                    if (mFormEntryModel.canCreateModelIfNecessary(curIndex)
                            && mFormEntryModel.getCaptionPrompt()
                            .getMultiplicity() == 0
                            && curIndex.compareTo(mPageBreakList.get(mCurrentPage - 1)) > 0
                            && curIndex.compareTo(mPageBreakList.get(mCurrentPage)) <= 0
                            && emptyGroupIdx == null
                            && mFormEntryModel.isIndexRelevant(curIndex)
                            && !CommonUtils.getInstance().isTableGroup(
                            mFormEntryModel, curIndex)) {
                        // empty section, will show [Add new] menu at bottom
                        emptyGroupIdx = curIndex;
                    }

                    // Repeats that already have instances get an end-of-group row; its add-new
                    // action is attached only when the last instance has a relevant answer and
                    // another instance can be created outside a table group.
                    if (mFormEntryModel.getCaptionPrompt().getMultiplicity() > 0) {
                        // element type 3: end of group
                        HierarchyElement hierarchyElement = new HierarchyElement(
                                3,
                                curIndex, mFormEntryModel);
                        // Copied into a final local so the click listener keeps the index of this
                        // particular prompt.
                        final FormIndex repeatIndex = curIndex;
                        if (isLastSectionNotEmpty(curIndex)
                                && mFormEntryModel.canCreateModelIfNecessary(curIndex)
                                && !CommonUtils.getInstance().isTableGroup(
                                mFormEntryModel, curIndex)) {
                            hierarchyElement
                                    .setIsEndOfRepeatableSection(true);
                            hierarchyElement
                                    .setNewRepeatOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View arg0) {
                                            Log.i(TAG, "refreshView [Add new] ");
                                            // Asks for confirmation before returning to the caller
                                            // to create the instance.
                                            createRepeatDialog(repeatIndex);
                                        }
                                    });

                        } else {
                            hierarchyElement
                                    .setIsEndOfRepeatableSection(false);
                            hierarchyElement.setNewRepeatOnClickListener(null);
                        }
                        formList.add(hierarchyElement);

                        Log.d(TAG, "ADD  HierarchyElement.TYPE_END_GROUP"
                                + mFormEntryModel.getCaptionPrompt()
                                .getMultiplicity());
                    }

                    if (repeatedGroupName.compareTo(groupName) == 0) {
                        repeatedGroupName = "";
                    }
                    break;

                case FormEntryController.EVENT_REPEAT:
                    // start of a repeat instance
                    String groupText = mFormEntryModel.getCaptionPrompt()
                            .getLongText();

                    FormEntryCaption fc = mFormEntryModel.getCaptionPrompt();
                    // Multiplicity is 0-based, so instance 0 of "Visit" is labelled "     Visit
                    // (1)".
                    int multiplicity = fc.getMultiplicity() + 1;
                    // element type 2: start of group
                    HierarchyElement h = new HierarchyElement(
                            mIndent + getLimitString(groupText) + "  ("
                                    + multiplicity + ")",
                            2, curIndex,
                            mFormEntryModel);

                    Log.d(TAG, "ADD  HierarchyElement.TYPE_START_GROUP");
                    formList.add(h);

                    // Selects the repeat row when the index current on entry is this repeat's
                    // caption index.
                    if (i.equals(fc.getIndex())) {
                        currPos = formList.size() - 1;
                    }

                    break;

            }
            event = mFormEntryController.stepToNextEvent();
        }

        // A new adapter is set on every rebuild, replacing the rows of the previous page.
        HierarchyListAdapter adapter = new HierarchyListAdapter(this);
        adapter.setListItems(formList);
        setListAdapter(adapter);

        // Puts the shared controller back where it was on entry, even when the walk started from
        // the beginning for a page change.
        mFormEntryController.jumpToIndex(i);
        findViewById(R.id.empty_text_holder).setVisibility(
                View.GONE);
        // bEmpty stays true only when the list has no rows or its first row is already at or after
        // the empty repeat; any earlier row, or a row without an index, hides the banner.
        if (emptyGroupIdx != null) {
            boolean bEmpty = true;
            // the section counts as empty when no item comes before it in the current page
            for (int index = 0; index < getListAdapter().getCount(); index++) {
                HierarchyElement hElement = (HierarchyElement) getListAdapter().getItem(index);
                if (hElement != null && hElement.getFormIndex() != null
                        && hElement.getFormIndex().compareTo(emptyGroupIdx) >= 0) {
                    break;
                } else {
                    bEmpty = false;
                }
            }
            if (bEmpty) {

                FormEntryCaption fc = mFormEntryModel.getCaptionPrompt(emptyGroupIdx);
                findViewById(R.id.add_new_sectione_container).setVisibility(
                        View.VISIBLE);
                ((TextView) findViewById(R.id.add_new_section))
                        .setText(getString(
                                R.string.add_new_section,
                                fc.getLongText()));
                ((TextView) findViewById(R.id.add_new_section))
                        .setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Creates the first instance at the recorded prompt before
                                // rebuilding, since the rebuild clears emptyGroupIdx.
                                mFormEntryController
                                        .newRepeat(emptyGroupIdx);
                                refreshView(false);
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

        // Scrolls to the row found for the current question or repeat, or to the top when it is
        // not on this page.
        getListView().setSelection(currPos);

    }

    /**
     * Returns the name of the template node behind the index's instance reference; all instances
     * of one repeat share a template, so the name identifies the group regardless of instance
     * number.
     */
    private String getGroupName(FormIndex formIndex) {
        TreeReference destRef = mFormEntryModel.getForm()
                .getChildInstanceRef(formIndex);
        TreeElement repeatNode = mFormEntryModel.getForm().getInstance()
                .getTemplatePath(destRef);
        Log.i(TAG, "getGroupName: " + repeatNode.getName());
        return repeatNode.getName();
    }

    /**
     * Rebuilds the index level by level without its innermost (terminal) level: a three-level
     * index Household/Visit/question becomes Household/Visit, and a single-level index becomes
     * null.
     */
    public FormIndex stepIndexOut(FormIndex index) {
        if (index.isTerminal()) {
            return null;
        } else {
            return new FormIndex(stepIndexOut(index.getNextLevel()), index);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        HierarchyElement h = (HierarchyElement) l.getItemAtPosition(position);

        Log.i(TAG, "onListItemClick: position: " + position + "Type: " + h.getType());

        switch (h.getType()) {
            case 1: // question
                mFormEntryController.jumpToIndex(h.getFormIndex());
                Intent i = new Intent();
                setResult(RESULT_OK, i);
                finish();
                break;
            default:
                HierarchyListAdapter adapter = new HierarchyListAdapter(this);
                adapter.setListItems(formList);
                setListAdapter(adapter);
                getListView().setSelection(position);
                break;
        }
    }

    /**
     * Logs every index of the form in order and then restores the controller's position.
     */
    private void printAllIndexes() {
        FormIndex oldIndex = mFormEntryModel.getFormIndex();
        mFormEntryController.jumpToIndex(FormIndex
                .createBeginningOfFormIndex());
        mFormEntryController.stepToNextEvent();
        while (mFormEntryModel.getEvent() != FormEntryController.EVENT_END_OF_FORM) {
            FormIndex fi = mFormEntryModel.getFormIndex();
            Log.e("robin", "current index = " + fi.toString());
            mFormEntryController.stepToNextEvent();
        }
        mFormEntryController.jumpToIndex(oldIndex);
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        // The title is set from the model's form title on each resume, not from the intent's
        // form_name extra.
        super.onResume();
        CommonUtils.getInstance().setdoFormsTitle(this,
                mFormEntryModel.getFormTitle());

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        menu.removeItem(EXIT_NO_SAVE);
        menu.removeItem(DELETE_FORM);
        menu.removeItem(MENU_SUBMENU);
        menu.removeItem(MENU_PREFERENCES);

        SubMenu submenu = menu.addSubMenu(Menu.NONE, MENU_SUBMENU, 0,
                R.string.save_form).setIcon(android.R.drawable.ic_menu_save);
        submenu.add(Menu.NONE, MENU_SAVE_AND_CONTINUE, 0,
                getString(R.string.save_and_continue));
        submenu.add(Menu.NONE, MENU_SAVE, 0, getString(R.string.save_for_later));
        submenu.add(Menu.NONE, MENU_COMPLETE, 0,
                getString(R.string.finalize_for_send));
        submenu.add(Menu.NONE, MENU_SAVE_AND_SEND, 0,
                getString(R.string.widget_save_and_send));

        menu.add(Menu.NONE, EXIT_NO_SAVE, 0,
                getString(R.string.exit_without_saving)).setIcon(
                R.drawable.ic_menu_exit_off);
        // Deleting is offered only for forms that were not opened as new.
        if (!mNewForm) {
            menu.add(Menu.NONE, DELETE_FORM, 0,
                    getString(R.string.delete_from_device)).setIcon(
                    R.drawable.ic_menu_delete_form);
        }
        menu.add(Menu.NONE, MENU_PREFERENCES, 0, getString(R.string.server_preferences)).setIcon(
                android.R.drawable.ic_menu_preferences);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        switch (item.getItemId()) {
            case MENU_PREFERENCES:
                i = new Intent(this, ServerPreferences.class);
                startActivity(i);
                break;
            case MENU_SUBMENU:
                break;
            default:
                i = new Intent();
                i.putExtra(MENU_FORM_HIER, item.getItemId());
                setResult(RESULT_OK, i);
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAnimationEnd(Animation arg0) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent mv) {
        boolean retVal = false;
        // Use the gesture detector to handle the event.
        if (mGestureDetector != null && !bIsFlipping) {
            switch (mGestureDetector.getGesture(mv)) {
                case SWIPE_RIGHT:
                    Log.i(TAG, "onTouchEvent SWIPE_RIGHT");
                    if (mCurrentPage > 1 && mPageBreakList.size() > 0) {
                        mCurrentPage--;
                        showPage(AnimationType.LEFT);
                    }
                    break;
                case SWIPE_LEFT:
                    Log.i(TAG, "onTouchEvent SWIPE_LEFT");
                    if (mCurrentPage < mPageBreakList.size() - 1) {
                        mCurrentPage++;
                        showPage(AnimationType.RIGHT);
                    }
                    break;
                default:
                    break;
            }
        }
        return retVal;
    }

    /**
     * Sets the transition used when the activity finishes after a back press.
     */
    private void animateView() {
        overridePendingTransition(R.anim.push_left_in_2,
                R.anim.push_left_out_2);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Pass all other keys to our super.
        boolean retVal = true;
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
                Intent i = new Intent();
                Intent intent = getIntent();
                if (intent.getBooleanExtra(BEGINNING_OF_VIEW, false)) {
                    mFormEntryController.jumpToIndex(FormIndex
                            .createBeginningOfFormIndex());
                    // skip groups, repeats, repeat prompts and page breaks (data type 17)
                    int formEvent = mFormEntryController.stepToNextEvent();
                    while (formEvent == FormEntryController.EVENT_PROMPT_NEW_REPEAT
                            || formEvent == FormEntryController.EVENT_GROUP
                            || formEvent == FormEntryController.EVENT_REPEAT
                            || (formEvent == FormEntryController.EVENT_QUESTION &&
                                    mFormEntryModel.getQuestionPrompt()
                                            .getDataType() == Constants.DATATYPE_PAGE_BREAK)) {
                        formEvent = mFormEntryController.stepToNextEvent();
                    }

                }

                setResult(RESULT_OK, i);
                finish();
                animateView();
                retVal = true;
                break;
            default:
                retVal = super.onKeyDown(keyCode, event);
                break;
        }
        return retVal;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the page so onCreate can start from it after recreation.
        outState.putInt(CURRENT_PAGE, mCurrentPage);

    }

    /**
     * Walks the whole form once and records the beginning index, each page-break question's index
     * and the end index into mPageBreakList, then restores the controller's position. If the walk
     * throws, the list keeps what was added so far and the closing end-of-form entry is not
     * appended.
     */
    private void getAllBreakPageQuestions(FormEntryController formEntryController) {
        Log.i(TAG, "getAllBreakPageQuestions");
        FormEntryModel formEntryModel = formEntryController.getModel();

        FormIndex oldIndex = formEntryModel.getFormIndex();
        try {
            formEntryController.jumpToIndex(FormIndex
                    .createBeginningOfFormIndex());
            mPageBreakList.clear();
            // The beginning-of-form index is the lower bound of page 1.
            mPageBreakList.add(formEntryModel.getFormIndex());
            int event = formEntryController.stepToNextEvent();

            while (event != FormEntryController.EVENT_END_OF_FORM) {
                if (formEntryModel.getEvent() == FormEntryController.EVENT_QUESTION) {
                    FormEntryPrompt fp = formEntryModel
                            .getQuestionPrompt(formEntryModel.getFormIndex());
                    // data type 17 marks a page break
                    if (fp.getDataType() == Constants.DATATYPE_PAGE_BREAK) {
                        mPageBreakList.add(formEntryModel.getFormIndex());
                    }

                }
                event = formEntryController.stepToNextEvent();
            }

            // The end-of-form index is the upper bound of the last page.
            mPageBreakList.add(FormIndex.createEndOfFormIndex());

        } catch (OutOfMemoryError e) {
            Log.i(TAG, "getAllBreakPageQuestions OutOfMemoryError");
        } catch (StackOverflowError e) {
            e.printStackTrace();
            Log.i(TAG, "getAllBreakPageQuestions StackOverflowError");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after the try block so the position is restored even when the walk failed.
        formEntryController.jumpToIndex(oldIndex);

    }

    /**
     * Picks page p where bound p-1 is less than the current index and bound p is at or above it;
     * with bounds [begin, P1, end] a question after P1 gives page 2. When no page matches, such as
     * at the beginning-of-form index itself, mCurrentPage keeps its previous value.
     */
    protected void refreshCurrentPage() {
        FormIndex currentIdx = mFormEntryModel.getFormIndex();

        for (int i = 1; i < mPageBreakList.size(); i++) {
            if (currentIdx != null
                    && currentIdx.compareTo(mPageBreakList.get(i - 1)) > 0
                    && currentIdx.compareTo(mPageBreakList.get(i)) <= 0) {
                if (i != mCurrentPage) {
                    mCurrentPage = i;
                }
                break;
            }

        }
        Log.i(TAG, "refreshCurrentPage 2 mCurrentPage: " + mCurrentPage);
        refreshPageCount();
    }

    private void refreshPageCount() {
        // The label appears only with more than one page; three bounds give two pages and a label
        // such as page 1 of 2.
        if (mPageBreakList.size() > 2) {

            ((TextView) findViewById(R.id.page_number))
                    .setText(
                            ""
                                    + getResources()
                                    .getString(
                                    R.string.page_of_total,
                                    mCurrentPage,
                                    mPageBreakList.size() - 1));

            findViewById(R.id.page_text_container).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.page_text_container)
                    .setVisibility(View.GONE);
        }

    }

    /**
     * Marks a flip as running so swipes are ignored, starts the flip on the page-number container
     * when the flip view is ready, rebuilds the list for the page already set in mCurrentPage, and
     * updates the paging buttons. Any error clears the flag so paging is not blocked afterwards.
     */
    private void showPage(AnimationType type)
    {
        bIsFlipping = true;
        try {
            Animation animationIn = null;
            Animation animationOut = null;
            boolean bFlipNext = true;
            switch (type) {
                case RIGHT: // Right
                    animationIn = AnimationUtils.loadAnimation(this,
                            R.anim.push_left_in);
                    animationOut = AnimationUtils.loadAnimation(this,
                            R.anim.push_left_out);
                    bFlipNext = true;
                    break;
                case LEFT: // Left
                    animationIn = AnimationUtils.loadAnimation(this,
                            R.anim.push_right_in);
                    animationOut = AnimationUtils.loadAnimation(this,
                            R.anim.push_right_out);
                    bFlipNext = false;
                    break;
                default:
                    animationIn = AnimationUtils.loadAnimation(this,
                            R.anim.fade_in);
                    animationOut = AnimationUtils.loadAnimation(this,
                            R.anim.fade_out);
                    break;
            }

            ListView view = (ListView) findViewById(android.R.id.list);

            // Created on the thread that calls showPage; the flip view reports through it, and
            // only the completion message clears the flipping flag.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg != null) {
                        if (msg.what == FlipView.START_FLIP) {
                            findViewById(R.id.page_number_container).invalidate();
                        } else if (msg.what == FlipView.COMPLETED_FLIP) {
                            findViewById(R.id.page_number_container).invalidate();
                            bIsFlipping = false;
                        }
                    }
                }
            };
            if (CommonUtils.getInstance().isFlipViewReady()) {
                ((FlipView) findViewById(R.id.flip_view)).setFlipSpeed(50);
                ((FlipView) findViewById(R.id.flip_view)).runFlip(bFlipNext,
                        handler, findViewById(R.id.page_number_container));
            } else {
                // Without a ready flip view no completion message will arrive, so the flag is
                // cleared here.
                bIsFlipping = false;
            }

            refreshView(true);
        } catch (OutOfMemoryError e) {
            bIsFlipping = false;
            e.printStackTrace();
        } catch (StackOverflowError e) {
            bIsFlipping = false;
            e.printStackTrace();
        } catch (Exception e) {
            bIsFlipping = false;
            e.printStackTrace();
        }
        showHidePrevNextPageButtons();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = onTouchEvent(ev);
        if (!handled) {
            handled = super.dispatchTouchEvent(ev);
        }
        return handled;
    }

    /**
     * True while a page flip runs; set in showPage and cleared by its handler or its error paths.
     */
    boolean bIsFlipping;

    @Override
    public void loadingComplete(Object result) {

    }

    /**
     * Maps the index to its template node and searches it; any failure in the lookup yields false.
     */
    private boolean hasVisibleChild(FormIndex formIdx) {
        boolean ret = false;
        try {

            FormDef formDef = FormEntryActivity.mFormEntryController.getModel()
                    .getForm();
            TreeReference destRef = formDef
                    .getChildInstanceRef(formIdx);
            TreeElement repeatNode = formDef.getInstance().getTemplatePath(
                    destRef);
            ret = hasVisibleChild(repeatNode);

        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "hasVisibleChild: " + ret);
        return ret;
    }

    /**
     * Depth-first search that stops at the first leaf not hidden on mobile and not named
     * "repeat_count"; groups are searched recursively.
     */
    private boolean hasVisibleChild(TreeElement element) {
        boolean bFound = false;
        try {

            for (int i = 0; i < element.getNumChildren(); i++) {
                TreeElement child = element.getChildAt(i);
                if (child.isLeaf()) {
                    if (!child.hideInMobile
                            && !child.getName().equals("repeat_count")) {
                        Log.i(TAG, "hasVisibleChild: " + child.getName());
                        bFound = true;
                    }

                } else {
                    bFound = hasVisibleChild(child);
                }
                if (bFound) {
                    break;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bFound;
    }

    /**
     * Steps backward from a repeat prompt and returns true at the first question with a non-null,
     * relevant answer. Each stepped index is examined before the loop test, so the index just
     * before the prompt is always checked; any error leaves the result false.
     */
    private boolean isLastSectionNotEmpty(FormIndex searchIndex) {
        boolean ret = false;
        Log.i(TAG,
                "isLastSectionNotEmpty searchIndex , group name: " + this.getGroupName(searchIndex));

        FormIndex fi = searchIndex;

        try {
            do {
                fi = mFormEntryModel.getForm().decrementIndex(fi);
                Log.i(TAG, "isLastSectionNotEmpty fi , group name: " + this.getGroupName(fi));
                if (mFormEntryController.getModel().getEvent(fi) == FormEntryController.EVENT_QUESTION) {
                    FormEntryPrompt fep = mFormEntryController
                            .getModel().getQuestionPrompt(fi);
                    if (fep.getAnswerValue() != null && mFormEntryController.getModel().isIndexRelevant(fi)) {
                        Log.i(TAG, "isLastSectionNotEmpty value: " + fep.getAnswerText());
                        ret = true;
                        break;
                    }
                }
            } while (fi.isInForm() && getGroupName(fi) != getGroupName(searchIndex));
        } catch (OutOfMemoryError e) {
            Log.i(TAG, "isLastSectionNotEmpty OutOfMemoryError");
        } catch (StackOverflowError e) {
            e.printStackTrace();
            Log.i(TAG, "isLastSectionNotEmpty StackOverflowError");
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "isLastSectionNotEmpty ret: " + ret);
        return ret;
    }

    /**
     * Steps forward from the given index and returns the first repeat prompt with the same local
     * index and the same group name, or null when none is found before leaving the form or when an
     * error occurs.
     */
    private FormIndex getAddNewFormIndex(FormIndex searchIndex) {
        FormIndex ret = null;
        Log.i(TAG,
                "getAddNewFormIndex searchIndex LocalIndex: "
                        + searchIndex.getLocalIndex() + ", InstanceIndex: "
                        + searchIndex.getInstanceIndex()
                        + ", Terminal.LocalIndex: "
                        + searchIndex.getTerminal().getLocalIndex()
                        + ", group name: " + this.getGroupName(searchIndex));

        FormIndex fi = searchIndex;
        try {
            do {
                fi = mFormEntryModel.getForm().incrementIndex(fi);

                if (mFormEntryController.getModel().getEvent(fi) == FormEntryController.EVENT_PROMPT_NEW_REPEAT
                        && fi.getLocalIndex() == searchIndex.getLocalIndex()
                        && this.getGroupName(fi)
                        .equals(this.getGroupName(searchIndex))) {
                    Log.i(TAG, "getAddNewFormIndex MATCH ");
                    ret = fi;
                    break;
                }

            } while (fi.isInForm());
        } catch (OutOfMemoryError e) {
            Log.i(TAG, "getAddNewFormIndex OutOfMemoryError");
        } catch (StackOverflowError e) {
            e.printStackTrace();
            Log.i(TAG, "getAddNewFormIndex StackOverflowError");
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "getAddNewFormIndex ret: " + ret);
        return ret;
    }

    /**
     * Asks whether to add a repeat instance; yes moves the shared controller to the prompt and
     * returns NEW_REPEAT to the caller, no only closes the dialog. The message is the caption's
     * repeat transition text when it is non-empty, otherwise a default text.
     */
    protected void createRepeatDialog(final FormIndex fi) {
        mAlertDialog = new AlertDialog.Builder(this).create();

        DialogInterface.OnClickListener repeatListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE: // yes, repeat
                        try {

                            dialog.dismiss();
                            mFormEntryController.jumpToIndex(fi);

                            Intent intent = new Intent();
                            intent.putExtra(MENU_FORM_HIER, NEW_REPEAT);
                            setResult(RESULT_OK, intent);
                            finish();

                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "createRepeatDialog onClick null");
                        }

                        break;
                    case DialogInterface.BUTTON_NEGATIVE: // no, no repeat
                        dialog.dismiss();
                        break;
                }
            }
        };

        FormEntryCaption fep = mFormEntryModel.getCaptionPrompt(fi);

        String repeateTxt = fep.getRepeateTransitionText();
        if (repeateTxt != null && !repeateTxt.equals("")) {
            mAlertDialog.setMessage(repeateTxt);
        } else {
            mAlertDialog.setMessage(getString(R.string.add_new_add_another_repeat));
        }

        // The legacy first and second buttons act as the positive and negative buttons the
        // listener checks for.
        mAlertDialog.setButton(getString(R.string.yes), repeatListener);

        mAlertDialog.setButton2(getString(R.string.no), repeatListener);

        // Not cancelable, so the dialog closes only through one of its two buttons.
        mAlertDialog.setCancelable(false);
        mAlertDialog.show();

    }

    /**
     * Previous is hidden on page 1 and next on the last page, size minus one; with a single page
     * both are hidden.
     */
    private void showHidePrevNextPageButtons() {
        Button btnPrev = (Button) findViewById(R.id.page_prev_button);
        Button btnNext = (Button) findViewById(R.id.page_next_button);

        if (mCurrentPage == 1) {
            btnPrev.setVisibility(View.GONE);
        } else {
            btnPrev.setVisibility(View.VISIBLE);
        }

        if (mCurrentPage == mPageBreakList.size() - 1) {
            btnNext.setVisibility(View.GONE);
        } else {
            btnNext.setVisibility(View.VISIBLE);
        }
    }
}
