package org.elrovex.core.model.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.PrototypeFactory;

/**
 * A date and time answer. getValue gives a copy, so callers may change it.
 */
public class DateTimeData implements IAnswerData {
	Date d;

	public DateTimeData() {
	}

	public DateTimeData(Date d) {
		setValue(d);
	}

	public IAnswerData clone() {
		return new DateTimeData(d);
	}

	public void setValue(Object o) {
		if (o == null) {
			throw new NullPointerException("Attempt to set an IAnswerData class to null.");
		}
		d = new Date(((Date) o).getTime());
	}

	public Object getValue() {
		return new Date(d.getTime());
	}

	public String getDisplayText() {
		return DateUtils.formatDateTime(d, DateUtils.FORMAT_ISO8601);
	}

	public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
		d = new Date(ExtUtil.readNumeric(in));
	}

	public void writeExternal(DataOutputStream out) throws IOException {
		ExtUtil.writeNumeric(out, d.getTime());
	}
}
