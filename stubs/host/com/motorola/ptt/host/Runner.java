package com.motorola.ptt.host;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * The app's start on this machine. Robolectric is its host; {@link Host} does the system's part. It
 * launches the app, then reads lines on standard input as a device's screen and keys would give them
 * and prints what the screen shows after each (and saves it as target/screen.png):
 * tap ID_OR_TEXT | hold ID_OR_TEXT | type ID TEXT | key NAME | keydown NAME | keyup NAME | menu ID | wait MILLIS
 * | share ACTION [TYPE [VALUE]] | quit
 * (NAME is a KeyEvent name without KEYCODE_, e.g. BACK, VOLUME_DOWN, CAMERA; ID "-" in type: the focused field).
 * Lines act on the topmost window (a dialog or menu that shows, else the activity). The screen is as
 * tall as the tests' (h1400dp), so that long settings lists show whole.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Runner {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Runner.class);
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Host host = new Host().launch();
        show(host);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split("\\s+", 3);
            if (w[0].isEmpty() || w[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            try {
                switch (w[0]) {
                    case "tap": host.tap(line.trim().substring(4).trim()); break;
                    case "hold": host.hold(line.trim().substring(5).trim()); break;
                    case "type": host.type(w[1], w.length > 2 ? w[2] : ""); break;
                    case "key": host.key(KeyEvent.keyCodeFromString("KEYCODE_" + w[1]), true, true); break;
                    case "keydown": host.key(KeyEvent.keyCodeFromString("KEYCODE_" + w[1]), true, false); break;
                    case "keyup": host.key(KeyEvent.keyCodeFromString("KEYCODE_" + w[1]), false, true); break;
                    case "menu": host.menu(w[1]); break;
                    case "wait": host.passTime(Long.parseLong(w[1])); break;
                    case "share": share(host, line.trim().split("\\s+", 4)); break;
                    case "quit": return;
                    default: System.out.println("unknown command"); continue;
                }
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            show(host);
        }
    }

    /**
     * Another app shares: the implicit intent goes to whatever the package manager resolves it to. TYPE
     * "-" is none; a content URI goes as EXTRA_STREAM, other values as the extra the receiver reads.
     */
    private static void share(Host host, String[] w) {
        Intent intent = new Intent(w[1]);
        if (w.length > 2 && !w[2].equals("-")) {
            intent.setType(w[2]);
        }
        if (w.length > 3 && w[3].startsWith("content:")) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(w[3]));
        } else if (w.length > 3) {
            boolean card = w[1].endsWith(".PTX_MYINFO") || w[1].endsWith(".PTX_VCARD");
            intent.putExtra(card ? "motorola.intent.extra.PTX_DATA" : "motorola.intent.extra.PTX_URI", w[3]);
        }
        host.app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle();
    }

    private static void show(Host host) throws Exception {
        System.out.print(host.screen());
        for (int i = host.shownIntents; i < host.foreignIntents.size(); i++) {
            System.out.println("intent for another app " + host.foreignIntents.get(i));
        }
        host.shownIntents = host.foreignIntents.size();
        System.out.flush();
        if (host.top() == null) {
            return;
        }
        View root = host.top().getWindow().getDecorView();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(b));
            try (OutputStream out = new FileOutputStream("target/screen.png")) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
