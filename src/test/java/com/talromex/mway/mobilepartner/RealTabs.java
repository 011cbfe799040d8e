package com.talromex.mway.mobilepartner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's shadows of TabHost and its TabSpec, TabActivity and ActivityGroup fake the tabs
 * (the indicators go into the host, not the TabWidget, and no tab's activity is started). These
 * shadows, named in robolectric.properties, take their place: the empty ones let Android's own
 * code run, and {@link Manager} plays LocalActivityManager's part, whose own code needs the
 * ActivityThread of a device, with Robolectric's activity controllers.
 */
public final class RealTabs {

    private RealTabs() {
    }

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    @Implements(ActivityGroup.class)
    public static class Group extends ShadowActivity {
    }

    @Implements(TabActivity.class)
    public static class Tabs extends Group {
    }

    /**
     * The tab activities of a TabActivity (single mode): only the current one is started and, while
     * its group is resumed, resumed; the others are stopped.
     */
    @Implements(LocalActivityManager.class)
    public static class Manager {
        @RealObject
        private LocalActivityManager real;
        private final Map<String, ActivityController<? extends Activity>> tabs =
                new HashMap<String, ActivityController<? extends Activity>>();
        private String current;
        private boolean resumed;

        @Implementation
        protected Window startActivity(String id, Intent intent) {
            if (current != null && !current.equals(id)) {
                down(tabs.get(current));
            }
            current = id;
            ActivityController<? extends Activity> c = tabs.get(id);
            if (c == null) {
                c = Robolectric.buildActivity(AppHost.classOf(intent), intent);
                AppHost.built.add(c.get());
                shadowOf(c.get()).setParent((Activity) ReflectionHelpers.getField(real, "mParent"));
                tabs.put(id, c.create().start().postCreate(null));
                if (!resumed) {
                    c.stop();
                }
            }
            up();
            return c.get().getWindow();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return current == null ? null : tabs.get(current).get();
        }

        @Implementation
        protected String getCurrentId() {
            return current;
        }

        @Implementation
        protected Activity getActivity(String id) {
            return tabs.containsKey(id) ? tabs.get(id).get() : null;
        }

        @Implementation
        protected void dispatchResume() {
            resumed = true;
            up();
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            resumed = false;
            if (current != null && tabs.get(current).get().isResumed()) {
                tabs.get(current).pause();
            }
        }

        @Implementation
        protected void dispatchStop() {
            resumed = false;
            if (current != null) {
                down(tabs.get(current));
            }
        }

        @Implementation
        protected void dispatchDestroy(boolean finishing) {
            for (ActivityController<? extends Activity> c : tabs.values()) {
                c.get().finish();
                c.close();
            }
            tabs.clear();
            current = null;
        }

        /** Brings the current tab up to its group's state. */
        private void up() {
            ActivityController<? extends Activity> c = current == null ? null : tabs.get(current);
            if (c != null && resumed && !c.get().isResumed()) {
                AppHost.bringBack(c);
            }
        }

        private static void down(ActivityController<? extends Activity> c) {
            if (c.get().isResumed()) {
                c.pause();
            }
            if (!AppHost.stopped(c.get())) {
                c.stop();
            }
        }
    }
}
