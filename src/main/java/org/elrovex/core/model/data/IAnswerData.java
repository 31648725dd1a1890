/*
 * Contract for answer values: copying, raw value access, display text and stream serialization.
 */
package org.elrovex.core.model.data;

import org.elrovex.core.util.externalizable.Externalizable;

public interface IAnswerData extends Externalizable {
    public IAnswerData clone();

    public void setValue(Object o);

    public Object getValue();

    public String getDisplayText();
}
