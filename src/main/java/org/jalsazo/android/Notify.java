package org.jalsazo.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import org.jalsazo.R;
import org.jalsazo.android.MemberAdapter.Contact;
import org.jalsazo.android.nawrs.MelodyService;
import org.jalsazo.android.talk.JalsaZoApp;

import other.melody.ejabberd.packet.PacketExtension;
import other.melody.ejabberd.util.StringUtils;

/**
 * The app's notifications. The variants without a Context take it from MelodyService. A chat's
 * message notification has the id of its JID, so a new message replaces the older one.
 */
public class Notify {
    public enum Type {
        Direct, Chat
    }

    private static final int NOTIFICATION_INVITE = 2;
    private static final int NOTIFICATION_SUBSCRIPTION = 3;
    private static final int NOTIFICATION_OFFLINE = 4;
    private static final int NOTIFICATION_FILE = 5;
    private static final int NOTIFICATION_UPLOAD = 6;

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Tapping a notification opens the app's launcher screen.
     */
    private static void show(Context context, int id, int icon, String title, String text, boolean ongoing) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            intent = new Intent();
        }
        PendingIntent pending = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(icon)
                .setContentTitle(title).setContentText(text).setContentIntent(pending).setOngoing(ongoing)
                .setAutoCancel(!ongoing);
        manager(context).notify(id, builder.build());
    }

    /**
     * Direct: the own nick was named in a room, text is "nick:text". Chat: a one-to-one message;
     * a picture or a voice note (extension img or ply) is named instead of its label text.
     */
    public static void messageNotify(String account, String from, Type type, String text, PacketExtension img,
                                     PacketExtension ved, PacketExtension file, PacketExtension ply,
                                     Contact contact) {
        MelodyService service = MelodyService.getInstance();
        String title = JalsaZoApp.GetNickName(contact, from);
        if (img != null) {
            text = "صورة";
        } else if (ply != null) {
            text = "تسجيل صوتي";
        }
        // A room's mention goes under the room's id, so opening the room's chat cancels it.
        String id = type == Type.Direct ? StringUtils.parseBareAddress(from) : from;
        show(service, id.hashCode(), R.drawable.icon_msg, title, text, false);
    }

    public static void inviteNotify(String account, String room, String from, String to, String reason) {
        String text = "دعوة من: " + from;
        if (reason != null && reason.length() > 0) {
            text = text + "\n" + reason;
        }
        show(MelodyService.getInstance(), NOTIFICATION_INVITE, R.mipmap.ic_launcher, room, text, false);
    }

    public static void inviteCancel() {
        manager(MelodyService.getInstance()).cancel(NOTIFICATION_INVITE);
    }

    /**
     * A contact asks to add the account to its list.
     */
    public static void subscriptionNotify(String account, String from) {
        show(MelodyService.getInstance(), NOTIFICATION_SUBSCRIPTION, R.mipmap.ic_launcher, from,
                "طلب اضافة صديق", false);
    }

    public static void subscriptionCancel() {
        manager(MelodyService.getInstance()).cancel(NOTIFICATION_SUBSCRIPTION);
    }

    public static void offlineNotify(Context context, String text) {
        show(context, NOTIFICATION_OFFLINE, R.drawable.presence_offline, context.getString(R.string.app_name), text,
                false);
    }

    public static void cancelNotify(Context context, String account, String jid) {
        manager(context).cancel(jid.hashCode());
    }

    public static void cancelAll(Context context) {
        manager(context).cancelAll();
    }

    public static void incomingFile() {
        show(MelodyService.getInstance(), NOTIFICATION_FILE, R.mipmap.ic_launcher, "ملف وارد", "لديك طلب استلام ملف",
                false);
    }

    public static void uploadFileProgress() {
        Context context = MelodyService.getInstance();
        manager(context).notify(NOTIFICATION_UPLOAD, new NotificationCompat.Builder(context)
                .setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle("جاري التحميل")
                .setProgress(0, 0, true).setAutoCancel(true).build());
    }
}
