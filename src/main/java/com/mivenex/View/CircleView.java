/*
 * Places item buttons, optionally with labels below them, evenly around a circle centred in the
 * view. The user can spin the ring by dragging, and it keeps turning with a decaying fling after
 * release; a tap without dragging runs the tapped item's command. init reads radii, start angle
 * and items from the node, creates the views and calls updateButton. updateButton recomputes every
 * button's position from the shared angle fields. dispatchTouchEvent changes those fields during a
 * drag and commits them on release, and the hRotate handler keeps changing them while a fling
 * lasts.
 */
package com.mivenex.View;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.core.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CircleView extends RelativeLayout {
    /**
     * Parallel by index: button i, label i (in label mode) and _map key i all refer to the same
     * item, and i is also the button's tag.
     */
    List<ImageView> _buttons = new ArrayList<>();
    List<TextView> _labels = new ArrayList<>();
    Map<Integer, TreeNode> _map = new ArrayMap<>();

    TreeNode _widget;
    TreeNode _node;
    TreeNode _items;

    float _cx;
    float _cy;
    float _r_btn;
    float _w_btn;
    float _r_btn_center;
    float _initangle = 0;

    /**
     * Angles are in radians. Item i sits at _initangle + _angle + _rotate + i*_rate, where _angle
     * is the committed rotation and _rotate the offset of the drag in progress.
     */
    float _lastAngle = 0;
    float _rotate     = 0;
    float _lastRotate = 0;
    float _angle   = 0;
    float _rate    = 0;
    float _add;

    float _h_lab;
    /**
     * A _label of 0 shows images only; any other value adds a text label under each button.
     */
    int _label;
    /**
     * _move is 1 once a drag has moved far enough, and 0 from each touch down.
     */
    int _move;

    public class FPoint {
        public float x;
        public float y;

        public FPoint() {};

        public FPoint(FPoint p) {
            x = p.x;
            y = p.y;
        }

        public FPoint(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }
    FPoint _point;

    /**
     * The widget tree is kept for CmdHelper when an item is tapped.
     */
    public CircleView(Context context, TreeNode widget) {
        super(context);
        _widget = widget;
    }

    public void init(TreeNode node, Rect rect) {
        float h  = rect.width();
        float h0 = rect.height();
        _node = node;
        _buttons.clear();
        _labels.clear();
        float left;
        float top;

        // rr is 99% of the rect's smaller side.
        float rr = (h > h0 ? h0 * 0.99f : h * 0.99f);

        _cx = rect.width() / 2;
        _cy = rect.height() / 2;

        // Radii are configured fractions of half the centre x, e.g. width 800 and rate.center 0.5
        // give 400*0.5/2 = 100. Below 1 px they fall back: a 600 square gives rr 594, r_center 99,
        // button radius 198.
        float r_center = _cx * _node.getFloat("style.rate.center") / 2;
        _r_btn         = _cx * _node.getFloat("style.rate.radius") / 2;
        _h_lab         = _cx * _node.getFloat("style.rate.label") / 2;

        if (r_center < 1) {
            r_center = rr / 3 / 2;
        }
        if (_r_btn < 1) {
            _r_btn = r_center * 2;
        }

        // Button centres lie on a circle of twice r_center; each button is a square of side twice
        // _r_btn.
        _r_btn_center = r_center * 2;
        _w_btn = _r_btn * 2;

        // Added first, so the background sits behind all buttons.
        if (!_node.get("style.background.image").isEmpty()) {
            ImageView bg = new ImageView(getContext());
            bg.setBackground(ImageLoader.getDrawable(getContext(), _node.get("style.background.image")));
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            lp.leftMargin = 0;
            lp.topMargin  = 0;
            lp.width  = rect.width();
            lp.height = rect.height();
            addView(bg, lp);
        }

        _label = _node.getInt("label");
        _initangle =  _node.getFloat("angle");
        _items = _node.node("items");
        Set<String> keys = _items.enumerator(-1);
        Iterator<String> iter = keys.iterator();

        // Even spacing, e.g. 6 items give 2π/6 = π/3 between neighbours.
        _rate = (float) (Math.PI * 2 / keys.size());

        int i = 0;

        while (iter.hasNext()) {
            String key = iter.next();
            TreeNode item = _items.node(key);

            float x0 = (float) (_cx + _r_btn_center * Math.cos(_initangle + _angle + _rotate + _rate * i));
            float y0 = (float) (_cy + _r_btn_center * Math.sin(_initangle + _angle + _rotate + _rate * i));

            if (_label == 0) {
                ImageView ib = new ImageView(getContext());
                ib.setBackground(ImageLoader.getDrawable(getContext(), item.get("normal")));

                left = x0 - _w_btn / 2;
                top  = y0 - _w_btn / 2;
                // Only items with a "selected" image get press feedback: down and move show it,
                // any other action restores "normal".
                if (!item.get("selected").isEmpty()) {
                    ImageView btn = ib;

                    ib.setOnTouchListener(new OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent ev) {
                            if (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_BUTTON_PRESS ||
                                ev.getAction() == MotionEvent.ACTION_HOVER_ENTER || ev.getAction() == MotionEvent.ACTION_MOVE) {
                                //按钮按下的处理
                                btn.setBackground(ImageLoader.getDrawable(getContext(), item.get("selected")));
                            } else {
                                //按钮抬起的处理
                                btn.setBackground(ImageLoader.getDrawable(getContext(), item.get("normal")));
                            }
                            // Returning true keeps the rest of the touch coming to this button so it
                            // can restore the normal image; the view's own dispatch still sees it.
                            return true;
                        }
                    });
                }
                ib.setTag(i);

                _map.put(i, item);
                _buttons.add(ib);
                addView(ib);
            } else {
                ImageView ib = new ImageView(getContext());
                ib.setBackground(ImageLoader.getDrawable(getContext(), item.get("normal")));

                TextView tv = new TextView(getContext());
                tv.setText(Lang.get(item, "label"));
                tv.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

                // The label height is converted from px to dip and scaled by 1.5.
                tv.setTextSize((float) (DensityUtil.px2dip(getContext(), _h_lab) * 1.5));
                String lc = item.get("style.label.color");
                if (!lc.isEmpty()) {
                    tv.setTextColor(DensityUtil.getRgb(lc));
                } else {
                    tv.setTextColor(DensityUtil.getRgb("000000"));
                }

                String lf = item.get("style.label.font");
                if (!lf.isEmpty()) {
                    Typeface tf = FontUtil.getFont(getContext(), lf);
                    if (tf != null) {
                        tv.setTypeface(tf);
                    }
                }

                String lb = item.get("style.label.background");
                // "transparent" uses the bundled drawable; an '@' prefix names a resource looked
                // up by ResUtil and ignored if not found; anything else is loaded as an image with
                // the top activity as context.
                if (lb.equalsIgnoreCase("transparent")) {
                    tv.setBackgroundResource(R.drawable.transparent);
                } else if (!lb.isEmpty()) {
                    if (lb.charAt(0) == '@') {
                        int resId = ResUtil.getDraw(lb);
                        if (resId > 0) {
                            tv.setBackgroundResource(resId);
                        }
                    } else {
                        tv.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), lb));
                    }
                }

                left = x0 - _w_btn / 2;
                top  = y0 - _w_btn / 2;

                ib.setTag(i);

                _map.put(i, item);
                _buttons.add(ib);
                addView(ib);
                addView(tv);

                _labels.add(tv);
            }
            i++;
        }

        // The views were added without positions; this call gives each one its layout params.
        updateButton();
    }

    /**
     * _calCount counts the move events that changed the angle; more than 3 of them let a release
     * start a fling.
     */
    float _calAngle;
    int   _calCount;

    /**
     * Rotation is handled at dispatch so touches that land on child buttons still turn the ring.
     * The event is still passed to super so the buttons' press feedback works, and true is always
     * returned.
     */
    @Override
    public boolean dispatchTouchEvent (MotionEvent ev) {
        int action = ev.getAction();
        FPoint curPoint = new FPoint();
        float a;
        int lastMove = _move;

        curPoint.x = ev.getX();
        curPoint.y = ev.getY();
        ImageView img;
        switch (action) {
        case MotionEvent.ACTION_DOWN: {                   //按下事件
            _point = curPoint;
            _move = 0;
            // The touch angle around the centre comes from atan2, in the range -π to π. It is kept
            // as the drag's reference angle until the next down.
            a = (float) Math.atan2(curPoint.y - _cy, curPoint.x - _cx);
            _lastAngle = a;
            _lastRotate = a;
            _calAngle = 0;
            _calCount = 0;
            // A new touch stops any running fling, since the handler only continues while the size
            // of _auAngle exceeds 0.01.
            _auAngle = 0;
            updateButton();
        } break;
        case MotionEvent.ACTION_UP: {                     //松开事件
            // With no drag this is a tap. A button's top-left plus _r_btn is its centre, so a
            // point within _r_btn of it on both axes hits, and the first hit wins.
            if (_move <= 0) {
                _rotate = 0;
                _lastRotate = 0;
                _calCount = 0;
                for (int i=0; i < _buttons.size(); i++) {
                    img = _buttons.get(i);
                    float x1 = curPoint.x - img.getX() - _r_btn;
                    float y1 = curPoint.y - img.getY() - _r_btn;

                    if (Math.abs(x1) < _r_btn && Math.abs(y1) < _r_btn) {
                        onClick(img);
                        break;
                    }
                }
            } else {
                // After a drag, _add is the last step's change, wrapped into -π to π, e.g. 3.0 to
                // -3.0 gives -6.0 + 2π ≈ 0.28. The fling starts at eight times that per tick.
                _move = 1;
                _lastRotate = _rotate;
                _rotate = (float)Math.atan2(curPoint.y - _cy, curPoint.x - _cx) - _lastAngle;
                updateButton();

                _add = _rotate - _lastRotate;
                if (_add > Math.PI) {
                    _add -= (float) (Math.PI * 2);
                } else if (_add < -Math.PI) {
                    _add += (float) (Math.PI * 2);
                }
                _angle += _rotate;
                _rotate = 0;
                _auAngle = _add * 8;

                onAnimateStart();
            }
            Log.i("CircleView", "ACTION_UP" + _move);

            updateButton();
        } break;
        case MotionEvent.ACTION_MOVE: {                   //触点在屏幕上移动事件
            _move = 1;
            _lastRotate = _rotate;
            a = (float) Math.atan2(curPoint.y - _cy, curPoint.x - _cx);
            // Changes of 0.005 rad or less from the down angle are ignored and _move restored, so
            // a slight jitter still ends as a tap.
            if (Math.abs(_lastAngle - a) > 0.005) {
                _calAngle += a;
                _calCount++;
            } else {
                _move = lastMove;
                break;
            }
            // _rotate is the total offset since the down, not since the previous move event.
            _rotate = a - _lastAngle;
            updateButton();

        } break;
        default:
            break;
        }

        super.dispatchTouchEvent(ev);
        return true;
    }

    /**
     * The tag set in init maps the button back to its item, whose command runs through CmdHelper.
     */
    private void onClick(ImageView v) {
        int index;
        TreeNode node;
        index = (int) v.getTag();
        node = _map.get(index);

        if (node != null) {
            CmdHelper.execute(_widget, node, -1, null, false, "");
        }
    }

    boolean _route;
    /**
     * Fresh layout params on each call. A label has the button's width and twice the label height,
     * and starts half a label height above the button's bottom edge.
     */
    private void updateButton() {
        for (int i=0; i< _buttons.size(); i++) {
            ImageView v = _buttons.get(i);

            float x0 = (float) (_cx + _r_btn_center * Math.cos(_initangle + _angle + _rotate + _rate * i));
            float y0 = (float) (_cy + _r_btn_center * Math.sin(_initangle + _angle + _rotate + _rate * i));

            float left = x0 - _w_btn / 2;
            float top  = y0 - _w_btn / 2;

            if (_label == 0) {
                LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                lp.leftMargin = (int) left;
                lp.topMargin  = (int) top;
                lp.width  = (int) _w_btn;
                lp.height = (int) _w_btn;
                v.setLayoutParams(lp);
            } else {
                LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                lp.leftMargin = (int) left;
                lp.topMargin  = (int) top;
                lp.width  = (int) _w_btn;
                lp.height = (int) _w_btn;

                TextView tv = _labels.get(i);
                LayoutParams lp1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                lp1.topMargin = (int) (top + _w_btn - _h_lab / 2);
                lp1.leftMargin = (int) left;
                lp1.width  = (int) _w_btn;
                lp1.height = (int) (_h_lab * 2);

                v.setLayoutParams(lp);
                tv.setLayoutParams(lp1);
            }
        }
    }

    /**
     * The first fling tick is 20 ms after release, and only for drags with more than 3 counted
     * moves.
     */
    private void onAnimateStart() {
        if (_calCount > 3) {
            hRotate.sendEmptyMessageDelayed(0, 20);
            _route = true;
        } else {
            _route = false;
        }
    }

    float _auAngle = 0;
    /**
     * Runs on the main looper, so updateButton touches views on the UI thread.
     */
    Handler hRotate = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            // Each 20 ms tick decays the speed by 10%; it stops once its size is at or below 0.01,
            // in either direction.
            _auAngle = _auAngle * 0.9f;
            _angle += _auAngle;
            updateButton();

            // For example, a start speed of 0.4 decays below 0.01 after 36 ticks, about 0.72 s.
            if (Math.abs(_auAngle) > 0.01) {
                hRotate.sendEmptyMessageDelayed(0, 20);
            }
        }
    };
}
