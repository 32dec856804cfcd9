/*
 * Runs the whole app interactively in Robolectric with native graphics, keeping its own stack of
 * ActivityControllers in place of the framework's task. start() grants permissions, creates every
 * service the manifest lists and registers each one's binder for bindService, then opens the
 * launcher intent. Each command read from standard input acts on a showing dialog first, then the
 * top screen. After a command, run() lets the main looper and drawing go on, follow() turns
 * recorded starts and finishing screens into stack changes, and show() prints and saves the
 * screen. requestCodes is kept parallel to stack, index for index.
 */
package com.drarovo.ice;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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
 * from standard input: show, tap TEXT|ID|DESCRIPTION (also a link in a text; a view that takes taps by touch
 * gets a finger's tap), press TEXT|ID|DESCRIPTION (a long press), type ID TEXT, select ID TEXT, swipe ID
 * left|right, back (to a showing dialog first), wait SECONDS, quit. Each screen is printed, with the latest toast
 * and field errors, and drawn to target/screen.png; the display draws frames meanwhile. An action bar item with
 * no title goes by its item id. Run by `mvn -q test-compile exec:exec@start`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** The screens open, the top one last, with the request code each was started for (-1 for none). */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    /**
     * Every service the manifest declares, created once at start and keyed by class name, so
     * follow() delivers each startService intent to that same instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private Application app;
    /**
     * The toast last printed, compared by identity so show() prints each toast only once.
     */
    private Toast shownToast;

    @Test
    public void start() throws Exception {
        System.out.println("backend stand-in at " + Host.backend().baseUrl());
        app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        // The user allows what the app asks for: location and the phone's identity.
        shadowApp.grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.READ_PHONE_STATE",
                "android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE");
        // GET_SERVICES is needed for info.services to be filled.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        for (ServiceInfo service : info.services) {
            ServiceController<? extends Service> controller =
                    Robolectric.buildService(Class.forName(service.name).asSubclass(Service.class)).create();
            services.put(service.name, controller);
            ComponentName component = new ComponentName(app, service.name);
            // The binder from onBind is handed to any bindService for an intent naming this
            // component.
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component),
                    component, controller.get().onBind(new Intent()));
        }
        // Request code -1 marks the launcher screen as started with no result asked for.
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        // The first screen gets 1.5 s to settle; then its own starts are picked up and it is
        // printed.
        run(1500);
        follow();
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            // A limit of 3 keeps the rest of the line, spaces included, as the third word: "type
            // name Anna Lee" gives ["type", "name", "Anna Lee"].
            String[] words = line.trim().split(" ", 3);
            View view;
            switch (words[0]) {
                case "tap":
                case "press":
                    // tap and press take the whole rest of the line, so a name with spaces works:
                    // "tap Sign up" looks for "Sign up".
                    String name = line.trim().substring(words[0].length() + 1);
                    view = find(name);
                    if (view == null) {
                        // A name with no view may be a link inside a text; only tap tries links,
                        // press does not.
                        if (!words[0].equals("tap") || !tapLink(name)) {
                            System.out.println("no such view");
                        }
                    } else if (words[0].equals("press")) {
                        view.performLongClick();
                    } else if (view.isClickable()) {
                        view.performClick();
                    } else {
                        // A view that isn't clickable gets a real down/up touch, which reaches
                        // touch listeners that performClick would pass by.
                        touch(view);
                    }
                    break;
                case "type":
                    view = find(words[1]);
                    // "type ID" with no text sets the field empty.
                    if (view instanceof EditText) {
                        ((EditText) view).setText(words.length > 2 ? words[2] : "");
                    } else {
                        System.out.println("no such field");
                    }
                    break;
                case "select":
                    view = find(words[1]);
                    if (view instanceof AdapterView && words.length > 2) {
                        select((AdapterView<?>) view, words[2]);
                    } else {
                        System.out.println("no such list");
                    }
                    break;
                case "swipe":
                    view = find(words[1]);
                    if (view == null) {
                        System.out.println("no such view");
                    } else {
                        // Any word other than "left", or none, swipes right (+1).
                        swipe(view, words.length > 2 && words[2].equals("left") ? -1 : 1);
                    }
                    break;
                case "back":
                    // A showing dialog takes the back key; the screen below never sees it.
                    if (dialog() != null) {
                        dialog().onBackPressed();
                    } else {
                        top().onBackPressed();
                    }
                    break;
                case "wait":
                    // The fixed 1500 ms run after the switch still follows, so "wait 2" lets the
                    // app run about 3.5 s.
                    run(1000L * Integer.parseInt(words[1]));
                    break;
                case "show":
                    break;
                default:
                    System.out.println("commands: show, tap TEXT|ID|DESCRIPTION, press TEXT|ID|DESCRIPTION, type ID TEXT, select ID TEXT, swipe ID left|right, back, wait SECONDS, quit");
                    // continue skips the run, follow and show below, so an unknown command changes
                    // nothing on screen.
                    continue;
            }
            // Answers from the backend come on other threads: let the main looper run a moment.
            run(1500);
            follow();
            show();
        }
    }

    private void run(long millis) {
        // The deadline is wall-clock time, not the looper's clock.
        long end = System.currentTimeMillis() + millis;
        // The display draws frames as a screen would: a drawer's slide moves on only as it is drawn.
        Host.waitFor(() -> {
            draw(top().getWindow().getDecorView());
            return System.currentTimeMillis() > end;
        });
    }

    /** Picks the first item of a list or spinner whose text holds the given text. */
    private void select(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            // Items are matched on their String.valueOf text, so an item object matches through
            // its toString, and the first hit wins.
            if (String.valueOf(list.getItemAtPosition(i)).contains(text)) {
                list.setSelection(i);
                return;
            }
        }
        System.out.println("no such item");
    }

    /** A finger drawn half the view's width across its middle. */
    private void swipe(View view, int direction) {
        long start = SystemClock.uptimeMillis();
        // Coordinates are in the view's own space, since the events go straight to its
        // dispatchTouchEvent.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 30 ms apart each add a twentieth of the width: on a 400 px view starting at
        // x=200 they reach 220 … 400 (180 … 0 leftwards), and the up at 330 ms ends at 400.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + 30 * i, MotionEvent.ACTION_MOVE,
                    x + direction * i * view.getWidth() / 20f, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 330, MotionEvent.ACTION_UP,
                x + direction * view.getWidth() / 2f, y, 0));
    }

    /** A finger's tap at the view's centre, for a view that takes taps by touch and not by click. */
    private void touch(View view) {
        long start = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down, short enough to count as a tap and not a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps a link in a text whose own text is the name, as LinkMovementMethod does when a finger lifts on it. */
    private boolean tapLink(String name) {
        // The dialog is searched first, as it lies over the screen; the screen is searched only if
        // no link in the dialog matches.
        return (dialog() != null && tapLink(dialog().getWindow().getDecorView(), name))
                || tapLink(top().getWindow().getDecorView(), name);
    }

    private boolean tapLink(View view, String name) {
        // Hidden subtrees are skipped, so links in gone or invisible views are never tapped.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
            Spanned text = (Spanned) ((TextView) view).getText();
            for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class)) {
                // The link's covered text, trimmed and compared ignoring case, must equal the
                // name; the first match found depth first is clicked.
                if (text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString().trim().equalsIgnoreCase(name)) {
                    link.onClick(view);
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapLink(((ViewGroup) view).getChildAt(i), name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The last controller is the visible screen; the list is not empty while commands run, since
     * follow() exits when it empties.
     */
    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private void open(Intent intent, int requestCode) {
        // The screen below is paused, as on a real start; follow() resumes it when the new one
        // finishes.
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause();
        }
        // A singleTask screen already open takes the intent itself, and the screens above it close.
        if (singleTask(intent)) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                // Searching from the top means the highest copy of that class takes the intent.
                if (stack.get(i).get().getClass().getName().equals(intent.getComponent().getClassName())) {
                    while (stack.size() > i + 1) {
                        // Screens above are stopped and destroyed top first, each with its request
                        // code dropped, keeping both lists aligned.
                        stack.remove(stack.size() - 1).stop().destroy();
                        requestCodes.remove(requestCodes.size() - 1);
                    }
                    stack.get(i).newIntent(intent).resume();
                    // What the intent moves (a drawer's slide) settles as the screen is drawn.
                    run(1500);
                    return;
                }
            }
        }
        // setup() takes the new screen through create, start and resume; follow() then handles
        // what it started or finished at once, such as a gate that forwards and closes.
        stack.add(Robolectric.buildActivity(activityClass(intent), intent).setup());
        requestCodes.add(requestCode);
        follow();
    }

    private boolean singleTask(Intent intent) {
        try {
            // Reads the manifest launch mode; a component the package manager doesn't know counts
            // as not singleTask.
            return app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode
                    == ActivityInfo.LAUNCH_SINGLE_TASK;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The cast is unchecked: a class that is not an Activity fails only when built.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts what the app asked for: its own screens and services; other intents are only printed. */
    private void follow() {
        ShadowApplication shadowApp = shadowOf(app);
        // Each recorded startService goes to the instance created at start, through onStartCommand
        // with flags 0 and start id 1.
        for (Intent service; (service = shadowApp.getNextStartedService()) != null; ) {
            ServiceController<? extends Service> controller = services.get(service.getComponent().getClassName());
            controller.withIntent(service).startCommand(0, 1);
        }
        // Intents naming a component in this package open as screens with their request code;
        // implicit ones, such as a browser link, are only printed.
        for (IntentForResult started; (started = shadowApp.getNextStartedActivityForResult()) != null; ) {
            Intent intent = started.intent;
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                open(intent, started.requestCode);
            } else {
                System.out.println("opens outside the app: " + intent.toInsecureString());
            }
        }
        // A screen that closes hands its result to the one below, which comes back to the front.
        for (int i = stack.size() - 1; i >= 0; i--) {
            // Walking downward keeps the indexes not yet visited valid as entries are removed.
            Activity activity = stack.get(i).get();
            if (activity.isFinishing()) {
                // Only the top screen's closing returns a result and resumes the one below; a
                // finishing screen further down is just dropped.
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                int requestCode = requestCodes.remove(i);
                if (wasTop && i > 0) {
                    // A negative request code (-1 from the launcher start) means no result was
                    // asked for; the screen below is still resumed.
                    if (requestCode >= 0) {
                        shadowOf(stack.get(i - 1).get()).callOnActivityResult(requestCode,
                                shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                    }
                    stack.get(i - 1).resume();
                }
            }
        }
        // With no screens left the JVM exits, which also ends the command loop.
        if (stack.isEmpty()) {
            System.out.println("the app has closed");
            System.exit(0);
        }
    }

    /** The dialog showing over the screen, or null. */
    private Dialog dialog() {
        // The latest dialog is kept even after dismissal, so it counts only while showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private View find(String name) {
        if (dialog() != null) {
            // Dialog first, then the screen beneath, as a finger would reach them.
            View view = find(dialog().getWindow().getDecorView(), name);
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
        // A view matches on its resource entry name exactly, or on its content description or
        // trimmed text ignoring case; children are searched only when the view itself doesn't
        // match.
        if ((name.equals(idName(view)))
                || name.equalsIgnoreCase(description(view))
                || (view instanceof TextView && ((TextView) view).getText().toString().trim().equalsIgnoreCase(name))) {
            // A match that isn't clickable gives way to its nearest clickable ancestor, so a label
            // inside a clickable row returns the row; the root view is returned as it is.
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
        // Climbs until a clickable view or the top; with no clickable ancestor the matched view
        // itself is returned.
        while (!parent.isClickable() && parent.getParent() instanceof View) {
            parent = (View) parent.getParent();
        }
        return parent.isClickable() ? parent : view;
    }

    /** The content description without its invisible direction marks. */
    private String description(View view) {
        // \p{Cf} strips format characters such as direction marks, so "Back" matches a description
        // that carries them.
        return view.getContentDescription() == null ? null
                : view.getContentDescription().toString().replaceAll("\\p{Cf}", "");
    }

    private String idName(View view) {
        // An action bar item with no title and no description goes by its item id.
        if (view instanceof MenuView.ItemView && TextUtils.isEmpty(((MenuView.ItemView) view).getItemData().getTitle())
                && TextUtils.isEmpty(description(view))) {
            return String.valueOf(((MenuView.ItemView) view).getItemData().getItemId());
        }
        // Only ids with top byte 0x7f, the app's own resources, are looked up; others give an
        // empty name.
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
        // The screen is always printed; a showing dialog is printed after it and becomes what is
        // drawn.
        print(activity.getWindow().getDecorView(), "  ");
        View screen = activity.getWindow().getDecorView();
        if (dialog() != null) {
            System.out.println("== dialog");
            screen = dialog().getWindow().getDecorView();
            print(screen, "  ");
        }
        // Compared by identity, so each new toast prints once and not on every show.
        if (ShadowToast.getLatestToast() != shownToast) {
            shownToast = ShadowToast.getLatestToast();
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
        Bitmap bitmap = draw(screen);
        if (bitmap != null) {
            // The path is relative to the working directory, so target/ must exist there; each
            // show overwrites the file.
            try (FileOutputStream out = new FileOutputStream(new File("target/screen.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    private Bitmap draw(View screen) {
        // A view not yet laid out has zero size and can't back a bitmap, so nothing is drawn or
        // saved.
        if (screen.getWidth() == 0 || screen.getHeight() == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        return bitmap;
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(view);
        CharSequence error = view instanceof TextView ? ((TextView) view).getError() : null;
        // Text views print when they hold text, are edit fields (even empty) or carry an error;
        // other views print only with an id and clicks or long clicks, or with clicks and a
        // description.
        if (view instanceof TextView && (((TextView) view).getText().length() > 0 || view instanceof EditText || error != null)) {
            System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id)
                    + ": " + ((TextView) view).getText() + (error == null ? "" : " (error: " + error + ")"));
        } else if (!id.isEmpty() && (view.isClickable() || view.isLongClickable())) {
            System.out.println(indent + view.getClass().getSimpleName() + " #" + id);
        } else if (description(view) != null && view.isClickable()) {
            System.out.println(indent + view.getClass().getSimpleName() + " \"" + description(view) + "\"");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children keep the parent's indent, so the printed tree is flat.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
