/*
 * A dialog that shows a title and a message, optionally with a text input and a list of the
 * control unit's motors, and reports which of its two buttons was pressed. newInstance packs the
 * strings into the argument Bundle, onCreate reads them back, and onCreateView builds the views
 * and wires the buttons. The host activity must implement DialogCallback, which onAttach checks.
 * Each report carries the fragment's tag, so one activity can tell several prompts apart. An empty
 * value means a plain confirmation with no input.
 */
package it.zenralor.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import it.zenralor.app.BluetoothApplication;
import it.zenralor.app.ControlUnit;
import it.zenralor.app.R;

public class PromptFragment extends DialogFragment {

    public static final int BUTTON_CANCEL = 0;
    public static final int BUTTON_OK = 1;

    /**
     * Bundle keys for the three strings. Arguments survive the framework recreating the fragment
     * through the empty constructor, where plain fields would not.
     */
    private static final String TITLE = "param1";
    private static final String TEXT = "param2";
    private static final String VALUE = "param3";

    private String title;
    private String text;
    private String value;

    /**
     * Set in onAttach and cleared in onDetach; both buttons report through it.
     */
    private DialogCallback mListener;

    EditText valueT;

    /**
     * A non-empty value becomes the input's hint and turns on the input field and the motor list.
     */
    public static PromptFragment newInstance(String title, String text, String value) {
        PromptFragment fragment = new PromptFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(TEXT, text);
        args.putString(VALUE, value);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Same as the three-argument form with value "", which hides the input, separator and motor
     * list.
     */
    public static PromptFragment newInstance(String title, String text) {
        PromptFragment fragment = new PromptFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(TEXT, text);
        args.putString(VALUE, "");
        fragment.setArguments(args);
        return fragment;
    }
    public PromptFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            // Rethrown with a clearer message, so a missing interface fails at attach time and not
            // on the first click.
            mListener = (DialogCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement PromptFragment.DialogCallback");
        }
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getString(TITLE);
            text = getArguments().getString(TEXT);
            value = getArguments().getString(VALUE);
            setStyle(DialogFragment.STYLE_NO_TITLE, R.style.dialog);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_prompt, container, false);

        TextView titleT = (TextView)v.findViewById(R.id.textTitle);
        TextView textT  = (TextView)v.findViewById(R.id.textRequest);
        View separator = v.findViewById(R.id.viwSeparator);
        TextView txtMotorSelection = (TextView)v.findViewById(R.id.txtMotorSelection);
        valueT  = (EditText)v.findViewById(R.id.edtValue);

        // Starts from the label's layout text, so the motor list is appended after it.
        StringBuffer motors = new StringBuffer(txtMotorSelection.getText());

        titleT.setText(title);
        textT.setText(text);

        if(value.equals("")) {
            valueT.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
            txtMotorSelection.setVisibility(View.GONE);
        }else{
            valueT.setHint(value);
            motors.append(":");
            // Walks the first getMotorTypes() entries of getMotors(), adding one line per motor as
            // "code: name". For example, code 3 named X adds "\n3: X". Code 0 shows the localized
            // custom-motor string instead of the motor's name.
            for(int i=0;i<BluetoothApplication.getInstance().getControlUnit().getMotorTypes();i++){
                ControlUnit.Motor m = BluetoothApplication.getInstance().getControlUnit().getMotors().get(i);
                if(m.getMotorCode() == 0){
                    motors.append("\n");
                    motors.append(m.getMotorCode());
                    motors.append(": ");
                    motors.append(getString(R.string.text_motor_custom));
                }else{
                    motors.append("\n");
                    motors.append(m.getMotorCode());
                    motors.append(": ");
                    motors.append(m.getName());
                }
            }
            txtMotorSelection.setText(motors);
        }

        Button cancel = (Button)v.findViewById(R.id.buttonExit);
        Button ok     = (Button)v.findViewById(R.id.buttonOk);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback gets the tag the dialog was shown with, the button constant, and ""
                // on cancel.
                dismiss();
                mListener.buttonClicked(getTag(), BUTTON_CANCEL, "");
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // Sends the typed text, which is "" when the input field was hidden.
                mListener.buttonClicked(getTag(), BUTTON_OK, valueT.getText().toString());
            }
        });

        // Works with STYLE_NO_TITLE so the window draws no title bar of its own; the layout
        // supplies the title view.
        this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        return v;
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    public interface DialogCallback{
        public void buttonClicked(String tag, int button, String value);
    }

}
