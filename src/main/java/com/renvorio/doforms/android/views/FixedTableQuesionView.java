/*
 * Renders one form group as a table on a tablet screen, in one of three layouts picked in the
 * constructor from the group's template: a score card (one row per select question), a grid of
 * live question widgets laid out in a fixed column count, or a plain table of read-only text
 * cells. Each built cell is recorded in one of three tables keyed by FormIndex (text cells, grid
 * widgets, score card cells and comment edit texts). The selection, refresh and lookup methods all
 * find cells through those tables. Usable width is always the display width minus the container's
 * left and right padding and 22 pixels of table padding. The score card relayout and invalidate2
 * recompute that width and reapply it, and cleanUp closes the checklist cursor and releases grid
 * widgets.
 */
package com.renvorio.doforms.android.views;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.TreeIndexElement;
import com.renvorio.doforms.android.widgets.ITabletQuestionWidget;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.BigDecimalData;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.IFormViewQuestionWidget;
import org.raltalor.collect.android.widgets.TableLabelWidget;

public class FixedTableQuesionView extends QuestionView {
	/**
	 * Log tag passed to the Log.i calls in this class.
	 */
	final private String t = "FixedTableQuesionView";
	
	LinearLayout mQuestionIntact = null;
	ITabletQuestionWidget mTabletQuestionWidget = null;
	
	/**
	 * Filled only by createTableCell, so it holds plain-table cells; a repeated index replaces the
	 * earlier cell.
	 */
	private Hashtable<FormIndex, TableTextView> mTableTextViewList = new Hashtable<FormIndex, TableTextView>(); 
	/**
	 * Filled by the grid builders with the widget of each QuestionView whose widget class is an
	 * IFormViewQuestionWidget.
	 */
	private Hashtable<FormIndex, IFormViewQuestionWidget> mQuestionViewList = new Hashtable<FormIndex, IFormViewQuestionWidget>(); 
	
	// variables for Checklist
	boolean mUseCheckList = false;
	/**
	 * Maps a question's data name to the lookup-table column that feeds it; built by
	 * initCheckListData and read by fillCheckListCell.
	 */
	Hashtable<String, String> mFieldList = new Hashtable<String, String>();
	String mLookupField, mLookupTable;
	
	/**
	 * Attached to every plain-table text cell and to the question and help labels of score card
	 * rows.
	 */
	OnClickListener mCellClickListener = null;
	/**
	 * Starts true and is set false as soon as a plain-table or grid question asks for unequal
	 * columns; in a score card each select question overwrites it, so the last one wins.
	 * invalidate2 and invalidateScoreCard branch on it.
	 */
	boolean bEquallySpaceColumns = true;
	
	/**
	 * Index of the group this table shows, taken from the root of the tree in the constructor.
	 */
	private FormIndex mFormIndex = null;

	@Override
	public FormIndex getFormIndex() {
		return mFormIndex;
	}

	/**
	 * Maps a select question's index to its ScoreCardView and a comment question's index to that
	 * card's comment edit text, so both can be selected and refreshed by index.
	 */
	private Hashtable<FormIndex, View> mTableScoreCardList = new Hashtable<FormIndex, View>();
	ScoreCardView.OnScoreCardChangeListener mScoreCardListener = null;
	
	/**
	 * Kept for the relevance checks made when score card rows are shown, hidden or measured after
	 * construction.
	 */
	FormEntryModel mFormEntryModel = null;
	
	/**
	 * Builds the whole table in one pass: inflates the frame, sets the caption, reads the group's
	 * template to decide between score card, grid and plain table, and builds that layout. The
	 * context must be an Activity because the display width is read through its window manager.
	 * When nothing ends up in the table body, the caption and the horizontal scroller are hidden.
	 */
	public FixedTableQuesionView(Context context, String repeatPath,
			TreeIndexElement tree, FormEntryModel formEntryModel, boolean bUseCheckList, 
			OnClickListener listener, ScoreCardView.OnScoreCardChangeListener scoreCardListener, 
			QuestionView.OnQuestionViewChangeListener questionViewCHangeListener,
			String instancePath) {
		super(context, instancePath);

		mUseCheckList = bUseCheckList;
		mCellClickListener = listener;
		mScoreCardListener = scoreCardListener;
		mFormEntryModel = formEntryModel;
		
		this.mFormIndex = tree.getValue();
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tablet_fixed_table_question_view, this, true);
		
		// get the question_text_control
		TextView tv = (TextView) findViewById(R.id.question_text);
		Activity parentActivity = (Activity) context;
		// Example: a display 800 pixels wide with 10 pixels of padding on each side gives 800 - 20
		// - 22 = 758 pixels for the table.
		int horizontalPadding = (int)getResources().getDimension(R.dimen.inside_widget_container_padding_left)
				+ (int)getResources().getDimension(R.dimen.inside_widget_container_padding_right);
		int tablelayout_width = parentActivity.getWindowManager().getDefaultDisplay().getWidth() 
				- horizontalPadding
				- 22; // TableLayout padding
		tv.setWidth(tablelayout_width);
		FormEntryCaption fc = formEntryModel.getCaptionPrompt(tree
				.getValue());

		tv.setText(fc.getLongText());
		
		// table body
		TableLayout body = (TableLayout) findViewById(R.id.table_body);
		
		TableRow.LayoutParams[] lp_header_cells = null;
		
		// First check if the table is a scorecard or a grid
		if(tree.getNumChildren() > 0){
			TreeReference destRef = formEntryModel.getForm().getChildInstanceRef(tree.getValue());
			TreeElement template = formEntryModel.getForm().getInstance().getTemplatePath(destRef);

			bScoreCard = template.isScoreTable();
			bJLLGrid = template.isJLLGridTable();
			
		}
			

