/*
 * Shows non-cancelable AlertDialogs through four overloads. They differ in whether the title,
 * message and button labels are resource ids or strings, and in how the number of buttons is
 * chosen. Any null listener is replaced with closeDialog, so every button at least dismisses the
 * dialog.
 */
package kr.or.garrovik.shop.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class EventUtil {

    /**
     * Shared default handler that only cancels the dialog. It is used whenever a caller passes no
     * listener.
     */
    public static DialogInterface.OnClickListener closeDialog = (dialog, which) -> dialog.cancel();
    public static void dialogSimple(final Context context, int title, int message,
                                    DialogInterface.OnClickListener positiveListener,
                                    DialogInterface.OnClickListener negativeListener,
                                    int positive, int negative) {

        // In this overload the positive listener, not a count, decides the layout. With no
        // positive listener, only one button is shown and it runs closeDialog. With a positive
        // listener, the negative button is added as well and defaults to closeDialog.
        if (negativeListener == null) negativeListener = closeDialog;
        DialogInterface.OnClickListener tPositiveListener;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Because the dialog is not cancelable, back and outside touches do not dismiss it, so it
        // closes only through a button and its listener.
        builder.setMessage(message).setCancelable(false);
        if (positiveListener == null) {
            tPositiveListener = closeDialog;
        } else {
            tPositiveListener = positiveListener;
            builder.setNegativeButton(negative, negativeListener);
        }
        builder.setPositiveButton(positive, tPositiveListener);
        Dialog message_dialog = builder.create();
        message_dialog.setTitle(title);
        message_dialog.show();
    }

    public static void dialogSimple(final Context context, String title, String message,
                                    DialogInterface.OnClickListener positiveListener,
                                    DialogInterface.OnClickListener negativeListener,
                                    String positive, int negative, int buttonCount) {

        if (negativeListener == null) negativeListener = closeDialog;
        if (positiveListener == null) positiveListener = closeDialog;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message).setCancelable(false);
        builder.setPositiveButton(positive, positiveListener);
        // Only a buttonCount above one adds the negative button. For example, a count of 1 shows
        // just the positive label, and the negative id and listener are ignored.
        if (buttonCount > 1) {
            builder.setNegativeButton(negative, negativeListener);
        }
        Dialog message_dialog = builder.create();
        message_dialog.setTitle(title);
        message_dialog.show();
    }


    public static void dialogSimple(final Context context, String message,
                                    DialogInterface.OnClickListener positiveListener,
                                    DialogInterface.OnClickListener negativeListener,
                                    int positive, int negative, int buttonCount) {

        if (negativeListener == null) negativeListener = closeDialog;
        if (positiveListener == null) positiveListener = closeDialog;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message).setCancelable(false);
        builder.setPositiveButton(positive, positiveListener);
        if (buttonCount > 1) {
            builder.setNegativeButton(negative, negativeListener);
        }
        // No title is set in this overload, so the dialog shows only the message and the buttons.
        AlertDialog message_dialog = builder.create();
        message_dialog.show();
    }

    public static void dialogSimple(final Context context, String title, String message,
                                    DialogInterface.OnClickListener positiveListener,
                                    DialogInterface.OnClickListener negativeListener,
                                    int positive, int negative, int buttonCount) {

        if (negativeListener == null) negativeListener = closeDialog;
        if (positiveListener == null) positiveListener = closeDialog;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Here the title goes on the builder before create, while the other titled overloads set
        // it on the created dialog.
        builder.setTitle(title);
        builder.setMessage(message).setCancelable(false);
        builder.setPositiveButton(positive, positiveListener);
        if (buttonCount > 1) {
            builder.setNegativeButton(negative, negativeListener);
        }
        AlertDialog message_dialog = builder.create();
        message_dialog.show();
    }
}
