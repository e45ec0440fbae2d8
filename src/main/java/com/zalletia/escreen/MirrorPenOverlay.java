/*
 * Floats a pen button over other apps and, when drawing is on, a full-screen paint layer behind
 * it. Two windows are built once: menuView holds the pen, palette and change-color buttons, and
 * penView holds the paint view. showMenu and showPen reconfigure the same two LayoutParams
 * objects, adding the windows on the first call and only updating them after that. Touches on the
 * pen button drag the menu window and snap it to the nearer side edge, and a short tap becomes a
 * click that switches drawing on or off through togglePen. Palette clicks set the paint color, and
 * the save button raises a flag that the capture loop of ScreenCapService reads and clears.
 */
package com.zalletia.escreen;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.zalletia.escreen.util.DisplayUtils;
import com.tv.gazer.R;

/**
 * A draggable pen button, with a menu window, that opens a full-screen paint view over other apps.
 * penClosed is true while only the button is shown (set by showMenu) and false while drawing (set by
 * showPen).
 */
public class MirrorPenOverlay implements View.OnClickListener, View.OnTouchListener {

    private Context context;
    private View penView;
    private WindowManager.LayoutParams penParams;
    /**
     * Counts ACTION_MOVE events since the last ACTION_DOWN; onTouch ignores the first two, so the
     * window stays put for slight motion at the start of a touch.
     */
    private int moveCount = 0;
    private AndroidMirrorPaintView paintView;
    private View penButton;
    private View colorButton;
    private View saveButton;
    private int color;
    private WindowManager.LayoutParams menuParams;
    private int screenWidth;
    private int screenHeight;
    /**
     * Down position and time, compared on ACTION_UP to tell a tap from a drag.
     */
    private float downRawX;
    private float downRawY;
    private long downTime;
    /**
     * Height of the menu window while drawing; in button-only mode the menu is a penSize square
     * instead.
     */
    private int menuHeight;
    private boolean penClosed;
    private View menuView;
    /**
     * Set after the first addView so that later show calls use updateViewLayout, because adding an
     * already attached view throws.
     */
    private boolean attached;
    private int penSize;
    /**
     * Last raw touch on the pen button; touchOffsetY starts at 80 px and showMenu reads it to pull
     * the button back toward the last touch height.
     */
    private float touchOffsetX;
    private float touchOffsetY;
    private WindowManager windowManager;
    /**
     * Set by the save button; the capture thread of ScreenCapService reads it and clears it.
     */
    private boolean saveRequested;

    public MirrorPenOverlay(Context context){
        this.context = context;
        initViews();
    }

    private void initViews(){
        windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        penView = LayoutInflater.from(context).inflate(R.layout.pen_for_android_mirror, null);
        menuView = LayoutInflater.from(context).inflate(R.layout.pen_menu_for_android_mirror, null);
        penButton = menuView.findViewById(R.id.pen);
        DisplayMetrics outMetrics = new DisplayMetrics();
        // Screen size is read only here and is used for all edge snapping afterwards.
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
        screenHeight = outMetrics.heightPixels;
        // 50 dp in pixels, for example 150 px at density 3.0; this sets the size of the
        // button-only menu window.
        penSize = DisplayUtils.dpToPx(context, 50);
        menuHeight = DisplayUtils.dpToPx(context, 105);
        touchOffsetY = 80;
        penButton.setOnClickListener(this);
        penButton.setOnTouchListener(this);
        colorButton = menuView.findViewById(R.id.change_color);
        colorButton.setOnClickListener(this);
        saveButton = menuView.findViewById(R.id.save);
        saveButton.setOnClickListener(this);
        saveButton.setVisibility(View.GONE);
        View red = menuView.findViewById(R.id.red);
        View white = menuView.findViewById(R.id.white);
        View black = menuView.findViewById(R.id.black);
        View yellow = menuView.findViewById(R.id.yello);
        View blue = menuView.findViewById(R.id.blue);
        red.setOnClickListener(this);
        white.setOnClickListener(this);
        black.setOnClickListener(this);
        yellow.setOnClickListener(this);
        blue.setOnClickListener(this);
        paintView = (AndroidMirrorPaintView) penView.findViewById(R.id.paint_view);
        this.penParams = new WindowManager.LayoutParams();
        menuParams = new WindowManager.LayoutParams();
        // Attaches both windows right away, so constructing this object puts the pen button on
        // screen; the overlay window types chosen there need the app's overlay permission.
        showMenu();
    }

