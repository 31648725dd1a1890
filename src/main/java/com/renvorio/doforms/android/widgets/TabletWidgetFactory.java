/*
 * Picks the tablet widget for a prompt: the control type decides first, and input controls are
 * split further by data type. The five media controls (image, audio, video, sketch, signature) all
 * get TabletMediaWidget, the only widget that receives instancePath.
 */
package com.renvorio.doforms.android.widgets;

import android.content.Context;

import org.elrovex.core.model.Constants;
import org.elrovex.form.api.FormEntryPrompt;

public class TabletWidgetFactory {
	public static ITabletQuestionWidget createWidgetFromPromptForTablet(
			FormEntryPrompt fep, Context context, String instancePath) {
		ITabletQuestionWidget customizedWidget = null;

		switch (fep.getControlType()) {
		case Constants.CONTROL_INPUT:
			switch (fep.getDataType()) {
			case Constants.DATATYPE_GEOPOINT:
				customizedWidget = new TabletGeoPointWidget(context, fep);
				break;
			case Constants.DATATYPE_DATE:
			case Constants.DATATYPE_TIME:
			case Constants.DATATYPE_DATE_TIME:
				customizedWidget = new TabletDateTimeWidget(context, fep);
				break;
			case Constants.DATATYPE_EMAIL_REPORT:
				customizedWidget = new TabletEmailReportWidget(context, fep);
				break;
			case Constants.DATATYPE_SAVE_AND_SEND:
				customizedWidget = new TabletSaveAndSendWidget(context, fep);
				break;
			// Input data types not listed here, such as text, integer or decimal, fall back to the
			// string widget.
			default:
				customizedWidget = new TabletStringWidget(context, fep);
			}
			break;
		case Constants.CONTROL_SELECT_MULTI:
			customizedWidget = new TabletSelectMultiWidget(context, fep);
			break;
		case Constants.CONTROL_SELECT_ONE:
			customizedWidget = new TabletSelectOneWidget(context, fep);
			break;
		case Constants.CONTROL_IMAGE_CHOOSE:
		case Constants.CONTROL_AUDIO_CAPTURE:
		case Constants.CONTROL_VIDEO_CAPTURE:
		case Constants.CONTROL_SKETCH:
		case Constants.CONTROL_SIGNATURE:			
			customizedWidget = new TabletMediaWidget(context, fep, instancePath);
			break;
		// Any other control type also falls back to TabletStringWidget, so every path returns a
		// new widget and never null.
		default:
			customizedWidget = new TabletStringWidget(context, fep);
		}

		return customizedWidget;
	}
}
