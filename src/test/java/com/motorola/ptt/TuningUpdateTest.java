package com.motorola.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;

import com.motorola.ptt.frameworks.audio.ConfigurationUpdateClient;
import com.motorola.ptt.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * The audio tuning update run after attach, against the provisioning stand-in's tuning endpoint.
 * The stand-in holds no tuning for this device's model, so the app falls back to the default
 * tuning; once that is current, the next check gets 304 and keeps what it has. The update client
 * lives as long as the process, so this class has one test.
 */
@RunWith(RobolectricTestRunner.class)
public class TuningUpdateTest extends NetworkTest {

    @Test
    public void defaultTuningIsDownloadedOnceAndThenCurrent() throws Exception {
        Host host = Hank.signIn();
        SharedPreferences update = host.app.getSharedPreferences(ConfigurationUpdateClient.PREFERENCE_NAME, 0);
        File tone = new File(host.app.getFilesDir(), "tuning_tone.xml");
        assertTrue(Hank.waitFor(host, () -> update.getString("last_config_file_version", null) != null));
        String version = update.getString("last_config_file_version", null);
        assertTrue(version, version.matches("[0-9a-f]{8}"));
        assertTrue(tone.exists());
        assertEquals(130, new String(Files.readAllBytes(tone.toPath())).split("<preloads").length - 1);

        // a month later the daily trigger checks again: the version sent is current (304)
        long checked = update.getLong("last_request_time", 0);
        update.edit().putLong("last_request_time", checked - 31L * 24 * 60 * 60 * 1000).commit();
        tone.setLastModified(0);
        host.app.sendBroadcast(new Intent("com.motorola.ptt.framework.audio.INTENT_START_UPDATE_TRIGGER"));
        assertTrue(Hank.waitFor(host, () -> update.getLong("last_request_time", 0) > checked - 1000));
        assertEquals(version, update.getString("last_config_file_version", null));
        assertEquals(0, tone.lastModified());
    }
}
