// Stand-in for the native echo canceller libaecm (WebRTC AECM): takes the far-end audio and cancels nothing.
package ru.brinetia.libaecm;

public class AEC {

    public AEC(int sampleRate, int aggressiveness) {
    }

    /** The far-end (speaker) samples; a real canceller would clean the microphone signal of them. */
    public void farendBuffer(short[] samples, int length) {
    }
}
