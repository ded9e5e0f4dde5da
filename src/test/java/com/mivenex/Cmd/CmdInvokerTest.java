/*
 * Drives config actions end to end on the Robolectric main looper, with a Probe step type
 * registered by class in CmdHelper._actions beside the real ones. Each test writes steps into the
 * app config through action() and step(), starts a run with ctrlAction or viewAction, then idles
 * the main looper so the step replies posted by CmdHelper.sendMessage are handled before
 * asserting. Probe records into the static _seen list, and the Caller delegate records each
 * outcome into _calls and the last result tree into _result. setUp and tearDown keep the registry
 * and the bound phone from leaking between tests.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsVar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs config actions from the app config through CmdHelper as the app's buttons do. The steps
 * are real step types (fldmake, if) and "probe", a step added to the registry here that writes
 * down the request it was given and answers with its config's ret_code.
 */
@RunWith(RobolectricTestRunner.class)
public class CmdInvokerTest
{
    /**
     * Static because Probe is a static nested class that the registry instantiates from its Class,
     * so it cannot reach a test instance; setUp clears it.
     */
    static final List<String> _seen = new ArrayList<>();

    final List<String> _calls = new ArrayList<>();
    TreeNode _result;

    @Before
    public void setUp()
    {
        // the registry fills itself only while empty, so it is filled before probe is added
        CmdHelper.getAction("probe");
        // The registry maps a type name to a class, not an instance, so Probe needs a public
        // no-argument constructor.
        CmdHelper._actions.put("probe", Probe.class);
        _seen.clear();
    }

    @After
    public void tearDown()
    {
        // Removing probe keeps later test classes from running against a registry with a type they
        // did not add.
        CmdHelper._actions.remove("probe");
        // Several tests bind a phone through lphone, and the check and if steps read it, so it is
        // reset to unbound here.
        UtilsVar.setString("lphone", "");
    }

    @Test
    public void stepsRunInKeyOrderFedByFieldsRunvarTxnvarAndTrans()
    {
        // The trans node is looked up by the name passed as the last argument of ctrlAction, here
        // "tcmd".
        UtilsApp.gsRuntime().set("tcmd_nick", "Ann");
        UtilsApp.gsTrans().node("tcmd").set("plate", "A-123");
        UtilsApp.gsTrans().node("tcmd").set("term_id", "T9");
        // Steps are added as 02, 01, 03 so that the expected order first, second, third shows the
        // run sorts by key, not by insertion.
        TreeNode steps = action("actions.tcmd.feed");
        TreeNode s2 = step(steps, "02", "probe", "second");
        s2.set("txnvar.copy", "a");
        s2.set("trans.car", "plate");
        s2.set("trans.tid", "nosuch");
        TreeNode s1 = step(steps, "01", "probe", "first");
        s1.set("fields.a", "1");
        s1.set("runvar.who", "runtime.tcmd_nick");
        // tcmd_empty is never set, and the expected "first" line has no "none" key, so a mapping
        // that resolves to an empty value adds nothing.
        s1.set("runvar.none", "runtime.tcmd_empty");
        TreeNode s3 = step(steps, "03", "probe", "third");
        s3.set("reset", "1");
        s3.set("fields.z", "9");

        // The last argument "tcmd" selects gsTrans().node("tcmd") for the trans. mappings of s2.
        CmdHelper.ctrlAction(null, "actions.tcmd.feed", new Caller(), -1, "tcmd");
        shadowOf(getMainLooper()).idle();

        assertEquals("first {a=1, who=Ann}", _seen.get(0));
        // txnvar copies a field an earlier step set; trans reads the session entry, and tid falls
        // back to its term_id
        assertEquals("second {a=1, car=A-123, copy=1, tid=T9, who=Ann}", _seen.get(1));
        // reset drops what earlier steps collected
        assertEquals("third {z=9}", _seen.get(2));
        assertEquals(3, _seen.size());
        assertEquals("[finish 0]", _calls.toString());
        // The delegate gets the last step's collected fields, so after the reset only z is there.
        assertEquals("9", _result.get("z"));
    }

