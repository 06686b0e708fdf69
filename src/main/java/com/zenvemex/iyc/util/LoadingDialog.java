/*
 * A modal dialog that shows a spinning progress indicator with a message and, in its error state,
 * retry and cancel buttons that report through OnActionListener. Callers switch between two
 * states. showWithMessage hides the buttons and clears the listener. showErrorWithMessage shows
 * the buttons, installs the listener and stops the spinner. Accent colours come from the current
 * jurisdiction's button colour when one is set. setJurisdictionColor applies that colour to the
 * spinner, the button outlines and the close image, and a shared touch listener fills a pressed
 * button with it.
 */
package com.zenvemex.iyc.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;

public class LoadingDialog extends Dialog{

    private Button cancelButton;
    private Button retryButton;

    private ProgressBar CustomProgressBarLoading;
    private TextView waitTextView;
    private TextView messageTextView;
    private ImageView loadingDialogXImageView;

    private OnActionListener mActionListener;
    /**
     * Last colour passed to setJurisdictionColor. The constructor overwrites this initial value,
     * and resumeAnimation compares against it to skip recolouring.
     */
    private int mCurrentColor = Color.WHITE;

    public interface OnActionListener {
        void onCancel();
        void onRetry();
    }

    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_progress_layout);

        // Full width and fixed height for the dialog's window
        final WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
        Window window = getWindow();
        windowParams.copyFrom(window.getAttributes());

        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        // The fixed height lasts only until the first show call, where resumeLoading switches the
        // window to MATCH_PARENT in both directions.
        windowParams.height = 1024;
        window.setAttributes(windowParams);

        // Transparent background
        getWindow().setBackgroundDrawable(new ColorDrawable(getContext().getResources().getColor(R.color.transparent_black)));

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        // Back presses and outside touches do not dismiss the dialog, and resumeLoading sets this
        // again on every show.
        setCancelable(false);

        // Fallback accent used when there is no jurisdiction or it has no button colour. A colour
        // string that is set must be in a form Color.parseColor accepts, or the constructor
        // throws.
        int jurisdictionColor = Color.parseColor("#65FFFFFF");
        if (ApplicationController.getCurrentJurisdiction() != null) {
            String color_button = ApplicationController.getCurrentJurisdiction().getColor_button();
            if (color_button != null) {
                jurisdictionColor = Color.parseColor(color_button);
            }
        } else {
            // Without a current jurisdiction the background is black
            setBackgroundColor(Color.parseColor("#000000"));
        }

        cancelButton = (Button) findViewById(R.id.cancelButton);
        // Clicks are forwarded only while a listener is installed. showWithMessage clears it, so
        // both buttons do nothing in the loading state.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (mActionListener != null) {
                    mActionListener.onCancel();
                }
            }
        });
        cancelButton.setOnTouchListener(buttonOnTouchListener());

        retryButton = (Button) findViewById(R.id.retryButton);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (mActionListener != null) {
                    mActionListener.onRetry();
                }
            }
        });
        retryButton.setOnTouchListener(buttonOnTouchListener());

        waitTextView = (TextView) findViewById(R.id.waitTextView);
        waitTextView.setText(context.getString(R.string.wait));

        messageTextView = (TextView) findViewById(R.id.messageTextView);
        messageTextView.setTextColor(jurisdictionColor);

        CustomProgressBarLoading = (ProgressBar) findViewById(R.id.CustomProgressBarLoading);
        loadingDialogXImageView = (ImageView) findViewById(R.id.loadingDialogXImageView);

        setJurisdictionColor(jurisdictionColor);

        // The spinner starts rotating as soon as the dialog is built, before any show call.
        CustomProgressBarLoading.startAnimation(getRotateAnimation());
    }

    /**
     * Gives each button press feedback. The pressed button is filled with the accent colour and
     * gets black text, and it reverts to a transparent fill with white text on release, on cancel,
     * or when the finger moves outside it. The accent is re-read from the current jurisdiction on
     * every event, and the casts require the button backgrounds to be GradientDrawable instances.
     */
    private static View.OnTouchListener buttonOnTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int jurisdictionColor = Color.parseColor("#65FFFFFF");
                if (ApplicationController.getCurrentJurisdiction() != null) {
                    String color_button = ApplicationController.getCurrentJurisdiction().getColor_button();
                    if (color_button != null) {
                        jurisdictionColor = Color.parseColor(color_button);
                    }
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        GradientDrawable drawable = (GradientDrawable) v.getBackground();
                        drawable.setColor(jurisdictionColor);
                        ((Button) v).setTextColor(Color.BLACK);
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        GradientDrawable drawable = (GradientDrawable) v.getBackground();
                        drawable.setColor(Color.TRANSPARENT);
                        ((Button) v).setTextColor(Color.WHITE);
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        // getLeft and getTop are parent coordinates while event.getX and getY are
                        // relative to the view, so the offsets are added before testing against
                        // the bounds. For example, left 100 with x 30 tests 130 against the range
                        // from 100 to getRight.
                        Rect rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                            GradientDrawable drawable = (GradientDrawable) v.getBackground();
                            drawable.setColor(Color.TRANSPARENT);
                            ((Button) v).setTextColor(Color.WHITE);
                        } else {
                            GradientDrawable drawable = (GradientDrawable) v.getBackground();
                            drawable.setColor(jurisdictionColor);
                            ((Button) v).setTextColor(Color.BLACK);
                        }
                        break;
                    }
                }
                // Returning false leaves the event unconsumed, so the button's own touch handling
                // still runs and the click listeners still fire.
                return false;
            }
        };
    }

    public void setRetryButtonText(String retryButtonText) {
        retryButton.setText(retryButtonText);
    }

    public void setCancelButtonText(String cancelButtonText) {
        cancelButton.setText(cancelButtonText);
    }

    /**
     * Also makes the wait text visible again after showErrorWithMessage hid it.
     */
    public void setWaitTextViewText(String waitTextViewText) {
        waitTextView.setVisibility(View.VISIBLE);
        waitTextView.setText(waitTextViewText);
    }

    /**
     * Switches to the loading state: a full-screen window, no listener, hidden buttons and close
     * image, and message and wait text in a fixed colour. The spinner restarts only when it has no
     * animation, which is the case after showErrorWithMessage cleared it. In that path,
     * resumeAnimation is also what shows the wait text again.
     */
    public void showWithMessage(String message){
        resumeLoading(false);

        mActionListener = null;

        retryButton.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);
        loadingDialogXImageView.setVisibility(View.INVISIBLE);


        waitTextView.setTextColor(Color.parseColor("#ffffffff"));

        messageTextView.setText(message);
        messageTextView.setTextColor(Color.parseColor("#ffffffff"));

        if (CustomProgressBarLoading.getAnimation() == null){
            resumeAnimation();
        }
        show();
    }

    /**
     * Switches to the error state. It installs actionListener for the two buttons, shows them and
     * the close image, shows the wait text only when isWaitTextVisible is true, and sets the error
     * message in a fixed error colour. When the jurisdiction gives no colour, the accent falls
     * back to that same error colour rather than the constructor's fallback.
     */
    public void showErrorWithMessage(String error, boolean isWaitTextVisible, OnActionListener actionListener) {
        resumeLoading(true);

        // Action Listener
        mActionListener = actionListener;

        // The visibility checks only restore views that a previous showWithMessage made INVISIBLE.
        if (retryButton.getVisibility() == View.INVISIBLE) {
            retryButton.setVisibility(View.VISIBLE);
        }
        if (cancelButton.getVisibility() == View.INVISIBLE) {
            cancelButton.setVisibility(View.VISIBLE);
        }
        if (loadingDialogXImageView.getVisibility() == View.INVISIBLE) {
            loadingDialogXImageView.setVisibility(View.VISIBLE);
        }

        // Without a current jurisdiction the cancel button stays hidden
        if(ApplicationController.getCurrentJurisdiction()==null){
            cancelButton.setVisibility(View.INVISIBLE);
        }

        if (!isWaitTextVisible) {
            waitTextView.setVisibility(View.INVISIBLE);
        } else if (waitTextView.getVisibility() == View.INVISIBLE) {
            waitTextView.setVisibility(View.VISIBLE);
        }
        messageTextView.setText(error);
        messageTextView.setTextColor(Color.parseColor("#ffff4444"));

        int jurisdictionColor = Color.parseColor("#ffff4444");
        if (ApplicationController.getCurrentJurisdiction() != null) {
            String color_button = ApplicationController.getCurrentJurisdiction().getColor_button();
            if (color_button != null) {
                jurisdictionColor = Color.parseColor(color_button);
            }
        }
        setJurisdictionColor(jurisdictionColor);

        // Stops the spinner. A later showWithMessage then finds getAnimation() returning null and
        // restarts it through resumeAnimation.
        CustomProgressBarLoading.clearAnimation();

        show();
    }

    /**
     * Replaces the constructor's fixed 1024 height with a window that fills the screen in both
     * directions, for the loading state and the error state alike. It also keeps the dialog
     * non-cancelable.
     */
    private void resumeLoading(boolean isShowingError){
        final WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
        Window window = getWindow();
        if(!isShowingError){
            windowParams.copyFrom(window.getAttributes());
            windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(windowParams);
        } else {
            windowParams.copyFrom(window.getAttributes());
            windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(windowParams);
        }
        setCancelable(false);
    }

    /**
     * Shows the wait text and restarts the spinner. Fallback colour is "#ff0099cc". mCurrentColor
     * tracks the last colour that setJurisdictionColor applied, so recolouring is skipped when the
     * colour is already shown.
     */
    public void resumeAnimation() {
        waitTextView.setVisibility(View.VISIBLE);

        int jurisdictionColor = Color.parseColor("#ff0099cc");
        if (ApplicationController.getCurrentJurisdiction() != null) {
            String color_button = ApplicationController.getCurrentJurisdiction().getColor_button();
            if (color_button != null) {
                jurisdictionColor = Color.parseColor(color_button);
            }
        }
        if (mCurrentColor != jurisdictionColor) {
            mCurrentColor = jurisdictionColor;
            setJurisdictionColor(mCurrentColor);
        }

        // A new infinite rotation replaces whatever animation the spinner had.
        CustomProgressBarLoading.startAnimation(getRotateAnimation());
    }

    /**
     * Records the colour in mCurrentColor and applies it to every accented view. The casts require
     * both button backgrounds to be GradientDrawable instances.
     */
    private void setJurisdictionColor(int jurisdictionColor) {
        mCurrentColor = jurisdictionColor;

        // SRC_IN keeps the drawable's shape and alpha but replaces its colour with the accent.
        CustomProgressBarLoading.getProgressDrawable().setColorFilter(jurisdictionColor, PorterDuff.Mode.SRC_IN);

        GradientDrawable cancelButtonDrawable = (GradientDrawable) cancelButton.getBackground();
        // Draws a 5-pixel outline in the accent, while the fill is left to the touch listener.
        cancelButtonDrawable.setStroke(5, jurisdictionColor);

        GradientDrawable retryButtonDrawable = (GradientDrawable) retryButton.getBackground();
        retryButtonDrawable.setStroke(5, jurisdictionColor);

        loadingDialogXImageView.getBackground().setColorFilter(jurisdictionColor, PorterDuff.Mode.SRC_IN);
    }

    private void setBackgroundColor(int color){
        getWindow().setBackgroundDrawable(new ColorDrawable(color));
    }

    /**
     * One full turn around the spinner's own centre (pivot 0.5 of its width and height) each 1000
     * ms, repeated forever and paced by CustomInterpolator.
     */
    private RotateAnimation getRotateAnimation(){
        RotateAnimation rotate = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        rotate.setDuration(1000);
        rotate.setInterpolator(new CustomInterpolator());
        rotate.setRepeatCount(Animation.INFINITE);
        return rotate;
    }
}
