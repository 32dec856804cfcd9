package com.drarovo.ice;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric from its launcher against the backend stand-in, and takes commands
 * from standard input: show, tap TEXT|ID, type ID TEXT, back, wait SECONDS, quit. Each screen is
 * printed and drawn to target/screen.png. Run by `mvn -q test-compile exec:exec@start`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private final List<Activity> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private Application app;

    @Test
    public void start() throws Exception {
        System.out.println("backend stand-in at " + Host.backend().baseUrl());
        app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        // The user allows what the app asks for: location and the phone's identity.
        shadowApp.grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.READ_PHONE_STATE",
                "android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE");
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        for (ServiceInfo service : info.services) {
            ServiceController<? extends Service> controller =
                    Robolectric.buildService(Class.forName(service.name).asSubclass(Service.class)).create();
            services.put(service.name, controller);
            shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, service.name),
                    controller.get().onBind(new Intent()));
        }
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        run(1500);
        follow();
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] words = line.trim().split(" ", 3);
            View view;
            switch (words[0]) {
                case "tap":
                    view = find(line.trim().substring(4));
                    if (view == null) {
                        System.out.println("no such view");
                    } else {
                        view.performClick();
                    }
                    break;
                case "type":
                    view = find(words[1]);
                    if (view instanceof EditText) {
                        ((EditText) view).setText(words.length > 2 ? words[2] : "");
                    } else {
                        System.out.println("no such field");
                    }
                    break;
                case "back":
                    top().onBackPressed();
                    break;
                case "wait":
                    run(1000L * Integer.parseInt(words[1]));
                    break;
                case "show":
                    break;
                default:
                    System.out.println("commands: show, tap TEXT|ID, type ID TEXT, back, wait SECONDS, quit");
                    continue;
            }
            // Answers from the backend come on other threads: let the main looper run a moment.
            run(1500);
            follow();
            show();
        }
    }

    private void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        Host.waitFor(() -> System.currentTimeMillis() > end);
    }

    private Activity top() {
        return stack.get(stack.size() - 1);
    }

    private void open(Intent intent) {
        stack.add(Robolectric.buildActivity(activityClass(intent), intent).setup().get());
        follow();
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts what the app asked for: its own screens and services; other intents are only printed. */
    private void follow() {
        ShadowApplication shadowApp = shadowOf(app);
        for (Intent service; (service = shadowApp.getNextStartedService()) != null; ) {
            ServiceController<? extends Service> controller = services.get(service.getComponent().getClassName());
            controller.withIntent(service).startCommand(0, 1);
        }
        for (Intent intent; (intent = shadowApp.getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                open(intent);
            } else {
                System.out.println("opens outside the app: " + intent);
            }
        }
        stack.removeIf(Activity::isFinishing);
        if (stack.isEmpty()) {
            System.out.println("the app has closed");
            System.exit(0);
        }
    }

    private View find(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View view = find(dialog.getWindow().getDecorView(), name);
            if (view != null) {
                return view;
            }
        }
        return find(top().getWindow().getDecorView(), name);
    }

    private View find(View view, String name) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if ((name.equals(idName(view)))
                || (view instanceof TextView && ((TextView) view).getText().toString().trim().equalsIgnoreCase(name))) {
            return view.isClickable() || !(view.getParent() instanceof View) ? view : clickable(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private View clickable(View view) {
        View parent = view;
        while (!parent.isClickable() && parent.getParent() instanceof View) {
            parent = (View) parent.getParent();
        }
        return parent.isClickable() ? parent : view;
    }

    private String idName(View view) {
        if (view.getId() >>> 24 != 0x7f) {
            return "";
        }
        try {
            return app.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    private void show() throws Exception {
        Activity activity = top();
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "  ");
        View screen = activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            screen = dialog.getWindow().getDecorView();
            print(screen, "  ");
        }
        if (screen.getWidth() > 0 && screen.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File("target/screen.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(view);
        if (view instanceof TextView && (((TextView) view).getText().length() > 0 || view instanceof EditText)) {
            System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id)
                    + ": " + ((TextView) view).getText());
        } else if (!id.isEmpty() && view.isClickable()) {
            System.out.println(indent + view.getClass().getSimpleName() + " #" + id);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