		// A score card takes priority when the template marks the table as both kinds.
		if(bScoreCard){
			buildScoreCard(tree, formEntryModel);
		}else if(bJLLGrid){
			buildJLLGrid2(tree, formEntryModel, questionViewCHangeListener);
			
		}else {
		
			// this is for normal table
			for (int i = 0; i < tree.getNumChildren(); i++) {
				TreeIndexElement child = tree.getChildAt(i);
				if(child.isLeaf()){
					// Ignore non group item
				}else{
		
				// add a row for heading
				TableRow header = (TableRow) inflater.inflate(
						R.layout.tablet_fixed_table_row_header, null, true);
				// add a row for answer
				TableRow row;
				// Stripes by the child's position in the group, so skipped leaf children still
				// count towards the alternation.
				if (i % 2 == 0) {
					row = (TableRow) inflater.inflate(
							R.layout.tablet_fixed_table_row_0, null, true);
				} else {
					row = (TableRow) inflater.inflate(
							R.layout.tablet_fixed_table_row_1, null, true);
				}
		
				int v_length = child.getNumChildren();
				
		
				TableRow.LayoutParams lp_row_cell = new TableRow.LayoutParams(tablelayout_width/v_length,
						TableRow.LayoutParams.MATCH_PARENT);
				
				TableRow.LayoutParams lp_row = new TableRow.LayoutParams(tablelayout_width,
						TableRow.LayoutParams.MATCH_PARENT);
	
				// Only the first group row builds the header and the column layout params; every
				// later row reuses those params, so all rows share the first row's column widths.
				boolean bFirstGroup = (lp_header_cells == null);
				if(lp_header_cells == null){
					// initial the layout param for later use
					lp_header_cells = new TableRow.LayoutParams[v_length];
				}
				
				StringBuffer strBf = new StringBuffer();
				strBf.append("row["+i+"]: ");
				
				for (int j = 0; j < child.getNumChildren(); j++) {
					TreeIndexElement mChild = child.getChildAt(j);
					FormIndex formIndex = mChild.getValue();
					
					if(mChild.isLeaf()){
						FormEntryPrompt fep = formEntryModel
								.getQuestionPrompt(formIndex);
						
						strBf.append(mChild.getName()+": "+fep.getAnswerText()+", ");
		
						// add heading
						if(bFirstGroup){
							TextView h = (TextView) inflater.inflate(R.layout.tablet_fixed_table_cell_header, null, true);
							
							if(j == 0){
								boolean result = CommonUtils.getInstance().isUseCheckList(formEntryModel, child.getValue()); // just check
							}
							
							h.setText(fep.getLongText());
							
							// set maximum width of cell header on each columns
							int expectedWidth = tablelayout_width/v_length;
							// Unequal columns size the header to its text plus 30 pixels, capped
							// at the full table width; a 120-pixel caption gives a 150-pixel
							// column.
							if(!fep.isEquallySpaceColumns()){
								bEquallySpaceColumns = false;
								String headerStr = fep.getLongText();
								
								Paint paint = new Paint();
								paint.setTextSize(h.getTextSize());
								paint.setTypeface(h.getTypeface());
								Rect bounds = new Rect();
								int MORE_ROOM = 30; // extra room around the text
								paint.getTextBounds(headerStr, 0 , headerStr.length(), bounds);
								expectedWidth = tablelayout_width;
								if(bounds.width()+MORE_ROOM < expectedWidth) {
									expectedWidth = bounds.width()+MORE_ROOM;
								}
							}
							
							lp_header_cells[j] = new TableRow.LayoutParams(expectedWidth,
									TableRow.LayoutParams.MATCH_PARENT);
		
							header.addView(h, lp_header_cells[j]);
						}
						
						// The data cell is added with the same params as its header cell so the
						// two stay aligned.
						TableTextView t = createTableCell(fep, formIndex);
						row.addView(t, lp_header_cells[j]);
		
						
					}
				}
					
				// The header is added just before the first data row, which places it at the top
				// of the body.
				if(bFirstGroup){
					body.addView(header,
							new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
									LayoutParams.WRAP_CONTENT));
				}
				body.addView(row, new TableLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				Log.i(t, strBf.toString());
			}
		}
			
		}

