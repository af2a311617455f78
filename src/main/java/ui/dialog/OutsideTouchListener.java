package ui.dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A touch listener that detects touches outside a {@link Dialog}'s content view and forwards them
 * to the dialog as outside touches.
 *
 * @see Dialog#setCanceledOnTouchOutside(boolean)
 */
public class OutsideTouchListener implements View.OnTouchListener {
    private final int touchSlop, insetLeft, insetTop;
    private final Dialog dialog;
    /**
     * @param dialog The {@link Dialog} whose outside touches are handled.
     * @param windowInsets Insets whose left and top values offset the content view bounds.
     */
    public OutsideTouchListener(Dialog dialog, Rect windowInsets) {
        this.dialog = dialog;
        this.insetLeft = windowInsets.left;
        this.insetTop = windowInsets.top;
        this.touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
    }

    /**
     * Expects a view that contains the dialog's {@code android.R.id.content} view.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Assumes the content view exists under view. Its bounds are shifted by the left and top
        // insets into view's coordinates.
        final View contentView = view.findViewById(android.R.id.content);

        int contentLeft = insetLeft + contentView.getLeft();
        int contentRight = contentLeft + contentView.getWidth();
        int contentTop = insetTop + contentView.getTop();
        int contentBottom = contentTop + contentView.getHeight();
        // Touches inside the content return false so normal dispatch continues.
        if (new RectF(contentLeft, contentTop, contentRight, contentBottom).contains(event.getX(), event.getY())) {
            return false;
        } else {
            MotionEvent eventToSend = MotionEvent.obtain(event);

            // A released touch outside the content is reported as ACTION_OUTSIDE.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                eventToSend.setAction(MotionEvent.ACTION_OUTSIDE);
            }
            // Before Android P, send a down event at a position beyond the window touch slop
            // so the dialog treats it as outside its bounds.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                // This overrides the ACTION_OUTSIDE set above, so before P every outside event is
                // sent as a down. Example: slop 16 places it at (-17, -17).
                eventToSend.setAction(MotionEvent.ACTION_DOWN);
                eventToSend.setLocation(-touchSlop - 1, -touchSlop - 1);
            }

            view.performClick();

            // The dialog's result decides whether the touch is consumed.
            return dialog.onTouchEvent(eventToSend);
        }
    }
}
