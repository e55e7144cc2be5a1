/*
 * A Serializable holder of two Boolean values that are never null once constructed.
 */
package com.tools.netgel.netx;

import java.io.Serializable;

/**
 * Pair of boolean values; a null value is stored as false.
 */
class BooleanPair implements Serializable {

    /**
     * Both fields are set only by the constructor, so the pair cannot change after creation.
     */
    private Boolean first;
    private Boolean second;

    /**
     * BooleanPair::BooleanPair
     * 
     * Constructor class
     * 
     * @param first     First boolean value
     * @param second    Second boolean value
     */
    BooleanPair(Boolean first, Boolean second) {
        // Example: new BooleanPair(null, true) gives first false and second true.
        if (first == null) {
            this.first = false;
        } else {
            this.first = first;
        }
        if (second == null) {
            this.second = false;
        } else {
            this.second = second;
        }
    }

	/**
	 * BooleanPair::getFirst
	 *
	 * Get first boolean value from pair.
     *
     * @return  Boolean value
	 */
	Boolean getFirst() {
		// Never returns null, so unboxing the result cannot throw.
		return first;
	}

    /**
     * BooleanPair::getSecond
     *
     * Get second boolean value from pair.
     *
     * @return  Boolean value
     */
    Boolean getSecond() {
        return second;
    }
}
