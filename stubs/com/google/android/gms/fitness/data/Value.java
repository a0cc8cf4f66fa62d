// Stand-in for play-services-fitness's Value (not served): the value of one field of a data point.
package com.google.android.gms.fitness.data;

public final class Value {

    private final boolean isInt;
    private double value;

    Value(boolean isInt, double value) {
        this.isInt = isInt;
        this.value = value;
    }

    public int asInt() {
        return (int) value;
    }

    public float asFloat() {
        return (float) value;
    }

    public void setInt(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return isInt ? String.valueOf((long) value) : String.valueOf((float) value);
    }
}
