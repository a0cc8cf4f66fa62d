// Stand-in for the app's Cloud Functions (its backend, not in the tree): the callables the client
// calls, run against the same in-memory database, plus the data the server derives (the copies of
// ranking/users/<id> in ranking/like_status). The contract is what the client sends and reads;
// "GUESS" marks behaviour the client does not fix, where the plainest one was taken.
//
// Server-only nodes this stand-in keeps (no client code reads them; the seed may fill them):
//   point_total/<id>                      Long  the point balance (getPointTotal, redemptions)
//   step_coin_count/users/<id>/coins      Long  StepCoins; .../last_grant "yyyy-MM-dd" of the last daily coin
//   bonus_steps/<id>                      Long  bonus steps from StepCoin sessions
//   redemptions/<couponKey>/<id>          {d, email}  who redeemed which coupon
//   approvedcoupons/<city>/<key>/remaining Long  redemptions left (absent: no limit)
package com.google.firebase.functions;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Backend {

    private Backend() {
    }

    /** The result of a callable as getData() gives it: Integer, Boolean, String or Map as the client casts. */
    static Object call(String name, Map<String, Object> a) throws Exception {
        switch (name) {
            case "sendMsg": return sendMsg(a);
            case "deleteMsg": return deleteMsg(a);
            case "redeemStepCoin": return redeemStepCoin(a);
            case "aF": return addFriend(a);
            case "rDF": return removeFriend(a);
            case "modifyLikes": return modifyLikes(a);
            case "getPointTotal": return (int) num(get("point_total/" + str(a, "id")));
            case "getStepCoinCount": return (int) num(get(coins(str(a, "uid"))));
            case "incrementCoin": return incrementCoin(a);
            case "addBonusSteps": return addBonusSteps(a);
            case "redeemCoupon": return redeemCoupon(a);
            case "isRewardAvailable": return isRewardAvailable(a);
            case "redeemOnlineReward": return redeemOnlineReward(a);
            // Billing: payments are not available here, so every charge is refused (unpaid).
            case "chargeStripeRowan": throw new Exception("Charge refused: payments are not available (unpaid)");
            default: throw new Exception("NOT_FOUND: no function named " + name);
        }
    }

    /** Database trigger, called after every write: a change of ranking/users/<id> is copied on. */
    public static void afterWrite(String path) {
        String[] s = path.split("/");
        if (s.length >= 3 && s[0].equals("ranking") && s[1].equals("users")) {
            Map<String, Object> user = map("ranking/users/" + s[2]);
            for (Map.Entry<String, Object> x : map("ranking/like_status").entrySet()) {
                Object entry = ((Map) x.getValue()).get(s[2]);
                if (entry instanceof Map) {
                    Map<String, Object> copy = new HashMap<>((Map<String, Object>) entry);
                    copyRanking(user, copy);
                    set("ranking/like_status/" + x.getKey() + "/" + s[2], copy);
                }
            }
        }
    }

    // Pushes chat_message/<roomName>/<key> in the shape the chat screens read back.
    private static Object sendMsg(Map<String, Object> a) {
        Map<String, Object> m = new HashMap<>();
        m.put("content", str(a, "msg"));
        m.put("date", str(a, "time"));
        m.put("receiver", str(a, "receiver"));
        m.put("sender", str(a, "sender"));
        m.put("type", str(a, "type"));
        m.put("sender_name", str(a, "sender_name"));
        m.put("receiver_name", str(a, "receiver_name"));
        DatabaseReference ref = ref("chat_message/" + str(a, "roomName")).push();
        ref.setValue(m);
        return ref.getKey();
    }

    // GUESS: the message to delete is the one with the same date, sender and content.
    private static Object deleteMsg(Map<String, Object> a) {
        String room = "chat_message/" + str(a, "roomName");
        for (Map.Entry<String, Object> e : map(room).entrySet()) {
            Map m = (Map) e.getValue();
            if (str(a, "time").equals(m.get("date")) && str(a, "sender").equals(m.get("sender"))
                    && str(a, "msg").equals(m.get("content"))) {
                set(room + "/" + e.getKey(), null);
                return true;
            }
        }
        return false;
    }

    // GUESS: starting a StepCoin session uses up one coin; false when there is none.
    private static Object redeemStepCoin(Map<String, Object> a) {
        String path = coins(str(a, "text"));
        long coins = num(get(path));
        if (coins <= 0) return false;
        set(path, coins - 1);
        return true;
    }

    // GUESS: the periodic grant is one coin a day (the client calls this on every ranking start).
    private static Object incrementCoin(Map<String, Object> a) {
        String uid = str(a, "uid");
        String path = coins(uid), last = "step_coin_count/users/" + uid + "/last_grant";
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        long coins = num(get(path));
        if (!today.equals(get(last))) {
            set(path, ++coins);
            set(last, today);
        }
        return (int) coins;
    }

    // GUESS: the bonus is only kept (bonus_steps/<id>); no screen shows it, the ranking shows Fit totals.
    private static Object addBonusSteps(Map<String, Object> a) {
        String path = "bonus_steps/" + str(a, "userId");
        set(path, num(get(path)) + num(a.get("bonusSteps")));
        return null;
    }

    // Adds f to u's ranking (and, for a QR scan, u to f's), copied from ranking/users/<f>. Idempotent.
    private static Object addFriend(Map<String, Object> a) {
        String u = str(a, "u"), f = str(a, "f");
        boolean qr = Boolean.TRUE.equals(a.get("aBQ"));
        boolean added = addFriend(u, f, qr);
        if (qr && added) addFriend(f, u, true);
        return added;
    }

    // GUESS: only app users (with a ranking/users node) get an entry; like state and flags already
    // there are kept; q and r (added by QR) stay true once set; h is false.
    private static boolean addFriend(String u, String f, boolean qr) {
        Map<String, Object> user = map("ranking/users/" + f);
        if (user.isEmpty()) return false;
        String path = "ranking/like_status/" + u + "/" + f;
        Map<String, Object> entry = map(path);
        boolean byQr = qr || Boolean.TRUE.equals(entry.get("q"));
        entry.put("i", f);
        entry.put("q", byQr);
        entry.put("r", byQr);
        if (!entry.containsKey("ls")) entry.put("ls", false);
        if (!entry.containsKey("h")) entry.put("h", false);
        copyRanking(user, entry);
        set(path, entry);
        return true;
    }

    private static Object removeFriend(Map<String, Object> a) {
        set("ranking/like_status/" + str(a, "u") + "/" + str(a, "f"), null);
        return true;
    }

    // The like count lives in ranking/users/<target>/l; the trigger copies it to every entry.
    // Result {likes=N}: the client shows toString() less its first 7 and last characters.
    // GUESS: whoLikedYou/users/<target>/<user> = {name, date in DateFormat.getDateInstance()} on a
    // like (the ranking compares it with today's date in that format), removed on an unlike.
    private static Object modifyLikes(Map<String, Object> a) {
        String target = str(a, "target_id"), user = str(a, "user_id");
        boolean like = Boolean.TRUE.equals(a.get("like"));
        String entry = "ranking/like_status/" + user + "/" + target;
        long likes = num(get("ranking/users/" + target + "/l"));
        if (like != Boolean.TRUE.equals(get(entry + "/ls"))) {
            likes = Math.max(0, likes + (like ? 1 : -1));
            set(entry + "/ls", like);
            set("ranking/users/" + target + "/l", likes);
            Map<String, Object> who = null;
            if (like) {
                who = new HashMap<>();
                who.put("name", str(a, "name"));
                who.put("date", DateFormat.getDateInstance().format(new Date()));
            }
            set("whoLikedYou/users/" + target + "/" + user, who);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("likes", likes);
        return result;
    }

    // GUESS: the scanned QR text is the coupon's key (q2); the coupon is looked up by it, so the
    // couponId (the reward last opened, which a scan from the toolbar does not change) does not matter.
    // 0 redeemed, 1 already redeemed, 2 QR not valid, 3 not enough points, 4 cannot validate,
    // 6 coupon of another place, 7 all used up.
    private static Object redeemCoupon(Map<String, Object> a) {
        String token = str(a, "token"), uid = str(a, "verifToken");
        if (token == null || uid == null) return 4;
        String city = cityOf(token);
        if (city == null) return 2;
        if (!city.equals(str(a, "loc"))) return 6;
        return redeem(city, token, uid, null);
    }

    private static Object isRewardAvailable(Map<String, Object> a) {
        String city = cityOf(str(a, "key"));
        if (city == null) return false;
        Object remaining = map("approvedcoupons/" + city + "/" + str(a, "key")).get("remaining");
        return remaining == null || num(remaining) > 0;
    }

    private static Object redeemOnlineReward(Map<String, Object> a) {
        String key = str(a, "key"), uid = str(a, "u");
        String city = cityOf(key);
        if (city == null || uid == null) return 4;
        return redeem(city, key, uid, str(a, "email"));
    }

    // GUESS: one redemption per user and coupon; the price p leaves point_total, and the
    // redemption goes to point_history/<id> and to redemption_feed/<friend> of every friend.
    private static int redeem(String city, String key, String uid, String email) {
        String path = "approvedcoupons/" + city + "/" + key;
        Map<String, Object> coupon = map(path);
        if (get("redemptions/" + key + "/" + uid) != null) return 1;
        Object remaining = coupon.get("remaining");
        if (remaining != null && num(remaining) <= 0) return 7;
        long points = num(get("point_total/" + uid)), price = num(coupon.get("p"));
        if (points < price) return 3;
        long now = System.currentTimeMillis();
        set("point_total/" + uid, points - price);
        if (remaining != null) set(path + "/remaining", num(remaining) - 1);
        Map<String, Object> record = new HashMap<>();
        record.put("d", now);
        record.put("email", email);
        set("redemptions/" + key + "/" + uid, record);
        Map<String, Object> history = new HashMap<>();
        history.put("l", coupon.get("l"));
        history.put("p", price);
        history.put("d", now);
        ref("point_history/" + uid).push().setValue(history);
        Map<String, Object> feed = new HashMap<>();
        feed.put("i", uid);
        feed.put("n", map("ranking/users/" + uid).get("n"));
        feed.put("l", coupon.get("l"));
        feed.put("d", now);
        for (String friend : map("ranking/like_status/" + uid).keySet()) {
            if (!friend.equals(uid)) ref("redemption_feed/" + friend).push().setValue(feed);
        }
        return 0;
    }

    /** The city under approvedcoupons that holds this coupon key, or null. */
    private static String cityOf(String key) {
        for (Map.Entry<String, Object> city : map("approvedcoupons").entrySet()) {
            if (city.getValue() instanceof Map && ((Map) city.getValue()).containsKey(key)) return city.getKey();
        }
        return null;
    }

    private static void copyRanking(Map<String, Object> user, Map<String, Object> entry) {
        for (String k : new String[]{"n", "s", "d", "l"}) {
            if (user.containsKey(k)) entry.put(k, user.get(k));
        }
    }

    private static String coins(String id) {
        return "step_coin_count/users/" + id + "/coins";
    }

    private static DatabaseReference ref(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    private static Object get(String path) {
        return FirebaseDatabase.read(path);
    }

    private static Map<String, Object> map(String path) {
        Object v = get(path);
        return v instanceof Map ? (Map<String, Object>) v : new HashMap<String, Object>();
    }

    private static void set(String path, Object value) {
        ref(path).setValue(value);
    }

    /** Arguments arrive as the client put them: strings may be CharSequences, numbers Long, Integer or String. */
    private static String str(Map<String, Object> a, String key) {
        Object v = a.get(key);
        return v == null ? null : v.toString();
    }

    private static long num(Object v) {
        if (v == null) return 0;
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }
}