		// Hides the caption and scroller when no row was added, e.g. a group with only leaf
		// children or a score card without select questions.
		if(body.getChildCount() == 0){
			findViewById(R.id.question_text).setVisibility(View.GONE);
			if(findViewById(R.id.HorizontalScrollView01) != null){
				findViewById(R.id.HorizontalScrollView01).setVisibility(View.GONE);
			}
		}else{
			findViewById(R.id.question_text).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Creates a read-only text cell for one answer, choosing the numeric cell layout for integer,
	 * decimal and calculated questions. The cell carries its index for the click listener and is
	 * recorded in mTableTextViewList, which is how later selection and refresh find it.
	 */
	private TableTextView createTableCell(FormEntryPrompt fep, FormIndex formIdx){
		
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		TableTextView t;
		if(fep.getDataType() == Constants.DATATYPE_INTEGER
				|| fep.getDataType() == Constants.DATATYPE_DECIMAL
				|| fep.isCalculate()){
			t = (TableTextView) inflater.inflate(
					R.layout.tablet_fixed_table_cell_number, null, true);
		}else{
			t = (TableTextView) inflater.inflate(
					R.layout.tablet_fixed_table_cell, null, true);
		}

		if(fep.getAnswerText() == null || fep.getAnswerText().equals("")){
			t.setText(" "); // must make default value
		}else{
			t.setText(getFormatValue(fep));
		}
		
		t.setFormIndex(formIdx);
		t.setOnClickListener(mCellClickListener);
		
		mTableTextViewList.put(formIdx, t);
		return t;
	}
	
	/**
	 * Turns a prompt's answer into display text in three stages: calculated values are normalised,
	 * date and time types are reformatted, and currency questions are regrouped and prefixed with
	 * the symbol. Later stages overwrite the text built by earlier ones.
	 */
	private String getFormatValue(FormEntryPrompt prompt){
		// Format the value of calculate
		// get the value
				String ret = prompt.getAnswerText();
				if(prompt.isCalculate()){
					// HM format for numeric value
					BigDecimal value = null;
					// Numeric answers are collected into value and formatted together further
					// down.
					if (prompt.getAnswerValue() instanceof BigDecimalData) {
						BigDecimalData data = (BigDecimalData) prompt.getAnswerValue();									
						value = (BigDecimal) data.getValue();					
					} else if ((prompt.getAnswerValue() instanceof LongData)) {
						LongData data = (LongData) prompt.getAnswerValue();
						value = new BigDecimal(((Long) data.getValue()).longValue());					
					} else if (prompt.getAnswerValue() instanceof DateData
							|| prompt.getAnswerValue() instanceof DateTimeData
							|| prompt.getAnswerValue() instanceof TimeData ) {
						// Date and time answers are formatted directly and leave value null, so
						// the numeric formatting below is skipped.
						ret = DateUtils.formatDateTime(prompt);
					} else if(prompt.getAnswerValue() instanceof StringData){	
						// may convert from BigDecimalData to StringDate					
						try{
							final int MAX_PRECISION = 100;					
							MathContext mc = new MathContext(MAX_PRECISION, RoundingMode.HALF_EVEN);							
							value = new BigDecimal(ret, mc);
						} catch (Exception e){
							// check for HH:mm format
							Vector pieces = DateUtils.split(prompt.getAnswerText(), ":", false);
							if(pieces.size() != 2) { // not HH:mm format							
								Date valueDate = DateUtils.parseTime(prompt.getAnswerText());
								if(valueDate == null){
									// check for date time
									valueDate = DateUtils.parseDateTime(prompt.getAnswerText());
									if(valueDate != null){										
										String dateFormat = "MM/dd/yy HH:mm:ss";
										// Non-military time switches to a 12-hour clock with an
										// AM/PM marker.
										if(!prompt.isMilitaryTime()){
											dateFormat = "MM/dd/yy hh:mm:ss aa";
										}
										SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
										ret = sdf.format(valueDate.getTime());
									}
								}else{
									// format time
									String dateFormat = "HH:mm:ss";
									if(!prompt.isMilitaryTime()){
										dateFormat = "hh:mm:ss aa";
									}
									SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
									ret = sdf.format(valueDate.getTime());
								}
							}
						}
					}	
					if (value != null) {
						if (prompt.isShowAsHM()) {
							ret = DateUtils.formatHourAsHM(value);					
						} else {
							// English locale keeps '.' as the decimal separator whatever the
							// device locale; with 2 decimal places, 1234.5 becomes "1234.50" with
							// no grouping.
							NumberFormat nf = NumberFormat.getNumberInstance(Locale.ENGLISH);
							nf.setMaximumFractionDigits(prompt.getDecPlace());
							nf.setMinimumFractionDigits(prompt.getDecPlace());
							nf.setGroupingUsed(false); // we do not use group for CALCULATE type here
							ret = nf.format(value);
						}					
					}
				}
				// Date, date-time and time questions are always reformatted here, replacing
				// whatever the calculate branch produced.
				if (prompt.getDataType() == Constants.DATATYPE_DATE ||
						prompt.getDataType() == Constants.DATATYPE_DATE_TIME || 
						prompt.getDataType() == Constants.DATATYPE_TIME){
					ret = DateUtils.formatDateTime(prompt);
				}

				// check if apply currency symbol
				if(prompt.isUseCurrencySymbol() && ret!=null && !ret.trim().equals("")){
					if(prompt.getDataType() == Constants.DATATYPE_DECIMAL){
						if(prompt.getAnswerValue()!=null){
							// Decimal example: 1234.5 becomes "1,234.50"; at least two and at most
							// six fraction digits are kept.
							NumberFormat numberFormat = new DecimalFormat("#,###,##0.00####");
							ret = numberFormat.format(prompt.getAnswerValue().getValue());
						}
					}else if(prompt.getDataType() == Constants.DATATYPE_INTEGER){
						if(prompt.getAnswerValue()!=null){
							// Integer example: 1234567 becomes "1,234,567".
							NumberFormat numberFormat = new DecimalFormat("#,###,###");
							ret = numberFormat.format(prompt.getAnswerValue().getValue());
						}
					}	
					ret = prompt.getCurrencySymbol() + ret;
				}
				
		return ret;
	}

	public void buildView(FormEntryCaption p) {
	}
	
	/**
	 * Copies one value from the checklist cursor row rowNo into the question at formIdx and saves
	 * it through a new FormEntryController. Nothing happens when the cursor has too few rows, the
	 * question has no mapped column, or the column value is empty.
	 */
	private void fillCheckListCell(int rowNo, FormIndex formIdx, 
			FormEntryModel formEntryModel){
		if(mCheckListCursor!= null && mCheckListCursor.getCount() > rowNo ){
			FormEntryPrompt fep = formEntryModel
			.getQuestionPrompt(formIdx);
			
			mCheckListCursor.moveToPosition(rowNo);
			String colName = mFieldList.get(fep.getDataName());
			if(colName != null){
				String value = mCheckListCursor.getString(mCheckListCursor.getColumnIndex(colName));
				FormEntryController fec = new FormEntryController(formEntryModel);
				if(value != null && !value.equals("")){
					// save the answer automatically
					IAnswerData answer;
					// The string is converted to match the question type; a value that is not a
					// number makes the BigDecimal constructor or parseLong throw, and nothing here
					// catches it.
					if(fep.getDataType() == Constants.DATATYPE_DECIMAL){
						BigDecimal b = new BigDecimal(value);
						answer = new BigDecimalData(b);
					}else if(fep.getDataType() == Constants.DATATYPE_INTEGER){
						answer = new LongData(Long.parseLong(value));
					}else{
						
						answer = new StringData(value);
					}

					fec.saveAnswer(formIdx, answer);
				}
			}
		}
	}
	
	/**
	 * Opened by initCheckListData and closed in cleanUp.
	 */
	Cursor mCheckListCursor = null;
	
	/**
	 * Releases resources: closes the checklist cursor and calls cleanUp on every grid cell's
	 * question widget. Every body child is assumed to be a TableRow, which holds for all three
	 * layouts.
	 */
	public void cleanUp(){
		if(mCheckListCursor != null)
			mCheckListCursor.close();
		
		TableLayout body = (TableLayout) findViewById(R.id.table_body);
		
		Log.i(t, "cleanUp child view ");
		
		for(int i = 0; i < body.getChildCount(); i++){
			TableRow row = (TableRow)body.getChildAt(i);
			for(int j = 0; j < row.getChildCount(); j++){
				View cell = row.getChildAt(j);
				// Only the grid layouts put QuestionView cells into rows, so plain tables and
				// score cards are passed over.
				if (cell instanceof QuestionView) {
					QuestionView qv = (QuestionView) cell;
					if(qv.getWidgetClass() instanceof IFormViewQuestionWidget){
						IFormViewQuestionWidget widget = (IFormViewQuestionWidget)qv.getWidgetClass();
						
						widget.cleanUp();
						Log.i(t, "cleanUp widget: "+ widget+ " CLEANED UP");
					}
				}
			}
		}
	}
	
	/**
	 * Prepares checklist data from the first question of the first group. Work is done only when
	 * checklist mode is on, that question has a lookup, the lookup table exists and a field list
	 * is given. The field list maps form paths to lookup columns, and the cursor is limited to one
	 * row per group child.
	 */
	private void initCheckListData(TreeIndexElement tree, FormEntryModel formEntryModel){
		mFieldList.clear();
		// find the first column
		TreeIndexElement child = tree.getChildAt(0);
		if(child != null && !child.isLeaf() && child.getNumChildren() > 0){
			FileDbAdapter dba = new FileDbAdapter(getContext());
			dba.open();
			try{
				TreeIndexElement mChild = child.getChildAt(0);
				FormIndex fi = mChild.getValue();
				FormEntryPrompt fp = formEntryModel.getQuestionPrompt(fi);


				// if the table is not checked list and the first question
				// is not the lookup list
				// the fetch data from sqlite is not require
				if (mUseCheckList && fp.isLookupAvailable()) {
					mLookupField = fp.getLookup().lookupField;
					mLookupTable = fp.getLookup().lookupTable;
					
					if(dba.isTableExists(mLookupTable) 
							&& fp.getLookup().fieldList != null){
						String[] fields = fp.getLookup().fieldList.split(",");
						if(fields.length > 0){
							for (int k = 0; k < fields.length; k++){
								// Each entry has the form "path=column"; "/data/item=code" stores
								// "item" mapped to "code". An entry without '=' throws on
								// field[1], and the catch below then ends parsing and skips the
								// cursor query.
								String [ ] field = fields[k].split( "=" );
								if(field.length > 0){
									// strip the path from field[0]
									int lastSlash = field[0].lastIndexOf("/");
									String dataName = field[0].substring(lastSlash+1).trim();
									mFieldList.put(dataName, field[1].trim());
									Log.i(t, "initCheckListData fieldList: "+dataName +", "+field[1].trim());
								}
							}
						}
												
						// The first question itself is fed from the lookup field, so the map
						// always has at least one entry once this point is reached.
						mFieldList.put(fp.getDataName(), mLookupField);
						
						if(mFieldList.size() > 0){
							int limit = tree.getNumChildren();
							String [] columns = new String[mFieldList.values().size()];
							mFieldList.values().toArray(columns);
							
							mCheckListCursor = dba.getLookupData(mLookupTable, mLookupField,
									columns, limit, fp.isSortLookupList());
						}
					}
				}
	
			}catch(Exception e){
				e.printStackTrace();
			}
			// The adapter is closed on both the success and the exception path, since the catch
			// does not return.
			dba.close();
		}
		

	}

	public ViewGroup getQuestionContents() {
		return (ViewGroup) findViewById(R.id.question_view_content);
	}
	/**
	 * Listeners set on the whole view are dropped; clicks are handled per cell through
	 * mCellClickListener.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
	}
	/**
	 * Selection is tracked per cell by setSelectedCell rather than on this view.
	 */
	@Override
	public void setSelected(boolean selected) {
	}
	public View getIntactView(){
		
		return this;
	}
	
	/**
	 * Scans the keys and compares them with equals, returning the first match or null.
	 */
	private TableTextView getTableTextViewByIndex(FormIndex index){
		TableTextView retQv = null;
		
		Enumeration<FormIndex> k = mTableTextViewList.keys();
		while(k.hasMoreElements()){
			FormIndex key = k.nextElement();
			
			if(key.equals(index)){
				retQv = mTableTextViewList.get(key);
				break;
			}
		}
		return retQv;
	}
	
	private IFormViewQuestionWidget getQuestionViewWidgetByIndex(FormIndex index){
		IFormViewQuestionWidget widget = null;
		
		Enumeration<FormIndex> k = mQuestionViewList.keys();
		while(k.hasMoreElements()){
			FormIndex key = k.nextElement();
			
			if(key.equals(index)){
				widget = mQuestionViewList.get(key);
				break;
			}
		}
		return widget;
	}
	
	/*
	 * Set background-color for selected cell and remove the current selected cell
	 */
	
	View lastSelected = null;
	
	/**
	 * Highlights the cell for formIdx and clears the previous highlight. Text cells are
	 * highlighted themselves. A score card entry whose parent is a TableRow highlights the whole
	 * row, and reselecting the current view leaves it unchanged. An unknown index keeps the old
	 * highlight.
	 */
	public void setSelectedCell(FormIndex formIdx){
		View view = getTableTextViewByIndex(formIdx);
		if(view == null){
		 view = getTableScoreCardByIndex(formIdx);
		 
		 if(view != null && view.getParent() instanceof TableRow){
			view = (TableRow)view.getParent();
		 }
		}
				 
		if(view != null && view != lastSelected){
			if(lastSelected != null){
				lastSelected.setSelected(false);
				lastSelected = null;
			}
			// set selected on drawable
			view.setSelected(true);
			
			lastSelected = view;
		}
	}
	
	/**
	 * Clear the currently selected cell
	 * @param formIdx
	 */
	public void clearSelectedCell(FormIndex formIdx){

		// currently we just clear the current selected cell
		// without checking formIdx
		if(lastSelected != null){
			lastSelected.setSelected(false);
			lastSelected = null;
		}
	}
	
	// Refresh the displayed answer of the cell for formIdx
	
	public void setAnswerForCell(FormIndex formIdx, FormEntryModel formEntryModel){
		Log.i(t, "setAnswerForCell ");
		
		TableTextView tv = getTableTextViewByIndex(formIdx);
		View scoreCardView = getTableScoreCardByIndex(formIdx);
		if(tv != null){
			FormEntryPrompt fep = formEntryModel
			.getQuestionPrompt(formIdx);
			if(fep.getAnswerText() == null || fep.getAnswerText().equals("")){
					tv.setText(" "); // must make default value
			}else{
				tv.setText(getFormatValue(fep));
				Log.i(t, "setAnswerForCell text: "+ getFormatValue(fep));
			}
		}else if(scoreCardView instanceof ScoreCardView){
			
			Log.i(t, "setAnswerForCell scoreCardView instanceof ScoreCardView");
		}
	}
	
	/*
	 * Check if this Table View contains this question associated with formIdx
	 */
	public boolean containsQuestion(FormIndex formIdx){
		boolean bRet = false;
		
		if(getTableTextViewByIndex(formIdx) != null)
			return true;
		
		if(getQuestionViewWidgetByIndex(formIdx) != null)
			return true;
		
		if(getTableScoreCardByIndex(formIdx) != null)
			return true;
		
		return bRet;
	}
	
	/*
	 * Refresh all cells of this table from the model
	 */
	public void setAnswer(TreeIndexElement tree, FormEntryModel formEntryModel){
		
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < tree.getNumChildren(); i++) {
			TreeIndexElement child = tree.getChildAt(i);
			if(child.isLeaf()){
				// Ignore non group item
			}else{
	
			TableRow row;
			
			row = (TableRow) inflater.inflate(
					R.layout.tablet_fixed_table_row_0, null, true);
			TableRow row1;
			if (i % 2 == 0) {
				row1 = (TableRow) inflater.inflate(
						R.layout.tablet_fixed_table_row_0, null, true);
			} else {
				row1 = (TableRow) inflater.inflate(
						R.layout.tablet_fixed_table_row_1, null, true);
			}
			
			boolean bNewRow = false;
			for (int j = 0; j < child.getNumChildren(); j++) {
				TreeIndexElement mChild = child.getChildAt(j);
				FormIndex formIndex = mChild.getValue();
				FormEntryPrompt fep = formEntryModel
				.getQuestionPrompt(formIndex);
				
				if(mChild.isLeaf()){
					
					// check if it this a table text view, otherwise check if it is a QuestionView
					TableTextView tv = getTableTextViewByIndex(formIndex);
					IFormViewQuestionWidget widget = getQuestionViewWidgetByIndex(formIndex);
					View view = getTableScoreCardByIndex(formIndex);
					if(tv != null){
						if(fep.getAnswerText() == null || fep.getAnswerText().equals("")){
								tv.setText(" "); // must make default value
						}else{
							tv.setText(getFormatValue(fep));
						}
					}else if(view instanceof ScoreCardView){
						ScoreCardView scoreCardView = (ScoreCardView)view;
						
						Log.i(t, "setAnswer ScoreCardView: "+fep.getDataName() +", relevant: "+formEntryModel.isIndexRelevant(scoreCardView.getFormIndex()));
						scoreCardView.setAnswer(fep);
						
						// To check for relevant:
						if(formEntryModel.isIndexRelevant(scoreCardView.getFormIndex())) {
							scoreCardView.setVisibility(View.VISIBLE);
						}else{
							scoreCardView.setVisibility(View.GONE);
						}
					}else if(view instanceof doFormsEditText){
						doFormsEditText editText = (doFormsEditText)view;
						FormEntryPrompt fepComment = formEntryModel
						.getQuestionPrompt(editText.getFormIndex());
						Log.i(t, "setAnswer doFormsEditText: "+fepComment.getDataName() + ", value: "+ fepComment.getAnswerText());
						editText.setText(fepComment.getAnswerText());	
					}else if(widget != null){
						FormEntryPrompt widgetFep = formEntryModel
						.getQuestionPrompt(widget.getQuesionView().getFormIndex());
						Log.i(t, "setAnswer QuestionView: "+ widgetFep.getDataName() +", value: "+ widgetFep.getAnswerText());
						widget.setAnswer(widgetFep);
					}
					
				}
			}
			
			if(bNewRow){
				TableLayout body = (TableLayout) findViewById(R.id.table_body);
				body.addView(row1, new TableLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			}
		}
			
		}
		
		// Relayout recomputes striping and widths after rows may have appeared or disappeared.
		if(bScoreCard){
			invalidateScoreCard();
		}

	}

	/**
	 * Because children are not thawed, their content comes only from construction and setAnswer.
	 */
	@Override
	protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
		// restore only this view's own state, not its children's
		dispatchThawSelfOnly(container);
	}
	