    @Test
    public void viewActionRunsTheWidgetsOwnDefinitionFirstThenTheAppsOrAnInlineOne()
    {
        // The same action name appears both in the app config and in the widget, so the first
        // expected entry being "widget" shows the widget's copy is preferred.
        step(action("actions.tcmd.view"), "01", "probe", "app");
        TreeNode widget = new TreeNode();
        step(widget.node("actions.tcmd.view.steps"), "01", "probe", "widget");
        TreeNode named = new TreeNode();
        named.set("action", "actions.tcmd.view");
        TreeNode inline = new TreeNode();
        step(inline.node("action.steps"), "01", "probe", "inline");

        CmdHelper.viewAction(-1, widget, named, new Caller(), "");
        // An empty widget has no definition, so the named action falls back to the app config.
        CmdHelper.viewAction(-1, new TreeNode(), named, new Caller(), "");
        // The cfg has no "action" name but an inline action.steps, which runs even though the
        // widget defines other actions.
        CmdHelper.viewAction(-1, widget, inline, new Caller(), "");
        shadowOf(getMainLooper()).idle();
        assertEquals("[widget {}, app {}, inline {}]", _seen.toString());
        assertEquals("[finish 0, finish 0, finish 0]", _calls.toString());
    }

    @Test
    public void runlangSkiplangAndCheckSkipSteps()
    {
        // Taking the language at run time keeps the test independent of the locale, and "xx" +
        // lang can never equal lang.
        String lang = Distribute.getLanguage();
        TreeNode steps = action("actions.tcmd.skip");
        step(steps, "01", "probe", "otherlang").set("runlang", "xx" + lang);
        step(steps, "02", "probe", "skiplang").set("skiplang", lang);
        step(steps, "03", "probe", "needsphone").set("check", "phone_bind");
        TreeNode s4 = step(steps, "04", "probe", "nophone");
        s4.set("runlang", lang);
        s4.set("skiplang", "xx" + lang);
        s4.set("check", "phone_unbind");
        step(steps, "05", "probe", "always");

        // With lphone empty: otherlang fails runlang, skiplang matches skiplang, needsphone fails
        // phone_bind; nophone passes all three checks, and always has none.
        CmdHelper.ctrlAction(null, "actions.tcmd.skip", new Caller(), -1, "");
        shadowOf(getMainLooper()).idle();
        assertEquals("[nophone {}, always {}]", _seen.toString());

        _seen.clear();
        // With a phone bound, phone_bind passes and phone_unbind fails, so needsphone and nophone
        // swap places.
        UtilsVar.setString("lphone", "13800000000");
        CmdHelper.ctrlAction(null, "actions.tcmd.skip", new Caller(), -1, "");
        shadowOf(getMainLooper()).idle();
        assertEquals("[needsphone {}, always {}]", _seen.toString());
        assertEquals("[finish 0, finish 0]", _calls.toString());

        // a run whose remaining steps are all skipped ends there: its slot is freed and the
        // caller told, as after its last step
        _seen.clear();
        _calls.clear();
        UtilsVar.setString("lphone", "");
        TreeNode tail = action("actions.tcmd.tail");
        step(tail, "01", "probe", "first");
        step(tail, "02", "probe", "needsphone").set("check", "phone_bind");
        // The slot count before the run lets the test show the run gave its slot back.
        int slots = CmdHelper._slots.size();
        CmdHelper.ctrlAction(null, "actions.tcmd.tail", new Caller(), -1, "");
        shadowOf(getMainLooper()).idle();
        assertEquals("[first {}]", _seen.toString());
        assertEquals("[finish 0]", _calls.toString());
        assertEquals(slots, CmdHelper._slots.size());
    }

    @Test
    public void anUnknownTypeOrAFailedStepEndsTheRun()
    {
        TreeNode steps = action("actions.tcmd.unknown");
        step(steps, "01", "probe", "before");
        step(steps, "02", "nosuchstep", "unknown");
        step(steps, "03", "probe", "after");
        CmdHelper.ctrlAction(null, "actions.tcmd.unknown", new Caller(), -1, "");
        shadowOf(getMainLooper()).idle();
        // the slot is released and the caller hears nothing
        assertEquals("[before {}]", _seen.toString());
        assertEquals("[]", _calls.toString());
        // CmdHelper._seq holds the slot of the run just started, so it no longer being held means
        // the unknown type freed it.
        assertFalse(CmdHelper.hasSlot(CmdHelper._seq));

        _seen.clear();
        steps = action("actions.tcmd.failed");
        TreeNode s1 = step(steps, "01", "probe", "fails");
        // A non-empty ret_code makes Probe answer with that code; TE0010 is not the 000000 used
        // for success in the if test, so the run fails at this step.
        s1.set("ret_code", "TE0010");
        s1.set("ret_msg", "No such car");
        step(steps, "02", "probe", "after");
        CmdHelper.ctrlAction(null, "actions.tcmd.failed", new Caller(), -1, "");
        shadowOf(getMainLooper()).idle();
        assertEquals("[fails {}]", _seen.toString());
        assertEquals("[fail 0]", _calls.toString());
        // The failing step's reply reaches the delegate, so the caller can read the server's code.
        assertEquals("TE0010", UtilsField.getRetCode(_result));
        assertFalse(CmdHelper.hasSlot(CmdHelper._seq));
    }

