/*
 * Checks the step type registry and the slot mechanism of CmdHelper. The first test scans the Cmd
 * source directory and requires every class whose file starts with "Action" and that implements
 * IAction to be produced by some registered type name, and each lookup to give a new instance. The
 * second checks the types the application adds through initAction. The third posts answers to
 * numbered slots from another thread and from the test thread, then idles the main looper to see
 * them delivered there, in order, until a slot is released.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The step type registry and the slots through which steps and transports answer their caller.
 */
@RunWith(RobolectricTestRunner.class)
public class CmdHelperTest
{
    @Test
    public void everyStepClassIsReachableByATypeName() throws Exception
    {
        // An unregistered type name gives null rather than throwing.
        assertNull(CmdHelper.getAction("nosuchstep"));
        Set<Class> reachable = new HashSet<>();
        for (String type : new ArrayList<>(CmdHelper._actions.keySet()))
            reachable.add(CmdHelper.getAction(type).getClass());

        // The relative path resolves against the test's working directory, so it must be the
        // module root; otherwise listFiles returns null and the loop below fails with a
        // NullPointerException.
        File[] files = new File("src/main/java/com/mivenex/Cmd").listFiles();
        int steps = 0;
        for (File f : files)
        {
            String name = f.getName();
            if (!name.startsWith("Action") || !name.endsWith(".java"))
                continue;
            // Strips ".java" (five characters): "ActionMngIF.java" becomes the class name
            // "com.mivenex.Cmd.ActionMngIF".
            Class cls = Class.forName("com.mivenex.Cmd." + name.substring(0, name.length() - 5));
            // Action-named files that are not steps are skipped and are not counted.
            if (!IAction.class.isAssignableFrom(cls))
                continue;
            steps++;
            assertTrue(cls.getSimpleName() + " has no step type", reachable.contains(cls));
        }
        // Makes sure the scan really found the step classes, so an empty or wrong directory cannot
        // pass the test.
        assertTrue(steps > 30);
        assertTrue(CmdHelper.getAction("cmdtcp") instanceof ActionCmdZhiZai);
        assertTrue(CmdHelper.getAction("if") instanceof ActionMngIF);
        // each call gives a step of its own, as steps keep per-run state
        assertNotSame(CmdHelper.getAction("fldmake"), CmdHelper.getAction("fldmake"));
    }

    @Test
    public void theApplicationAddsItsOwnNaviAndUpdateCheckSteps()
    {
        TreeMap<String, Class> map = new TreeMap<>();
        // initAction fills the map it is given, so its entries can be checked without the
        // registry.
        MyApplication.getInstance().initAction(map);
        assertEquals(ActionMapNavi.class, map.get("navi"));
        assertEquals(ActionMngCheckUpdate.class, map.get("updchk"));
        assertTrue(CmdHelper.getAction("navi") instanceof ActionMapNavi);
        assertTrue(CmdHelper.getAction("updchk") instanceof ActionMngCheckUpdate);
    }

    @Test
    public void aSlotAnswersOnTheMainLooperUntilItIsReleased() throws Exception
    {
        final List<String> calls = new ArrayList<>();
        IAction.Delegate call = new Recorder(calls);
        int a = CmdHelper.getSlot(call, false);
        int b = CmdHelper.getSlot(call, true);
        // Slot numbers are positive and distinct, even for the same delegate.
        assertTrue(a > 0 && b > 0 && a != b);
        assertTrue(CmdHelper.hasSlot(a));

        final TreeNode data = new TreeNode();
        data.set("x", "1");
        // a transport answers from its own thread; the delegate runs later, on the main looper
        Thread t = new Thread()
        {
            @Override
            public void run()
            {
                CmdHelper.sendMessage(a, 7, data);
            }
        };
        t.start();
        t.join();
        CmdHelper.sendMessage(b, 0, null, true);
        CmdHelper.sendEndMessage(a, 3, null);
        // No answer arrives before the main looper runs, not even the one from the finished
        // thread.
        assertTrue(calls.isEmpty());
        shadowOf(getMainLooper()).idle();
        // Calls come in the order they were sent, all on the main thread; null data shows as
        // "null", and the map's "x" shows as 1.
        assertEquals("[finish 7 1 main, finish 0 null main, end 3 null main]", calls.toString());

        calls.clear();
        CmdHelper.delSlot(a);
        assertFalse(CmdHelper.hasSlot(a));
        // After delSlot, a message to slot a is dropped, while slot b still answers.
        CmdHelper.sendMessage(a, 0, data);
        CmdHelper.sendMessage(b, 1, data);
        shadowOf(getMainLooper()).idle();
        assertEquals("[finish 1 1 main]", calls.toString());
        CmdHelper.delSlot(b);
    }

    /** Writes each callback as "what code x thread". */
    static class Recorder implements IAction.Delegate
    {
        final List<String> _calls;

        Recorder(List<String> calls)
        {
            _calls = calls;
        }

        void add(String what, int code, TreeNode data)
        {
            // Marks whether the callback ran on the main looper, which the expected strings
            // require.
            String thread = android.os.Looper.myLooper() == getMainLooper() ? "main" : "other";
            _calls.add(what + " " + code + " " + (data == null ? "null" : data.get("x")) + " " + thread);
        }

        public void beginExecute(int code, TreeNode data)
        {
            add("begin", code, data);
        }

        public void finishExecute(int code, TreeNode data)
        {
            add("finish", code, data);
        }

        public void exceptinExecute(int code, TreeNode data)
        {
            add("fail", code, data);
        }

        public void endExecute(int code, TreeNode data)
        {
            add("end", code, data);
        }
    }
}
