/*
 * Gathers calls to newer Android members behind static methods. Two factories build a notification
 * builder tied to a channel id and a notification channel. One registerReceiver overload per
 * screen class forwards a receiver, a filter and a flags int to that object's own registerReceiver
 * and returns its result. The overloads differ only in the static type of their first parameter,
 * so the compiler picks one from the reference type the caller holds, and a type without an
 * overload does not compile. A helper wraps a value in an ICU Output holder. No method keeps
 * state, so the methods can be called in any order.
 */
package tms.tw.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.icu.util.Output;

import tms.tw.governmentcase.TainanBus.About;
import tms.tw.governmentcase.TainanBus.Alert_Arrived;
import tms.tw.governmentcase.TainanBus.Billboard;
import tms.tw.governmentcase.TainanBus.Config;
import tms.tw.governmentcase.TainanBus.Fare_Inquiries;
import tms.tw.governmentcase.TainanBus.Favorite;
import tms.tw.governmentcase.TainanBus.Historical;
import tms.tw.governmentcase.TainanBus.MyApplication;
import tms.tw.governmentcase.TainanBus.MyCollection;
import tms.tw.governmentcase.TainanBus.MyOrderFavorite;
import tms.tw.governmentcase.TainanBus.MyOrderHistory;
import tms.tw.governmentcase.TainanBus.NearStop;
import tms.tw.governmentcase.TainanBus.Push_Content;
import tms.tw.governmentcase.TainanBus.RealTimeRoute;
import tms.tw.governmentcase.TainanBus.RealTimeStop;
import tms.tw.governmentcase.TainanBus.RealTimeStopNowStop;
import tms.tw.governmentcase.TainanBus.RouteSelect;
import tms.tw.governmentcase.TainanBus.StartUp;
import tms.tw.governmentcase.TainanBus.TravelPlan;
import tms.tw.governmentcase.TainanBus.TravelPlanMap;
import tms.tw.governmentcase.TainanBus.TravelPlanResult;
import tms.tw.governmentcase.TainanBus.TravelPlanSetSearch;

/**
 * Factory methods and registerReceiver wrappers for newer Android APIs.
 */
public final class ApiCompatHelper {

