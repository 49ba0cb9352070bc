/*
 * Launches the platform speech recognizer from an Activity and feeds the recognized text to the
 * keyword parser in VoiceCommandHandler. startListening starts the recognizer for a result under
 * request code 2001. The hosting Activity must forward its onActivityResult here, where matching
 * results are joined and handled. If the recognizer cannot be started, an error dialog is shown
 * instead.
 */
package com.zalderix.multylamp.ui.firmware;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.widget.Toast;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;

import java.util.ArrayList;

public class SpeechInput extends VoiceCommandHandler {
    /**
     * Tags the recognizer launch so onActivityResult can ignore results that belong to other
     * requests.
     */
    private final int requestCode = 2001;
    private Context context;

    public SpeechInput(Context context) {
        this.context = context;
    }

    @Override
    public void startListening() {
        Log.i("", "showSpeak()");
        // The context must be an Activity; a failed cast and a device with no recognizer both end
        // in the catch below, which shows the error dialog.
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, context.getString(R.string.dialog_speak_title));

            // Requests US English, the language of the keywords that handleSpokenCommand searches
            // for.
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");

            ((Activity) context).startActivityForResult(intent, requestCode);

        } catch (Exception e) {
            e.printStackTrace();
            showErrorDialog();
        }
    }

    @Override
    public void stopListening() {

    }

    private void showErrorDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setMessage(R.string.dialog_speak_error);
        builder.setTitle(R.string.dialog_speak_title);
        builder.setPositiveButton(R.string.Cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onActivityResult(Bundle data, int requestCode, int resultCode, Intent extras) {
        System.out.println("onResults,resultCode:" + resultCode);
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            ArrayList<String> ret = extras.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            // All candidate transcriptions are joined with no separator, e.g. ["turn on", "turn
            // of"] becomes "turn onturn of", so a keyword found in any candidate, or spanning a
            // join, can trigger a command.
            String getResult = "";
            for (int i = 0; i < ret.size(); i++) {
                getResult = getResult + ret.get(i);
            }
            // An empty result list gives a short toast instead of a command.
            if (ret.size() > 0) {
                Log.i("", "google result:" + getResult);
                handleSpokenCommand(getResult);
            } else {
                Toast.makeText(context, R.string.dialog_speak_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
