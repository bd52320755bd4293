/*
 * Chooses the device that call audio is played on (API 31 and later).
 */
package app.audio;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

public final class AudioDevices {
    public static void select(AudioManager audioManager, AudioDeviceInfo device) {
        audioManager.setCommunicationDevice(device);
    }
}
