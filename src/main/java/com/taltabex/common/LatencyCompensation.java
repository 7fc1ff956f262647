/*
 * Keeps a latency compensation value in native code and in preferences, tagged with the audio
 * settings it was measured under. Set writes it to both, Load copies the stored value into native
 * code, Ignore zeroes only the native value, and IsDirty tells whether it needs measuring again.
 */
package com.taltabex.common;

public class LatencyCompensation {
    public static final String PREF_COMPENSATION = "latency_compensation";
    public static final String PREF_SAMPRATE = "latency_compensation_samplerate";
    public static final String PREF_NUMBUFF = "latency_compensation_numbuffers";
    public static final String PREF_BUFFSIZE = "latency_compensation_buffersize";

    public static int Get() {
        return NativeGetCompensation();
    }

    public static void Ignore() {
        // Sets zero in native code only, so Load brings back the stored value later.
        NativeSetCompensation(0);
    }

    /**
     * True when nothing has been stored (compensation 0) or when the stored buffer size, buffer
     * count or sample rate differ from AudioDevice's current values; for example, a value saved at
     * 48000 Hz counts as dirty once the device runs at 44100 Hz.
     */
    public static boolean IsDirty() {

        int latency_comp = PrefManager.LoadInt(PREF_COMPENSATION, 0);
        int buff_size = PrefManager.LoadInt(PREF_BUFFSIZE, 0);
        int num_buff = PrefManager.LoadInt(PREF_NUMBUFF, 0);
        int sample_rate = PrefManager.LoadInt(PREF_SAMPRATE, 0);

        if (latency_comp == 0 ||
                buff_size != AudioDevice.GetFramesPerBuffer(true) ||
                num_buff != AudioDevice.GetNumberOfBuffers(true) ||
                sample_rate != AudioDevice.GetSampleRate(true)) {
            return true;
        } else {
            return false;
        }
    }

    private native static int NativeGetCompensation();

    private native static void NativeSetCompensation(int new_compensation);

    public static void Load() {
        NativeSetCompensation(PrefManager.LoadInt(PREF_COMPENSATION, 0));
    }

    public static void Set(int newCompensation) {
        // Saves the current audio settings next to the value, which lets IsDirty detect when they
        // change.
        NativeSetCompensation(newCompensation);

        PrefManager.SaveInt(PREF_SAMPRATE, AudioDevice.GetSampleRate(true));
        PrefManager.SaveInt(PREF_NUMBUFF, AudioDevice.GetNumberOfBuffers(true));
        PrefManager.SaveInt(PREF_BUFFSIZE, AudioDevice.GetFramesPerBuffer(true));
        PrefManager.SaveInt(PREF_COMPENSATION, newCompensation);
    }
}