	/**
	 * Returns the vertical position of the selected cell in this view's parent. A selected row
	 * adds its own top offset, and a selected text cell adds its parent row's top. Example: this
	 * view at 100 and the row at 40 give 140; with nothing selected it is this view's top.
	 */
	public int getCellTop(){
		int ret = 0;
		if(lastSelected instanceof TableRow){
			Log.i(t, "getCellTop lastSelected:"+ lastSelected +", getTop()+ lastSelected.getTop(): "+(getTop()+ lastSelected.getTop()));
			
			ret = getTop() + lastSelected.getTop();
		}else if (lastSelected != null){
			Log.i(t, "getCellTop getTop() + lastSelected.getTop():"+ (getTop() + ((View)lastSelected.getParent()).getTop()));
			ret = getTop() + ((View)lastSelected.getParent()).getTop();
		}else{
			Log.i(t, "getCellTop getTop():"+ getTop());
			ret = getTop();
		}
		return ret;
	}
	
	/**
	 * Recomputes the table width from the current display size and reapplies column widths. Equal
	 * columns split the width evenly among each row's cells, e.g. 758 / 3 = 252, with the 2-pixel
	 * remainder unused. With unequal columns only a score card is relaid out, and plain tables
	 * keep their construction-time widths.
	 */
	public void invalidate2() {
		super.invalidate();
		
		int horizontalPadding = (int)getResources().getDimension(R.dimen.inside_widget_container_padding_left)
				+ (int)getResources().getDimension(R.dimen.inside_widget_container_padding_right);
		Activity parentActivity = (Activity) getContext();
		int tablelayout_width = parentActivity.getWindowManager().getDefaultDisplay().getWidth() 
				- horizontalPadding
				- 22; // TableLayout padding
		
		TextView tv = (TextView) findViewById(R.id.question_text);
		
		if(tv != null){
			tv.setWidth(tablelayout_width);
			
			// refresh the column widths by code
			if(bEquallySpaceColumns) {
				TableLayout body = (TableLayout) findViewById(R.id.table_body);
				
				for (int i = 0; i < body.getChildCount(); i++) {
					TableRow row = (TableRow) body.getChildAt(i);
					// For a score card the full relayout runs once per row of the body.
					if(bScoreCard){
						
						invalidateScoreCard();
						
					}else{
						
						int expectedWidth = tablelayout_width / row.getChildCount();
						for (int j = 0; j < row.getChildCount(); j++) {
							View cell = row.getChildAt(j);
							if (cell != null)
								cell.setLayoutParams(new TableRow.LayoutParams(expectedWidth,
										TableRow.LayoutParams.MATCH_PARENT));
						}
					}
					
				}	
			}else{
				if(bScoreCard){
					invalidateScoreCard();
				}
			}
		} 
	}

