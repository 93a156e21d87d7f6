/*
 * Base of the sync wrappers: keeps the wrapped record and its number. The number is read in this
 * constructor, so subclass field initializers can already use it.
 */
package kd.macc.faf.datasync.exec.data;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class DataSync implements Serializable {

	private static final long serialVersionUID = 1L;

	protected final DynamicObject dynamic;

	protected String number;

	protected DataSync(DynamicObject dynamic) {
		this.dynamic = dynamic;
		this.number = dynamic.getString("number");
	}

	public String getNumber() {
		return number;
	}

	public DynamicObject getDynamic() {
		return dynamic;
	}
}
