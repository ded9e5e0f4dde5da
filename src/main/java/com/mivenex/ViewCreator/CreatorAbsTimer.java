/*
 * Shows a label that ticks once a second with a countdown or the running or idle time of the
 * current device, as chosen by the mode in the config node. viewDidAppear starts a self-reposting
 * main-looper callback and viewDidDisappear lets it end. Each tick calls onTimer, which reads
 * UtilsField.curdev(), works out a count of seconds and hands it to updateField(long) on the UI
 * thread for formatting. updateField(TreeNode) shows or hides the label from a device value
 * through the visibile mapping and can restyle it through updateStyle. starttimer keeps its stamps
 * (rdt, rdt_sdt, starttimer) in the device node itself.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.Command;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.AutoFitTextView;
import com.mivenex.View.MyRelativeLayout;

import java.util.Locale;

public class CreatorAbsTimer extends IViewCreator {
    AutoFitTextView	_label;
	ImageView _img;
    String _hidden_field;
    String _mode;    // mode = runtimer|idletimer|starttimer
    int _delay;
    int _run = 0;
	Handler _hp2 = new Handler(Looper.getMainLooper());
	/**
	 * Reposts itself before calling onTimer so ticks keep coming; once _run is 0, the next pending
	 * run neither reposts nor ticks, which ends the loop within a second.
	 */
	Runnable _hpr = new Runnable() {
		public void run() {
			if(_run == 1) {
				_hp2.postDelayed(_hpr, 1000);
				onTimer();
			}
		}
	};

	@Override
	public boolean verify() {
		return false;
	}

	@Override
	public boolean setField(TreeNode cmd) {
		return true;
	}
	
	
	@Override
	public void changeLang(TreeNode node)
	{
		// Without a field the label takes the localized label text; with one it shows the config
		// node's value under that field's name, and falls back to the label text when that value
		// is empty.
		if(Lang.get(_node, "field").isEmpty()) {
			_label.setText(Lang.get(_node, "label"));
		} else {
			String val = _node.get(_node.get("field"));
			if(!val.isEmpty()) {
				_label.setText(val);
			} else	_label.setText(Lang.get(_node, "label"));
		}
	}

	@Override
    public void onResize() {
		initSize();
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		param.leftMargin = (int)il;
		param.topMargin = (int)it;
		param.width = (int)iw;
		param.height = (int)ih;
		if(_img != null) {
			RelativeLayout.LayoutParams param_img = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			param_img.topMargin = (int) (param.topMargin + _prect.height()*0.0f);
			param_img.width = (int) (_prect.height()*0.6);
			param_img.height = (int) (_prect.height()*0.6f);
			param_img.leftMargin = (int) (param.leftMargin+_prect.height()*0.1);
			_img.setLayoutParams(param_img);
			param.leftMargin = (int) (param.leftMargin+_prect.height()*0.7);
		}
		_label.setLayoutParams(param);
	}

	@Override
	public int create(int idx, final MyRelativeLayout layout, TreeNode item, Rect size, float scale) {
		super.create(idx, layout, item, size, scale);

		_label = new AutoFitTextView(layout.getContext());
		_vidx = idx;
		_trans = layout.trans();
		_prect = new Rect(size);
		_node = item;
		_parent = layout;
		initSize();

		_mode = item.get("mode");
		_delay = item.getInt("delay"); 	// for starttimer

		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
 		param.leftMargin = (int)il;
		param.topMargin = (int)it;
		param.width = (int)iw;
		param.height = (int)ih;

        // Visibility follows visibile.field, or the main field when that is not set.
        _hidden_field = item.get("visibile.field");
        if(_hidden_field.isEmpty())
            _hidden_field = item.get("field");
        // With a bind, the bound value is run through updateField once so the label starts out
        // reflecting it.
        if(ViewHelper.hasBind(item)) {
            TreeNode node = new TreeNode();
            node.set(_node.get("field"), ViewHelper.getBind(item));
            updateField(node);
        }
        styleAbsLabel(_label);
        String default_str = item.get("visibile.default");
        // This runs after the bind update, so visibile.default decides the starting visibility:
        // only "1" shows the label and starts ticking.
        if(!default_str.equals("1")) {
            _label.setVisibility(View.GONE);
        } else {
            viewDidAppear();
        }

        String icon = _node.get("icon");
        if(!icon.isEmpty()) {
            RelativeLayout.LayoutParams param_img = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            param_img.topMargin = (int) (param.topMargin + size.height()*0.0f);
            param_img.width = (int) (size.height()*0.6);
            param_img.height = (int) (size.height()*0.6f);
            param_img.leftMargin = (int) (param.leftMargin+size.height()*0.1);

            // The label moves right by 0.7 of the height to clear the icon, which spans 0.1 to 0.7
            // of it.
            param.leftMargin = (int) (param.leftMargin+size.height()*0.7);

            _img = new ImageView(layout.getContext());
            _img.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), icon));

            layout.addView(_img, param_img);
        }
        layout.addView(_label, param);

        // Reports the label height as used space only when hasspace is present, and 0 otherwise.
        if (_node.has("hasspace")) {
            return param.height;
        }
        return 0;
	}

    @Override
    public boolean updateField(TreeNode dev) {
        TreeNode visibile = _node.node("visibile");
        String field = _node.get("field");
        // A null device leaves both visibility and style unchanged.
        if (dev == null) return true;
        if(!_hidden_field.isEmpty()) {
            String val = dev.get(_hidden_field);
            // The lookup key is the device value, or "empty"/"default" when that value is empty,
            // and a missing entry falls back to visibile.default; for example, a value of "3" with
            // no visibile.3 and a visibile.default of "1" shows the label.
            if (val.isEmpty()) {
                if (!visibile.get("empty").isEmpty()) {
                    val = "empty";
                } else {
                    val = "default";
                }
            }
            String vis = visibile.get(val);
            if(vis.isEmpty())
                vis = visibile.get("default");
            if(vis.equals("1") || vis.equals("true")) {
                // Only a change from GONE to VISIBLE calls viewDidAppear, so the tick loop
                // restarts when the label reappears; hiding the label leaves the loop as it is.
                if(_label.getVisibility() == View.GONE) {
                    _label.setVisibility(View.VISIBLE);
                    viewDidAppear();
                }
            } else {
                if(_label.getVisibility() == View.VISIBLE) {
                    _label.setVisibility(View.GONE);
                }
            }
        }

        if(field.isEmpty())
            return true;
        // 支持 styles
        if(_label != null && !_node.get("stylefield").isEmpty() && !dev.get(_node.get("stylefield")).isEmpty())	{
            updateStyle( dev.get(_node.get("stylefield")));
        }
        return true;
    }

	public void updateStyle(String opt)	{
		// A style without label.color resets the text to black; font, background and layer are
		// applied only when given, and otherwise the earlier ones stay.
		if(_node.has("style"+opt)) {
			TreeNode node = _node.node("style"+opt);
			if(node.has("label")) {
				String str = node.get("label.color");
				if(!str.isEmpty()) {
					int bgcolor = DensityUtil.getRgb(str);
					_label.setTextColor(bgcolor);
				} else {
					_label.setTextColor(_label.getContext().getResources().getColor(android.R.color.black));
				}
			} else	{
				_label.setTextColor(_label.getContext().getResources().getColor(android.R.color.black));
			}

            String fontname = node.get("label.font");
            if(!fontname.isEmpty()) {
                Typeface font = FontUtil.getFont(_label.getContext(), fontname);
                if(font != null) {
                    _label.setTypeface(font);
                }
            }
            String str = node.get("label.background");
            if(!str.isEmpty()) {
                _label.setBackground(ImageLoader.getDrawable(_label.getContext(), str));
            } else {
				if(node.has("label.layer"))
					_label.setBackground(DensityUtil.getLayer(node.node("label.layer")));
			}
		}
	}

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public void viewDidAppear() {
		// Shares this lock with viewDidDisappear, and the _run check keeps a second call made
		// while running from posting another loop.
		synchronized (this) {
			if(_run == 0) {
				_run = 1;
				_hp2.postDelayed(_hpr, 1000);
			}
		}
    }

	@Override
	public void viewDidDisappear() {
		synchronized (this) {
			// Only clears the flag: a callback already posted still fires once and then stops.
			_run = 0;
		}
	}

	public int save = 0;
	public long stm = 0;

    public void updateField(long v) {
        String del = "-";
        // Formats v seconds, and anything above 7,884,000 (a quarter of 365 days) or at or below 0
        // shows "-". Over a day it gives days plus hours to two places, so 90061 gives 1 day 1.02
        // hours; over an hour it gives HH:MM:SS, so 3725 gives 01:02:05; otherwise it gives MM:SS,
        // so 125 gives 02:05. The bounds are strict, so 3600 shows 60:00 and 86400 shows 24:00:00.
        if(v <= 3600*24*365/4) {
			if(v > 24*3600) {
                del = String.format(Locale.getDefault(), "%d"+Lang.get("lang.common.unit.day")+"%.2f"+Lang.get("lang.common.unit.hour2"), (int)(v/(24*3600)), (v%(24*3600))/3600.0f);
            }
			else if(v > 3600) {
				del = String.format(Locale.getDefault(), "%02d:%02d:%02d", (int)(v/3600),(int)((v%3600)/60),(int)(v%60));
			}
			else if(v > 0) {
				del = String.format(Locale.getDefault(), "%02d:%02d", (int)(v/60),(int)(v%60));
			}
		}
		// The prefix and suffix go through Lang.get, while quota is inserted as stored.
		String str = Lang.get(_node.get("field_prefix"))+_node.get("quota")+del+Lang.get(_node.get("field_subfix"));
		_label.setText(str);
	}

    public void onTimer() {
		// Times are whole seconds since the epoch, the same unit as the stamps written into the
		// device node.
		long tt = System.currentTimeMillis()/1000;
        // A tick updates nothing when there is no current device or when the mode matches none of
        // the three branches.
        TreeNode dev = UtilsField.curdev();
        if(_label == null) return;
        if(_mode.equals("starttimer") && dev != null) {  // 开始计时
            // With lloc.dsdt above 0, the countdown length comes from the device: on the first
            // running tick, rdt takes that length and rdt_sdt the start second, and delta is the
            // time remaining, so a dsdt of 600 started at 1000 gives 450 at 1150, shown as 07:30.
            if(dev.getInt("lloc.dsdt") > 0) {
                if(dev.getInt("lloc.eng") == 1) {   // On
                    if(dev.getInt("rdt") == 0) {
                        dev.set("rdt", dev.get("lloc.dsdt"));
                        dev.set("rdt_sdt", ""+tt);
                    }
                    final long delta = dev.getInt("rdt") - tt + dev.getLong("rdt_sdt");
                    if (delta >= 0) {
                        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateField(delta);
                            }
                        });
                    } else {
                        // Once the countdown passes zero the stamps are cleared, so the next
                        // running tick starts a new countdown; 0 shows "-".
                        dev.set("rdt", "0");
                        dev.set("rdt_sdt", "");
                        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateField(0);
                            }
                        });
                    }
                } else {
                    // With the engine not on the stamps are cleared, so a restart counts from the
                    // full length again.
                    dev.set("rdt", "0");
                    dev.set("rdt_sdt", "");
                    ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateField(0);
                        }
                    });
                }
            } else {
                if(dev.getInt("lloc.eng") == 1) { // off=0|on=1
                    // A positive Command._sttime is consumed here and marks now as the start, and
                    // delta is the seconds since then.
                    if(Command._sttime > 0) {
                        Command._sttime = 0;
                        dev.set("starttimer", "" + tt);
                    }
                    int delta = (int)(tt - dev.getLong("starttimer"));
                    final int deltac = delta;
                    // Outside 0.._delay the label shows "-"; inside, it shows the remainder, so a
                    // _delay of 300 with 120 seconds elapsed gives 180, shown as 03:00.
                    if(delta < 0 || delta > _delay) {
                        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateField(0);
                            }
                        });
                    } else {
                        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int delta = _delay-deltac;
                                updateField(delta);
                            }
                        });
                    }
                } else {
                    dev.set("rdt", "0");    // 不在开启状态
                    ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateField(0);
                        }
                    });
                }
            }
        } else if(_mode.equals("runtimer") && dev != null) {   // 运行时间 runtimer
    		if(dev.getInt("lloc.eng") == 1) {
                final int delta;
                // A start reported by the device in lloc.rdt gives the elapsed run time directly;
                // otherwise the device state is queried, and a local rdt set to now on the first
                // tick counts from 0.
                if(dev.getLong("lloc.rdt")>0) { // rdt is set
                    long rdt = dev.getLong("lloc.rdt");
                    delta = (int)(tt - rdt);
                } else {
                    SendAction.queryDevSt();
                    if(dev.getLong("rdt") == 0) {
                        dev.set("rdt", ""+tt);
                        delta = 0;
                    } else {
                        long rdt = dev.getLong("rdt");
                        delta = (int)(tt - rdt);
                    }
                }
				ConfigActivity.topActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateField(delta);
					}
				});
			} else {
				ConfigActivity.topActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateField(0);
					}
				});
			}
        } else if(_mode.equals("idletimer") && dev != null) {	// 未运行时间 idletimer
			if(dev.getInt("lloc.eng") == 1) {
                final int delta;
                if(dev.getLong("lloc.rdt")>0) { // rdt is set
                    long rdt = dev.getLong("lloc.rdt");
                    delta = (int)(tt - rdt);
                } else {
                    SendAction.queryDevSt();
                    if(dev.getLong("rdt") == 0) {
                        dev.set("rdt", ""+tt);
                        delta = 0;
                    } else {
                        long rdt = dev.getLong("rdt");
                        delta = (int)(tt - rdt);
                    }
                }
				ConfigActivity.topActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateField(delta);
					}
				});
			} else {
            	// Idle time counts from lloc.idt and is shown only when eng is exactly 0 and the
            	// gap lies strictly between 0 and 365 days; updateField(long) still shows "-" past
            	// its quarter-year bound.
            	final long delta = (int)(tt - dev.getLong("lloc.idt"));
				if(dev.getInt("lloc.eng") == 0 && delta > 0 && delta < 3600*24*365) {
					ConfigActivity.topActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateField(delta);
						}
					});
				} else {
					ConfigActivity.topActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateField(0);
						}
					});
				}
			}
        }

    }
 }