	/**
	 * Set in the constructor from the group's template and read again on refresh and relayout.
	 */
	boolean bScoreCard = false;
	boolean bJLLGrid = false;
	/**
	 * Same equals-based key scan as getTableTextViewByIndex, over the score card entries.
	 */
	private View getTableScoreCardByIndex(FormIndex index){
		View retQv = null;
		
		Enumeration<FormIndex> k = mTableScoreCardList.keys();
		while(k.hasMoreElements()){
			FormIndex key = k.nextElement();
			
			if(key.equals(index)){
				retQv = mTableScoreCardList.get(key);
				break;
			}
		}
		return retQv;
	}

	/**
	 * Builds the score card from the group's first child, which exists because this runs only when
	 * the group has children. Each select-one or select-multiple question becomes a row holding
	 * its label and a ScoreCardView. An input question directly after a select becomes that row's
	 * comment. A header row is added only when the first question is a select.
	 */
	private void buildScoreCard(TreeIndexElement tree, FormEntryModel formEntryModel){
		Log.i(t, "buildScoreCard");
		
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Get the first child which contain the choices of ScoreCard
		TreeIndexElement child = tree.getChildAt(0);

		TableLayout body = (TableLayout) findViewById(R.id.table_body);
		
		if(!child.isLeaf()){
			
			// create layout param for later use
			TableRow.LayoutParams cellLayout = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			// cellLayout is one shared params object; setting its gravity below changes it for
			// every cell already added with it.
			TableRow.LayoutParams rowLayout = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			
			// loop thought all child of scorecard
			for (int j = 0; j < child.getNumChildren(); j++) {
				TreeIndexElement mChild = child.getChildAt(j);
				FormIndex idx = mChild.getValue();
				FormEntryPrompt fep = formEntryModel
				.getQuestionPrompt(idx);
				FormEntryPrompt fepComment = null; // for commment
				
				// select one or select multi
				if(fep.getControlType() == Constants.CONTROL_SELECT_ONE
						|| fep.getControlType() == Constants.CONTROL_SELECT_MULTI){
					
					bEquallySpaceColumns = fep.isEquallySpaceColumns();
					
					// check if the next index is the comment
					if(j+1 < child.getNumChildren()){
						// A following input question is attached as the comment; when the loop
						// later reaches it, it is skipped because it is not a select.
						FormIndex commentIdx = child.getChildAt(j+1).getValue();
						FormEntryPrompt commentFep = formEntryModel
						.getQuestionPrompt(commentIdx);
						
						if(commentFep.getControlType() == Constants.CONTROL_INPUT){
							fepComment = formEntryModel.getQuestionPrompt(commentIdx);
						}
					}
					
					
					// separate choices into columns
					if(fep.getSelectChoices() != null){
						
						if(j == 0){	
							// create header first
							TableRow headerRow = (TableRow) inflater.inflate(
									R.layout.tablet_fixed_table_row_1, null, true);
							// The header uses the first question's choices; its leading empty
							// LinearLayout holds the question column.
							ScoreCardView cell = new ScoreCardView(
									getContext(), 
									fep, fepComment, ScoreCardView.HEADER_ROW
									);
							
							// empty first cell for the question column
							headerRow.addView(
									new LinearLayout(getContext()));
							headerRow.addView(cell, 
									cellLayout);
							body.addView(headerRow, rowLayout);
						}
						
						TableRow row;
						if (j % 2 == 0) {
							row = (TableRow) inflater.inflate(
									R.layout.tablet_fixed_table_row_0, null, true);
						} else {
							row = (TableRow) inflater.inflate(
									R.layout.tablet_fixed_table_row_1, null, true);
						}
						ScoreCardView cell = new ScoreCardView(
								getContext(), 
								fep, fepComment, ScoreCardView.QUESTION_ROW
								);
						cell.setOnScoreCardChangeListener(
								mScoreCardListener);
						
						// set cell listener for editText
						if(fepComment != null){
							cell.setOnScoreCardCommentChangeListener(mScoreCardListener);
							if(fepComment!= null)
								mTableScoreCardList.put(fepComment.getIndex(), 
											cell.getCommentEditText());
									
						}
									

						// set checked listener
						cell.setOnScoreCardChangeListener(new ScoreCardView.OnScoreCardChangeListener() {
									
							@Override
							public void onCommentChanged(doFormsEditText editTextComment) {
							}
							
							@Override
							public void onCheckedChanged(ScoreCardView scoreCardView) {
								// refresh relevance and layout of the score card
								invalidateScoreCard();
							}
						});
						
						LinearLayout questionLayout = (LinearLayout) inflater.inflate(
								R.layout.tablet_scorecard_question_view, null, true);
						
						
						TableTextView questionText = (TableTextView)questionLayout.findViewById(R.id.question_text);
						questionText.setFormIndex(fep.getIndex());
						
						TableTextView helpText = (TableTextView)questionLayout.findViewById(R.id.help_text);
						helpText.setFormIndex(fep.getIndex());
						
						// Required questions get a red asterisk rendered from HTML.
						if(fep.isRequired()){
							String asterisk = "<font color=\"red\">*</font>"; 
							questionText.setText(CommonUtils.getInstance().fromHtml(fep.getLongText() + " " +asterisk));
						}else{
							questionText.setText(CommonUtils.getInstance().fromHtml(fep.getLongText()));
						}
						
						helpText.setHorizontallyScrolling(false);
						// The help label is hidden when the help text is blank, so it takes no
						// room.
						if (!fep.getHelpText().trim().equals("")){
							helpText.setText(CommonUtils.getInstance().fromHtml(fep.getHelpText()));
						}else{
							helpText.setVisibility(View.GONE);
						}
						
						questionText.setOnClickListener(mCellClickListener);
						helpText.setOnClickListener(mCellClickListener);
						
						cellLayout.gravity = Gravity.CENTER;
						row.addView(questionLayout, cellLayout);
						row.addView(cell, cellLayout);
						body.addView(row, rowLayout);
						
						// Only rows with choices are registered, so a select without choices is
						// neither shown nor found by index.
						mTableScoreCardList.put(idx, cell);
					}
				}			
			
			}
		}
		
		invalidateScoreCard();
	}
	
