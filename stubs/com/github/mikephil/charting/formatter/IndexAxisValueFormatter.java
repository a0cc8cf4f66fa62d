// Stand-in for MPAndroidChart's IndexAxisValueFormatter (the library is not served here): the
// label for each x index.
package com.github.mikephil.charting.formatter;

import java.util.Collection;

public class IndexAxisValueFormatter {

    private final String[] values;

    public IndexAxisValueFormatter(Collection<String> values) {
        this.values = values.toArray(new String[0]);
    }
}
