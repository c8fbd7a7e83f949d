package com.lanroro.droid48reader;

/*
  This class makes it possible to pass a boolean as a variable to a function AND still modify it.
 */
class BoolValue {

    /**
     * Read and written directly by callers in this package.
     */
    boolean value;

    BoolValue(boolean b) {
        this.value = b;
    }

    @Override
    public String toString() {
        return Boolean.toString(value);
    }
}
