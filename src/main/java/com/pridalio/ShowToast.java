/*
 * Shows a one-time notice: a long toast plus a dialog with an HTML-formatted message, guarded by a
 * flag in the "ModInfo" preferences.
 */
package com.pridalio;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.widget.Toast;

public class ShowToast {
    private static String MESSAGE = "Rebuild by Example Builder";
    private static String BUTTON_TEXT = "Закрыть навсегда.";

    public static void ModInfo(Activity context) {
        // A missing key reads as true, so only the first call shows the notice; mode 0 is private
        // mode.
        if (context.getSharedPreferences("ModInfo", 0).getBoolean("by Example Author", true)) {
            Toast.makeText(context, MESSAGE, Toast.LENGTH_LONG).show();
            // The flag is stored before the dialog is built, so later calls stay silent however
            // this dialog ends.
            context.getSharedPreferences("ModInfo", 0).edit().putBoolean("by Example Author", false).apply();
            String message = "Пожертвовать на \"разгон\" ПК:<br/><br>QIWI > +70000000000<br/><br>Yandex Деньги  > 410000000000000<br/><br>Требуемая сумма 5K<br/><br>";
            // Turns the br tags into line breaks.
            Spanned myMessage = Html.fromHtml(message);
            AlertDialog.Builder ADB = new AlertDialog.Builder(context);
            ADB.setTitle(MESSAGE);
            ADB.setMessage(myMessage);
            // Back and outside taps are ignored, so only the positive button closes the dialog;
            // its null listener still dismisses it.
            ADB.setCancelable(false);
            ADB.setPositiveButton(BUTTON_TEXT, null);
            ADB.show();
        }
    }
}
