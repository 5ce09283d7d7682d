package com.misadex.vision.testing;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What a screen shows: {@link #texts(View)} lists the visible texts of a view tree; {@link #show(String, Activity)}
 * prints them and saves a screenshot (the decor view drawn into a bitmap; real pixels under
 * {@code @GraphicsMode(NATIVE)}) as app/target/screens/NAME.png.
 */
public final class Screens {

    /** Where the screenshots go (the app module's target directory when run by Maven). */
    public static final File DIR = new File(System.getProperty("screens.dir", "target/screens"));

    private Screens() {
    }

    /** Prints the activity's visible texts and saves its screenshot; returns the texts. */
    public static List<String> show(String name, Activity activity) {
        return show(name, activity.getWindow().getDecorView());
    }

    /** Prints the visible texts of a window's root view (an activity's or a dialog's) and saves its screenshot. */
    public static List<String> show(String name, View root) {
        List<String> texts = texts(root);
        System.out.println("== " + name + ": " + String.join(" | ", texts));
        save(name, root);
        return texts;
    }

    /** The texts of the shown text views of the tree, in drawing order (a field's hint when it is empty). */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.toString().trim().length() > 0) {
                texts.add(shown.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    private static void save(String name, View root) {
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        DIR.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(DIR, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
