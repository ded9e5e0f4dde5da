/*
 * Fills a caller-supplied table with one factory per map screen, keyed by the controller's simple
 * class name, so a screen can be built later from its name alone. Nothing is built here: each
 * factory makes a new controller for the given context only when newObject is called.
 */
package com.mivenex.map;

import android.content.Context;

import com.mivenex.Controller.AddressController;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Controller.GeoFenceController;
import com.mivenex.Controller.HistoryController;
import com.mivenex.Controller.TrackController;
import com.mivenex.Controller.TrackFlowController;
import com.mivenex.Controller.TrackListController;

import java.util.TreeMap;

/**
 * Registers the map screens in the controller table, each under its class name.
 */
public class MapInitHelper
{
    /**
     * put replaces any entry already stored under the same name, so running this after another
     * registration step overrides those names.
     */
    public static void initController(TreeMap<String, ControllerHelper.CfgCreator> controllers)
    {
        // The key is the lookup name; a lookup under any other spelling finds no factory.
        controllers.put("AddressController", new ControllerHelper.CfgCreator()
        {
            // Each call returns a fresh controller; no instance is shared between calls.
            public ConfigController newObject(Context context)
            {
                return new AddressController(context);
            }
        });
        controllers.put("GeoFenceController", new ControllerHelper.CfgCreator()
        {
            public ConfigController newObject(Context context)
            {
                return new GeoFenceController(context);
            }
        });
        controllers.put("HistoryController", new ControllerHelper.CfgCreator()
        {
            public ConfigController newObject(Context context)
            {
                return new HistoryController(context);
            }
        });
        controllers.put("TrackController", new ControllerHelper.CfgCreator()
        {
            public ConfigController newObject(Context context)
            {
                return new TrackController(context);
            }
        });
        controllers.put("TrackFlowController", new ControllerHelper.CfgCreator()
        {
            public ConfigController newObject(Context context)
            {
                return new TrackFlowController(context);
            }
        });
        controllers.put("TrackListController", new ControllerHelper.CfgCreator()
        {
            public ConfigController newObject(Context context)
            {
                return new TrackListController(context);
            }
        });
    }
}