    @Test
    public void anUnknownTypeClearsTheRunsLoadStep()
    {
        TreeNode cfg = new TreeNode();
        // A run's loadstep is set from the action config; the unknown step must leave
        // getLoadStep() empty again.
        cfg.set("action.loadstep", "tcmd_load");
        step(cfg.node("action.steps"), "01", "nosuchstep", "unknown");
        CmdHelper.viewAction(-1, null, cfg, new Caller(), "");
        shadowOf(getMainLooper()).idle();
        assertEquals("", CmdHelper.getLoadStep());
    }

    @Test
    public void orderTotalsAreExactInCents()
    {
        // init starts the order in gsSwap().node("order_scan"), and add puts one car's prices into
        // it; both runs are queued before the looper is idled.
        step(action("actions.tcmd.order.new"), "01", "order", "").set("mode", "init");
        TreeNode add = step(action("actions.tcmd.order.add"), "01", "order", "");
        add.set("mode", "add");
        add.set("fields.tid", "T1");
        // three days' rent and deposit of one car, in cents
        add.set("fields.rows.3.productprice", "10");
        add.set("fields.rows.3.marketprice", "20");
        add.set("fields.rows.3.costprice", "0");
        CmdHelper.ctrlAction(null, "actions.tcmd.order.new", new Caller(), -1, "");
        CmdHelper.ctrlAction(null, "actions.tcmd.order.add", new Caller(), -1, "");
        shadowOf(getMainLooper()).idle();
        TreeNode order = UtilsApp.gsSwap().node("order_scan");
        // Worked example: productprice 10 cents gives fee_amt 0.1, marketprice 20 cents gives
        // deposit_amt 0.2, and 10 + 20 = 30 cents gives total_amt 0.3, with no float residue such
        // as 0.30000000000000004.
        assertEquals("0.1", order.get("fee_amt"));
        assertEquals("0.2", order.get("deposit_amt"));
        assertEquals("0.3", order.get("total_amt"));
    }

    @Test
    public void ifRunsCase0WithoutABoundPhoneAndCase1WithOne()
    {
        TreeNode steps = action("actions.tcmd.if");
        TreeNode cond = step(steps, "01", "if", "if");
        // the cases end with an answer from the server, as their results go back to the run
        step(cond.node("case0.steps"), "01", "probe", "case0").set("ret_code", "000000");
        step(cond.node("case1.steps"), "01", "probe", "case1").set("ret_code", "000000");
        step(steps, "02", "probe", "after");

        CmdHelper.ctrlAction(null, "actions.tcmd.if", new Caller(), -1, "");
        shadowOf(getMainLooper()).idle();
        assertEquals("[case0 {}, after {}]", _seen.toString());

        _seen.clear();
        UtilsVar.setString("lphone", "13800000000");
        CmdHelper.ctrlAction(null, "actions.tcmd.if", new Caller(), -1, "");
        shadowOf(getMainLooper()).idle();
        assertEquals("[case1 {}, after {}]", _seen.toString());

        // without the chosen case the step just succeeds; a failing case fails the run
        _seen.clear();
        // lphone is still bound from the run above, so case1 is the chosen case and is now
        // missing, while case0 is made to fail for the next run.
        cond.erase("case1");
        cond.node("case0.steps.01").set("ret_code", "TE0010");
        CmdHelper.ctrlAction(null, "actions.tcmd.if", new Caller(), -1, "");
        shadowOf(getMainLooper()).idle();
        assertEquals("[after {}]", _seen.toString());
        _seen.clear();
        UtilsVar.setString("lphone", "");
        CmdHelper.ctrlAction(null, "actions.tcmd.if", new Caller(), -1, "");
        shadowOf(getMainLooper()).idle();
        assertEquals("[case0 {}]", _seen.toString());
        // Four runs: case0, case1, a missing case that just succeeds, then a failing case0, which
        // is the only fail.
        assertEquals("[finish 0, finish 0, finish 0, fail 0]", _calls.toString());
    }

