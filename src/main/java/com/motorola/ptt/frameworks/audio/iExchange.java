package com.motorola.ptt.frameworks.audio;

/**
 * The iExchange data channel that the audio engine carries beside the voice of a dispatch call:
 * MDTAudioSystem.iExSendData / iExSendCommand put data and commands on it, and notifyiExMsgRcv
 * reports back to the listener set with MDTAudioSystem.setiExchangeListener.
 */
public class iExchange {

    public interface iExchangeListener {
        /** Data that arrived on the channel (command 9). */
        public void onOBDataReceive(byte[] data);

        /** The engine confirms a command sent with iExSendCommand. */
        public void onIBDataSentConfirm(int command);
    }
}
