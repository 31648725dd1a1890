/*
 * Maps a form prompt to a question widget, first by control type and then, for input controls, by
 * data type; lookup-enabled inputs get an auto-complete widget. createWidgetFromPrompt also calls
 * buildView, so its result is ready to show. createWidgetFromPromptForTable only constructs the
 * widget, leaving buildView to the caller. For several types it swaps in table variants that
 * receive the prompt, the owning QuestionView and its change listener. Both methods assign a
 * widget on every path, so neither returns null.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;

import org.elrovex.core.model.Constants;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

/**
 * Returns the right widget for the question.
 */
public class WidgetFactory {

	/**
	 * Returns the appropriate QuestionWidget for the given FormEntryPrompt,
	 * defaulting to StringWidget as the overall default.
	 */
	public static IQuestionWidget createWidgetFromPrompt(FormEntryPrompt fp, Context context, String instancePath) {
		IQuestionWidget theQuestionWidget;

        switch (fp.getControlType()) {
        case Constants.CONTROL_INPUT:
            switch(fp.getDataType()) {
            // Date and date-time share DateTimeWidget, and only the date case passes the extra
            // true argument; time-only input gets TimeWidget.
            case Constants.DATATYPE_DATE:
                theQuestionWidget = new DateTimeWidget(context, true);
                break;
            case Constants.DATATYPE_DATE_TIME:
                theQuestionWidget = new DateTimeWidget(context);
                break;
            case Constants.DATATYPE_TIME:
                theQuestionWidget = new TimeWidget(context);
                break;
            case Constants.DATATYPE_DECIMAL:
                theQuestionWidget = new DecimalWidget(context);
                break;
            case Constants.DATATYPE_INTEGER:
                theQuestionWidget = new IntegerWidget(context);
                break;
            case Constants.DATATYPE_GEOPOINT:
                theQuestionWidget = new GeoPointWidget(context);
                break;
            case Constants.DATATYPE_BARCODE:
            	theQuestionWidget = new BarcodeWidget(context);
            	break;
            case Constants.DATATYPE_NFC:
            	theQuestionWidget = new NFCWidget(context);
            	break;
            case Constants.DATATYPE_EMAIL_REPORT:
            	theQuestionWidget = new EmailReportWidget(context);
            	break;
            case Constants.DATATYPE_SAVE_AND_SEND:
            	theQuestionWidget = new SaveAndSendWidget(context);
            	break;
            // Any other input data type lands here, including one with no case above such as
            // DATATYPE_LABEL. A prompt with a lookup gets the auto-complete widget with the
            // number-input flag passed through; otherwise it gets a StringWidget.
            default:
            	if (fp.isLookupAvailable()) {
                    if(fp.isNumberInput()){
                        theQuestionWidget = new AutoCompleteWithBarcodeWidget(context,true);
                    }else{
                        theQuestionWidget = new AutoCompleteWithBarcodeWidget(context,false);
                    }
            	} else {
            		theQuestionWidget = new StringWidget(context);
            	}
            }
            // Needed because the inner switch ends in its default without leaving the outer one.
            // Without it, an input prompt would fall through and be replaced by a SelectOneWidget.
            break;
        case Constants.CONTROL_SELECT_ONE:
        	theQuestionWidget = new SelectOneWidget(context);
            break;
        case Constants.CONTROL_SELECT_MULTI:
        	theQuestionWidget = new SelectMultiWidget(context);
            break;
        case Constants.CONTROL_IMAGE_CHOOSE:
        	theQuestionWidget = new ImageWidget(context, instancePath);
            break;
		case Constants.CONTROL_AUDIO_CAPTURE:
			theQuestionWidget = new AudioWidget(context, instancePath);
			break;
		case Constants.CONTROL_VIDEO_CAPTURE:
			theQuestionWidget = new VideoWidget(context, instancePath);
			break;
		case Constants.CONTROL_SKETCH:
			theQuestionWidget = new SketchWidget(context, instancePath);
			break;
		case Constants.CONTROL_SIGNATURE:
			theQuestionWidget = new SignatureWidget(context, instancePath);
			break;
		case Constants.CONTROL_TRIGGER:
			theQuestionWidget = new TriggerWidget(context);
			break;
        default:
            theQuestionWidget = new StringWidget(context);
            break;
        }

        // Every branch reaches this call, so each widget returned here has already been given the
        // prompt through buildView; TimeWidget, for instance, loads its stored answer and
        // read-only state there.
        theQuestionWidget.buildView(fp);

		return theQuestionWidget;
	}