	/*
	 * This method checks the current state of the question and update the UI
	 */
	private void invalidateScoreCard(){
		Activity parentActivity = (Activity) getContext();
		int horizontalPadding = (int)getResources().getDimension(R.dimen.inside_widget_container_padding_left)
				+ (int)getResources().getDimension(R.dimen.inside_widget_container_padding_right);
		int tablelayout_width = parentActivity.getWindowManager().getDefaultDisplay().getWidth() 
				- horizontalPadding
				- 22; // TableLayout padding
		
		Log.i("FixedTableQuesionView", "invalidateScoreCard: newWidth: "+ tablelayout_width + ", mFormIndex: "+ mFormIndex+", Build.MODEL:"+ Build.MODEL);
		
		TableLayout body = (TableLayout) findViewById(R.id.table_body);
		// goes through all child view to refresh it state 
		int[] columnWidths = null;
		if(!bEquallySpaceColumns){
			columnWidths = getScoreCardColumnWidthsByRow(tablelayout_width);
		}
		
		// Stripes follow visible rows only, so hidden rows do not break the alternation.
		int visibleStep = 0;
			
		for (int i = 0; i < body.getChildCount(); i++) {
			TableRow row = (TableRow) body.getChildAt(i);
			
			if(body.getChildCount() > 0){
				for(int j = 0; j < row.getChildCount(); j++){
					View questionCell = row.getChildAt(0); // question label cell
					
					View cell = row.getChildAt(j);
					
					if(cell instanceof ScoreCardView){
						ScoreCardView scoreCardView = (ScoreCardView)cell;
						
						if(mFormEntryModel.isIndexRelevant(scoreCardView.getFormIndex())) {
							scoreCardView.setVisibility(View.VISIBLE);
							questionCell.setVisibility(View.VISIBLE);
							
							if(visibleStep %2 == 0){
								row.setBackgroundResource(R.drawable.tablet_table_scorecard_cell_border_0);
							}else{
								row.setBackgroundResource(R.drawable.tablet_table_scorecard_cell_border_1);
							}
							visibleStep++;
						}else{
							// The header row is never hidden; when its card is not relevant it
							// gets the plain row color and still counts as one stripe.
							if(i>0){
								scoreCardView.setVisibility(View.GONE);
								questionCell.setVisibility(View.GONE);
							}
							
							if( i == 0){
								row.setBackgroundColor(getContext().getResources().getColor(R.color.table_row_color_0));
								visibleStep++;
							}
						}
						int expectedWidth;
						// question cell width
						if(questionCell instanceof LinearLayout){							
							if(!bEquallySpaceColumns){
								expectedWidth = columnWidths[0];
							}else{
								// Even split counts the label column too: 758 pixels with 4
								// choices gives 758 / 5 = 151 per column.
								expectedWidth = tablelayout_width/(scoreCardView.getChildCount()+1);
							}
							
							TableRow.LayoutParams lp = new TableRow.LayoutParams(expectedWidth,
									TableRow.LayoutParams.WRAP_CONTENT);
							lp.gravity = Gravity.CENTER;
							questionCell.setLayoutParams(lp);
						}
						
						
						
						// Question columns score card position
						for(int k = 0; k < scoreCardView.getChildCount(); k++){
							View radioCell = scoreCardView.getChildAt(k);
							
							if(!bEquallySpaceColumns){
								expectedWidth = columnWidths[k+1];
							}else{
								expectedWidth = tablelayout_width/(scoreCardView.getChildCount()+1);
							}							
							
							if(radioCell!= null){
								LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(expectedWidth,
									LinearLayout.LayoutParams.MATCH_PARENT);
								
								// On this one device model string, radio buttons and check boxes
								// get a fixed 80-pixel height.
								if(Build.MODEL.equals("Galaxy Nexus")){
									if(radioCell instanceof RadioButton || radioCell instanceof CheckBox){
										lp = new LinearLayout.LayoutParams(expectedWidth, 80); // smaller radio button to avoid cut-off
									}
								}
								
								// Comment edit texts wrap their content height instead of filling
								// the row.
								if(radioCell instanceof EditText){
									lp = new LinearLayout.LayoutParams(expectedWidth,
											LinearLayout.LayoutParams.WRAP_CONTENT);
									
								}
								
								if(radioCell instanceof RadioButton || radioCell instanceof CheckBox){
									lp.setMargins(0, 5, 0, 5);
								}
								
								radioCell.setLayoutParams(lp);
							}
							
						}
						
					}

				}
			}
		}
		
		Log.i(t, "invalidateScoreCard: end ");
	}
	
	/**
	 * Measures each column from the text it must show. The array has one slot for the label column
	 * plus one per child of the first card found. Column 0 is the widest label of any relevant row
	 * plus 30 pixels, capped at fullWidth. Each choice column is set once, from the first relevant
	 * row that has text there.
	 */
	private int[] getScoreCardColumnWidthsByRow(int fullWidth){
		Log.i(t, "getScoreCardColumnWidthsByRow: fullWidth: "+fullWidth);
		
		int[] columnWidths = null;
		TableLayout body = (TableLayout) findViewById(R.id.table_body);
		for (int i = 0; i < body.getChildCount(); i++) {
			TableRow row = (TableRow) body.getChildAt(i);
			
			if(row.getChildCount() > 0){
					View questionCell = row.getChildAt(0); // question label cell
					View cell = row.getChildAt(1);
					
					if(cell instanceof ViewGroup){
						ViewGroup group = (ViewGroup)cell;
						
						if(columnWidths == null){
							// create the column with extra columns for question-column
							columnWidths = new int[group.getChildCount()+1];
						}
						
						// A ViewGroup in the second cell is assumed to be a ScoreCardView, as
						// buildScoreCard always puts one there.
						ScoreCardView scoreCardView = (ScoreCardView)cell;
						
						if(mFormEntryModel.isIndexRelevant(scoreCardView.getFormIndex())) {
							// update the column width for question cell: columnWidths[0]
							if(questionCell instanceof LinearLayout){	
								questionCell.setVisibility(View.VISIBLE);
			
								final int MORE_ROOM = 30;
								LinearLayout questionLayout = (LinearLayout)questionCell;
								
								TextView radioCell = (TextView)questionLayout.findViewById(R.id.question_text);
								// The header row's label cell is an empty LinearLayout, so the
								// lookup returns null and the instanceof test skips it.
								if(radioCell instanceof TextView){
									TextView tv = radioCell;
									String questionName = tv.getText().toString();
									
									Paint paint = new Paint();
									paint.setTextSize(tv.getTextSize());
									paint.setTypeface(tv.getTypeface());
									Rect bounds = new Rect();
									paint.getTextBounds(questionName, 0 , questionName.length(), bounds);
									// Example: a 200-pixel label sets column 0 to 230 unless a
									// wider label was already measured.
									if(bounds.width()+MORE_ROOM > columnWidths[0]) {
										columnWidths[0] = bounds.width()+MORE_ROOM;
									}
									
									Log.i(t, "getScoreCardColumnWidthsByRow SET questionName: "+questionName+ ", columnWidths[0]: "+ columnWidths[0]);
								}
							}
							
							// update the width for each column: columnWidths[k=1~column-1]
							scoreCardView.setVisibility(View.VISIBLE);
							for(int k = 0; k < group.getChildCount(); k++){
								View radioCell = group.getChildAt(k);
								if(radioCell!= null){
									final int MORE_ROOM = 30;
									// Radio buttons and check boxes are TextViews, so their option
									// text is measured; a 40-pixel "Yes" gives a 70-pixel column,
									// capped at fullWidth.
									if(columnWidths[k+1]==0 && radioCell instanceof TextView){
										
										TextView tv = (TextView)radioCell;
										String optionName = tv.getText().toString();
										
										Paint paint = new Paint();
										paint.setTextSize(tv.getTextSize());
										paint.setTypeface(tv.getTypeface());
										Rect bounds = new Rect();
										paint.getTextBounds(optionName, 0 , optionName.length(), bounds);
										
										columnWidths[k+1] = bounds.width();
										
										if(bounds.width()+MORE_ROOM < fullWidth) {
											columnWidths[k+1]  = bounds.width()+MORE_ROOM;
										}else {
											columnWidths[k+1]  = fullWidth;
										}
										Log.i(t, "getScoreCardColumnWidthsByRow SET optionName: "+optionName+ ", columnWidths["+(k+1)+"]: "+ columnWidths[k+1]);
									}								
								}	
							}
							
						}else{
							Log.i(t, "getScoreCardColumnWidthsByRow omit row["+i+"] due to NOT RELEVANT");
						}
					}
			}
		}
		
		if(columnWidths != null && columnWidths[0] > fullWidth){
			columnWidths[0] = fullWidth;
		}
		
		return columnWidths;
	}

