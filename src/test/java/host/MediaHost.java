package host;

import android.app.Application;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Host part for MediaPlayer: what the phone's media framework learns about a stream. The source
 * (http, https or file url) is read once; a WAV file gives its duration. A player of a stream (http or
 * https) gets buffering updates (the whole file is read: 100%) from before it is prepared on, one of a
 * local file none; a source that can't be read gives an I/O error instead, as on a phone.
 */
public final class MediaHost {
    private MediaHost() {}

    private static final Map<DataSource, ShadowMediaPlayer.MediaInfo> probed = new HashMap<>();
    private static final List<WeakReference<MediaPlayer>> players = new ArrayList<>();

    public static void install(Application app) {
        probed.clear();
        players.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(new WeakReference<>(player)));
        ShadowMediaPlayer.setMediaInfoProvider(MediaHost::mediaInfo);
    }

    private static ShadowMediaPlayer.MediaInfo mediaInfo(final DataSource source) {
        ShadowMediaPlayer.MediaInfo info = probed.get(source);
        if (info == null) {
            int duration = wavDuration(ReflectionHelpers.<String>getField(source, "dataSource"));
            // an unreadable source never becomes prepared
            info = new ShadowMediaPlayer.MediaInfo(Math.max(duration, 0), duration < 0 ? -1 : 0);
            probed.put(source, info);
        }
        final boolean readable = info.getPreparationDelay() >= 0;
        // a local file is not buffered
        if (readable && !ReflectionHelpers.<String>getField(source, "dataSource").startsWith("http")) return info;
        // the first is posted at setDataSource, before prepareAsync posts its prepared event, so buffering
        // is reported first; later ones report buffering during playback
        new Handler(Looper.getMainLooper()).post(() -> {
            for (WeakReference<MediaPlayer> ref : new ArrayList<>(players)) {
                MediaPlayer player = ref.get();
                if (player == null) continue;
                ShadowMediaPlayer shadow = Shadow.extract(player);
                ShadowMediaPlayer.State state = shadow.getState();
                if (state == ShadowMediaPlayer.State.ERROR || state == ShadowMediaPlayer.State.END
                        || !source.equals(shadow.getDataSource())) continue;
                if (readable) {
                    MediaPlayer.OnBufferingUpdateListener listener =
                            ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
                    if (listener != null) listener.onBufferingUpdate(player, 100);
                } else {
                    shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                }
            }
        });
        return info;
    }

    /** Duration in ms of the WAV at url, or -1 when it can't be read as one. */
    private static int wavDuration(String url) {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            ByteBuffer wav = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
            if (wav.remaining() < 12 || wav.getInt(0) != 0x46464952 || wav.getInt(8) != 0x45564157) return -1;
            int byteRate = 0;
            for (int at = 12; at + 8 <= wav.limit(); ) {
                int id = wav.getInt(at), size = wav.getInt(at + 4);
                if (id == 0x20746d66) byteRate = wav.getInt(at + 16);          // "fmt "
                else if (id == 0x61746164 && byteRate > 0) {                   // "data"
                    return (int) (Math.min(size, wav.limit() - at - 8) * 1000L / byteRate);
                }
                at += 8 + size + (size & 1);
            }
        } catch (Exception e) {
            System.out.println("MediaHost: can't read " + url + ": " + e);
        }
        return -1;
    }
}
