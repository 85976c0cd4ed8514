package net.quavero.auctioncheckermvc.auctions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import sites.ListingSites;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (README): launches the manifest's launcher activity under Robolectric, runs its
 * main looper, prints the texts that the screen shows and writes its picture to
 * target/app-start.png. -Dsites=DIR serves the listing sites from DIR (stubs/sites), and
 * -Dauctions=FILE starts with that file as the stored auctions.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        ListingSites sites = System.getProperty("sites") == null ? null
                : ListingSites.start(new File(System.getProperty("sites")));
        Context context = RuntimeEnvironment.getApplication();
        if (System.getProperty("auctions") != null) {
            Files.copy(new File(System.getProperty("auctions")).toPath(),
                    new File(context.getFilesDir(), "auctionDB.json").toPath());
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ResolveInfo launcher = context.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(context, launcher.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass =
                (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }

        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(decor);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File picture = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + picture.getAbsolutePath());
        if (sites != null) {
            sites.stop();
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