	// Unlike createWidgetFromPrompt, the widget's view is not built here.
	public static IQuestionWidget createWidgetFromPromptForTable(Context context, FormEntryPrompt prompt,
			QuestionView questionView, String instancePath,
			QuestionView.OnQuestionViewChangeListener onQuestionViewChangeListener) {

		IQuestionWidget widget = null;
		switch (prompt.getControlType()) {
			case Constants.CONTROL_INPUT:
				switch(prompt.getDataType()) {
					case Constants.DATATYPE_DATE:
						widget = new DateTimeWidget(context, true);
						break;
					case Constants.DATATYPE_DATE_TIME:
						widget = new DateTimeWidget(context);
						break;
					case Constants.DATATYPE_TIME:
						widget = new TimeWidget(context);
						break;
					case Constants.DATATYPE_DECIMAL:
						// Decimal, integer, label, lookup, plain string and image prompts get
						// table-specific widgets built with the prompt, QuestionView and listener.
						// Every other type uses the same widget as createWidgetFromPrompt.
						widget = new TableDecimalWidget(context, prompt, questionView, onQuestionViewChangeListener);
						break;
					case Constants.DATATYPE_INTEGER:
						widget = new TableIntegerWidget(context, prompt, questionView, onQuestionViewChangeListener);
						break;
					case Constants.DATATYPE_GEOPOINT:
						widget = new GeoPointWidget(context);
						break;
					case Constants.DATATYPE_BARCODE:
						widget = new BarcodeWidget(context);
						break;
					case Constants.DATATYPE_NFC:
						widget = new NFCWidget(context);
						break;
					case Constants.DATATYPE_EMAIL_REPORT:
						widget = new EmailReportWidget(context);
						break;
					// DATATYPE_LABEL has its own widget only in the table path;
					// createWidgetFromPrompt sends the same prompt to its lookup or string
					// default.
					case Constants.DATATYPE_LABEL:
						widget = new TableLabelWidget(context,prompt, questionView, onQuestionViewChangeListener);
						break;
					case Constants.DATATYPE_SAVE_AND_SEND:
						widget = new SaveAndSendWidget(context);
						break;
					// Unlike the non-table path, a lookup here gets TableLookupWidget and a plain
					// input gets TableStringWidget.
					default:
						if (prompt.isLookupAvailable()) {
							if(prompt.isNumberInput()){
								widget = new TableLookupWidget(context,true, prompt, questionView, onQuestionViewChangeListener);
							}else{
								widget = new TableLookupWidget(context,false, prompt, questionView, onQuestionViewChangeListener);
							}
						} else {
							widget = new TableStringWidget(context, prompt, questionView, onQuestionViewChangeListener);
						}
				}
				// Keeps an input prompt from falling through into the select-one case, as in the
				// method above.
				break;
			case Constants.CONTROL_SELECT_ONE:
				widget = new SelectOneWidget(context);
				break;
			case Constants.CONTROL_SELECT_MULTI:
				widget = new SelectMultiWidget(context);
				break;
			case Constants.CONTROL_IMAGE_CHOOSE:
				widget = new TableImageWidget(context, prompt, questionView, instancePath, onQuestionViewChangeListener );
				break;
			case Constants.CONTROL_AUDIO_CAPTURE:
				widget = new AudioWidget(context, instancePath);
				break;
			case Constants.CONTROL_VIDEO_CAPTURE:
				widget = new VideoWidget(context, instancePath);
				break;
			case Constants.CONTROL_SKETCH:
				widget = new SketchWidget(context, instancePath);
				break;
			case Constants.CONTROL_SIGNATURE:
				widget = new SignatureWidget(context, instancePath);
				break;
			case Constants.CONTROL_TRIGGER:
				widget = new TriggerWidget(context);
				break;
			// An unrecognised control type gets a plain StringWidget rather than
			// TableStringWidget, because only input controls reach the table string case.
			default:
				widget = new StringWidget(context);
				break;
		}

		return widget;
	}
}
