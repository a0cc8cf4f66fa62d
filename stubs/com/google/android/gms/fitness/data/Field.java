// Stand-in for play-services-fitness's Field (not served): a named field of a data type, holding an
// int or a float.
package com.google.android.gms.fitness.data;

public final class Field {

    public static final Field FIELD_STEPS = new Field("steps", true);
    static final Field FIELD_DISTANCE = new Field("distance", false);
    static final Field FIELD_CALORIES = new Field("calories", false);
    static final Field FIELD_ACTIVITY = new Field("activity", true);
    static final Field FIELD_CONFIDENCE = new Field("confidence", false);

    private final String name;
    final boolean isInt;

    private Field(String name, boolean isInt) {
        this.name = name;
        this.isInt = isInt;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