	/** 
	 * Not used; the grid is built by buildJLLGrid2
	 * @param root
	 * @param formEntryModel
	 * @param questionViewChangeListener
	 */
	@SuppressWarnings("unused")
	private void buildJLLGrid(TreeIndexElement root, FormEntryModel formEntryModel, OnQuestionViewChangeListener questionViewChangeListener){
		// In this variant the first grid row becomes a header of captions, with column 0 left
		// blank. In later rows column 0 is a text label and the other columns are QuestionViews.
		Log.i(t, "buildJLLGrid");

		TreeIndexElement tree = root.getChildAt(0);

		if(!tree.isLeaf()){
			TreeReference destRef = formEntryModel.getForm().getChildInstanceRef(tree.getValue());
			TreeElement template = formEntryModel.getForm().getInstance().getTemplatePath(destRef);
			int numOfColumn = template.getJLLGridTableColumns();
			// Pads the question list with empty children to fill the last row: 7 questions in 3
			// columns gives 2 dummies. This changes the caller's tree, so the count is a multiple
			// of the column count on any later call.
			if(tree.getNumChildren()%numOfColumn != 0){
				// table is not completed => padd empty question to complete it
				int dummyCount = numOfColumn - tree.getNumChildren()%numOfColumn;
				Log.i(t, "buildJLLGrid table not-completed : num of question:"+tree.getNumChildren() + ", num of column: "+ numOfColumn +", create dummy cell: "+ dummyCount);
				for(int d = 0; d<dummyCount; d++){
					tree.addChild(new TreeIndexElement("dummy"));
				}
			}
			
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			TableLayout body = (TableLayout) findViewById(R.id.table_body);

			Activity parentActivity = (Activity) getContext();

			int horizontalPadding = (int)getResources().getDimension(R.dimen.inside_widget_container_padding_left)
					+ (int)getResources().getDimension(R.dimen.inside_widget_container_padding_right);
			int tablelayout_width = parentActivity.getWindowManager().getDefaultDisplay().getWidth() 
					- horizontalPadding
					- 22; // TableLayout padding

			TableRow.LayoutParams[] lp_header_cells = null;

			TableRow row = null;
			int rowCount = 0;
			
			TableRow header = (TableRow) inflater.inflate(
					R.layout.tablet_fixed_table_row_header, null, true);
			
			int maxFirstColumnWidth = tablelayout_width;
			View[] firstColumnCell;
			if(tree.getNumChildren() > 0){
				// Holds one first-column label per row, resized together after the loop when
				// columns are unequal.
				firstColumnCell = new View[tree.getNumChildren()/numOfColumn];
			}else{
				firstColumnCell = new View[1];
			}
			
			for(int i = 0; i < tree.getNumChildren(); i++) {
			
				TreeIndexElement subChild = tree.getChildAt(i);

				if (i % numOfColumn == 0) {
					if (rowCount % 2 == 0) {
						row = (TableRow) inflater.inflate(
								R.layout.tablet_fixed_table_row_1, null, true);
					} else {
						row = (TableRow) inflater.inflate(
								R.layout.tablet_fixed_table_row_0, null, true);
					}
				}
				
				int colCount = i % numOfColumn;
				
				if (lp_header_cells == null) {
					// initial the layout param for later use
					lp_header_cells = new TableRow.LayoutParams[numOfColumn];
				}

				StringBuffer strBf = new StringBuffer();
				strBf.append("row[" + rowCount + "]: ");

				FormIndex formIndex = subChild.getValue();

				if(formIndex != null){
					FormEntryPrompt fep = formEntryModel
					.getQuestionPrompt(formIndex);

					strBf.append(subChild.getName()+": "+fep.getAnswerText()+", ");

					if(rowCount == 0){
						TextView h = (TextView) inflater.inflate(R.layout.tablet_fixed_table_cell_header, null, true);
						
						if(colCount > 0)
							h.setText(fep.getLongText());
						
						int expectedWidth = tablelayout_width / numOfColumn;
						
						if(!fep.isEquallySpaceColumns()){
							bEquallySpaceColumns = false;
							expectedWidth = tablelayout_width;
							
							int boundWidth = getBoundWidth(h, fep.getLongText());
							if(boundWidth < tablelayout_width) {
								expectedWidth = boundWidth;
							}
						}
						
						lp_header_cells[colCount] = new TableRow.LayoutParams(expectedWidth,
								TableRow.LayoutParams.MATCH_PARENT);
						header.addView(h, lp_header_cells[colCount]);
					
					}else{
						if(colCount == 0){
							// it is the text
							TextView h = (TextView) inflater.inflate(
									R.layout.tablet_fixed_table_cell_header, null, true);
							
							h.setText(fep.getLongText());
							row.addView(h, lp_header_cells[colCount]);
							
							// get the maximum width but not more than table_width
							if(!bEquallySpaceColumns){
								firstColumnCell[rowCount] = h;
								
								maxFirstColumnWidth = tablelayout_width;
								int boundWidth = getBoundWidth(h, fep.getLongText());

								if(boundWidth < maxFirstColumnWidth) {
									maxFirstColumnWidth = boundWidth;
								}
							}
						}else{
							
							QuestionView qv = new QuestionView(getContext(), fep, mInstancePath, questionViewChangeListener);

							row.addView(qv, lp_header_cells[colCount]);
							
							if(qv.getWidgetClass() instanceof IFormViewQuestionWidget){
								IFormViewQuestionWidget widget = (IFormViewQuestionWidget)qv.getWidgetClass();
								mQuestionViewList.put(fep.getIndex(), widget);
							}else{
								Log.i(t, "buildJLLGrid widget class "+ qv.getWidgetClass());
							}
						}
					}
				}else{

					// create a dummy cell in the row
					TextView dummy = (TextView) inflater.inflate(R.layout.tablet_fixed_table_cell_header, null, true);
					row.addView(dummy, lp_header_cells[colCount]);
					Log.i(t, "buildJLLGrid create dummy cell at col: "+ colCount);
				}
				
				// A row is added only after its last column is filled, which the padding above
				// guarantees for the final row.
				if(i % numOfColumn == (numOfColumn - 1)){
					if(rowCount == 0){
						body.addView(header,
								new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
										LayoutParams.WRAP_CONTENT));
					}else{
						body.addView(
								row, new TableLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					}
					rowCount++;
				}
				
				
				Log.i(t, "buildJLLGrid " + strBf.toString());
			}//end-for each children

			// resize column
			if(!bEquallySpaceColumns){
				int length = firstColumnCell.length;
				for(int i = 0; i < length; i++){
					View cell = firstColumnCell[i];
					
					if (cell != null)
						cell.setLayoutParams(new TableRow.LayoutParams(maxFirstColumnWidth,
								TableRow.LayoutParams.MATCH_PARENT));
				}
			}
		}
	}
	