    @Test
    public void fieldMakePacksSwitchesIntoHex()
    {
        TreeNode steps = action("actions.tcmd.make");
        // Each fldmake step packs its named switch fields under its code and stores the text in
        // the run result under its field name.
        TreeNode s1 = step(steps, "01", "fldmake", "");
        s1.set("code", "303420");
        s1.set("field", "cfg420");
        s1.set("fields.hornalert", "1");
        s1.set("fields.autolock", "1");
        s1.set("fields.localmode", "1");
        TreeNode s2 = step(steps, "02", "fldmake", "");
        s2.set("code", "303552");
        s2.set("field", "cfg552");
        s2.set("fields.301201", "1");
        s2.set("fields.301203", "1");
        TreeNode s3 = step(steps, "03", "fldmake", "");
        s3.set("code", "303553");
        s3.set("field", "cfg553");
        s3.set("fields.301511", "1");
        s3.set("fields.301506", "1");
        TreeNode s4 = step(steps, "04", "fldmake", "");
        s4.set("code", "303421");
        s4.set("field", "cfg421");
        s4.set("fields.findsound", "1");
        s4.set("fields.gdlock", "1");

        CmdHelper.ctrlAction(null, "actions.tcmd.make", new Caller(), -1, "");
        shadowOf(getMainLooper()).idle();

        assertEquals("[finish 0]", _calls.toString());
        // 00 horn autolock flash 1 repair autolock 0000000 local 0x16: 0011 0101 0000 0001 ...
        assertEquals("35010000", _result.get("cfg420"));
        // 301203 301205 301204 301202 301201 1
        assertEquals("23", _result.get("cfg552"));
        assertEquals("8001", _result.get("cfg553"));
        assertEquals("8001", _result.get("cfg421"));
        assertEquals("", _result.get("field1"));
    }

    /** Puts an action into the app config and returns its steps node. */
    static TreeNode action(String name)
    {
        // The app config lives on past a single test, so clear() drops steps left by an earlier
        // use of the same name before new ones are written.
        TreeNode act = UtilsApp.gsAppCfg().node(name);
        act.clear();
        return act.node("steps");
    }

    static TreeNode step(TreeNode steps, String key, String type, String name)
    {
        // The key orders the step within the run; the step is returned so a test can add options
        // such as ret_code or check.
        TreeNode step = steps.node(key);
        step.set("type", type);
        step.set("name", name);
        return step;
    }

    /** A step that writes down its name and request, then answers with its config's ret_code. */
    public static class Probe implements IAction
    {
        public String type()
        {
            return "probe";
        }

        public void finish(TreeNode cfg, TreeNode result)
        {
        }

        public int execute(TreeNode widget, TreeNode cfg, TreeNode data, int slot, int vid)
        {
            // A TreeMap sorts the field names, so the expected strings do not depend on HashMap
            // order.
            _seen.add(cfg.get("name") + " " + new java.util.TreeMap<>(fields(data)));
            TreeNode rsp = null;
            // Without a ret_code the reply is null, which the tests show lets the run go on to the
            // next step.
            if (!cfg.get("ret_code").isEmpty())
            {
                rsp = new TreeNode();
                UtilsField.setRetCode(rsp, cfg.get("ret_code"), cfg.get("ret_msg"));
            }
            // Probe answers synchronously through the slot; the run only moves on once the main
            // looper handles that message.
            CmdHelper.sendMessage(slot, 0, rsp);
            return 0;
        }

        static java.util.Map<String, String> fields(TreeNode data)
        {
            java.util.Map<String, String> map = new java.util.HashMap<>();
            // Every key in the request is listed with its value; a reset step shows only its own
            // fields.
            for (String k : data.enumerator(TreeNode.treeAll))
                map.put(k, data.get(k));
            return map;
        }
    }

    /**
     * An inner class so it can write the test instance's _calls and _result; no expected list
     * holds an "end" entry.
     */
    class Caller implements IAction.Delegate
    {
        public void beginExecute(int code, TreeNode data)
        {
        }

        public void finishExecute(int code, TreeNode data)
        {
            _calls.add("finish " + code);
            _result = data;
        }

        public void exceptinExecute(int code, TreeNode data)
        {
            _calls.add("fail " + code);
            _result = data;
        }

        public void endExecute(int code, TreeNode data)
        {
            _calls.add("end " + code);
        }
    }
}
