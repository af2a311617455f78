package com.tortetor.vox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.tortetor.backend.BackendServer;
import com.tortetor.host.Device;
import com.tortetor.host.GlHost;
import com.tortetor.host.MapHost;
import com.tortetor.utils.TorteTor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (not a test; surefire's default includes leave it out): does the host's part of
 * Android's launcher. Starts the manifest's launcher activity, or -Dactivity=full.ClassName, with
 * -Dextras=key=value,... (true/false become booleans), runs it through onResume and its main looper,
 * shows its GL surfaces (GlHost) and maps (MapHost), and brings up each screen of the app that it starts on top, as
 * the system would; then saves the top window to target/launch.png and prints the text of each
 * visible view. -Dprefs=key=value,... presets the app's settings (true/false as booleans, else
 * text), for example -Dprefs=hasShownTutorial=true,disclaimerAccepted=true to pass the first-start
 * screens; -Dgrant=CAMERA,RECORD_AUDIO grants those permissions as the user would. The device has
 * a phone's front camera (Device.addFrontCamera). The app's backend
 * (stubs' BackendServer) runs in-process on a free port of 127.0.0.1, and TorteTor.baseUrl points
 * at it. The window is a common phone's (411 x 891 dp); the tests keep Robolectric's default.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Launch {
    @Test
    public void launch() throws Exception {
        BackendServer backend = BackendServer.start(TorteTor.validationSalt);
        TorteTor.baseUrl = backend.getBaseUrl();
        Context context = RuntimeEnvironment.getApplication();
        String name = System.getProperty("activity", "");
        Intent intent = name.isEmpty()
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent().setClassName(context, name);
        for (String pair : System.getProperty("extras", "").split(",")) {
            String[] kv = pair.split("=", 2);
            if (kv.length < 2) continue;
            if (kv[1].equals("true") || kv[1].equals("false")) intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
            else intent.putExtra(kv[0], kv[1]);
        }
        for (String pair : System.getProperty("prefs", "").split(",")) {
            String[] kv = pair.split("=", 2);
            if (kv.length < 2) continue;
            if (kv[1].equals("true") || kv[1].equals("false")) TorteTor.saveBoolean(kv[0], Boolean.parseBoolean(kv[1]));
            else TorteTor.saveString(kv[0], kv[1]);
        }
        for (String permission : System.getProperty("grant", "").split(",")) {
            if (!permission.isEmpty()) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission." + permission);
        }
        Device.addFrontCamera();
        Activity activity = null;
        while (intent != null && intent.getComponent() != null
                && intent.getComponent().getPackageName().equals(context.getPackageName())) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            GlHost.showSurfaces(activity);
            if (activity instanceof FragmentActivity) MapHost.showMaps(((FragmentActivity) activity).getSupportFragmentManager());
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Started " + type.getName());
            intent = shadowOf(activity).getNextStartedActivity();
        }

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/launch.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window saved to " + png.getAbsolutePath());
        printTexts(root);
    }

    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
