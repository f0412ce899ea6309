package com.privotix.unityplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

/**
 * The start (not a test: its name keeps it out of `mvn test`): runs the launcher under Robolectric
 * until the game activity is up, then prints what reached Unity and where the resources went.
 *     mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Activity launcher = Robolectric.buildActivity(MobaGameMainActivityWithExtractor.class).setup().get();
        Intent game = null;
        for (int i = 0; i < 300 && game == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            game = shadowOf(launcher).getNextStartedActivity();
        }
        System.out.println("Launcher started: " + game);
        String assets = DeviceEnvironment.GetPersistentAssetsDataPath();
        Activity activity = Robolectric.buildActivity(
                Class.forName(game.getComponent().getClassName()).asSubclass(Activity.class), game).setup().get();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        System.out.println("Game activity up: " + activity + ", finishing: " + activity.isFinishing());
        System.out.println("Resources unpacked to " + assets + ":");
        Files.walk(Paths.get(assets)).filter(Files::isRegularFile).forEach(f -> System.out.println("  " + f));
        System.out.println("Unity received " + UnityPlayer.messages.size() + " message(s):");
        for (String message : UnityPlayer.messages) {
            System.out.println("  " + message);
        }
    }
}
