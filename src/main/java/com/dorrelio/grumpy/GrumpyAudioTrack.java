package com.dorrelio.grumpy;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

/**
 * Wraps one android AudioTrack for native code: initialize builds it in static or stream mode and
 * works out a frame count from the buffer size, and that count drives the loop points, the end
 * marker and isPlaying. Each control method checks for a missing or uninitialized track and
 * catches Throwable, so calls made before initialize or after release do nothing. A track holds
 * only one position listener, shared between the end-of-sound marker and periodic notifications to
 * native code.
 */
public class GrumpyAudioTrack {
    
    private static final String TAG = "GrumpyAudioTrack";
    
    /**
     * Null until initialize and again after release.
     */
    private AudioTrack m_audioTrack;
    /**
     * Number of PCM frames in bufferSize bytes, where a frame is one sample per channel.
     */
    private int m_frameCount;
    private boolean m_isStream;
    
    public GrumpyAudioTrack() {}
    
    public void initialize(
            int sampleRate,
            int bufferSize,
            boolean stereo,
            boolean is16Bit,
            boolean isStream)
    {
        // Releasing first means calling initialize again replaces the previous track instead of
        // leaving it allocated.
        release();
        m_isStream = isStream;
        // Android O and later use the attribute/format builder constructor; older versions fall
        // back to the stream-type constructor below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes audioAttribs = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build();
            AudioFormat audioFormat = new AudioFormat.Builder()
                  .setChannelMask(stereo?
                          AudioFormat.CHANNEL_OUT_STEREO :
                          AudioFormat.CHANNEL_OUT_MONO)
                  .setEncoding(is16Bit?
                          AudioFormat.ENCODING_PCM_16BIT :
                          AudioFormat.ENCODING_PCM_8BIT)
                  .setSampleRate(sampleRate)
                  .build();
            // AUDIO_SESSION_ID_GENERATE gives each track a new session of its own.
            m_audioTrack = new AudioTrack(
                    audioAttribs,
                    audioFormat, 
                    bufferSize,
                    m_isStream?
                            AudioTrack.MODE_STREAM : AudioTrack.MODE_STATIC,
                    AudioManager.AUDIO_SESSION_ID_GENERATE);
        }
        else {
            // older stream-type constructor
            int channelConfig = stereo?
                    AudioFormat.CHANNEL_OUT_STEREO :
                    AudioFormat.CHANNEL_OUT_MONO;
            m_audioTrack = new AudioTrack(
                    AudioManager.STREAM_MUSIC, 
                    sampleRate,
                    channelConfig,
                    is16Bit?
                            AudioFormat.ENCODING_PCM_16BIT :
                            AudioFormat.ENCODING_PCM_8BIT,
                    bufferSize,
                    m_isStream?
                            AudioTrack.MODE_STREAM : AudioTrack.MODE_STATIC);
        }
        // Example: 4096 bytes in stereo 16-bit give 4096 / 2 / 2 = 1024 frames; in mono 8-bit the
        // same bytes give 4096 frames.
        if (stereo) {
            m_frameCount = bufferSize / 2;
        }
        else {
            m_frameCount = bufferSize;
        }
        if (is16Bit) {
            m_frameCount /= 2;
        }
    }
    
    /**
     * A static track needs its data written here before play; on a stream track each write feeds
     * playback. Null data is skipped and write errors are swallowed.
     */
    public void uploadSampleData(byte[] sampleData) {
        try {
            if (m_audioTrack != null && m_audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                if (sampleData != null) {
                    m_audioTrack.write(sampleData, 0, sampleData.length);
                }
            }
        }
        catch (Throwable t) {}
    }
    
    public void play(boolean isLooping) {
        try {
            if (m_audioTrack != null && m_audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                // Stopping first lets the head be reset to 0, so each play restarts from the
                // beginning. A loop count of -1 repeats without end and 0 plays once; loop points
                // apply only to static tracks.
                m_audioTrack.stop();
                if (isLooping) {
                    m_audioTrack.setLoopPoints(0, m_frameCount, -1);
                }
                else {
                    m_audioTrack.setLoopPoints(0, m_frameCount, 0);
                }
                m_audioTrack.setPlaybackHeadPosition(0);
                // One-shot static sounds get a marker on their last frame so the track stops
                // itself there, which makes isPlaying report false once the sound ends.
                if (!isLooping && !m_isStream) {
                    m_audioTrack.setNotificationMarkerPosition(m_frameCount);
                    m_audioTrack.setPlaybackPositionUpdateListener(
                            new AudioTrack.OnPlaybackPositionUpdateListener() {
                                @Override
                                public void onMarkerReached(AudioTrack track) {
                                    try {
                                        // Checks the field rather than the callback's track
                                        // argument, since release sets the field to null.
                                        if (m_audioTrack != null) {
                                            m_audioTrack.stop();
                                            m_audioTrack.setPlaybackPositionUpdateListener(null);
                                        }
                                    }
                                    catch (Throwable t) {}
                                }
                                @Override
                                public void onPeriodicNotification(AudioTrack track) {}
                            });
                }
                m_audioTrack.play();
            }
            else {
                Log.e(TAG, "track is uninitialized, ignore play");
            }
        } catch (Throwable t) {
            Log.e(TAG, "error in play: " + t.toString());
        }
    }
    
    public void stop() {
        try {
            if (m_audioTrack != null && m_audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                m_audioTrack.stop();
                // Clearing the listener also removes any periodic notification set by
                // enablePeriodicNotification.
                m_audioTrack.setPlaybackPositionUpdateListener(null);
            }
        } catch (Throwable t) {
            Log.e(TAG, "error in stop: " + t.toString());
        }
    }
    
    public void pause() {
        try {
            if (m_audioTrack != null && m_audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                m_audioTrack.pause();
            }
        } catch (Throwable t) {
            Log.e(TAG, "error in pause: " + t.toString());
        }
    }
    
    public void resume() {
        try {
            if (m_audioTrack != null && m_audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                m_audioTrack.play();
            }
        } catch (Throwable t) {
            Log.e(TAG, "error in resume: " + t.toString());
        }
    }
    
    public boolean isPlaying() {
        try {
            if (m_audioTrack != null && m_audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                // A static track counts as playing only while the head is before its last frame.
                // With 1024 frames, a head at 1024 gives false even if the play state is still
                // PLAYING. A stream track counts as playing whenever its play state is PLAYING.
                if (m_audioTrack.getPlaybackHeadPosition() < m_frameCount || m_isStream) {
                    return true;
                }
            }
        } catch (Throwable t) {}
        return false;
    }
    
    public void release() {
        // Stops and detaches the listener before releasing; because the field is nulled
        // afterwards, later calls are no-ops.
        stop();
        try {
            if (m_audioTrack != null) {
                m_audioTrack.release();
                m_audioTrack = null;
            }
        } catch (Throwable t) {
            Log.e(TAG, "error in release: " + t.toString(), t);
        }
    }
    
    public void setVolume(float vLeft, float vRight) {
        try {
            if (m_audioTrack != null && m_audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                m_audioTrack.setStereoVolume(vLeft, vRight);
            }
        }
        catch (Throwable t) {}
    }
    
    public void enablePeriodicNotification(
            int msec,
            final String tag)
    {
        try {
            Log.d(TAG, "enablePeriodicNotification, period: " + msec + ", tag: " + tag);
            if (m_audioTrack != null) {
                // Replaces the end marker listener that play may have set. Example: 50 ms at 44100
                // Hz gives 50 * 44100 / 1000 = 2205 frames. The product is int arithmetic, so msec
                // must stay below about 48000 at that rate to fit.
                m_audioTrack.setPlaybackPositionUpdateListener(
                        new AudioTrack.OnPlaybackPositionUpdateListener() {
                            @Override
                            public void onMarkerReached(AudioTrack track) {}
                            @Override
                            public void onPeriodicNotification(AudioTrack track) {
                                GrumpyNative.NativeOnPeriodicAudioTrackNotification(tag);
                            }
                        });
                // AudioTrack counts the period in frames, so the milliseconds are converted with
                // the track's sample rate.
                m_audioTrack.setPositionNotificationPeriod(msec * m_audioTrack.getSampleRate() / 1000);
            }
        }
        catch (Throwable t) {}
    }
}
