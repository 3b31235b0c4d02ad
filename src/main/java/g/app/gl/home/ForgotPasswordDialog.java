/*
 * Shows the security-question dialog for a forgotten password and reports the outcome through
 * ForgotCallback. The constructor fills in the stored question from the forgot table, colours the
 * text for the theme, wires the buttons and shows the dialog at once. OK compares the typed answer
 * with the one in forgotans. The failed flag, read by the cancel listener, decides whether closing
 * the dialog reports onCancelled.
 */
package g.app.gl.home;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

class ForgotPasswordDialog{

    private AlertDialog dialog;
    /**
     * Starts true and becomes false only after a verification, so every cancel without one reports
     * onCancelled.
     */
    private boolean failed;

    interface ForgotCallback{
        void onVerified();
        void onCancelled();
    }

    ForgotPasswordDialog(final Context ctx, final ForgotCallback callback, final SQLiteDatabase database, final SharedPreferences prefs){

        LayoutInflater inflater = LayoutInflater.from(ctx);
        @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.forgot_password, null, false);
        dialogView.findViewById(R.id.forgot_qn).setVisibility(View.GONE);
        dialogView.findViewById(R.id.forgot_custom_qn).setVisibility(View.GONE);
        dialogView.findViewById(R.id.forgot_qn_host).setVisibility(View.VISIBLE);

        failed = true;

        int textColor;
        // THEME 0 selects black text; any other value selects white, with a translucent hint
        // colour to match.
        if(prefs.getInt("THEME",0)==0) textColor= Color.BLACK;
        else textColor=Color.WHITE;

        ((TextView)dialogView.findViewById(R.id.forgot_custom_qn_hint)).setTextColor(textColor);
        ((TextView)dialogView.findViewById(R.id.forgot_ans_text)).setTextColor(textColor);
        ((TextView)dialogView.findViewById(R.id.forgot_title)).setTextColor(textColor);
        ((TextView)dialogView.findViewById(R.id.forgot_ans)).setTextColor(textColor);
        ((TextView)dialogView.findViewById(R.id.forgot_ans)).setHint("");
        ((TextView)dialogView.findViewById(R.id.forgot_ans)).setHintTextColor(textColor==Color.BLACK?0x90000000:0x90ffffff);
        ((TextView)dialogView.findViewById(R.id.forgot_hint)).setText(R.string.forgot_ans_case_s);

        String [] questions = {ctx.getString(R.string.what_is_your_fav_clr),ctx.getString(R.string.your_fav_car),ctx.getString(R.string.your_fav_food),ctx.getString(R.string.your_dob),ctx.getString(R.string.custom_question)};

        Cursor questionCursor = database.rawQuery("SELECT * FROM forgot", null);

        if (questionCursor.moveToNext()) {
            // Column 0 is the question index. A value of 4 means a custom question whose text is
            // in column 1, given a trailing " ?" when it has no question mark; other values index
            // the built-in list. With no stored row, the first built-in question is shown.
            if (questionCursor.getInt(0) == 4){
                String q = questionCursor.getString(1);
                if (!q.contains("?")) q = q + " ?";
                ((TextView)dialogView.findViewById(R.id.forgot_custom_qn_hint)).setText(q);
            }
            else {
                ((TextView)dialogView.findViewById(R.id.forgot_custom_qn_hint)).setText(questions[questionCursor.getInt(0)]);
            }
        }else {
            ((TextView)dialogView.findViewById(R.id.forgot_custom_qn_hint)).setText(questions[0]);
        }

        questionCursor.close();

        dialogView.findViewById(R.id.forgot_cancel).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                failed = true;
                dialog.cancel();
            }
        });

        dialogView.findViewById(R.id.forgot_ok).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // The answer is trimmed and then compared with equals, so the match is
                // case-sensitive.
                String enteredAnswer = ((TextView)dialogView.findViewById(R.id.forgot_ans)).getText().toString().trim();

                Cursor answerCursor = database.rawQuery("SELECT * FROM forgotans", null);
                if (answerCursor.moveToNext()) {
                    if (enteredAnswer.equals(answerCursor.getString(0))) {
                        callback.onVerified();
                        failed = false;
                    }

                    else {
                        // A wrong answer clears the field, shows the wrong-answer hint and returns
                        // without closing, so the user can try again.
                        failed = true;
                        ((TextView)dialogView.findViewById(R.id.forgot_ans)).setText("");
                        ((TextView)dialogView.findViewById(R.id.forgot_ans)).setHint(R.string.forgot_wrong_ans);
                        answerCursor.close();
                        return;
                    }
                } else {
                    // With no stored answer, only an empty entry verifies. Any other text closes
                    // the dialog with failed still true, which reports onCancelled.
                    if (enteredAnswer.equals("")) {
                        failed = false;
                        callback.onVerified();
                    }
                }

                answerCursor.close();
                dialog.cancel();
            }
        });

        dialog = new AlertDialog.Builder(ctx, ThemeUtils.getThemeResource()).setView(dialogView).create();
        // This listener runs for every cancel, whether it comes from the buttons, the back key or
        // dismiss(), so it is the single place onCancelled is reported.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (failed) callback.onCancelled();
            }
        });
        dialog.show();
    }

    /**
     * Cancelling goes through the same listener, so an unverified dialog reports onCancelled.
     */
    public void dismiss() {
        if(dialog != null) dialog.cancel();
    }
}
