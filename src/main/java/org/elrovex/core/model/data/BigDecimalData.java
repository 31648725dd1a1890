/*
 * Wraps a BigDecimal answer value, formats it for display with a shared formatter and stores it in
 * the stream as a plain decimal string. A null value is written as an empty string, which fails to
 * parse on reading and so comes back as null.
 */
package org.elrovex.core.model.data;

import com.renvorio.doforms.android.utilities.CommonUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;

import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.PrototypeFactory;

/**
 * A decimal number
 */
public class BigDecimalData implements IAnswerData {

    BigDecimal d;

    public int decPlace;

    public BigDecimalData() { //this is a null type, as contrasted with a NullAnswerData type. this is the kind of result you get with an answer of null, not the answer to null
    }

    public BigDecimalData(BigDecimal d) {
        this.d = d;
    }

    /**
     * BigDecimal.valueOf uses the double's shortest decimal string, so 0.1 becomes exactly 0.1
     * rather than its long binary expansion. A null Double fails when unboxed.
     */
    public BigDecimalData(Double d) {
        this.setValue(BigDecimal.valueOf(d));
    }

    public IAnswerData clone() {
        return new BigDecimalData(d);
    }

    public String getDisplayText() {
        return CommonUtils.getInstance().decimalFormatText(d);
    }

    public Object getValue() {
        return d;
    }

    public void setValue(Object o) {
        if (o == null) {
            throw new NullPointerException("Attempt to set an IAnswerData class to null.");
        }
        // A value that is not a BigDecimal raises ClassCastException here, which is reported as a
        // NullPointerException instead.
        try {
            this.d = (BigDecimal) o;
        } catch (Exception e) {
            throw new NullPointerException("Attempt to set an IAnswerData class to an invalid value.");
        }
    }

    public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
        try {
            d = new BigDecimal(ExtUtil.readString(in));
        } catch (Exception e) {
            d = null;
        }
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        // toPlainString avoids exponent form, so 1E+3 is written as 1000.
        ExtUtil.writeString(out, d == null ? "" : d.toPlainString());
    }
}