    /**
     * Shows all five swatches; togglePen and the change_color click call it, and picking a swatch
     * hides them again.
     */
    private void showColorButtons(){
        View red = menuView.findViewById(R.id.red);
        View white = menuView.findViewById(R.id.white);
        View black = menuView.findViewById(R.id.black);
        View yellow = menuView.findViewById(R.id.yello);
        View blue = menuView.findViewById(R.id.blue);
        red.setVisibility(View.VISIBLE);
        white.setVisibility(View.VISIBLE);
        black.setVisibility(View.VISIBLE);
        yellow.setVisibility(View.VISIBLE);
        blue.setVisibility(View.VISIBLE);
    }

    private void hideColorButtons(){
        View red = menuView.findViewById(R.id.red);
        View white = menuView.findViewById(R.id.white);
        View black = menuView.findViewById(R.id.black);
        View yellow = menuView.findViewById(R.id.yello);
        View blue = menuView.findViewById(R.id.blue);
        red.setVisibility(View.GONE);
        white.setVisibility(View.GONE);
        black.setVisibility(View.GONE);
        yellow.setVisibility(View.GONE);
        blue.setVisibility(View.GONE);
    }

    /**
     * Drawing mode: the paint window fills the screen and the menu grows to menuHeight to make
     * room for the palette. FLAG_NOT_TOUCH_MODAL passes touches outside a window to the windows
     * below, and FLAG_NOT_FOCUSABLE leaves key input with the app underneath.
     */
    private void showPen(){
        penClosed = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            penParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            menuParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            penParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            menuParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        penParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        penParams.format = PixelFormat.RGBA_8888;
        menuParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        menuParams.format = PixelFormat.RGBA_8888;
        penParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        penParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        menuParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        menuParams.height = menuHeight;
        // Keeps the menu on its docked side: with right gravity, x is the distance from the right
        // edge, so any x past half the width goes to screenWidth (left side) and anything else
        // goes to 0 (right side).
        if (menuParams.x > screenWidth / 2) {
            menuParams.x = screenWidth;
        } else {
            menuParams.x = 0;
        }
        penParams.gravity = Gravity.LEFT | Gravity.TOP;
        paintView.setVisibility(View.VISIBLE);
        if (!attached) {
            // Gravity is set only on the first attach, and later updates keep RIGHT | TOP, which
            // the x arithmetic here and in onTouch relies on. menuView is added after penView, so
            // for the same window type it stacks above the paint layer.
            menuParams.gravity = Gravity.RIGHT | Gravity.TOP;
            windowManager.addView(penView, penParams);
            windowManager.addView(menuView, menuParams);
        } else {
            windowManager.updateViewLayout(penView, penParams);
            windowManager.updateViewLayout(menuView, menuParams);
        }
        attached = true;
    }

    private void togglePen(){
        // Here !penClosed means drawing is on, so this branch returns to the button-only menu.
        if (!penClosed) {
            // resetBitmap runs before showMenu hides the paint view.
            paintView.resetBitmap();
            showMenu();
            penButton.setBackgroundResource(R.drawable.open);
            // change_color stays hidden until a swatch is picked, so the next time drawing is
            // turned on, the palette opens right away.
            colorButton.setVisibility(View.GONE);
            hideColorButtons();
        } else {
            showColorButtons();// Color 缺省为红色，较明显
            color = Color.RED;
            paintView.setColor(color);
            showPen();
            penButton.setBackgroundResource(R.drawable.close);
        }
    }

