// Stand-in for play-services-fitness's HistoryClient (not served; Google Fit's store is not here):
// aggregates the data points recorded in the JSON file that the setting stubs.fit.history names.
//
// File: {"points": [{"type": "com.google.step_count.delta", "daysAgo": 1, "start": "08:00",
// "end": "08:40", "value": 4200, "activity": "walking"}, ...]}
// type is a DataType name (step_count.delta, distance.delta in metres, calories.expended in kcal);
// daysAgo counts back from today (0 = today) and start/end are local times of that day ("24:00" is
// the next midnight), so the data never goes stale. A point counts for a range when its start lies
// in the range; a point of today that starts later than now is not recorded yet.
// Answers reach the listeners on the main thread (the Task's own behaviour); a missing or unreadable
// file fails the Task.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

public class HistoryClient {

    HistoryClient() {
    }

    /** Today's sum since local midnight: one data point, or an empty data set when nothing was recorded. */
    public Task<DataSet> readDailyTotal(DataType dataType) {
        try {
            long now = System.currentTimeMillis();
            long midnight = dayStart(0);
            return Tasks.forResult(sum(dataType, midnight, now, inRange(recorded(), midnight, now)));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /**
     * One bucket per time slice of the range (bucketByTime), per activity segment (a recorded interval
     * with its activity) or per activity (bucketByActivityType), each with a data set per aggregated
     * type that sums the points in it. Activity buckets skip intervals shorter than the minimum
     * duration; a bucket's data set is empty when it holds no point of that type.
     */
    public Task<DataReadResponse> readData(DataReadRequest request) {
        try {
            long from = request.getStartTime(TimeUnit.MILLISECONDS);
            long to = request.getEndTime(TimeUnit.MILLISECONDS);
            long duration = request.getBucketDuration(TimeUnit.MILLISECONDS);
            List<Recorded> points = inRange(recorded(), from, to);
            List<Bucket> buckets = new ArrayList<>();
            if (request.getBucketType() == Bucket.TYPE_TIME) {
                for (long start = from; start < to; start += duration) {
                    long end = Math.min(start + duration, to);
                    buckets.add(bucket("unknown", start, end, inRange(points, start, end), request));
                }
            } else {
                // Segments are keyed by activity and interval, activity types by activity alone.
                boolean segments = request.getBucketType() == Bucket.TYPE_ACTIVITY_SEGMENT;
                Map<String, List<Recorded>> groups = new LinkedHashMap<>();
                for (Recorded point : points) {
                    if (point.end - point.start < duration) continue;
                    String key = segments ? point.activity + "@" + point.start + "-" + point.end : point.activity;
                    if (!groups.containsKey(key)) groups.put(key, new ArrayList<Recorded>());
                    groups.get(key).add(point);
                }
                for (List<Recorded> group : groups.values()) {
                    long start = Long.MAX_VALUE;
                    long end = Long.MIN_VALUE;
                    for (Recorded point : group) {
                        start = Math.min(start, point.start);
                        end = Math.max(end, point.end);
                    }
                    buckets.add(bucket(group.get(0).activity, start, end, group, request));
                }
            }
            return Tasks.forResult(new DataReadResponse(buckets));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    private static Bucket bucket(String activity, long start, long end, List<Recorded> points,
                                 DataReadRequest request) {
        List<DataSet> dataSets = new ArrayList<>();
        for (DataType type : request.getAggregatedDataTypes()) dataSets.add(sum(type, start, end, points));
        return new Bucket(activity, dataSets);
    }

    private static DataSet sum(DataType type, long start, long end, List<Recorded> points) {
        double total = 0;
        boolean found = false;
        for (Recorded point : points) {
            if (point.type.equals(type.getName())) {
                total += point.value;
                found = true;
            }
        }
        List<DataPoint> dataPoints = new ArrayList<>();
        if (found) dataPoints.add(new DataPoint(type, start, end, total));
        return new DataSet(type, dataPoints);
    }

    private static List<Recorded> inRange(List<Recorded> points, long from, long to) {
        List<Recorded> in = new ArrayList<>();
        for (Recorded point : points) if (point.start >= from && point.start < to) in.add(point);
        return in;
    }

    private static final class Recorded {
        String type;
        long start;
        long end;
        double value;
        String activity;
    }

    /** The points of the file, oldest first. */
    private static List<Recorded> recorded() throws Exception {
        JSONObject file;
        try (Scanner in = new Scanner(new File(System.getProperty("stubs.fit.history")), "UTF-8")) {
            file = new JSONObject(in.useDelimiter("\\A").next());
        }
        JSONArray array = file.getJSONArray("points");
        List<Recorded> points = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Recorded point = new Recorded();
            point.type = o.getString("type");
            point.start = time(o.getInt("daysAgo"), o.getString("start"));
            point.end = time(o.getInt("daysAgo"), o.getString("end"));
            point.value = o.getDouble("value");
            point.activity = o.getString("activity");
            points.add(point);
        }
        Collections.sort(points, new Comparator<Recorded>() {
            @Override
            public int compare(Recorded a, Recorded b) {
                return Long.compare(a.start, b.start);
            }
        });
        return points;
    }

    /** The local time "HH:mm" of the day daysAgo days before today. */
    private static long time(int daysAgo, String time) {
        String[] parts = time.split(":");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dayStart(daysAgo));
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        return calendar.getTimeInMillis();
    }

    /** Local midnight starting the day daysAgo days before today. */
    private static long dayStart(int daysAgo) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return calendar.getTimeInMillis();
    }
}
