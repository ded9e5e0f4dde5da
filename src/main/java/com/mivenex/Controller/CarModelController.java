package com.mivenex.Controller;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;

/**
 * Page for picking a car model from the rows of the reply to its txncode (transaction "carmodel"
 * unless the page names another). Tapping a row copies it to "carmodel" of the transaction the
 * page was opened with; without one, the model's name becomes the current car's "carmodel" and
 * the page's action (device info) sends it. Then it goes back.
 */
public class CarModelController extends DataListController
{
    /** Transaction of the page that opened this one; it receives the chosen model. */
    private String _target = "";

    public CarModelController(Context context)
    {
        super(context);
    }

    @Override
    public String getName()
    {
        return getClass().getSimpleName();
    }

    @Override
    public void viewDidLoad()
    {
        // The caller's transaction is taken before the "trans" default below and before
        // super.viewDidLoad runs.
        _target = _trans;
        // Only an empty "trans" gets the default, so a page that names another transaction keeps
        // it.
        if (_vcfg.get("trans").isEmpty())
        {
            _vcfg.set("trans", "carmodel");
        }
        super.viewDidLoad();
        IViewCreator vc = ViewHelper.getCreator(_vid, "listview");
        // Without a list widget the page still shows, but tapping a row does nothing.
        if (vc == null)
        {
            return;
        }
        ((ListView) vc.getView()).setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                select(position);
            }
        });
    }

    /**
     * Rows are listed in the key order of _rows.
     */
    protected void select(int position)
    {
        // The position is matched by counting keys, so the list must show rows in
        // _rows.enumerator(-1) order. A position past the last row does nothing and the page stays
        // open.
        int i = 0;
        for (String key : _rows.enumerator(-1))
        {
            if (i++ == position)
            {
                if (_target.isEmpty())
                {
                    UtilsField.curdev().set("carmodel", _rows.node(key).get("name"));
                    CmdHelper.callAction(_vcfg.get("action"), -1, "");
                }
                else
                {
                    // The node is cleared first, so keys of an earlier model that the new row
                    // lacks do not remain.
                    UtilsApp.gsTrans().node(_target).node("carmodel").clear();
                    UtilsApp.gsTrans().node(_target).node("carmodel").copy(_rows.node(key));
                }
                // The page closes after either kind of choice.
                ControllerHelper.popControler(CarModelController.this, true);
                return;
            }
        }
    }
}
