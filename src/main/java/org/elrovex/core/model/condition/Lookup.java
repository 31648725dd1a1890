/*
 * Holds the settings of a table lookup (table, key field, field list, an aisle column and value,
 * and an optional condition) and saves or restores them in the Externalizable stream format.
 * writeExternal and readExternal must handle the six values in the same order, because the stream
 * carries no field names. Adding a field means changing both methods together.
 */
package org.elrovex.core.model.condition;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.ExtWrapNullable;
import org.elrovex.core.util.externalizable.Externalizable;
import org.elrovex.core.util.externalizable.PrototypeFactory;

public class Lookup implements Externalizable {

	public Constraint lookupCond;
	public String lookupTable;
	public String lookupField;
	public String fieldList;
	public String aisleColumn;
    public String aisleValue;
	
	public Lookup(){
		this.lookupCond = null;
	}
	
	/**
	 * A non-null condition expression is wrapped in a new Constraint with an empty second
	 * argument. A null one leaves lookupCond null, which the nullable wrapper in writeExternal
	 * accepts.
	 */
	public Lookup(String lookupFile,String lookupField,String fieldList,String aisleColumn,String aisleValue,IConditionExpr lookupCond){
		this.lookupTable = lookupFile;
		this.lookupField = lookupField;
		this.fieldList = fieldList;
		this.aisleColumn = aisleColumn;
		this.aisleValue = aisleValue;
		if(lookupCond!=null)
			this.lookupCond = new Constraint(lookupCond,"");
		else 
			this.lookupCond = null;
	}

	@Override
	public void readExternal(DataInputStream in, PrototypeFactory pf)
			throws IOException, DeserializationException {
		this.lookupTable = ExtUtil.nullIfEmpty(ExtUtil.readString(in));
		this.lookupField = ExtUtil.nullIfEmpty(ExtUtil.readString(in));
		this.fieldList = ExtUtil.nullIfEmpty(ExtUtil.readString(in));
		this.aisleColumn = ExtUtil.nullIfEmpty(ExtUtil.readString(in));
		this.aisleValue = ExtUtil.nullIfEmpty(ExtUtil.readString(in));
		this.lookupCond = (Constraint) ExtUtil.read(in, new ExtWrapNullable(
                Constraint.class), pf);
	}

	@Override
	public void writeExternal(DataOutputStream out) throws IOException {
		// Each string goes through emptyIfNull before it is written, and readExternal passes each
		// string it reads through nullIfEmpty, so the two methods agree on how an absent value is
		// stored.
		ExtUtil.writeString(out, ExtUtil.emptyIfNull(this.lookupTable));
		ExtUtil.writeString(out, ExtUtil.emptyIfNull(this.lookupField));
		ExtUtil.writeString(out, ExtUtil.emptyIfNull(this.fieldList));
		ExtUtil.writeString(out, ExtUtil.emptyIfNull(this.aisleColumn));
		ExtUtil.writeString(out, ExtUtil.emptyIfNull(this.aisleValue));
		ExtUtil.write(out, new ExtWrapNullable(this.lookupCond));
	}

}
