/*
 * Answer value combining a recipient address and a mail body, parsed from and printed to one
 * string joined by "$$". setValue splits its input and toString rebuilds the joined form. The
 * stream stores the two parts as separate strings, writing null as empty, so after a round trip an
 * absent part comes back as an empty string, which isNull still treats as no recipient.
 */
package org.elrovex.core.model.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.PrototypeFactory;

/**
 * An email report: recipient and mail content
 */
public class EmailReportData implements IAnswerData {
    public static final String SEPARATE_CHARS = "$$";

    /**
     * 收件人邮箱地址
     */
    private String mailTo;

    /**
     * 邮件内容
     */
    private String mailContent;

    public String getMailTo() {
        return mailTo;
    }

    /**
     * Both setters store blank or whitespace-only input as null, so callers of the setters see
     * only one absent form.
     */
    public void setMailTo(String mailTo) {
        if (mailTo != null && !mailTo.trim().equals("")) {
            this.mailTo = mailTo;
        } else {
            this.mailTo = null;
        }
    }

    public String getMailContent() {
        return mailContent;
    }

    public void setMailContent(String mailContent) {
        if (mailContent != null && !mailContent.trim().equals("")) {
            this.mailContent = mailContent;
        } else {
            this.mailContent = null;
        }
    }

    private String s;

    public EmailReportData() { //this is a null type, as contrasted with a NullAnswerData type. this is the kind of result you get with an answer of null, not the answer to null
    }

    public EmailReportData(String s) {
        this.setValue(s);
    }

    public IAnswerData clone() {
        EmailReportData s = new EmailReportData();
        s.mailTo = mailTo;
        s.mailContent = mailContent;
        return s;
    }

    public void setValue(Object o) {
        if (o == null) {
            throw new NullPointerException("Attempt to set an IAnswerData class to null.");
        }

        // A non-String argument fails this cast with ClassCastException. The parts below are
        // assigned directly, bypassing the setters' blank-to-null rule.
        this.s = (String) o;
        if (s != null) {
            int idx = s.indexOf(SEPARATE_CHARS);
            if (idx != -1) {
                this.mailTo = s.substring(0, idx);
                this.mailContent = s.substring(idx + 2, s.length());
            } else {
                this.mailTo = s;
            }
        }
    }

    public boolean isNull() {
        return mailTo == null || mailTo.equals("");
    }

    public Object getValue() {
        return this;
    }

    public String getDisplayText() {
        return new StringBuilder().append(mailTo).append("\n").append(mailContent).toString();
    }

    public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
        mailTo = ExtUtil.readString(in);
        mailContent = ExtUtil.readString(in);
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        ExtUtil.writeString(out, mailTo != null ? mailTo : "");
        ExtUtil.writeString(out, mailContent != null ? mailContent : "");
    }

    public String toString() {
        return new StringBuilder().append(mailTo != null ? mailTo : "").append(SEPARATE_CHARS).append(mailContent != null ? mailContent : "").toString();
    }
}
