/*
 * The start: does the Cocos2d-x host's part around PluginCamera, under Robolectric. It sets up the
 * device (cameras, accelerometer, the picture that the camera delivers), makes the game's activity
 * and the plug-in, then runs the calls of a script, one a line, and prints each result:
 *   METHOD [ARGUMENT]  PluginCamera's public method, by name as the plug-in layer calls it
 *   pause / resume     the activity's lifecycle
 *   rotate DEGREES     the screen's rotation, and one orientation sensor reading that matches it
 *   wait MS            the main looper runs MS milliseconds on
 *   views              the children of the Cocos FrameLayout in drawing order
 * mvn -q test -Dtest=CameraPluginExample [-Dcalls=FILE] [-Dpicture=FILE] [-Dcameras=back:90,front:270]
 */
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;

import host.ShadowCameraDevice;
import org.cocos2dx.plugin.PluginCamera;
import org.cocos2dx.plugin.PluginWrapper;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

/**
 * Runs as a JUnit test only so that Robolectric supplies the Android classes; it asserts nothing,
 * and a script line that fails is printed while the script goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraPluginExample {

    /** The game's activity: its content view's first child is the Cocos FrameLayout. */
    public static class GameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout frameLayout = new FrameLayout(this);
            frameLayout.addView(new View(this)); // stands for the game's GL view
            setContentView(frameLayout);
            // Called on every onCreate after the content view is set, so the context handed to the
            // plug-in layer is this activity.
            PluginWrapper.init(this);
        }

        @Override
        protected void onResume() {
            super.onResume();
            // The plug-ins hear of the resume only after the activity's own onResume has run, and
            // onPause likewise calls them after super.onPause.
            PluginWrapper.onResume();
        }

        @Override
        protected void onPause() {
            super.onPause();
            PluginWrapper.onPause();
        }
    }

    /**
     * The manager is looked up from the application each time, so setUpDevice registers the
     * accelerometer on the same SensorManager that rotate later sends its event through.
     */
    private static SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /** Registers the cameras ("facing:sensorOrientation", in id order) and an accelerometer. */
    public static void setUpDevice(String cameras) {
        // For "back:90,front:270", camera 0 is a back camera at sensor orientation 90 and camera 1
        // a front camera at 270; any facing other than "front" counts as back, and a spec with no
        // colon throws at spec[1].
        String[] specs = cameras.split(",");
        for (int id = 0; id < specs.length; id++) {
            String[] spec = specs[id].trim().split(":");
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = spec[0].equals("front")
                    ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            info.orientation = Integer.parseInt(spec[1]);
            ShadowCamera.addCameraInfo(id, info);
        }
        // rotate finds this sensor again by its type with getDefaultSensor.
        shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // The photo's background work runs where the main looper runs it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Turns the screen, then sends the accelerometer the gravity of a device held that way. */
    public static void rotate(int degrees) {
        int[] rotations = {Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270};
        // degrees / 90 % 4 picks the rotation: 270 gives 3, which is ROTATION_270, and 450 gives
        // 1; degrees between the steps round down, so 100 gives ROTATION_90, and negative degrees
        // index outside the array and throw.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotations[degrees / 90 % 4]);
        // The device's orientation turns against the screen's rotation.
        double angle = Math.toRadians(90 - (360 - degrees) % 360);
        float g = SensorManager.GRAVITY_EARTH;
        // Worked through: 0 degrees gives an angle of 90, so gravity is (0, g) along y; 90 degrees
        // gives -180, so (g, 0); 270 degrees gives 0, so (-g, 0).
        float[] values = {(float) (-g * Math.cos(angle)), (float) (g * Math.sin(angle)), 0};
        SensorManager sensorManager = sensorManager();
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, values).setTimestamp(System.nanoTime()).build());
    }

    private ActivityController<GameActivity> controller;
    private PluginCamera plugin;

    @Test
    public void run() throws Exception {
        // The cameras and the picture are set before the activity is built, so the plug-in sees
        // them from its first call.
        setUpDevice(System.getProperty("cameras", "back:90,front:270"));
        ShadowCameraDevice.setPicture(Files.readAllBytes(new File(System.getProperty("picture", "example/photo.jpg")).toPath()));
        // setup takes the activity through create, start and resume, so PluginWrapper has been
        // initialised before the plug-in is made.
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        ShadowLog.stream = System.out; // the plug-in's log, from here on
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        plugin = new PluginCamera(controller.get());

        // Lines are trimmed, and blank lines and lines starting with # are skipped.
        for (String line : Files.readAllLines(new File(System.getProperty("calls", "example/calls.txt")).toPath())) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                String result = call(line);
                // Running the main looper's due tasks before printing puts the log of work the
                // call posted ahead of the call's own line; delayed tasks wait for a wait line.
                shadowOf(Looper.getMainLooper()).idle();
                // The lifecycle, rotate and wait lines return null, so they echo the line itself.
                System.out.println(result != null ? result : line);
            } catch (Exception e) {
                // A method invoked by reflection throws InvocationTargetException, whose cause is
                // the plug-in's own exception; a parse error or an unknown name has no cause and
                // is printed as it is.
                System.out.println(line + " -> cannot run: " + (e.getCause() != null ? e.getCause() : e));
            }
        }
    }

    private String call(String line) throws Exception {
        // Splitting into at most two parts keeps the argument's spaces, so "openCamera {"facing":
        // "back"}" gives the name openCamera and the whole JSON text.
        String[] words = line.split("\\s+", 2);
        String name = words[0];
        String argument = words.length > 1 ? words[1].trim() : null;
        switch (name) {
            case "pause":
                controller.pause();
                return null;
            case "resume":
                controller.resume();
                return null;
            case "rotate":
                rotate(Integer.parseInt(argument));
                return null;
            case "wait":
                // The clock moves on by the given time and every task due by then runs, such as a
                // reopen scheduled for later.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(argument)));
                return null;
            case "views":
                StringBuilder views = new StringBuilder("views (drawn first to last):");
                // The content view's first child is the FrameLayout set by GameActivity, and its
                // children are listed in index order, the order in which they are drawn.
                ViewGroup frameLayout = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
                for (int i = 0; i < frameLayout.getChildCount(); i++) {
                    View view = frameLayout.getChildAt(i);
                    views.append(String.format("%n  %s %dx%d at (%d,%d)", view.getClass().getSimpleName(),
                            view.getWidth(), view.getHeight(), view.getLeft(), view.getTop()));
                }
                return views.toString();
            default:
                // The argument's type is guessed from its text: a leading "{" makes a JSONObject,
                // "true" or "false" a Boolean, and anything else, numbers included, stays a
                // String.
                Object value = argument == null ? null
                        : argument.startsWith("{") ? new JSONObject(argument)
                        : argument.equals("true") || argument.equals("false") ? (Object) Boolean.valueOf(argument)
                        : argument;
                // The first public method with that name and arity, inherited ones included, is
                // invoked; an argument of another type makes invoke throw
                // IllegalArgumentException, which run prints, and among overloads of the same
                // arity the pick depends on the unspecified order of getMethods.
                for (Method method : PluginCamera.class.getMethods()) {
                    if (method.getName().equals(name) && method.getParameterCount() == (value == null ? 0 : 1)) {
                        Object result = value == null ? method.invoke(plugin) : method.invoke(plugin, value);
                        return line + " -> " + (method.getReturnType() == void.class ? "done" : result);
                    }
                }
                // This is also reached when the name exists but only with another number of
                // parameters.
                throw new NoSuchMethodException("no such call: " + name);
        }
    }
}
