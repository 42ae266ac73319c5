/*
 * Each filter carries a fixed offset: DAY gives 1 and WEEK gives 1 + 5, which is 6.
 */
package com.dalderia.types;

public enum FilterType {
    DAY(1),
    WEEK(1 + 5);
    private int _offset;

    FilterType(int offset) {
        _offset = offset;
    }

    public int getOffset() {
        return _offset;
    }

}
