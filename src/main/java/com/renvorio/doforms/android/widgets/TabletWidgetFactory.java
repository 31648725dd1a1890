package com.renvorio.doforms.android.widgets;

import android.content.Context;

import org.elrovex.form.api.FormEntryPrompt;

public class TabletWidgetFactory {
	/**
	 * Chooses by control type, and by data type within control type 1. Any other combination falls
	 * back to TabletStringWidget, so the result is never null.
	 */
	public static ITabletQuestionWidget createWidgetFromPromptForTablet(
			FormEntryPrompt fep, Context context, String instancePath) {
		ITabletQuestionWidget customizedWidget = null;

		switch (fep.getControlType()) {
		case 1:
			switch (fep.getDataType()) {
			case 10:
				customizedWidget = new TabletGeoPointWidget(context, fep);
				break;
			case 4:
			case 5:
			case 6:
				customizedWidget = new TabletDateTimeWidget(context, fep);
				break;
			case 13:
				customizedWidget = new TabletEmailReportWidget(context, fep);
				break;
			case 16:
				customizedWidget = new TabletSaveAndSendWidget(context, fep);
				break;
			default:
				customizedWidget = new TabletStringWidget(context, fep);
			}
			break;
		case 3:
			customizedWidget = new TabletSelectMultiWidget(context, fep);
			break;
		case 2:
			customizedWidget = new TabletSelectOneWidget(context, fep);
			break;
		case 10:
		case 12:
		case 13:
		case 14:
		case 15:			
			// Only the media widget receives instancePath.
			customizedWidget = new TabletMediaWidget(context, fep, instancePath);
			break;
		default:
			customizedWidget = new TabletStringWidget(context, fep);
		}

		return customizedWidget;
	}
}