	/**
	 * Builds the grid with a QuestionView in every cell, numOfColumn cells per row, using the same
	 * padding step as buildJLLGrid. Column widths are fixed by the first row and reused by all
	 * later rows. Each widget is recorded in mQuestionViewList so setAnswer, containsQuestion and
	 * cleanUp can reach it.
	 */
	private void buildJLLGrid2(TreeIndexElement root, FormEntryModel formEntryModel, OnQuestionViewChangeListener questionViewChangeListener){
		Log.i(t, "buildJLLGrid2");

		TreeIndexElement tree = root.getChildAt(0);

		if(!tree.isLeaf()){
			TreeReference destRef = formEntryModel.getForm().getChildInstanceRef(tree.getValue());
			TreeElement template = formEntryModel.getForm().getInstance().getTemplatePath(destRef);
			int numOfColumn = template.getJLLGridTableColumns();
			// Example: 7 questions in 3 columns adds 2 empty children, giving three full rows of
			// 3.
			if(tree.getNumChildren()%numOfColumn != 0){
				// table is not completed => padd empty question to complete it
				int dummyCount = numOfColumn - tree.getNumChildren()%numOfColumn;
				Log.i(t, "buildJLLGrid2 table not-completed : num of question:"+tree.getNumChildren() + ", num of column: "+ numOfColumn +", create dummy cell: "+ dummyCount);
				for(int d = 0; d<dummyCount; d++){
					tree.addChild(new TreeIndexElement("dummy"));
				}
			}
			
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			TableLayout body = (TableLayout) findViewById(R.id.table_body);

			Activity parentActivity = (Activity) getContext();

			int horizontalPadding = (int)getResources().getDimension(R.dimen.inside_widget_container_padding_left)
					+ (int)getResources().getDimension(R.dimen.inside_widget_container_padding_right);
			int tablelayout_width = parentActivity.getWindowManager().getDefaultDisplay().getWidth() 
					- horizontalPadding
					- 22; // TableLayout padding

			TableRow.LayoutParams[] lp_header_cells = null;

			TableRow row = null;
			int rowCount = 0;
			
			for(int i = 0; i < tree.getNumChildren(); i++) {
			
				TreeIndexElement subChild = tree.getChildAt(i);

				if (i % numOfColumn == 0) {
					if (rowCount % 2 == 0) {
						row = (TableRow) inflater.inflate(
								R.layout.tablet_fixed_table_row_1, null, true);
					} else {
						row = (TableRow) inflater.inflate(
								R.layout.tablet_fixed_table_row_0, null, true);
					}
				}
				
				int colCount = i % numOfColumn;
				
				if (lp_header_cells == null) {
					// initial the layout param for later use
					lp_header_cells = new TableRow.LayoutParams[numOfColumn];
				}

				StringBuffer strBf = new StringBuffer();
				strBf.append("row[" + rowCount + "]: ");

				FormIndex formIndex = subChild.getValue();

				if(formIndex != null){
					FormEntryPrompt fep = formEntryModel
					.getQuestionPrompt(formIndex);

					strBf.append(subChild.getName()+": "+fep.getAnswerText()+", ");

					QuestionView qv = new QuestionView(getContext(), fep, mInstancePath, questionViewChangeListener);
					
					TextView txv = null;
					int paddingLfRt = 0;
					if(qv.getWidgetClass() instanceof IFormViewQuestionWidget){
						IFormViewQuestionWidget widget = (IFormViewQuestionWidget)qv.getWidgetClass();
						mQuestionViewList.put(fep.getIndex(), widget);
						
						// calculate the padding for 2 sized of question view (Left & Right)
						if(widget instanceof TableLabelWidget) {
							txv = ((TableLabelWidget)widget).getQuestionText();
							
							paddingLfRt = ((TableLabelWidget)widget).getPaddingLeft() +((TableLabelWidget)widget).getPaddingRight();
							Log.i(t, "buildJLLGrid2 paddingLfRt "+paddingLfRt);
						}
					}else{
						Log.i(t, "buildJLLGrid2 widget class "+ qv.getWidgetClass());
					}

					if(rowCount == 0){						
						
						// Default width is an even split: 758 / 3 = 252 pixels.
						int expectedWidth = tablelayout_width / numOfColumn;
						
						String captionText = fep.getLongText();
						
						if(txv!=null && !fep.isEquallySpaceColumns()){
							bEquallySpaceColumns = false;
							expectedWidth = tablelayout_width;
							
							// Example: a 100-pixel caption measures 130 with the 30-pixel
							// allowance, plus 16 pixels of padding gives 146, capped at the table
							// width.
							int boundWidth = getBoundWidth(txv, captionText) + paddingLfRt;
							
							if(boundWidth < expectedWidth) {
								expectedWidth = boundWidth;
							}
						}
						
						// An empty caption would give a near-empty column, so it falls back to the
						// even split.
						if(captionText.equals("")){
							expectedWidth = tablelayout_width / numOfColumn;
						}
						
						Log.i(t, "buildJLLGrid2 expectedWidths "+expectedWidth+", caption:$"+captionText+"$");
						lp_header_cells[colCount] = new TableRow.LayoutParams(expectedWidth,
								TableRow.LayoutParams.MATCH_PARENT);
					
					}
					
					row.addView(qv, lp_header_cells[colCount]);
				}else{
					
					// table not complete into number of column => create dummy
					if(rowCount == 0){						
						int expectedWidth = tablelayout_width / numOfColumn;
						Log.i(t, "buildJLLGrid2 expectedWidths "+expectedWidth);
						lp_header_cells[colCount] = new TableRow.LayoutParams(expectedWidth,
								TableRow.LayoutParams.MATCH_PARENT);
					}
					// create a dummy cell in the row
					TextView dummy = (TextView) inflater.inflate(R.layout.tablet_fixed_table_cell_header, null, true);
					row.addView(dummy, lp_header_cells[colCount]);
					Log.i(t, "buildJLLGrid2 create dummy cell at col: "+ colCount);
				}
				
				// The row is added once its last column is filled; striping alternates by
				// completed row count.
				if(i % numOfColumn == (numOfColumn - 1)){
					body.addView(
							row, new TableLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					rowCount++;
					
					
				}
				
				
				Log.i(t, "buildJLLGrid2 " + strBf.toString());
			}//end-for each children
		}
	}

	/**
	 * Returns the text's measured pixel width plus 30 pixels of room, e.g. 120 gives 150. The
	 * paint copies the view's text size and typeface so the measurement matches how the view draws
	 * the text.
	 */
	private int getBoundWidth(TextView tv, String text){
		Paint paint = new Paint();
		paint.setTextSize(tv.getTextSize());
		paint.setTypeface(tv.getTypeface());
		Rect bounds = new Rect();
		final int MORE_ROOM = 30; // extra room around the text
		paint.getTextBounds(text, 0 , text.length(), bounds);
		
		return bounds.width()+MORE_ROOM;
	}
}
