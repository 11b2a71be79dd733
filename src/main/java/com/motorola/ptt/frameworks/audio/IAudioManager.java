/*
 * Lists the operations MDTAudioSystem forwards to its back end: dispatch mode, audio environment,
 * tones, tuning and EQ data, the playback queue, recording, and headset and microphone checks.
 * NDMAudioManager is the implementation that MDTAudioSystem assigns.
 */
package com.motorola.ptt.frameworks.audio;

interface IAudioManager {
    int setDispatchMode(int type);

    int getAudioEnv();

    int setAudioEnv(int audioenv);

    int startTone(int toneId);

    int stopTone();

    void setOnToneStatusListener(MDTAudioSystem.OnToneStatusListener listener);

    void loadToneTuningData();

    void loadEQValues();

    void audioQueueCreate();

    void audioQueueDestroy();

    void audioQueueStart();

    void audioQueueStop();

    void audioQueueWrite(short[] buffer, int frameNumber);

    void audioRecordCreate();

    void audioRecordDestroy();

    void audioRecordStart(int samplesPerBuffer);

    void audioRecordStop();

    boolean istHeadsetPlugged();

    boolean isMicAvailable();
}
