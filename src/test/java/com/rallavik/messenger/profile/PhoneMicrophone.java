package com.rallavik.messenger.profile;

import android.media.AudioRecord;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test code: a phone's microphone for Robolectric, whose own AudioRecord asks for a quarter second of buffer
 * (11025 samples at 44.1 kHz, more than a phone's 1792). It asks for a phone's 3584 bytes and hears a 1 kHz
 * tone, at the pace of a real microphone.
 */
@Implements(AudioRecord.class)
public class PhoneMicrophone {
    private static long at;

    @Implementation
    protected static int native_get_min_buff_size(int sampleRateInHz, int channelCount, int audioFormat) {
        return 3584;
    }

    @Implementation
    protected int native_read_in_byte_array(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        try {
            Thread.sleep(sizeInBytes / 2 * 1000L / 44100);
        } catch (InterruptedException e) {
            return 0;
        }
        for (int i = 0; i < sizeInBytes / 2; i++) {
            int v = (int) (Math.sin(2 * Math.PI * 1000 * at++ / 44100) * 16000);
            audioData[offsetInBytes + 2 * i] = (byte) v;
            audioData[offsetInBytes + 2 * i + 1] = (byte) (v >> 8);
        }
        return sizeInBytes;
    }
}
