package org.raltalor.collect.android.widgets;

import android.content.Context;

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

        // The outer switch is on control type. The inner switch, used only for control type 1, is
        // on data type. Unmatched values fall through to a lookup or string widget, so every path
        // assigns a widget.
        switch (fp.getControlType()) {
        case 1:
            switch(fp.getDataType()) {
            case 4:
                theQuestionWidget = new DateTimeWidget(context, true);
                break;
            case 6:
                theQuestionWidget = new DateTimeWidget(context);
                break;
            case 5:
                theQuestionWidget = new TimeWidget(context);
                break;
            case 3:
                theQuestionWidget = new DecimalWidget(context);
                break;
            case 2:
                theQuestionWidget = new IntegerWidget(context);
                break;
            case 10:
                theQuestionWidget = new GeoPointWidget(context);
                break;
            case 11:
            	theQuestionWidget = new BarcodeWidget(context);
            	break;
            case 20:
            	theQuestionWidget = new NFCWidget(context);
            	break;
            case 13:
            	theQuestionWidget = new EmailReportWidget(context);
            	break;
            case 16:
            	theQuestionWidget = new SaveAndSendWidget(context);
            	break;
            default:
            	// Used when no data-type widget matches. A prompt with lookup gets the
            	// autocomplete-with-barcode widget, with isNumberInput passed as its flag.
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
            break;
        case 2:
        	theQuestionWidget = new SelectOneWidget(context);
            break;
        case 3:
        	theQuestionWidget = new SelectMultiWidget(context);
            break;
        case 10:
        	theQuestionWidget = new ImageWidget(context, instancePath);
            break;
		case 12:
			theQuestionWidget = new AudioWidget(context, instancePath);
			break;
		case 13:
			theQuestionWidget = new VideoWidget(context, instancePath);
			break;
		case 14:
			theQuestionWidget = new SketchWidget(context, instancePath);
			break;
		case 15:
			theQuestionWidget = new SignatureWidget(context, instancePath);
			break;
		case 9:
			theQuestionWidget = new TriggerWidget(context);
			break;
        default:
            theQuestionWidget = new StringWidget(context);
            break;
        }

        // Runs once for every widget, after it is chosen. The constructors only inflate layouts;
        // the prompt's values and read-only state are applied here.
        theQuestionWidget.buildView(fp);

		return theQuestionWidget;
	}

	// Unlike createWidgetFromPrompt, the widget's view is not built here.
	public static IQuestionWidget createWidgetFromPromptForTable(Context context, FormEntryPrompt prompt,
			QuestionView questionView, String instancePath,
			QuestionView.OnQuestionViewChangeListener onQuestionViewChangeListener) {

		// Same mapping as createWidgetFromPrompt, except that the decimal, integer, string, lookup
		// and image cases use table widgets built with the prompt, view and listener. Data type 15
		// maps only here. The caller must call buildView.
		IQuestionWidget widget = null;
		switch (prompt.getControlType()) {
			case 1:
				switch(prompt.getDataType()) {
					case 4:
						widget = new DateTimeWidget(context, true);
						break;
					case 6:
						widget = new DateTimeWidget(context);
						break;
					case 5:
						widget = new TimeWidget(context);
						break;
					case 3:
						widget = new TableDecimalWidget(context, prompt, questionView, onQuestionViewChangeListener);
						break;
					case 2:
						widget = new TableIntegerWidget(context, prompt, questionView, onQuestionViewChangeListener);
						break;
					case 10:
						widget = new GeoPointWidget(context);
						break;
					case 11:
						widget = new BarcodeWidget(context);
						break;
					case 20:
						widget = new NFCWidget(context);
						break;
					case 13:
						widget = new EmailReportWidget(context);
						break;
					case 15:
						widget = new TableLabelWidget(context,prompt, questionView, onQuestionViewChangeListener);
						break;
					case 16:
						widget = new SaveAndSendWidget(context);
						break;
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
				break;
			case 2:
				widget = new SelectOneWidget(context);
				break;
			case 3:
				widget = new SelectMultiWidget(context);
				break;
			case 10:
				widget = new TableImageWidget(context, prompt, questionView, instancePath, onQuestionViewChangeListener );
				break;
			case 12:
				widget = new AudioWidget(context, instancePath);
				break;
			case 13:
				widget = new VideoWidget(context, instancePath);
				break;
			case 14:
				widget = new SketchWidget(context, instancePath);
				break;
			case 15:
				widget = new SignatureWidget(context, instancePath);
				break;
			case 9:
				widget = new TriggerWidget(context);
				break;
			default:
				widget = new StringWidget(context);
				break;
		}

		// Every branch assigns, so this is never null.
		return widget;
	}
}
