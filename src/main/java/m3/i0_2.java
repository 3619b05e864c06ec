package m3;

import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

/** AndroidX's NotificationCompat under short names. */
public final class i0_2 {
    private i0_2() {
    }

    /** NotificationCompat.Builder, with the setters that the app calls under short names. */
    public static class m_2 extends NotificationCompat.Builder {
        public m_2(Context context, String channelId) {
            super(context, channelId);
        }

        public m_2 v0(int icon) {
            setSmallIcon(icon);
            return this;
        }

        public m_2 O(CharSequence title) {
            setContentTitle(title);
            return this;
        }

        public m_2 N(CharSequence text) {
            setContentText(text);
            return this;
        }

        public m_2 k0(int priority) {
            setPriority(priority);
            return this;
        }

        public m_2 i0(boolean ongoing) {
            setOngoing(ongoing);
            return this;
        }

        public m_2 M(PendingIntent intent) {
            setContentIntent(intent);
            return this;
        }
    }
}
