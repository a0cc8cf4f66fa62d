// Stand-in for play-services-fitness's DataPoint (not served): one value of a data type over a time
// interval. The stand-in HistoryClient makes them for its aggregated answers.
package com.google.android.gms.fitness.data;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class DataPoint {

    private final DataType dataType;
    private final long startMillis;
    private final long endMillis;
    private final Map<Field, Value> values = new HashMap<>();

    /** A point of a one-field type (all the app aggregates) holding value, in that field's format. */
    public DataPoint(DataType dataType, long startMillis, long endMillis, double value) {
        this.dataType = dataType;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        Field field = dataType.getFields().get(0);
        values.put(field, new Value(field.isInt, field.isInt ? Math.round(value) : value));
    }

    public DataType getDataType() {
        return dataType;
    }

    public Value getValue(Field field) {
        return values.get(field);
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public String toString() {
        return "DataPoint{" + dataType + " " + values + " @" + startMillis + "-" + endMillis + "}";
    }
}