    /**
     * Button-only mode: the paint view is hidden, penView shrinks to wrap its content, and the
     * menu becomes a penSize square. The constructor calls this, so the first window setup happens
     * here.
     */
    public void showMenu() {
        penClosed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            penParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            menuParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            penParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            menuParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        penParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        penParams.format = PixelFormat.RGBA_8888;
        menuParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        menuParams.format = PixelFormat.RGBA_8888;
        penParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        penParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        menuParams.width = penSize;
        menuParams.height = penSize;
        // Pulls the button back to the last touch height once it is more than 1.5 button sizes
        // away. With penSize 150: y 0 against touchOffsetY 80 differs by 80, which is not over
        // 225, so y stays 0; y 400 differs by 320, so y becomes 80.
        if (Math.abs(touchOffsetY - menuParams.y) > penSize * 3 / 2) {
            menuParams.y = (int) touchOffsetY;
        }
        if (menuParams.x > screenWidth / 2) {
            menuParams.x = screenWidth;
        } else {
            menuParams.x = 0;
        }
        paintView.setVisibility(View.GONE);
        if (!attached) {
            menuParams.gravity = Gravity.RIGHT | Gravity.TOP;
            windowManager.addView(penView, penParams);
            windowManager.addView(menuView, menuParams);
        } else {
            windowManager.updateViewLayout(penView, penParams);
            windowManager.updateViewLayout(menuView, menuParams);
        }
        attached = true;
    }

    public void setSaveRequested(boolean saveRequested) {
        this.saveRequested = saveRequested;
    }

    /**
     * Removes both windows synchronously, menu first; ScreenCapService drops its reference right
     * after calling this.
     */
    public void removeViews(){
        windowManager.removeViewImmediate(menuView);
        windowManager.removeViewImmediate(penView);
    }

    public boolean isSaveRequested() {
        return this.saveRequested;
    }

    @Override
    public void onClick(View v) {
        // Only the swatch cases set this flag; the shared tail then applies the color, hides the
        // palette and shows the change_color button again.
        boolean colorChanged = false;
        switch (v.getId()) {
            case R.id.pen:
                togglePen();
                break;
            case R.id.change_color:
                showColorButtons();
                // The change_color button hides itself while the palette is open and comes back
                // once a swatch is chosen.
                v.setVisibility(View.GONE);
                break;
            case R.id.red:
                color = Color.RED;
                colorChanged = true;
                break;
            case R.id.blue:
                color = 0xFF00C2FF;
                colorChanged = true;
                break;
            case R.id.white:
                color = Color.WHITE;
                colorChanged = true;
                break;
            case R.id.black:
                color = Color.BLACK;
                colorChanged = true;
                break;
            case R.id.yello:
                color = 0xFFFFF100;
                colorChanged = true;
                break;
            case R.id.save:
                // Only raises the flag; the capture thread writes its next frame to a file and
                // clears the flag.
                saveRequested = true;
                break;
        }
        if (colorChanged) {
            paintView.setColor(color);
            penButton.setBackgroundResource(R.drawable.close);
            hideColorButtons();
            colorButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes every event on the pen button, so its click listener fires only
        // through the performClick call below.
        if (v.getId() == R.id.pen) {
            // Distances are measured from the right edge and the top, to match RIGHT | TOP
            // gravity; for example, rawX 200 on a 1080 px screen gives 880.
            touchOffsetX = Math.abs(event.getRawX() - screenWidth);
            touchOffsetY = Math.abs(event.getRawY());
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    moveCount = 0;
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    downTime = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_MOVE:
                    ++moveCount;
                    // Dragging starts from the third move event; each move puts the window's right
                    // edge and top at the finger.
                    if (moveCount > 2) {
                        menuParams.x = (int) Math.abs(event.getRawX() - screenWidth);
                        menuParams.y = (int) Math.abs(event.getRawY());
                        menuParams.width = penSize;
                        menuParams.height = penSize;
                        windowManager.updateViewLayout(menuView, menuParams);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    float rawX = event.getRawX();
                    float rawY = event.getRawY();
                    // A tap is an up within 15 px of the down on both axes and within 250 ms: a
                    // down at (500, 300) and an up at (510, 305) after 100 ms clicks, while the
                    // same touch after 400 ms does nothing and skips snapping.
                    if (Math.abs(rawX - downRawX) < 15 && Math.abs(rawY - downRawY) < 15) {
                        long upTime = System.currentTimeMillis();
                        if (upTime - downTime < 250) {
                            v.performClick();
                        }
                        break;
                    }
                    // move end
                    if (menuParams.x > screenWidth / 2) {
                        menuParams.x = screenWidth;
                    } else {
                        menuParams.x = 0;
                    }
                    menuParams.y = (int) event.getRawY();
                    windowManager.updateViewLayout(menuView, menuParams);
                    break;
            }
            return true;
        }
        return false;
    }

}
