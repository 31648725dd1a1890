package org.elrovex.model.xform;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

import org.elrovex.core.model.data.EmailReportData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;

/**
 * Writes an instance as XML, the form of a saved record: repeat templates and nodes that are not
 * relevant are left out, dates are ISO-8601, multiple choices are space-separated, a geopoint is
 * "lat lon alt acc" and an email report "to$$content".
 */
public class XFormSerializingVisitor {

	public byte[] serializeInstance(FormInstance instance) {
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		write(instance.getRoot(), sb);
		try {
			return sb.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	private void write(TreeElement node, StringBuffer sb) {
		if (node.getMult() == TreeReference.INDEX_TEMPLATE || !node.isRelevant()) {
			return;
		}
		sb.append('<').append(node.getName());
		for (int i = 0; i < node.getAttributeCount(); i++) {
			sb.append(' ').append(node.getAttributeName(i)).append("=\"");
			escape(node.getAttributeValue(i), sb);
			sb.append('"');
		}
		String text = node.isLeaf() ? answerText(node.getValue()) : "";
		if (node.isLeaf() && text.length() == 0) {
			sb.append("/>");
			return;
		}
		sb.append('>');
		if (node.isLeaf()) {
			escape(text, sb);
		} else {
			for (int i = 0; i < node.getNumChildren(); i++) {
				write(node.getChildAt(i), sb);
			}
		}
		sb.append("</").append(node.getName()).append('>');
	}

	/**
	 * The text an answer is stored as: its display text, but a decimal in plain notation and an
	 * email report whole; "" for no answer and for an email report with no recipient and no content.
	 */
	public static String answerText(IAnswerData data) {
		if (data == null || data.getValue() == null) {
			return "";
		}
		Object value = data.getValue();
		if (data instanceof EmailReportData) {
			return data.toString().equals(EmailReportData.SEPARATE_CHARS) ? "" : data.toString();
		} else if (value instanceof BigDecimal) {
			return ((BigDecimal)value).toPlainString();
		}
		return data.getDisplayText();
	}

	private static void escape(String text, StringBuffer sb) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '<') {
				sb.append("&lt;");
			} else if (c == '>') {
				sb.append("&gt;");
			} else if (c == '&') {
				sb.append("&amp;");
			} else if (c == '"') {
				sb.append("&quot;");
			} else {
				sb.append(c);
			}
		}
	}
}