    /**
     * The two-argument Notification.Builder constructor ties every notification built from it to
     * channelId. On platforms that have channels, a notification whose channel was never created
     * through NotificationManager is not shown, so the matching channel from
     * newNotificationChannel must be registered first.
     */
    public static Notification.Builder newNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    /**
     * Builds only the channel object, which takes effect once it is passed to
     * NotificationManager.createNotificationChannel. importance is one of NotificationManager's
     * IMPORTANCE_* levels, and id must be the same string later given to newNotificationBuilder.
     */
    public static NotificationChannel newNotificationChannel(
            String id,
            CharSequence name,
            int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * The int named exported is passed as the flags argument of Context.registerReceiver, where
     * values such as Context.RECEIVER_EXPORTED or RECEIVER_NOT_EXPORTED decide whether other apps
     * may send to the receiver. The returned Intent is a sticky broadcast matching filter, or null
     * when there is none. The receiver stays registered until unregisterReceiver is called.
     */
    public static Intent registerReceiver(
            About activity,
            BroadcastReceiver receiver,
            IntentFilter filter,
            int exported) {
        return activity.registerReceiver(receiver, filter, exported);
    }

    public static Intent registerReceiver(
            Alert_Arrived activity,
            BroadcastReceiver receiver,
            IntentFilter filter,
            int exported) {
        return activity.registerReceiver(receiver, filter, exported);
    }

    public static Intent registerReceiver(
            Billboard activity,
            BroadcastReceiver receiver,
            IntentFilter filter,
            int exported) {
        return activity.registerReceiver(receiver, filter, exported);
    }

    public static Intent registerReceiver(
            Config activity,
            BroadcastReceiver receiver,
            IntentFilter filter,
            int exported) {
        return activity.registerReceiver(receiver, filter, exported);
    }

    public static Intent registerReceiver(
            Fare_Inquiries activity,
            BroadcastReceiver receiver,
            IntentFilter filter,
            int exported) {
        return activity.registerReceiver(receiver, filter, exported);
    }

    public static Intent registerReceiver(
            Favorite activity,
            BroadcastReceiver receiver,
            IntentFilter filter,
            int exported) {
        return activity.registerReceiver(receiver, filter, exported);
    }

    public static Intent registerReceiver(
            Historical activity,
            BroadcastReceiver receiver,
            IntentFilter filter,
            int exported) {
        return activity.registerReceiver(receiver, filter, exported);
    }

    /**
     * Uses the same forwarding as the other overloads. The receiver is registered on the object
     * passed in, so it has to be unregistered through that same object.
     */
    public static Intent registerReceiver(
            MyApplication activity,
            BroadcastReceiver receiver,
            IntentFilter filter,
            int exported) {
        return activity.registerReceiver(receiver, filter, exported);
    }

    public static Intent registerReceiver(
            MyCollection activity,
            BroadcastReceiver receiver,
            IntentFilter filter,
            int exported) {
        return activity.registerReceiver(receiver, filter, exported);
    }

    public static Intent registerReceiver(
            MyOrderFavorite activity,
            BroadcastReceiver receiver,
            IntentFilter filter,
            int exported) {
        return activity.registerReceiver(receiver, filter, exported);
    }

    public static Intent registerReceiver(
            MyOrderHistory activity,
            BroadcastReceiver receiver,
            IntentFilter filter,
            int exported) {
        return activity.registerReceiver(receiver, filter, exported);
    }

    public static Intent registerReceiver(
            NearStop activity,
            BroadcastReceiver receiver,
            IntentFilter filter,
            int exported) {
        return activity.registerReceiver(receiver, filter, exported);
    }

    public static Intent registerReceiver(
            Push_Content activity,
            BroadcastReceiver receiver,
            IntentFilter filter,
            int exported) {
        return activity.registerReceiver(receiver, filter, exported);
    }

    public static Intent registerReceiver(
            RealTimeRoute activity,
            BroadcastReceiver receiver,
            IntentFilter filter,
            int exported) {
        return activity.registerReceiver(receiver, filter, exported);
    }

    public static Intent registerReceiver(
            RealTimeStop activity,
            BroadcastReceiver receiver,
            IntentFilter filter,
            int exported) {
        return activity.registerReceiver(receiver, filter, exported);
    }

    public static Intent registerReceiver(
            RealTimeStopNowStop activity,
            BroadcastReceiver receiver,
            IntentFilter filter,
            int exported) {
        return activity.registerReceiver(receiver, filter, exported);
    }

    public static Intent registerReceiver(
            RouteSelect activity,
            BroadcastReceiver receiver,
            IntentFilter filter,
            int exported) {
        return activity.registerReceiver(receiver, filter, exported);
    }

    /**
     * None of the overloads checks for null: a null activity throws NullPointerException before
     * anything is registered.
     */
    public static Intent registerReceiver(
            StartUp activity,
            BroadcastReceiver receiver,
            IntentFilter filter,
            int exported) {
        return activity.registerReceiver(receiver, filter, exported);
    }

    public static Intent registerReceiver(
            TravelPlan activity,
            BroadcastReceiver receiver,
            IntentFilter filter,
            int exported) {
        return activity.registerReceiver(receiver, filter, exported);
    }

    public static Intent registerReceiver(
            TravelPlanMap activity,
            BroadcastReceiver receiver,
            IntentFilter filter,
            int exported) {
        return activity.registerReceiver(receiver, filter, exported);
    }

    public static Intent registerReceiver(
            TravelPlanResult activity,
            BroadcastReceiver receiver,
            IntentFilter filter,
            int exported) {
        return activity.registerReceiver(receiver, filter, exported);
    }

    public static Intent registerReceiver(
            TravelPlanSetSearch activity,
            BroadcastReceiver receiver,
            IntentFilter filter,
            int exported) {
        return activity.registerReceiver(receiver, filter, exported);
    }

    /**
     * android.icu.util.Output is a holder whose public value field can be reassigned, so the
     * returned object lets a callee hand a value back through a parameter. It is returned with the
     * raw type, so reads of value come back as Object and need a cast.
     */
    public static Output newOutput(Object value) {
        return new Output<Object>(value);
    }

    /**
     * Has an empty body, so a call returns at once and changes nothing.
     */
    public static void noop() {
    }
}
