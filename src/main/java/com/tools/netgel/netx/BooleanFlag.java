/*
 * A Serializable wrapper for one Boolean that is never null after construction; for example, new
 * BooleanFlag(null).getFlag() returns false.
 */
package com.tools.netgel.netx;

import java.io.Serializable;

/**
 * Boolean flag; a null value is stored as false.
 */
class BooleanFlag implements Serializable {

	private Boolean flag;

	/**
	 * BooleanFlag::BooleanFlag
	 *
	 * Constructor class
	 *
	 * @param flag     Flag value
	 */
	BooleanFlag(Boolean flag) {
		if (flag == null) {
			this.flag = false;
		} else {
			this.flag = flag;
		}
	}

	/**
	 * BooleanFlag::getFlag
	 *
	 * Get flag value.
	 *
	 * @return  Boolean value
	 */
	Boolean getFlag() {
		return flag;
	}
}
